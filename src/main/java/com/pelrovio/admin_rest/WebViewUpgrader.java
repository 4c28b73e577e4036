/*
 * Drives an upgrade of the device's WebView engine from the start screen: interceptEnter or
 * startManual asks WebViewUpgrade for the next step, based on the active provider, any installed
 * copy of the target package and that copy's signing certificates. A download runs on a worker
 * thread into a partial file and is checked for exact size, SHA-256, package identity and
 * certificate. Only then does the main thread hand it to a PackageInstaller session. The install
 * status comes back as a broadcast, and success opens the system WebView provider picker. A
 * pending flag in private preferences marks a step handed to the system, so onResume or the next
 * Enter runs checkPending to learn the outcome. At most one dialog is kept in the dialog field,
 * and the destroyed flag stops the download loop and any later dialog.
 */
package com.pelrovio.admin_rest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * The start screen's WebView engine upgrade flow: offer, download (resumable, size and SHA-256
 * checked), install through PackageInstaller, then the WebView provider picker. The rules are in
 * WebViewUpgrade.
 */
final class WebViewUpgrader {
    private static final String TAG = "WebViewUpgrader";
    private static final String PREFS = "webview_upgrade";
    private static final String KEY_PENDING = "pending";
    /**
     * Appended to the app's package name to form the private broadcast action that carries the
     * install status; the leading dot gives the form <package>.WEBVIEW_UPGRADE_INSTALLED.
     */
    private static final String ACTION_INSTALLED = ".WEBVIEW_UPGRADE_INSTALLED";
    /** Declined once in this process: automatic entries are no longer intercepted. */
    private static boolean declined;

    private final Activity activity;
    private final Runnable continueEnter;
    private final Handler main = new Handler(Looper.getMainLooper());
    private AlertDialog dialog;
    /**
     * Set true on the main thread before the worker starts and cleared only in the main-thread
     * callback, so startManual cannot start a second download while one runs.
     */
    private volatile boolean downloading;
    /**
     * The download worker reads this between buffers, which is why it is volatile; once true, the
     * read loop ends and the posted result is dropped.
     */
    private volatile boolean destroyed;
    private BroadcastReceiver installReceiver;

    WebViewUpgrader(Activity a, Runnable continueEnter) {
        this.activity = a;
        this.continueEnter = continueEnter;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** An install or picker step was handed to the system and its outcome is still to be checked. */
    boolean hasPendingFlow() {
        return prefs().getBoolean(KEY_PENDING, false);
    }

    boolean isActive() {
        // Both a running download and a visible dialog count as busy, so Enter does not stack a
        // second flow on top.
        return downloading || (dialog != null && dialog.isShowing());
    }

    /** Takes over Enter when the device's WebView is too old; false lets the entry go on. */
    boolean interceptEnter(boolean automatic) {
        // While busy, Enter is swallowed so the user finishes the open dialog or download first.
        if (isActive()) return true;
        // An earlier install or picker step may have finished while the app was away, so its
        // result is checked and Enter is held back.
        if (hasPendingFlow()) {
            checkPending();
            return true;
        }
        // After a decline in this process, or when WebViewUpgrade sees no need to offer, the entry
        // goes on untouched.
        if (declined || !offered()) return false;
        show(new AlertDialog.Builder(activity)
                .setTitle("Update Android System WebView")
                .setMessage("This device's WebView is too old for the POS. Update it to "
                        + WebViewUpgrade.VERSION_NAME + " now?"
                        + (automatic ? "\nAuto enter waits for your choice." : ""))
                .setPositiveButton("Update", (d, w) -> startManual())
                .setNegativeButton("Continue without update", (d, w) -> {
                    // Set before continuing, so later automatic entries in this process are not
                    // intercepted again.
                    declined = true;
                    continueEnter.run();
                }));
        return true;
    }

    private boolean offered() {
        return WebViewUpgrade.shouldOffer(Build.VERSION.SDK_INT, Build.SUPPORTED_ABIS, installedMajor());
    }

    /** Major version of the active WebView provider, -1 when unknown. */
    private static int installedMajor() {
        // getCurrentWebViewPackage exists only from API 26, so older devices report an unknown
        // version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return -1;
        try {
            PackageInfo info = WebView.getCurrentWebViewPackage();
            return info == null ? -1 : WebViewUpgrade.majorVersion(info.versionName);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns the installed copy of the target package with its signatures, or null when it is not
     * installed or the lookup fails.
     */
    private PackageInfo archivePackage() {
        try {
            return activity.getPackageManager().getPackageInfo(WebViewUpgrade.PACKAGE_NAME,
                    PackageManager.GET_SIGNATURES);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Hashes each signing certificate to lowercase hex SHA-256 and leaves the match rule to
     * WebViewUpgrade; a digest that fails is passed on as null.
     */
    private static boolean hasCert(PackageInfo info) {
        if (info == null || info.signatures == null) return false;
        String[] prints = new String[info.signatures.length];
        for (int i = 0; i < prints.length; i++) prints[i] = sha256(info.signatures[i]);
        return WebViewUpgrade.certMatches(prints);
    }

    private static String sha256(Signature signature) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()));
        } catch (Exception e) {
            return null;
        }
    }

    /** Settings' update button: the next step from the installed package state. */
    void startManual() {
        // Only a running download blocks this; a shown dialog does not, because show replaces it.
        if (isActive() && downloading) return;
        if (!WebViewUpgrade.deviceSupported(Build.VERSION.SDK_INT, Build.SUPPORTED_ABIS)) {
            toast("This WebView package does not fit this device (Android 8+ on ARM needed).");
            return;
        }
        PackageInfo archive = archivePackage();
        // The step is chosen from the active provider's major version, whether the target package
        // is installed, its major version and whether its certificate matches, with -1 for
        // unknown.
        WebViewUpgrade.Next next = WebViewUpgrade.nextStep(installedMajor(), archive != null,
                archive == null ? -1 : WebViewUpgrade.majorVersion(archive.versionName), hasCert(archive));
        switch (next) {
            case DONE:
                toast("WebView is up to date.");
                break;
            case PICK:
                openPickerDirectly();
                break;
            case SIGNATURE_CONFLICT:
                show(new AlertDialog.Builder(activity).setTitle("WebView cannot be updated")
                        .setMessage("An installed " + WebViewUpgrade.PACKAGE_NAME
                                + " is signed by someone else. Uninstall it first, then try again.")
                        .setPositiveButton(android.R.string.ok, null));
                break;
            case DOWNLOAD:
                download();
                break;
        }
    }

    /** Opens the developer-options WebView provider picker. */
    void openPickerDirectly() {
        // Marked pending before launching, so onResume after the user returns runs checkPending.
        prefs().edit().putBoolean(KEY_PENDING, true).commit();
        try {
            // ACTION_WEBVIEW_SETTINGS needs API 24, so older devices go straight to developer
            // options, and a failed launch also retries there.
            activity.startActivity(new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? Settings.ACTION_WEBVIEW_SETTINGS : Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
        } catch (Exception e) {
            try {
                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
            } catch (Exception again) {
                // No settings screen opened, so nothing is pending and the user gets the path to
                // follow by hand.
                prefs().edit().remove(KEY_PENDING).commit();
                toast("Open Developer options > WebView implementation");
            }
        }
    }

    void onResume() {
        // Coming back from the installer or picker resumes the check, unless a dialog or download
        // is already in front.
        if (hasPendingFlow() && !isActive()) checkPending();
    }

    void onDestroy() {
        // Set first so the worker's read loop and posted callback see it before the dialog and
        // receiver are released.
        destroyed = true;
        if (dialog != null) dialog.dismiss();
        dialog = null;
        if (installReceiver != null) {
            try {
                activity.unregisterReceiver(installReceiver);
            } catch (Exception ignored) {
            }
            installReceiver = null;
        }
    }

    /** After the installer or picker: done, pick the new provider, or start over. */
    private void checkPending() {
        PackageInfo archive = archivePackage();
        PackageInfo current = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                current = WebView.getCurrentWebViewPackage();
            } catch (Exception ignored) {
            }
        }
        // Compares full version codes and the active provider's package name, a finer check than
        // the major versions startManual uses.
        WebViewUpgrade.Next next = WebViewUpgrade.manualNextStep(
                current == null ? null : current.packageName,
                current == null ? -1 : versionCode(current),
                archive != null, archive == null ? -1 : versionCode(archive), hasCert(archive));
        if (next == WebViewUpgrade.Next.DONE) {
            prefs().edit().remove(KEY_PENDING).commit();
            toast("WebView " + WebViewUpgrade.VERSION_NAME + " is active.");
            return;
        }
        // The flag is cleared on this path too, so each handoff is checked once; the dialog's
        // buttons either start a fresh flow through startManual or give up for this process.
        prefs().edit().remove(KEY_PENDING).commit();
        show(new AlertDialog.Builder(activity).setTitle("WebView update not finished")
                .setMessage(next == WebViewUpgrade.Next.PICK
                        ? "Select " + WebViewUpgrade.PACKAGE_NAME + " as the WebView implementation."
                        : "The update was not installed.")
                .setPositiveButton(next == WebViewUpgrade.Next.PICK ? "Open picker" : "Retry",
                        (d, w) -> startManual())
                .setNegativeButton("Continue without update", (d, w) -> {
                    declined = true;
                    continueEnter.run();
                }));
    }

    @SuppressWarnings("deprecation")
    private static long versionCode(PackageInfo info) {
        // getLongVersionCode needs API 28; older releases only have the int field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    private void download() {
        // The download URL is derived from the configured entry URL, or from the app default when
        // none is set; null means no download server applies.
        String url = WebViewUpgrade.apkUrl(PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("server_url", AppEntry.DEFAULT_URL));
        if (url == null) {
            toast("No download server for this entry URL.");
            return;
        }
        // Prefers app-specific external storage and falls back to internal files; the partial file
        // keeps a fixed name so a later run can resume it.
        File dir = activity.getExternalFilesDir(null) != null ? activity.getExternalFilesDir(null) : activity.getFilesDir();
        final File part = new File(dir, "webview-upgrade.apk.part");
        long free = new StatFs(dir.getAbsolutePath()).getAvailableBytes();
        // Checked before any network work, on the same volume that holds the partial file, with
        // that file's current length passed along.
        if (!WebViewUpgrade.enoughSpace(free, part.length())) {
            toast("Not enough free storage for the WebView update.");
            return;
        }
        // Set here rather than on the worker, so isActive already reports busy when this method
        // returns.
        downloading = true;
        toast("Downloading WebView " + WebViewUpgrade.VERSION_NAME + "…");
        new Thread(() -> {
            String error = null;
            try {
                fetch(url, part);
                // The size check runs first and keeps the partial file, while a wrong checksum or
                // package deletes it so those bytes are never resumed.
                if (part.length() != WebViewUpgrade.APK_BYTES) throw new Exception("Download size mismatch");
                if (!WebViewUpgrade.APK_SHA256.equals(fileSha256(part))) {
                    part.delete();
                    throw new Exception("Download checksum mismatch");
                }
                // Reads the package name, version code and signatures from the archive without
                // installing it, so a matching checksum is still followed by an identity and
                // certificate check.
                PackageInfo apk = activity.getPackageManager().getPackageArchiveInfo(part.getPath(), PackageManager.GET_SIGNATURES);
                if (apk == null || !WebViewUpgrade.isExpectedArchive(apk.packageName, versionCode(apk)) || !hasCert(apk)) {
                    part.delete();
                    throw new Exception("Download is not the signed WebView package");
                }
            } catch (Exception e) {
                Log.w(TAG, "download failed", e);
                // Some exceptions carry no message, so the class name is shown instead.
                error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            }
            final String failure = error;
            // The UI and the downloading flag are only touched on the main thread; after onDestroy
            // only the flag is reset.
            main.post(() -> {
                downloading = false;
                if (destroyed) return;
                if (failure != null) toast("WebView download failed: " + failure);
                else install(part);
            });
        }, "webview-download").start();
    }

    /** Resumes a partial file with a Range request; a server that ignores it restarts from zero. */
    private void fetch(String url, File part) throws Exception {
        long from = WebViewUpgrade.resumeFrom(part.length());
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(30_000);
            // Asks only for the bytes still missing, e.g. with from = 1000 the header is
            // bytes=1000-.
            if (from > 0) connection.setRequestProperty("Range", "bytes=" + from + "-");
            int code = connection.getResponseCode();
            if (code != 200 && code != 206) throw new Exception("HTTP " + code);
            // Appending needs both a 206 and a real offset; a 200 means the full body is coming,
            // so the file is truncated and the count restarts at zero.
            boolean append = code == 206 && from > 0;
            long written = append ? from : 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part, append)) {
                byte[] buffer = new byte[65536];
                // Ends early once the activity is destroyed and leaves the bytes written so far on
                // disk; the size check then fails.
                for (int n; (n = in.read(buffer)) != -1 && !destroyed; ) {
                    written += n;
                    // The count covers the offset plus every read, so a body that would push the
                    // file past the expected size aborts before the extra bytes are written.
                    if (written > WebViewUpgrade.APK_BYTES) throw new Exception("Download too large");
                    out.write(buffer, 0, n);
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    private void install(File apk) {
        try {
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // Ties the session to the target package name.
            params.setAppPackageName(WebViewUpgrade.PACKAGE_NAME);
            int id = installer.createSession(params);
            PackageInstaller.Session session = installer.openSession(id);
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("webview.apk", 0, apk.length())) {
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                // fsync makes the written bytes durable before the session is committed.
                session.fsync(out);
            }
            String action = activity.getPackageName() + ACTION_INSTALLED;
            // Registered once and reused by later installs from this upgrader; onDestroy
            // unregisters it.
            if (installReceiver == null) {
                installReceiver = new BroadcastReceiver() {
                    @Override public void onReceive(Context context, Intent intent) {
                        onInstallStatus(intent);
                    }
                };
                // From API 33 the receiver is registered as not exported, and the status intent
                // below is also limited to this package.
                if (Build.VERSION.SDK_INT >= 33) {
                    activity.registerReceiver(installReceiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    activity.registerReceiver(installReceiver, new IntentFilter(action));
                }
            }
            // The session id as request code gives each session its own PendingIntent;
            // FLAG_MUTABLE from API 31 lets the installer add its status extras.
            PendingIntent status = PendingIntent.getBroadcast(activity, id,
                    new Intent(action).setPackage(activity.getPackageName()),
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
            // Set before commit, so leaving for the system confirmation screen still leads
            // onResume to check the result.
            prefs().edit().putBoolean(KEY_PENDING, true).commit();
            session.commit(status.getIntentSender());
            session.close();
        } catch (Exception e) {
            Log.w(TAG, "install failed", e);
            prefs().edit().remove(KEY_PENDING).commit();
            toast("WebView install failed: " + e.getMessage());
        }
    }

    private void onInstallStatus(Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // The system needs the user to confirm, so its screen is launched, and a further status
        // broadcast follows.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) activity.startActivity(confirm);
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            // Installed is not yet active: the provider picker comes next and keeps the flow
            // pending.
            openPickerDirectly();
        } else {
            prefs().edit().remove(KEY_PENDING).commit();
            toast("WebView install failed: " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }
    }

    private static String fileSha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) != -1; ) digest.update(buffer, 0, n);
        }
        return hex(digest.digest());
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        // Writes two lowercase hex digits per byte, high nibble first.
        for (byte b : bytes) out.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        return out.toString();
    }

    private void show(AlertDialog.Builder builder) {
        // No dialog is shown on a closing activity, and any previous one is dismissed so only one
        // shows.
        if (destroyed || activity.isFinishing()) return;
        if (dialog != null) dialog.dismiss();
        dialog = builder.show();
    }

    private void toast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}
