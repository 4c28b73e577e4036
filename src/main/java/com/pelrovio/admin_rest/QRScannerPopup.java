/*
 * Popup activity that shows a ZXingScannerView preview at 80% of the screen and returns the first
 * decoded text to its caller as the "result" extra with RESULT_OK. Cancel only finishes it. The
 * starting camera comes from the "qrCodeCamera_type" preference or saved state. A switch button
 * toggles between the first front and first back camera. Opening a camera completes later in
 * setupCameraPreview, so openingView, the queued IDs, resumed and cameraReady together keep opens
 * from overlapping, drop callbacks that arrive after a pause or replacement, and ignore stale scan
 * results.
 */
package com.pelrovio.admin_rest;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.zxing.Result;

import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QRScannerPopup extends Activity implements ZXingScannerView.ResultHandler {
    ZXingScannerView scannerView;
    private LinearLayout previewContainer;
    private Button switchCameraButton;
    /**
     * Index passed to the Camera APIs; -1 means no camera is available.
     */
    private int currentCameraId = -1;
    private int frontCameraId = -1;
    private int backCameraId = -1;
    private boolean resumed;
    private boolean cameraReady;
    /**
     * View whose open is still in progress; while it is non-null, new open requests are queued.
     */
    private ZXingScannerView openingView;
    /**
     * Only the latest request made during an open is kept; -1 means nothing is queued.
     */
    private int queuedCameraId = -1;
    private int queuedFallbackId = -1;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.qrscanner);

        previewContainer = (LinearLayout) findViewById(R.id.ll);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // For example, a 1080x1920 display gives an 864x1536 window.
        getWindow().setLayout((int) (width * .8), (int) (height * .8));

        switchCameraButton = (Button) findViewById(R.id.btnSwitchCamera);
        int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, info);
            // Only the first camera of each facing is recorded.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && frontCameraId < 0) {
                frontCameraId = i;
            } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && backCameraId < 0) {
                backCameraId = i;
            }
        }
        // The button is shown only when both facings exist, and it stays disabled until a preview
        // is ready.
        switchCameraButton.setVisibility(frontCameraId >= 0 && backCameraId >= 0 ? View.VISIBLE : View.GONE);
        switchCameraButton.setEnabled(false);
        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraReady && resumed && !isFinishing()) {
                    Camera.getCameraInfo(currentCameraId, info);
                    // The current camera is passed as the fallback, so if the other facing fails
                    // to open, the previous camera is reopened.
                    openCamera(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? backCameraId : frontCameraId, currentCameraId);
                }
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference is stored as a string; an unparsable value falls back to camera 0.
        String type = prefs.getString("qrCodeCamera_type", "0");
        try {
            currentCameraId = Integer.parseInt(type);
        } catch (NumberFormatException ignored) {
            currentCameraId = 0;
        }
        if (state != null) {
            // Saved state overrides the preference, so recreating the activity keeps a switched
            // camera.
            currentCameraId = state.getInt("scanCameraId", currentCameraId);
        }
        // An out-of-range index, such as "3" with two cameras, becomes 0; with no cameras it
        // becomes -1, and startSelectedCamera then shows a toast.
        if (currentCameraId < 0 || currentCameraId >= cameraCount) {
            currentCameraId = cameraCount > 0 ? 0 : -1;
        }

        Button cancelButton = (Button) findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        startSelectedCamera();
    }

    private void startSelectedCamera() {
        if (currentCameraId >= 0) {
            openCamera(currentCameraId, -1);
            return;
        }
        Toast.makeText(this, "No camera available", Toast.LENGTH_SHORT).show();
    }

    private void openCamera(int cameraId, int fallbackId) {
        // The pending view's setupCameraPreview runs this queued request once it finishes.
        if (openingView != null) {
            queuedCameraId = cameraId;
            queuedFallbackId = fallbackId;
            return;
        }
        cameraReady = false;
        switchCameraButton.setEnabled(false);
        if (scannerView != null) {
            scannerView.stopCamera();
        }
        previewContainer.removeAllViews();
        ZXingScannerView view = new ZXingScannerView(this) {
            @Override
            public void setupCameraPreview(CameraWrapper cameraWrapper) {
                openingView = null;
                // Stale callback: this view was replaced, or the activity paused or is finishing.
                // The camera is released, and a queued request is started if the activity is still
                // resumed.
                if (scannerView != this || !resumed || isFinishing()) {
                    if (cameraWrapper != null) {
                        cameraWrapper.mCamera.release();
                    }
                    stopCamera();
                    if (resumed && !isFinishing() && queuedCameraId >= 0) {
                        int nextCameraId = queuedCameraId;
                        int nextFallbackId = queuedFallbackId;
                        queuedCameraId = -1;
                        openCamera(nextCameraId, nextFallbackId);
                    }
                    return;
                }

                super.setupCameraPreview(cameraWrapper);
                // A null wrapper means the open failed; the fallback gets -1 so at most one retry
                // happens.
                if (cameraWrapper == null) {
                    Toast.makeText(QRScannerPopup.this, "Camera unavailable. Please try again.", Toast.LENGTH_SHORT).show();
                    if (fallbackId >= 0) {
                        openCamera(fallbackId, -1);
                    }
                    return;
                }

                // The ID is committed only after a successful open, so saved state and switching
                // use the camera actually shown.
                currentCameraId = cameraId;
                cameraReady = true;
                switchCameraButton.setEnabled(true);
            }
        };
        scannerView = view;
        scannerView.setResultHandler(result -> {
            // Checking the view identity drops results from a view that has since been replaced.
            if (scannerView == view && resumed && cameraReady && !isFinishing()) {
                handleResult(result);
            }
        });
        previewContainer.addView(scannerView);
        // Set before startCamera, so any openCamera call made before the callback is queued.
        openingView = scannerView;
        scannerView.startCamera(cameraId);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        state.putInt("scanCameraId", currentCameraId);
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onPause() {
        resumed = false;
        cameraReady = false;
        switchCameraButton.setEnabled(false);
        // A view that is still opening is not stopped here; its callback sees scannerView is no
        // longer itself and releases the camera.
        if (scannerView != null && scannerView != openingView){
            scannerView.stopCamera();           // Stop camera on pause
        }
        scannerView = null;
        // After resume, if the old open is still pending, the new request is queued and the old
        // view's callback starts it.
        queuedCameraId = -1;
        super.onPause();
        overridePendingTransition(0, 0);
    }

    @Override
    public void handleResult(Result rawResult) {
        Intent returnIntent = new Intent();
        // The decoded text goes back to the caller under the "result" key.
        returnIntent.putExtra("result", rawResult.getText());
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
