// Stand-in for me.dm7.barcodescanner:zxing (not on Maven Central): opens the camera and hands it to setupCameraPreview; no decoding.
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.hardware.Camera;
import android.widget.FrameLayout;

import com.google.zxing.Result;

import me.dm7.barcodescanner.core.CameraWrapper;

public class ZXingScannerView extends FrameLayout {
    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private CameraWrapper cameraWrapper;
    private ResultHandler resultHandler;

    public ZXingScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    /** Opens the camera and reports it (null when the open fails) on the main thread. */
    public void startCamera(int cameraId) {
        Camera camera;
        try {
            // Opens on the calling thread; the library opens on its own handler thread.
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            camera = null;
        }
        final CameraWrapper wrapper = CameraWrapper.getWrapper(camera, cameraId);
        post(() -> setupCameraPreview(wrapper));
    }

    public void setupCameraPreview(CameraWrapper cameraWrapper) {
        this.cameraWrapper = cameraWrapper;
    }

    public void stopCamera() {
        if (cameraWrapper != null) {
            try {
                cameraWrapper.mCamera.release();
            } catch (RuntimeException ignored) {
            }
            cameraWrapper = null;
        }
    }
}
