/*
 * Fixed identity and decision rules for a bundled WebView upgrade APK: its path, size, digest,
 * package, version code and signing certificate. Callers pass in the device and package facts. The
 * static methods decide whether the device qualifies, which step comes next, whether a downloaded
 * archive and certificate match, and how much space a download needs. There is no state, so every
 * answer depends only on the arguments.
 */
package com.pelrovio.admin_rest;

import java.util.Locale;

/** Pure rules for the archived Android System WebView 138 upgrade package. */
public final class WebViewUpgrade {
    public static final String APK_PATH = "/android/webview-aosp-138.0.7204.63-arm64-arm.apk";
    public static final long APK_BYTES = 244_902_814L;
    public static final String APK_SHA256 =
            "3fe65c631ce9b0f8e573198a783cf8ad1013aef02b83f04e7871952879b599cf";
    public static final String PACKAGE_NAME = "com.android.webview";
    public static final String VERSION_NAME = "138.0.7204.63";
    public static final long VERSION_CODE = 720_406_301L;
    public static final String CERT_SHA256 =
            "518325ef7f96c0d1194c2e856b040d636166ffb846717d72fa87f4fae5be7bbb";
    public static final int MIN_SDK = 26, MIN_OK_MAJOR = 83;
    private static final String[] APK_ABIS = {"arm64-v8a", "armeabi-v7a"};
    private WebViewUpgrade() {}

    /**
     * Parses the leading run of digits after trimming. For example, " 138.0.7204.63" gives 138. No
     * leading digit, null, or more than six digits gives -1.
     */
    public static int majorVersion(String version) {
        if (version == null) return -1;
        String value = version.trim();
        int i = 0;
        while (i < value.length() && Character.isDigit(value.charAt(i))) i++;
        if (i == 0 || i > 6) return -1;
        try { return Integer.parseInt(value.substring(0, i)); }
        catch (NumberFormatException e) { return -1; }
    }

    /**
     * True when the SDK is at least MIN_SDK and any non-null ABI, lowercased, equals one of the
     * two APK ABIs.
     */
    public static boolean deviceSupported(int sdk, String[] abis) {
        if (sdk < MIN_SDK || abis == null) return false;
        for (String abi : abis) {
            if (abi == null) continue;
            for (String supported : APK_ABIS) {
                if (supported.equals(abi.toLowerCase(Locale.US))) return true;
            }
        }
        return false;
    }

    /**
     * An unknown version (-1) is never offered an upgrade; only known majors below MIN_OK_MAJOR
     * are.
     */
    public static boolean shouldOffer(int sdk, String[] abis, int installedMajor) {
        return deviceSupported(sdk, abis)
                && installedMajor >= 0 && installedMajor < MIN_OK_MAJOR;
    }

    public enum Next { DONE, PICK, SIGNATURE_CONFLICT, DOWNLOAD }

    /**
     * For example, installed 70 with the package present at 138 gives PICK. Installed 70 with the
     * package present but a different certificate gives SIGNATURE_CONFLICT. Installed 70 with
     * nothing present gives DOWNLOAD.
     */
    public static Next nextStep(int installedMajor, boolean appAlreadyInstalled,
                                int matchingInstalledMajor, boolean appHasThisCert) {
        if (installedMajor >= MIN_OK_MAJOR) return Next.DONE;
        if (appAlreadyInstalled && matchingInstalledMajor >= MIN_OK_MAJOR) return Next.PICK;
        return appAlreadyInstalled && !appHasThisCert ? Next.SIGNATURE_CONFLICT : Next.DOWNLOAD;
    }

    /** Decides the next step from the installed package state after a manual installer handoff. */
    public static Next manualNextStep(String webviewPackage, long webviewVersion,
                                      boolean signedAppInstalled, long signedVersion,
                                      boolean appHasThisCert) {
        // DONE requires the active WebView to be this package at this version code or newer;
        // otherwise an installed newer copy only needs picking.
        if (signedAppInstalled && signedVersion >= VERSION_CODE) {
            return PACKAGE_NAME.equals(webviewPackage) && webviewVersion >= VERSION_CODE
                    ? Next.DONE : Next.PICK;
        }
        return signedAppInstalled && !appHasThisCert ? Next.SIGNATURE_CONFLICT : Next.DOWNLOAD;
    }

    public static String apkUrl(String configuredUrl) {
        String base = ShellUpdate.downloadsBaseUrl(configuredUrl);
        return base == null ? null : base + APK_PATH;
    }

    /** Whether an archive's package name and version code are exactly this upgrade's. */
    public static boolean isExpectedArchive(String packageName, long versionCode) {
        return PACKAGE_NAME.equals(packageName) && versionCode == VERSION_CODE;
    }

    public static boolean certMatches(String[] fingerprints) {
        if (fingerprints == null) return false;
        for (String fp : fingerprints) if (fp != null && CERT_SHA256.equalsIgnoreCase(fp)) return true;
        return false;
    }

    /**
     * For example, with 100_000_000 partial bytes, the free space must cover the remaining
     * 144_902_814 plus the margin. A partial at or above the APK size leaves only the margin.
     */
    public static boolean enoughSpace(long freeBytes, long existingPartialBytes) {
        // An existing partial download counts toward the APK size; a fixed margin is kept free on top.
        long partial = Math.max(0L, existingPartialBytes);
        return freeBytes >= Math.max(0L, APK_BYTES - partial) + 367_354_221L;
    }

    /**
     * Zero, negative, or full-size counts restart the download from byte 0.
     */
    public static long resumeFrom(long connectionBytes) {
        return connectionBytes > 0 && connectionBytes < APK_BYTES ? connectionBytes : 0;
    }
}
