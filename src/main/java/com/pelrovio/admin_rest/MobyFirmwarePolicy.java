/*
 * Holds the firmware rules as pure static checks on strings and numbers. Reader details are
 * normalised into an Info. updateReason then compares that Info with a bundled catalog and returns
 * either a refusal message or an empty string. After a write, verifies compares a second Info with
 * the first. powerReady gates on battery level and power source.
 */
package com.pelrovio.admin_rest;

/** Firmware and power rules, kept free of Android types. */
final class MobyFirmwarePolicy {
    static String clean(String text) { return text == null ? "" : text.trim(); }

    /**
     * Accepts exactly four digits after trimming. "8803" gives "PROD", any other four digits such
     * as "1234" give "DEV", and anything else, including null or "88030", gives "".
     */
    static String kind(String hardware) {
        hardware = clean(hardware);
        if (!hardware.matches("[0-9]{4}")) return "";
        return "8803".equals(hardware) ? "PROD" : "DEV";
    }

    /** Builds "major.minor" from the last two digits of the major part and a two-digit minor part. */
    static String applicationVersion(String major, String minor) {
        major = clean(major);
        minor = clean(minor);
        // Example: major "1234" and minor "05" give "34.05". A major of "7" or a minor of "5"
        // fails the pattern and gives "".
        if (!major.matches("[0-9]{2,4}") || !minor.matches("[0-9]{2}")) return "";
        return major.substring(major.length() - 2) + "." + minor;
    }

    /**
     * Encodes "major.minor" as major*10000+minor so that plain int comparison orders versions.
     * "1.2" gives 10002 and "1.20" gives 10020. Four-digit parts keep the minor below 10000 and
     * the largest result, 99999999, inside int. Any other shape, or null, gives -1.
     */
    static int versionNumber(String version) {
        if (version == null || !version.matches("[0-9]{1,4}\\.[0-9]{1,4}")) return -1;
        final String[] parts = version.split("\\.");
        return Integer.parseInt(parts[0]) * 10000 + Integer.parseInt(parts[1]);
    }

    /** Empty means that the reader and catalog are eligible for update. */
    static String updateReason(Info reader, String hardwareFamily, String requiredKind,
                               String bundledVersion, String bundledConfigVersion) {
        // The identity and family checks come before the catalog is parsed. A mismatched reader is
        // therefore refused even when the catalog is bad.
        if (reader == null || !reader.known()) return "Reader identity or firmware version is unavailable. Reconnect and check again.";
        if (!reader.family.equals(hardwareFamily) || !reader.kind.equals(requiredKind))
            return "Firmware does not match this reader.";
        final int readerVersion = versionNumber(reader.version);
        final int catalogVersion = versionNumber(bundledVersion);
        final int readerConfig = versionNumber(reader.configVersion);
        final int catalogConfig = versionNumber(bundledConfigVersion);
        if (catalogVersion < 0 || catalogConfig < 0) return "Invalid firmware catalog.";
        // The firmware downgrade check runs before the config checks. A reader with a newer run
        // version is refused even when its config is unreadable.
        if (readerVersion > catalogVersion)
            return "Reader firmware is newer than the bundled version. No downgrade.";
        if (readerConfig < 0) return "Firmware configuration version is unavailable. Reconnect and check again.";
        // The config downgrade check applies even to an older run version. Example: reader 1.1
        // with config 1.5 against catalog 1.2 with config 1.1 is refused.
        if (readerConfig > catalogConfig)
            return "Reader firmware configuration is newer than the bundled version. No downgrade.";
        // Example: reader 1.2 with config 1.0 against catalog 1.2 with config 1.1 passes this
        // check and returns "", a config-only update.
        if (readerVersion == catalogVersion && readerConfig >= catalogConfig)
            return "Reader firmware is up to date.";
        return "";  // same run version with an older config, or a normal upgrade
    }

    static boolean verifies(Info before, Info after, String targetVersion, String targetConfigVersion) {
        // The update must not change serial, hardware or kind, so identity() has to match exactly
        // between the two reads.
        if (before == null || after == null || !after.known() || !before.identity().equals(after.identity()))
            return false;
        // The run version must equal the target, but the config may be equal or newer. The final
        // test stops an unparsable target config (-1) from passing against any readable config.
        return versionNumber(after.version) == versionNumber(targetVersion)
                && versionNumber(after.configVersion) >= versionNumber(targetConfigVersion)
                && versionNumber(targetConfigVersion) >= 0;
    }

    /** 50-100% battery and either power source qualifies. */
    static boolean powerReady(int batteryPercent, boolean connectedToCharger, boolean powerBlock) {
        // Both bounds are inclusive. A reading above 100 is rejected, as is any level without a
        // charger or power block.
        return batteryPercent >= 50 && batteryPercent <= 100 && (connectedToCharger || powerBlock);
    }

    /** Reader identity and firmware versions as reported by the reader. */
    static final class Info {
        final String serial, hardware, kind, version, configVersion, family;

        Info(String serial, String hardware, String kind, String version, String configVersion) {
            this.serial = clean(serial);
            this.hardware = clean(hardware);
            this.kind = clean(kind);
            this.version = clean(version);
            this.configVersion = clean(configVersion);
            // Family needs more than seven characters. If the seventh character (index 6) is '2'
            // the family is "CL3"; otherwise it is "CL1". Shorter hardware strings give "" and
            // make the reader unknown.
            family = this.hardware.length() > 7 ? (this.hardware.charAt(6) == '2' ? "CL3" : "CL1") : "";
        }

        String identity() { return serial + "/" + hardware + "/" + kind; }

        /**
         * Only the run version must parse; configVersion may be empty here. updateReason checks it
         * separately.
         */
        boolean known() { return !serial.isEmpty() && !family.isEmpty() && ("PROD".equals(kind) || "DEV".equals(kind)) && versionNumber(version) >= 0; }
    }
}
