/*
 * Connects one USB serial scale to a JavaScript page. A dedicated handler thread ticks about once
 * per poll period. While no port is open it tries to open the first usb-serial device found, asks
 * for USB permission when needed, and backs off between attempts. While a port is open it drains
 * stale input, writes the model's poll command and assembles bytes until a terminator-ended frame
 * arrives, then pushes it to the main thread as a scaleFrame event plus a legacy scale(value)
 * call. A broadcast receiver handles permission results, attach and detach by posting runnables to
 * the io thread, so port, connection, gate and throttle state change only there; release() ends
 * everything.
 */
package com.pelrovio.admin_rest;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.List;

public class ScaleBridge {

    private static final String TAG = "ScaleBridge";

    /**
     * Action of the permission PendingIntent; the intent is limited to this package and the
     * receiver filters on the same string.
     */
    static final String ACTION_USB_PERMISSION_SCALE = "site.openpos.pos.USB_PERMISSION_SCALE";

    /**
     * Per-read blocking timeout shared by the drain and frame loops, so one empty read costs about
     * 50 ms.
     */
    private static final int READ_CHUNK_TIMEOUT_MS = 50;

    private static final int WRITE_TIMEOUT_MS = 200;

    /**
     * Minimum gap between open attempts while no port is open; with a 1000 ms poll period that is
     * roughly every fifth tick.
     */
    private static final long REOPEN_BACKOFF_MS = 5_000L;

    /**
     * 16 rounds of a 256-byte buffer caps the discard at about 4 KB per poll, bounding the drain
     * when the scale streams without pause.
     */
    private static final int DRAIN_MAX_ROUNDS = 16;

    private final Context appContext;
    private final ScaleProtocol.Model model;
    private final UsbManager usbManager;
    private final JavaScriptExecutor jsExecutor;

    /**
     * JavaScript is always executed through this main-looper handler, never on the io thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private HandlerThread ioThread;
    private Handler io;

    private UsbSerialPort port;
    private UsbDeviceConnection connection;
    /**
     * Set only after a successful open; detach compares against it to decide whether the open port
     * belongs to the removed device.
     */
    private String currentDeviceKey;

    private final ScaleProtocol.PermissionGate permissionGate = new ScaleProtocol.PermissionGate();
    private final ScaleProtocol.StateThrottle stateThrottle = new ScaleProtocol.StateThrottle();
    private final ScaleProtocol.FrameAssembler assembler;

    /**
     * Incremented per emitted frame on the io thread; starting at 0 means the first frame carries
     * seq 1.
     */
    private int seq = 0;
    /**
     * Zero means "retry now": it is the initial value, and attach or permission-grant handling
     * resets it to skip the backoff.
     */
    private long lastOpenAttemptMs = 0L;
    // 在 io 线程、主线程和广播回调中读取，故 volatile。
    private volatile boolean released = false; // release() 尚未调用。

    /**
     * Receives small self-contained snippets wrapped in try/catch, always on the main thread.
     */
    public interface JavaScriptExecutor {
        void executeJavaScript(String javaScript);
    }

    private ScaleBridge(Context context, ScaleProtocol.Model model, JavaScriptExecutor jsExecutor) {
        this.appContext = context.getApplicationContext();
        this.model = model;
        this.jsExecutor = jsExecutor;
        this.usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
        this.assembler = new ScaleProtocol.FrameAssembler(model.terminator);
    }

    /**
     * Returns null when the scale type maps to no model or a required argument is null; otherwise
     * the bridge is already running and the caller must eventually call release().
     */
    public static ScaleBridge createIfEnabled(Context context, String scaleType, JavaScriptExecutor jsExecutor) {
        ScaleProtocol.Model model = ScaleProtocol.modelForScaleType(scaleType);
        if (model == null) {
            return null;
        }
        if (context == null || jsExecutor == null) {
            Log.w(TAG, "scale_type=" + scaleType + " but context/jsExecutor missing, skip");
            return null;
        }
        ScaleBridge bridge = new ScaleBridge(context, model, jsExecutor);
        bridge.start();
        return bridge;
    }

    /**
     * Broadcasts that arrive before io is assigned are dropped by postToIo; the first poll tick
     * then opens the device anyway.
     */
    private void start() {
        registerUsbReceiver();
        ioThread = new HandlerThread("ScaleBridge-" + model.name);
        ioThread.start();
        io = new Handler(ioThread.getLooper());
        io.post(pollTask);
    }

    /**
     * Each tick either attempts an open (subject to backoff) or polls once. Any exception closes
     * the port, so the next tick goes through the reopen path; I/O errors report "down", anything
     * else reports "error" with the exception class name.
     */
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (released) return;
            long tickStartMs = SystemClock.elapsedRealtime();
            try {
                if (port == null) {
                    // The zero check also matters shortly after boot: with elapsedRealtime below
                    // 5000 and no previous attempt, the difference alone would be under the
                    // backoff and block the first open.
                    if (tickStartMs - lastOpenAttemptMs >= REOPEN_BACKOFF_MS || lastOpenAttemptMs == 0L) {
                        tryOpen();
                    }
                } else {
                    pollOnce();
                }
            } catch (IOException e) {
                Log.w(TAG, "io error: " + e.getMessage());
                closePort("io_error");
                emitState("down", "io_error");
            } catch (Exception e) {
                Log.e(TAG, "unexpected error in poll loop", e);
                closePort("unexpected");
                emitState("error", "unexpected:" + e.getClass().getSimpleName());
            }
            if (released) return;
            // 固定节奏：补偿轮询/读取耗时，保持周期近似 POLL_PERIOD_MS。
            long elapsedMs = SystemClock.elapsedRealtime() - tickStartMs;
            // Example: a tick that took 430 ms waits 570 ms; one that took 1200 ms is clamped to 0
            // and runs again immediately.
            long delay = ScaleProtocol.POLL_PERIOD_MS - elapsedMs;
            if (delay < 0L) {
                delay = 0L;
            }
            io.postDelayed(this, delay);
        }
    };

    /**
     * Returns silently if no terminator arrives within FRAME_TIMEOUT_MS; a timeout is not an error
     * and leaves the port open. Read or write IOExceptions propagate to the poll task, which
     * closes the port.
     */
    private void pollOnce() throws IOException {
        // 请求-应答：先清掉串口上积压/残留的旧数据，避免与新一帧拼在一起。
        drainInput();
        // Clears partial bytes left by a previous poll that timed out, so they cannot prefix this
        // reply.
        assembler.reset();
        byte[] cmd = model.pollCommand();
        port.write(cmd, WRITE_TIMEOUT_MS);

        byte[] buf = new byte[256];
        long deadline = SystemClock.elapsedRealtime() + ScaleProtocol.FRAME_TIMEOUT_MS;
        while (!released && SystemClock.elapsedRealtime() < deadline) {
            // Each read blocks up to 50 ms, so a silent scale yields roughly eight empty reads
            // before the 400 ms deadline.
            int n = port.read(buf, READ_CHUNK_TIMEOUT_MS);
            if (n <= 0) {
                continue;
            }
            assembler.feed(buf, n);
            // Only the first complete frame per poll is emitted; bytes after its terminator stay
            // in the assembler until the next poll resets it.
            byte[] frame = assembler.next();
            if (frame != null) {
                emitFrame(frame);
                return;
            }
        }
    }

    /**
     * 丢弃输入缓冲里积压/残留的字节，直到一次读取在短超时内为空（最多 DRAIN_MAX_ROUNDS 轮）。
     * 这样 {@link #pollOnce} 写命令前串口是干净的，读回的应答不会混入旧数据。
     */
    private void drainInput() {
        byte[] buf = new byte[256];
        for (int i = 0; i < DRAIN_MAX_ROUNDS; i++) {
            try {
                int n = port.read(buf, READ_CHUNK_TIMEOUT_MS);
                if (n <= 0) {
                    return;
                }
            } catch (IOException e) {
                // 丢弃阶段的 I/O 错误不致命，直接结束丢弃。
                return;
            }
        }
    }

    /**
     * Each frame produces up to two JavaScript calls: the structured event and, when the frame has
     * a non-blank segment, the legacy value.
     */
    private void emitFrame(byte[] frame) {
        String raw = ScaleProtocol.frameToString(frame, frame.length);
        seq += 1;
        long ts = System.currentTimeMillis();
        String eventJson = ScaleProtocol.frameEventJson(model.name, raw, seq, ts);
        if (eventJson != null) {
            pushJs(ScaleProtocol.scaleEventJs(eventJson));
        }
        String legacy = ScaleProtocol.legacyValue(raw);
        if (legacy != null) {
            pushJs(ScaleProtocol.legacyScaleJs(legacy));
        }
    }

    private void emitState(String state, String detail) {
        // Duplicates of the last state|detail pair are dropped; tryOpen clears that memory each
        // attempt unless the last state was "up", so a failure such as no_serial_device is
        // re-reported about every 5 seconds.
        if (!stateThrottle.shouldEmit(state, detail)) {
            return;
        }
        String eventJson = ScaleProtocol.stateEventJson(model.name, state, detail);
        if (eventJson != null) {
            pushJs(ScaleProtocol.scaleEventJs(eventJson));
        }
    }

    /**
     * The released flag is checked again on the main thread because release can happen between
     * posting and running.
     */
    private void pushJs(final String js) {
        if (released) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                jsExecutor.executeJavaScript(js);
            }
        });
    }

    /**
     * Picks index 0 of the default prober's list; with several devices it logs each vid, pid and
     * name before choosing.
     */
    private UsbSerialDriver findDriver() {
        UsbSerialProber prober = UsbSerialProber.getDefaultProber();
        List<UsbSerialDriver> drivers = prober.findAllDrivers(usbManager);
        if (drivers == null || drivers.isEmpty()) {
            return null;
        }
        if (drivers.size() > 1) {
            StringBuilder sb = new StringBuilder();
            sb.append("multiple usb-serial devices, using the first: ");
            for (UsbSerialDriver d : drivers) {
                UsbDevice dev = d.getDevice();
                sb.append("[vid=").append(dev.getVendorId())
                  .append(" pid=").append(dev.getProductId())
                  .append(" name=").append(dev.getDeviceName()).append("] ");
            }
            Log.w(TAG, sb.toString());
        }
        return drivers.get(0);
    }

    /**
     * Stamps the attempt time before probing, so every failure path also waits out the backoff.
     * Without permission, the gate decides: REQUEST opens the system dialog, DENIED reports an
     * error, WAIT does nothing while another dialog is pending.
     */
    private void tryOpen() {
        if (released || port != null) {
            return;
        }
        lastOpenAttemptMs = SystemClock.elapsedRealtime();
        stateThrottle.beginReopenCycle();
        UsbSerialDriver driver = findDriver();
        if (driver == null) {
            emitState("down", "no_serial_device");
            return;
        }
        UsbDevice device = driver.getDevice();
        String key = keyOf(device);
        if (!usbManager.hasPermission(device)) {
            ScaleProtocol.PermissionGate.Decision decision = permissionGate.decide(key);
            switch (decision) {
                case REQUEST:
                    requestPermission(device, key);
                    break;
                case DENIED:
                    emitState("error", "permission_denied");
                    break;
                case WAIT:
                default:
                    break;
            }
            return;
        }
        openDevice(driver, device, key);
    }

    private void requestPermission(UsbDevice device, String key) {
        Intent intent = new Intent(ACTION_USB_PERMISSION_SCALE);
        intent.setPackage(appContext.getPackageName());
        // From Android 12 a PendingIntent must state its mutability; a mutable one lets the system
        // add the device and granted extras to the result broadcast.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_MUTABLE
                : 0;
        PendingIntent pi = PendingIntent.getBroadcast(appContext, 0, intent, flags);
        // Marked pending before the system call so the later result can be matched by
        // acceptResult.
        permissionGate.markRequested(key);
        Log.d(TAG, "requesting USB permission for " + key);
        usbManager.requestPermission(device, pi);
    }

    /**
     * Closes any existing port first, then uses the driver's first port with one stop bit. On
     * failure the serial port and connection are both closed and the fields stay null, so a later
     * tick retries after the backoff. The fields are set only once open and setParameters both
     * succeed.
     */
    private void openDevice(UsbSerialDriver driver, UsbDevice device, String key) {
        closePort("reopen");
        List<UsbSerialPort> ports = driver.getPorts();
        if (ports == null || ports.isEmpty()) {
            emitState("error", "no_port");
            return;
        }
        UsbDeviceConnection conn = usbManager.openDevice(device);
        if (conn == null) {
            emitState("error", "open_device_failed");
            return;
        }
        UsbSerialPort serialPort = ports.get(0);
        try {
            serialPort.open(conn);
            serialPort.setParameters(model.baudRate, model.dataBits,
                    UsbSerialPort.STOPBITS_1, toUsbParity(model.parity));
        } catch (IOException e) {
            Log.e(TAG, "open/setParameters failed", e);
            try { serialPort.close(); } catch (IOException ignored) {}
            conn.close();
            emitState("error", "open_failed");
            return;
        }
        port = serialPort;
        connection = conn;
        currentDeviceKey = key;
        assembler.reset();
        Log.i(TAG, "scale port open: " + model.name + " " + key
                + " " + model.baudRate + "/" + model.dataBits + "/" + model.parity);
        emitState("up", "vid=" + device.getVendorId() + " pid=" + device.getProductId());
    }

    /**
     * Fields are cleared before closing, so the bridge is in the no-port state even if a close
     * throws; calling it again is harmless and only resets the assembler. Close errors are logged,
     * never rethrown.
     */
    private void closePort(String reason) {
        UsbSerialPort p = port;
        UsbDeviceConnection c = connection;
        port = null;
        connection = null;
        currentDeviceKey = null;
        assembler.reset();
        if (p == null && c == null) {
            return;
        }
        Log.d(TAG, "closePort: " + reason);
        if (p != null) {
            try {
                p.close();
            } catch (Exception e) {
                Log.w(TAG, "port close failed: " + e.getMessage());
            }
        }
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                Log.w(TAG, "connection close failed: " + e.getMessage());
            }
        }
    }

    private static String keyOf(UsbDevice device) {
        return ScaleProtocol.deviceKey(device.getVendorId(), device.getProductId(), device.getDeviceName());
    }

    /**
     * Runs on the main thread: probing and key computation happen here, while every change to
     * gate, throttle or port state is posted to the io thread.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (released) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (ACTION_USB_PERMISSION_SCALE.equals(action)) {
                final boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (device == null) {
                    Log.w(TAG, "permission result without EXTRA_DEVICE");
                    postToIo(new Runnable() {
                        @Override
                        public void run() {
                            // 无设备即无法确认归属；清掉 pending，避免 PermissionGate 永久卡死。
                            permissionGate.clearPending();
                        }
                    });
                    return;
                }
                // Probed here because the io runnable needs only the result, the key and the
                // granted flag.
                final UsbSerialDriver drv = UsbSerialProber.getDefaultProber().probeDevice(device);
                final boolean recognized = drv != null;
                final String key = keyOf(device);
                postToIo(new Runnable() {
                    @Override
                    public void run() {
                        // 设备身份校验：只处理本桥挂起的那台设备。
                        if (!permissionGate.acceptResult(key)) {
                            Log.w(TAG, "ignoring permission result for another device: " + key);
                            return;
                        }
                        // Prober 只认识串口设备；非串口设备的结果这里直接忽略。
                        if (!recognized) {
                            Log.w(TAG, "ignoring permission result for non-serial device: " + key);
                            return;
                        }
                        if (granted) {
                            permissionGate.forget(key);
                            // tryOpen is called directly, bypassing the poll tick's backoff check.
                            lastOpenAttemptMs = 0L;
                            tryOpen();
                        } else {
                            // The denial goes into the process-wide set, so decide returns DENIED
                            // for this key until a grant or a re-attach forgets it.
                            permissionGate.markDenied(key);
                            emitState("error", "permission_denied");
                        }
                    }
                });
                return;
            }
            if (device == null) {
                return;
            }
            final String key = keyOf(device);
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbSerialDriver drv = UsbSerialProber.getDefaultProber().probeDevice(device);
                if (drv == null) {
                    return;
                }
                postToIo(new Runnable() {
                    @Override
                    public void run() {
                        // 另一台设备的权限弹窗仍在等待结果时，推迟打开。
                        if (!permissionGate.onAttached(key)) {
                            Log.d(TAG, "attached " + key + " while " + permissionGate.pendingKey()
                                    + " still has a permission dialog open; deferring open");
                            return;
                        }
                        lastOpenAttemptMs = 0L;
                        tryOpen();
                    }
                });
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                postToIo(new Runnable() {
                    @Override
                    public void run() {
                        permissionGate.onDetached(key);
                        // Detaching some other device only clears its pending dialog; the open
                        // port is closed only when the keys match.
                        if (key.equals(currentDeviceKey)) {
                            closePort("detached");
                            emitState("down", "detached");
                        }
                    }
                });
            }
        }
    };

    private void registerUsbReceiver() {
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION_SCALE);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From Android 13 a runtime receiver must declare whether it is exported; this one is
        // registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(usbReceiver, filter);
        }
    }

    /**
     * io is copied to a local because release() nulls it from another thread; work is dropped
     * before start or after release.
     */
    private void postToIo(Runnable r) {
        Handler handler = io;
        if (released || handler == null) {
            return;
        }
        handler.post(r);
    }

    /**
     * Repeat calls return at once. The flag is set first so loops, posts and callbacks stop.
     * Queued ticks are removed, then the port is closed on the io thread, which quits itself. The
     * caller waits at most one second and continues even if the thread has not ended.
     */
    void release() {
        if (released) {
            return;
        }
        released = true;
        try {
            appContext.unregisterReceiver(usbReceiver);
        } catch (Exception ignored) {
        }
        // 端口在 io 线程上关闭，随后该线程自行退出；这里最多等待 1 秒。
        final HandlerThread t = ioThread;
        Handler handler = io;
        if (handler != null) {
            // Removing pending ticks keeps another poll from running before the close; a tick
            // already in progress sees the flag and stops rescheduling.
            handler.removeCallbacksAndMessages(null);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    closePort("release");
                    if (t != null) {
                        t.quitSafely();
                    }
                }
            });
        } else if (t != null) {
            t.quitSafely();
        }
        if (t != null) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Discards JavaScript posts that have not run yet.
        mainHandler.removeCallbacksAndMessages(null);
        io = null;
        ioThread = null;
    }

    // ScaleProtocol 的校验位编码与 UsbSerialPort 不同，需显式映射。
    private static int toUsbParity(int parity) {
        // Any value other than PARITY_EVEN, including PARITY_NONE, becomes no parity.
        return parity == ScaleProtocol.PARITY_EVEN ? UsbSerialPort.PARITY_EVEN : UsbSerialPort.PARITY_NONE;
    }
}
