/*
 * Holds the fields of a reader's version reply, set through Builder and read through getters, with
 * every field final once built. Only hardwareType must be given, to the Builder constructor. Every
 * other string stays null unless its setter is called, and both version lists start as empty lists
 * in the builder. Each setter returns the same builder, so calls chain and the last value set for
 * a field wins.
 */
package com.valnetia.roamreaderunifiedapi.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields of a ReadVersion reply.
 */
public class ReaderVersionInfo {
    private final String hardwareType;
    private final String bootFileVersion;
    private final String controlFileVersion;
    private final String emvKernelVersion;
    private final String keyVersion;
    private final String pedVersion;
    private final String fontFileVersion;
    private final String productSerialNumber;
    private final String bluetoothMacAddress;
    /**
     * Versions in the order the builder held them: empty unless a list was set, and null if null
     * was set.
     */
    private final List<String> userFileVersions;
    private final List<String> parameterFileVersions;

    /**
     * Takes each builder field by reference. The two lists are the builder's own list objects, so
     * changing a list handed to the builder, or a list returned by a getter, changes what this
     * object reports, and a second build() from the same builder shares them.
     */
    private ReaderVersionInfo(Builder builder) {
        hardwareType = builder.hardwareType;
        bootFileVersion = builder.bootFileVersion;
        controlFileVersion = builder.controlFileVersion;
        emvKernelVersion = builder.emvKernelVersion;
        keyVersion = builder.keyVersion;
        pedVersion = builder.pedVersion;
        fontFileVersion = builder.fontFileVersion;
        productSerialNumber = builder.productSerialNumber;
        bluetoothMacAddress = builder.bluetoothMacAddress;
        userFileVersions = builder.userFileVersions;
        parameterFileVersions = builder.parameterFileVersions;
    }

    public String getHardwareType() {
        return hardwareType;
    }

    public String getBootFileVersion() {
        return bootFileVersion;
    }

    public String getControlFileVersion() {
        return controlFileVersion;
    }

    public String getEmvKernelVersion() {
        return emvKernelVersion;
    }

    public String getKeyVersion() {
        return keyVersion;
    }

    public String getPedVersion() {
        return pedVersion;
    }

    public String getFontFileVersion() {
        return fontFileVersion;
    }

    public String getProductSerialNumber() {
        return productSerialNumber;
    }

    public String getBluetoothMacAddress() {
        return bluetoothMacAddress;
    }

    public List<String> getUserFileVersions() {
        return userFileVersions;
    }

    public List<String> getParameterFileVersions() {
        return parameterFileVersions;
    }

    /**
     * One builder can build several objects; each gets the builder's field values at that moment
     * and shares its two list objects.
     */
    public static class Builder {
        private final String hardwareType;
        private String bootFileVersion;
        private String controlFileVersion;
        private String emvKernelVersion;
        private String keyVersion;
        private String pedVersion;
        private String fontFileVersion;
        private String productSerialNumber;
        private String bluetoothMacAddress;
        private List<String> userFileVersions = new ArrayList<>();
        private List<String> parameterFileVersions = new ArrayList<>();

        /**
         * hardwareType is fixed here and has no setter; null is taken as is.
         */
        public Builder(String hardwareType) {
            this.hardwareType = hardwareType;
        }

        public Builder bootFileVersion(String value) {
            bootFileVersion = value;
            return this;
        }

        public Builder controlFileVersion(String value) {
            controlFileVersion = value;
            return this;
        }

        public Builder emvKernelVersion(String value) {
            emvKernelVersion = value;
            return this;
        }

        public Builder keyVersion(String value) {
            keyVersion = value;
            return this;
        }

        public Builder pedVersion(String value) {
            pedVersion = value;
            return this;
        }

        public Builder fontFileVersion(String value) {
            fontFileVersion = value;
            return this;
        }

        public Builder productSerialNumber(String value) {
            productSerialNumber = value;
            return this;
        }

        public Builder bluetoothMacAddress(String value) {
            bluetoothMacAddress = value;
            return this;
        }

        /**
         * The list object itself is stored, not a copy.
         */
        public Builder userFileVersions(List<String> value) {
            userFileVersions = value;
            return this;
        }

        public Builder parameterFileVersions(List<String> value) {
            parameterFileVersions = value;
            return this;
        }

        /**
         * Nothing is checked; unset string fields come out null.
         */
        public ReaderVersionInfo build() {
            return new ReaderVersionInfo(this);
        }
    }
}
