/*
 * Builds JSON reports about the device and its installed packages. info gathers build identity,
 * app version, device-owner state, a fixed capability map and a health block in which each memory
 * or storage probe that throws is replaced by an "_error" marker, so the rest of the report still
 * comes back; it also blocks for about 250 ms to sample CPU use. apps returns one page of packages
 * sorted by name, resuming after a cursor and stopping at PAGE_SIZE entries or at a byte budget
 * measured by auditBytes. text caps every free-text field at 128 characters.
 */
package com.pelrovio.admin_rest;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.os.StatFs;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeviceInventory {
  /**
   * Upper bound on entries per apps page; a page can be shorter when the 48 KiB byte budget is
   * reached first.
   */
  static final int PAGE_SIZE = 50;
  private DeviceInventory() {}
  interface OwnerProbe { boolean isOwner() throws Exception; }

  /**
   * Maps the probe to three states: true gives "granted", false gives "not_granted", and any
   * exception gives "unknown".
   */
  static String ownerState(OwnerProbe probe) {
    try { return probe.isOwner() ? "granted" : "not_granted"; } catch (Exception ignored) { return "unknown"; }
  }

  static JSONObject info(Context context) throws Exception {
    JSONObject payload = new JSONObject().put("schema_version", 1).put("collected_at", System.currentTimeMillis());
    payload.put("manufacturer", Build.MANUFACTURER).put("model", Build.MODEL);
    payload.put("android_version", Build.VERSION.RELEASE).put("api_level", Build.VERSION.SDK_INT);
    payload.put("package_name", context.getPackageName());
    PackageInfo pkg = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    payload.put("app_version", text(pkg.versionName));
    // getLongVersionCode exists only from API 28, so older releases fall back to the int
    // versionCode field.
    payload.put("version_code", Build.VERSION.SDK_INT >= 28 ? pkg.getLongVersionCode() : pkg.versionCode);
    payload.put("device_owner", ownerState(() -> {
      DevicePolicyManager policy = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
      // A missing service becomes an exception so ownerState reports "unknown" rather than a false
      // "not_granted".
      if (policy == null) throw new IllegalStateException();
      return policy.isDeviceOwnerApp(context.getPackageName());
    }));
    payload.put("capabilities",
        new JSONObject()
            .put("device_info", true)
            .put("apps_list", true)
            .put("app_uninstall", false)
            .put("silent_update", false)
            .put("device_reboot", false));

    JSONObject health = new JSONObject();
    try {
      ActivityManager activity = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
      activity.getMemoryInfo(memory);
      health.put("memory_total_bytes", memory.totalMem).put("memory_available_bytes", memory.availMem);
      health.put("low_memory", memory.lowMemory);
    } catch (Exception ignored) {
      health.put("memory_error", "unavailable");
    }
    try {
      Debug.MemoryInfo app = new Debug.MemoryInfo();
      Debug.getMemoryInfo(app);
      // getTotalPss reports kilobytes, so 20000 becomes 20480000 bytes.
      health.put("app_pss_bytes", app.getTotalPss() * 1024L);
    } catch (Exception ignored) {
      health.put("app_memory_error", "unavailable");
    }
    try {
      StatFs storage = new StatFs(context.getFilesDir().getAbsolutePath());
      health.put("storage_total_bytes", storage.getTotalBytes());
      health.put("storage_available_bytes", storage.getAvailableBytes());
    } catch (Exception ignored) {
      health.put("storage_error", "unavailable");
    }
    // Measure only this app process.
    long startedAt = SystemClock.elapsedRealtime();
    long startedCpu = android.os.Process.getElapsedCpuTime();
    // Blocks the calling thread for the sample window; an interrupt ends info with
    // InterruptedException.
    Thread.sleep(250L);
    long sampleMs = SystemClock.elapsedRealtime() - startedAt;
    health.put("app_cpu_sample_ms", sampleMs);
    // Guards the division below against a zero-length window.
    if (sampleMs > 0L) {
      health.put(
          "app_cpu_one_core_percent",
          Math.max(0.0, (android.os.Process.getElapsedCpuTime() - startedCpu) * 100.0 / sampleMs));
    }

    // elapsedRealtime counts time since boot, including deep sleep.
    health.put("uptime_ms", SystemClock.elapsedRealtime()).put("system_cpu", "unavailable");
    payload.put("health", health).put("completed_at", System.currentTimeMillis());
    return payload;
  }

  /**
   * after is an exclusive cursor: only names sorting strictly after it are listed, and an empty
   * string starts from the first package.
   */
  static JSONObject apps(Context context, String after) throws Exception {
    PackageManager pm = context.getPackageManager();
    List<PackageInfo> packages = new ArrayList<>(pm.getInstalledPackages(0));
    // Sorting by name gives a stable order, so a cursor from one call stays meaningful in the
    // next.
    Collections.sort(packages, (first, second) -> first.packageName.compareTo(second.packageName));
    JSONArray apps = new JSONArray();
    boolean hasMore = false;
    String nextAfter = "";
    int responseBytes = 0;
    for (PackageInfo pkg : packages) {
      if (pkg.packageName.compareTo(after) <= 0) continue;
      // Checked before building another entry, so hasMore is set only when a package exists beyond
      // a full page.
      if (apps.length() == PAGE_SIZE) {
        hasMore = true;
        break;
      }
      JSONObject app =
          new JSONObject()
              .put("package_name", pkg.packageName)
              .put("version_name", text(pkg.versionName))
              .put("version_code", Build.VERSION.SDK_INT >= 28 ? pkg.getLongVersionCode() : pkg.versionCode);
      ApplicationInfo info = pkg.applicationInfo;
      if (info != null) {
        // Preinstalled apps and their installed updates both count as system.
        app.put("system", (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0);
        app.put("enabled", info.enabled);
        try {
          // If label lookup throws, the package name stands in for the label.
          app.put("label", text(pm.getApplicationLabel(info)));
        } catch (RuntimeException ignored) {
          app.put("label", pkg.packageName);
        }
      }
      app.put("self", pkg.packageName.equals(context.getPackageName()));
      // Adds the escaped size of this entry plus one byte per entry to the running total.
      int next = responseBytes + auditBytes(app) + 1;
      // 48 * 1024 = 49152; with 45000 bytes used, a 5000-byte entry gives 50001 and ends the page.
      // The first entry is always kept, so a page is never empty while packages remain.
      if (next > 48 * 1024 && apps.length() > 0) {
        hasMore = true;
        break;
      }
      responseBytes = next;
      apps.put(app);
      nextAfter = pkg.packageName;
    }
    // next_after is the last listed name when more remain, to be passed back as after, and empty
    // once the list is exhausted.
    return new JSONObject()
        .put("schema_version", 1)
        .put("collected_at", System.currentTimeMillis())
        .put("scope", "visible_current_user")
        .put("apps", apps)
        .put("next_after", hasMore ? nextAfter : "");
  }

  static int auditBytes(JSONObject value) {
    String escaped =
        value
            .toString()
            .replace("<", "\\u003c")
            .replace(">", "\\u003e")
            .replace("&", "\\u0026")
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029");
    return escaped.getBytes(StandardCharsets.UTF_8).length;
  }

  /**
   * Null becomes an empty string; longer text keeps its first 128 UTF-16 units.
   */
  private static String text(CharSequence value) {
    if (value == null) return "";
    String text = value.toString();
    return text.substring(0, Math.min(text.length(), 128));
  }
}
