/*
 * Holds the shared preferences, checks and helpers used by the boot receiver and the recovery
 * service. The unavailable check reports the first unmet requirement. The Wi-Fi helpers tell
 * whether the device is on the stored access point. The setting reader shows whether wireless
 * debugging is on. Pausing persists a disabled state and turns off the boot receiver, so nothing
 * restarts recovery until it is enabled again.
 */
package com.pelrovio.admin_rest;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.UserManager;
import android.provider.Settings;

final class WirelessDebugConfig {
    static final String SECURE_PERMISSION = "android.permission.WRITE_SECURE_SETTINGS";
    static final String SETTING = "adb_wifi_enabled";
    static final String PROCESS = ":maintenance";

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("wireless_debug_maintenance", Context.MODE_PRIVATE);
    }
    static boolean enabled(Context c) {
        return prefs(c).getBoolean("enabled", false);
    }

    /**
     * Checks run in a fixed order and return the first failing reason as text; null means every
     * requirement holds, including Device Owner status, the secure-settings grant, notifications
     * and precise background location.
     */
    static String unavailable(Context c) {
        if (Build.VERSION.SDK_INT < 30)
            return "Requires Android 11+ / 需要 Android 11 或以上";
        DevicePolicyManager dpm = c.getSystemService(DevicePolicyManager.class);
        if (dpm == null || !dpm.isDeviceOwnerApp(c.getPackageName()))
            return "Requires Device Owner / 需要设备所有者权限";
        UserManager um = c.getSystemService(UserManager.class);
        if (um == null || um.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES))
            return "Debugging is restricted by device policy / 设备策略禁止调试";
        if (Settings.Global.getInt(c.getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 1)
            return "Enable Android Developer options first / 请先开启系统开发者选项";
        if (c.checkSelfPermission(SECURE_PERMISSION) != PackageManager.PERMISSION_GRANTED)
            return "Requires one-time ADB grant / 需要通过 ADB 授权一次";
        if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED)
            return "Allow maintenance notifications / 请允许维护通知";
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // A channel that does not exist yet is accepted; only an existing channel whose importance
        // was set to none is refused.
        NotificationChannel channel = nm == null ? null
                : nm.getNotificationChannel("wireless_debug");
        if (nm == null || !nm.areNotificationsEnabled()
                || (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE))
            return "Allow maintenance notifications in App settings / 请在应用设置允许维护通知";
        if (c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || c.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
            return "Allow precise location all the time to identify Wi-Fi / 定位权限需允许始终访问及精确位置";
        LocationManager lm = c.getSystemService(LocationManager.class);
        if (lm == null || !lm.isLocationEnabled())
            return "Turn on system Location / 请开启系统定位";
        return null;
    }

    /** SSID + BSSID from real Wi-Fi only; VPN and unknown data are untrusted. */
    static String[] wifi(Context c) {
        // Any exception, such as a missing system service, yields null, so callers treat the
        // network as untrusted.
        try {
            ConnectivityManager cm = c.getSystemService(ConnectivityManager.class);
            NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
            // The active network must be Wi-Fi and not a VPN; a VPN running over Wi-Fi is
            // rejected.
            if (nc == null || !nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return null;
            WifiInfo info = ((WifiManager) c.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            String ssid = info.getSSID();
            String bssid = info.getBSSID();
            // The unknown-SSID marker and the all-zero-style address the platform reports when the
            // real BSSID is hidden are rejected, and the BSSID must be six colon-separated hex
            // pairs in either case.
            if (ssid == null || ssid.isEmpty() || "<unknown ssid>".equals(ssid) || bssid == null
                    || "02:00:00:00:00:00".equals(bssid)
                    || !bssid.matches("(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}")) return null;
            return new String[] { ssid, bssid };
        } catch (RuntimeException e) {
            return null;
        }
    }

    static boolean trusted(Context c) {
        String[] now = wifi(c);
        SharedPreferences p = prefs(c);
        // The SSID must match the stored one exactly, including its case, while the BSSID
        // comparison ignores case; a null from wifi() means not trusted.
        return now != null && now[0].equals(p.getString("ssid", ""))
                && now[1].equalsIgnoreCase(p.getString("bssid", ""));
    }
    static boolean debuggingOn(Context c) {
        // A missing setting reads as 0, so only a stored 1 counts as on.
        return Settings.Global.getInt(c.getContentResolver(), SETTING, 0) == 1;
    }
    static void bootReceiver(Context c, boolean enabled) {
        // Disabling the manifest receiver stops boot and update broadcasts from restarting
        // recovery; DONT_KILL_APP keeps the running process alive through the change.
        c.getPackageManager().setComponentEnabledSetting(
                new ComponentName(c, WirelessDebugBootReceiver.class),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    static void pause(Context c, String reason) {
        // commit() writes synchronously, so the disabled state and reason are stored before the
        // caller stops the service.
        prefs(c).edit().putBoolean("enabled", false).putBoolean("pending", false)
                .putString("status", reason).commit();
        bootReceiver(c, false);
    }
}
