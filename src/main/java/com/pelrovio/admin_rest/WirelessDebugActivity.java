/*
 * Maintenance screen, built in code, that turns automatic wireless-debugging recovery on or off
 * for the current Wi-Fi access point. The enable button checks availability, Wi-Fi identity and
 * the system debugging switch, then asks for confirmation. activate repeats those checks before it
 * saves the SSID and BSSID, enables the boot receiver and starts the foreground service. Other
 * buttons pause recovery, open system settings or request permissions. The status text is redrawn
 * from shared preferences whenever they change while the screen is resumed.
 */
package com.pelrovio.admin_rest;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public final class WirelessDebugActivity extends Activity {
    private TextView status;
    private Button enable;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        setTitle("Wireless debugging / 无线调试维护");
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels; at density 2.0 the padding is 40 px.
        int p = (int) (20 * getResources().getDisplayMetrics().density); root.setPadding(p, p, p, p);
        scroll.addView(root); setContentView(scroll);
        text(root, "Restore wireless debugging after Wi-Fi reconnects. Off by default. Android pairing remains required.\n" +
                "Wi-Fi 重连后恢复无线调试，默认关闭，仍需 Android 配对授权。仅绑定当前接入点，切换到同名 Wi-Fi 的其他接入点也不会恢复。\n" +
                "网络稳定时，手动关闭系统调试开关会暂停自动恢复。此功能不能保证 Wi-Fi 或 ADB 始终在线，端口可能变化。");
        status = text(root, ""); status.setPadding(0, p, 0, p);
        // Checks run in order and the first failure is shown as a toast. When none fails, wifi is
        // non-null, so the dialog can read wifi[0] as the SSID and wifi[1] as the BSSID.
        enable = button(root, "Enable for current Wi-Fi AP / 在当前接入点启用", () -> {
            String unavailable = WirelessDebugConfig.unavailable(this);
            String[] wifi = WirelessDebugConfig.wifi(this);
            if (unavailable == null && wifi == null)
                unavailable = "Connect to Wi-Fi with readable identity / 请连接可识别的 Wi-Fi";
            if (unavailable == null && !WirelessDebugConfig.debuggingOn(this))
                unavailable = "First enable wireless debugging in Android settings / 请先在系统设置开启无线调试并确认信任网络";
            if (unavailable != null) { Toast.makeText(this, unavailable, Toast.LENGTH_LONG).show(); return; }
            new AlertDialog.Builder(this).setTitle("Enable recovery / 启用自动恢复")
                    .setMessage("Wi-Fi: " + wifi[0] + "\nAP: " + wifi[1] +
                            "\n\nAfter reconnect or reboot, this app may turn wireless debugging back on.\n" +
                            "断线重连或重启后，将允许本应用重新打开无线调试。可随时在此页或通知中停止。")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton("Enable / 启用", (d, w) -> activate(wifi)).show();
        });
        // Pausing recovery and stopping the service leaves the system debugging switch unchanged.
        button(root, "Stop automatic recovery / 停止自动恢复", () -> {
            WirelessDebugConfig.pause(this, "Stopped by operator / 维护人员已停止自动恢复");
            stopService(new Intent(this, WirelessDebugService.class)); refresh();
        });
        // Falls back to the developer-options screen when no activity handles the
        // wireless-debugging action.
        button(root, "Android wireless debugging settings / 系统无线调试设置", () -> {
            Intent i = new Intent("android.settings.WIRELESS_DEBUGGING_SETTINGS");
            open(i.resolveActivity(getPackageManager()) == null ?
                    new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS") : i);
        });
        button(root, "Grant location / 授予定位权限", () -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) requestPermissions(new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 71);
        });
        button(root, "App permissions / 应用权限（定位选“始终允许”）", () -> open(new Intent(
                "android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + getPackageName()))));
        button(root, "System Location / 系统定位开关", () -> open(new Intent("android.settings.LOCATION_SOURCE_SETTINGS")));
        button(root, "Allow maintenance notification / 允许维护通知", () -> {
            if (Build.VERSION.SDK_INT >= 33) requestPermissions(new String[]{
                    Manifest.permission.POST_NOTIFICATIONS}, 72);
        });
        text(root, "One-time command after installing this APK / 安装本版本后，通过已授权的 ADB 执行一次：\n\n" +
                "adb -s <device> shell pm grant " + getPackageName() + " android.permission.WRITE_SECURE_SETTINGS\n\n" +
                "Device Owner alone cannot grant this permission.\n" +
                "仅有 Device Owner 权限不够。停止自动恢复不会关闭系统调试；如需关闭，请到系统设置操作。");
        button(root, "Back / 返回", this::finish);
    }
    /**
     * Wi-Fi identity is read again because the network can change while the dialog is open. The
     * SSID must match exactly, but the BSSID match ignores case.
     */
    private void activate(String[] wifi) {
        String[] fresh = WirelessDebugConfig.wifi(this);
        if (WirelessDebugConfig.unavailable(this) != null || fresh == null
                || !wifi[0].equals(fresh[0]) || !wifi[1].equalsIgnoreCase(fresh[1])
                || !WirelessDebugConfig.debuggingOn(this)) {
            Toast.makeText(this, "Network or permissions changed; check again / 网络或权限已变化，请重试",
                    Toast.LENGTH_LONG).show();
            refresh();
            return;
        }
        try {
            // commit writes synchronously, so a failed save is detected here and sent to the catch
            // block before anything is started.
            if (!WirelessDebugConfig.prefs(this).edit().putBoolean("enabled", true)
                    .putBoolean("pending", false).putInt("attempts", 0).putString("ssid", wifi[0])
                    .putString("bssid", wifi[1]).putString("status", "Starting / 正在启动").commit())
                throw new IllegalStateException("preferences");
            // The boot receiver is enabled only after the preferences are committed.
            WirelessDebugConfig.bootReceiver(this, true);
            startForegroundService(new Intent(this, WirelessDebugService.class));
        } catch (RuntimeException e) {
            // Any failure in saving, enabling the boot receiver or starting the service leaves
            // recovery paused with a reason in the preferences.
            WirelessDebugConfig.pause(this, "Unable to enable recovery / 无法启用自动恢复");
        }
        refresh();
    }
    private void open(Intent i) {
        try { startActivity(i); }
        catch (RuntimeException e) { Toast.makeText(this, "Open Android Settings manually / 请手动打开系统设置",
                Toast.LENGTH_LONG).show(); }
    }
    private TextView text(LinearLayout root, String value) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(16);
        view.setTextIsSelectable(true); root.addView(view); return view;
    }
    private Button button(LinearLayout root, String label, Runnable action) {
        Button b = new Button(this); b.setText(label); b.setAllCaps(false);
        b.setOnClickListener(v -> action.run()); root.addView(b, new LinearLayout.LayoutParams(-1, -2)); return b;
    }
    /**
     * Builds the status from the saved preferences and current availability. It also disables the
     * enable button while recovery is on, which prevents a second activation.
     */
    private void refresh() {
        if (status == null) return;
        SharedPreferences p = WirelessDebugConfig.prefs(this);
        String unavailable = WirelessDebugConfig.unavailable(this);
        boolean on = WirelessDebugConfig.enabled(this);
        status.setText((on ? "Recovery enabled / 自动恢复已启用" : "Recovery off / 自动恢复已关闭")
                + "\n" + p.getString("status", "Not configured / 尚未配置")
                + (unavailable == null ? "" : "\n" + unavailable)
                + (on ? "\nWi-Fi: " + p.getString("ssid", "") + "\nAP: " + p.getString("bssid", "") : ""));
        enable.setEnabled(!on);
    }
    /**
     * Held in a field because SharedPreferences may keep only a weak reference to registered
     * listeners, and the same instance must be unregistered.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener listener =
            (p, key) -> refresh();
    /**
     * The listener is active only between onResume and onPause, so refresh runs immediately on
     * resume to catch changes made while the screen was paused.
     */
    @Override protected void onResume() { super.onResume();
        WirelessDebugConfig.prefs(this).registerOnSharedPreferenceChangeListener(listener); refresh(); }
    @Override protected void onPause() { WirelessDebugConfig.prefs(this)
            .unregisterOnSharedPreferenceChangeListener(listener); super.onPause(); }
}
