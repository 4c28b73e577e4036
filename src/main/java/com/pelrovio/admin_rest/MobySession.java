package com.pelrovio.admin_rest;

import android.os.Handler;
import android.os.Looper;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.moby.emvreaders.MOBY5500DeviceManager;

import java.lang.ref.WeakReference;

/** Shares a single Moby reader manager between lease holders. */
final class MobySession {
    private interface ReaderFactory { DeviceManager create(); }
    private static final ReaderSessionLease lease = new ReaderSessionLease();
    private static WeakReference<MainActivity> paymentHost;
    private static DeviceManager reader;
    private static boolean releasing;
    private static ReaderFactory readerFactory = () -> new ManagedReader();

    /** Weakly holds the payment activity that is asked to pause before maintenance. */
    static synchronized void paymentHost(MainActivity activity) { paymentHost = new WeakReference<>(activity); }

    /** Returns the shared manager, or null while releasing, when payments refuse to pause, or when the lease is refused. */
    static synchronized DeviceManager acquire(Object owner, boolean automatic) {
        if (releasing) return null;
        final WeakReference<MainActivity> host = paymentHost;
        final MainActivity payments = host == null ? null : host.get();
        // Automatic maintenance needs the payment screen to pause first; a refusal leaves the
        // lease untaken.
        if (automatic && payments != null && !payments.pauseMobyForMaintenance()) return null;
        // Checked again because pauseMobyForMaintenance may start a release.
        if (releasing) return null;
        if (!lease.acquire(owner, automatic)) return null;
        // The manager is created lazily and shared by every lease holder until released.
        if (reader == null) reader = readerFactory.create();
        return reader;
    }

    static synchronized boolean owns(Object owner) { return lease.owns(owner); }

    /** Payment recovery is allowed unless a release or maintenance is in progress. */
    static synchronized boolean paymentRecoveryAllowed() {
        return !releasing && !lease.maintenanceActive();
    }
    static synchronized boolean isReleasing() { return releasing; }

    static synchronized void release(Object owner, Runnable onReleased) {
        release(owner, false, onReleased);
    }

    static synchronized void release(Object owner, boolean automatic, Runnable onReleased) {
        if (!lease.owns(owner) || reader == null) {
            if (onReleased != null) onReleased.run();
            return;
        }
        final DeviceManager released = reader;
        reader = null;
        // A reader that is not ready is released synchronously and the callback runs even if
        // release throws.
        if (!released.isReady() && !automatic) {
            try { released.release(); } finally { if (onReleased != null) onReleased.run(); }
            return;
        }
        // While releasing, acquire refuses and payment recovery waits until the release callback
        // reaches the main thread.
        releasing = true;
        released.release(() -> new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (MobySession.class) { releasing = false; }
            if (onReleased != null) onReleased.run();
        }));
    }

    /** Clears session state once the owner's lease is released. */
    static synchronized void forget(Object owner) {
        // State is cleared only when the lease was actually held by this owner.
        if (lease.release(owner)) {
            reader = null;
            paymentHost = null;
        }
    }

    private static final class ManagedReader extends MOBY5500DeviceManager {
        @Override protected void configureReboots(String readerId) {
            // Reboot scheduling is left unconfigured.
        }
    }
}
