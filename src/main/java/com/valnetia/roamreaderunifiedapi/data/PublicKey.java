package com.valnetia.roamreaderunifiedapi.data;

/**
 * A certification authority public key for offline card authentication. All values are hex.
 */
public class PublicKey {
    private final String rid;
    private final String caPublicKeyIndex;
    private final String modulus;
    private final String exponent;
    private final String checksum;

    public PublicKey(String rid, String caPublicKeyIndex, String modulus, String exponent, String checksum) {
        this.rid = rid;
        this.caPublicKeyIndex = caPublicKeyIndex;
        this.modulus = modulus;
        this.exponent = exponent;
        this.checksum = checksum;
    }

    public String getRID() {
        return rid;
    }

    public String getCAPublicKeyIndex() {
        return caPublicKeyIndex;
    }

    /**
     * RID, key index, two-byte modulus length and modulus, one-byte exponent length and exponent,
     * then the checksum.
     */
    public String getFormattedString() {
        // Lengths are byte counts of the hex text. For example, a 256-character modulus gives
        // "0080", and exponent "03" gives "01". Odd-length hex rounds down.
        return rid + caPublicKeyIndex
                + String.format("%04X", modulus.length() / 2) + modulus
                + String.format("%02X", exponent.length() / 2) + exponent
                + checksum;
    }
}
