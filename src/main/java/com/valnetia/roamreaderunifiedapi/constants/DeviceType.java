package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Reader models. The hardware type is the first field of the ReadVersion reply; a model matches
 * when that field starts with one of its prefixes (case ignored).
 */
public enum DeviceType {
    G4x("G4x", "G4X"),
    MOBY3000("MOBY3000", "MOBY3000", "MOB30"),
    MOBY5500("MOBY5500", "MOBY5500", "MOB55"),
    MOBY6500("MOBY6500", "MOBY6500", "MOB65"),
    MOBY8500("MOBY8500", "MOBY8500", "MOB85", "MOBX5"),
    MOBY9500("MOBY9500", "MOBY9500", "MOB95"),
    RP350x("RP350x", "RP350"),
    RP450c("RP450c", "RP450"),
    RP45BT("RP45BT", "RP45"),
    RP45USB("RP45USB"),
    RP750x("RP750x", "RP750", "RP75"),
    /**
     * Has no prefixes, so it never matches and is reached only as the fallback.
     */
    UNKNOWN("Unknown");

    private final String displayName;
    private final String[] hardwareTypePrefixes;

    DeviceType(String displayName, String... hardwareTypePrefixes) {
        this.displayName = displayName;
        this.hardwareTypePrefixes = hardwareTypePrefixes;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean matchesHardwareType(String hardwareType) {
        if (hardwareType == null) {
            return false;
        }
        // Leading and trailing spaces are dropped and case is ignored, so " rp450c " matches
        // RP450c.
        String type = hardwareType.trim().toUpperCase();
        for (String prefix : hardwareTypePrefixes) {
            if (type.startsWith(prefix.toUpperCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first model whose prefixes match, or UNKNOWN. RP45USB has no prefix of its own: the
     * caller tells it from RP45BT by the missing Bluetooth address.
     */
    public static DeviceType getDeviceType(String hardwareType) {
        // Declaration order decides ties: RP450c comes before RP45BT because "RP450..." also
        // starts with "RP45". Keep longer prefixes above shorter ones.
        for (DeviceType type : values()) {
            if (type.matchesHardwareType(hardwareType)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
