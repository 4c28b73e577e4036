/*
 * Static helpers that forward each call unchanged to a newer platform API and return its result as
 * is: receiver registration with export flags, runtime permission requests and checks, keystore
 * key specs, class-typed system service lookup, foreground service start, and notification
 * builders and channels. Each helper accepts the concrete activity or service that uses it, so the
 * wrapper only narrows the parameter type. No version check happens here, so callers must only
 * reach a helper on a platform that has the wrapped API.
 */
package com.pelrovio.admin_rest;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.security.keystore.KeyGenParameterSpec;

/**
 * 对较新平台 API 的直接调用集中放在这里。
 */
final class ApiCompat {
    private ApiCompat() {}

    /**
     * The exported value is passed as the flags argument; the result is the first matching sticky
     * intent, or null when there is none.
     */
    static Intent registerMainReceiver(MainActivity activity, android.content.BroadcastReceiver receiver, IntentFilter filter, int exported) {
        return activity.registerReceiver(receiver, filter, exported);
    }

    static void requestMobyFirmwarePermissions(MobyFirmwareActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    static void requestWirelessDebugPermissions(WirelessDebugActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    static int checkMobyFirmwarePermission(MobyFirmwareActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }

    static KeyGenParameterSpec.Builder newKeyGenParameterSpecBuilder(String alias, int purposes) {
        return new KeyGenParameterSpec.Builder(alias, purposes);
    }

    /**
     * The result is untyped, so callers must cast it; it is null when the class is not a supported
     * system service.
     */
    static Object getGoEdgeSystemService(GoEdgeService service, Class serviceClass) {
        return service.getSystemService(serviceClass);
    }

    static Object getWirelessDebugSystemService(WirelessDebugService service, Class serviceClass) {
        return service.getSystemService(serviceClass);
    }

    static Object getMobyFirmwareSystemService(MobyFirmwareService service, Class serviceClass) {
        return service.getSystemService(serviceClass);
    }

    /**
     * Returns the started service's component, or null if that service does not exist.
     */
    static ComponentName startWirelessDebugForegroundService(WirelessDebugActivity activity, Intent intent) {
        return activity.startForegroundService(intent);
    }

    static Notification.Builder newNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    static NotificationChannel newNotificationChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    static void noOp() {}
}
