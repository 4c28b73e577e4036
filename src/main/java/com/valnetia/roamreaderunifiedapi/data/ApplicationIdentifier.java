/*
 * An AID entry with two shapes. The three-argument constructor fills only the list fields (AID,
 * priority, label). The loading constructors all chain into the eleven-argument one, which builds
 * the AID from RID and PIX. getFormattedString turns a loading entry into hex for a reader. equals
 * and hashCode cover every field except rid and pix.
 */
package com.valnetia.roamreaderunifiedapi.data;

import java.util.Objects;

/**
 * A payment application: from a reader's candidate list (AID, priority, label) or for loading
 * into a reader (RID, PIX, versions, flags, contactless limits, extra TLV data).
 */
public class ApplicationIdentifier {
    private String aid;
    private String priority;
    private String label;
    private String rid;
    private String pix;
    private String terminalApplicationVersion;
    private String lowestSupportedApplicationVersion;
    private String applicationSelectionFlags;
    private String floorLimit;
    private String cvmLimit;
    private String transactionLimit;
    private String terminalCapabilities;
    private String tlvData;

    /**
     * All loading fields stay null. getFormattedString on this shape therefore writes only the AID
     * entry and the priority.
     */
    public ApplicationIdentifier(String aid, String priority, String label) {
        this.aid = aid;
        this.priority = priority;
        this.label = label;
    }

    public ApplicationIdentifier(String rid, String pix, String terminalApplicationVersion,
            String lowestSupportedApplicationVersion, String priority, String applicationSelectionFlags) {
        // Passes tlvData as null, so getFormattedString writes no TLV length or data.
        this(rid, pix, terminalApplicationVersion, lowestSupportedApplicationVersion, priority,
                applicationSelectionFlags, null);
    }

    public ApplicationIdentifier(String rid, String pix, String terminalApplicationVersion,
            String lowestSupportedApplicationVersion, String priority, String applicationSelectionFlags,
            String tlvData) {
        // Passes the contactless limits and terminal capabilities as null, so getFormattedString
        // skips that whole block.
        this(rid, pix, terminalApplicationVersion, lowestSupportedApplicationVersion, priority,
                applicationSelectionFlags, null, null, null, null, tlvData);
    }

    public ApplicationIdentifier(String rid, String pix, String terminalApplicationVersion,
            String lowestSupportedApplicationVersion, String priority, String applicationSelectionFlags,
            String floorLimit, String cvmLimit, String transactionLimit, String terminalCapabilities,
            String tlvData) {
        this.rid = rid;
        this.pix = pix;
        // Concatenates the two hex strings. For example, RID "A000000003" and PIX "1010" give the
        // AID "A0000000031010".
        this.aid = rid + pix;
        this.terminalApplicationVersion = terminalApplicationVersion;
        this.lowestSupportedApplicationVersion = lowestSupportedApplicationVersion;
        this.priority = priority;
        this.applicationSelectionFlags = applicationSelectionFlags;
        this.floorLimit = floorLimit;
        this.cvmLimit = cvmLimit;
        this.transactionLimit = transactionLimit;
        this.terminalCapabilities = terminalCapabilities;
        this.tlvData = tlvData;
    }

    public String getAID() {
        return aid;
    }

    public String getPriority() {
        return priority;
    }

    public String getLabel() {
        return label;
    }

    /**
     * The entry for the submit-AID commands: AID length and AID, terminal and lowest application
     * versions, priority, selection flags, then the contactless limits and terminal capabilities
     * when given, then a two-byte length and the extra TLV data when given. All values are hex.
     */
    public String getFormattedString() {
        StringBuilder result = new StringBuilder();
        // The length byte counts bytes, not hex characters. The 14-character AID "A0000000031010"
        // gets "07", giving "07A0000000031010".
        result.append(String.format("%02X", aid.length() / 2)).append(aid);
        result.append(nonNull(terminalApplicationVersion)).append(nonNull(lowestSupportedApplicationVersion));
        result.append(nonNull(priority)).append(nonNull(applicationSelectionFlags));
        // Only floorLimit gates this block. A null floorLimit drops cvmLimit, transactionLimit and
        // terminalCapabilities even when they are set. When floorLimit is present, any missing
        // member of the block is written as nothing, so later fields shift left.
        if (floorLimit != null) {
            result.append(floorLimit).append(nonNull(cvmLimit)).append(nonNull(transactionLimit))
                    .append(nonNull(terminalCapabilities));
        }
        if (tlvData != null) {
            // Writes a two-byte length counted in bytes. For example, 10 hex characters give
            // "0005". An empty tlvData writes "0000", while null writes nothing.
            result.append(String.format("%04X", tlvData.length() / 2)).append(tlvData);
        }
        return result.toString();
    }

    private static String nonNull(String value) {
        // Absent fields add nothing, so the entry gets shorter instead of padded.
        return value == null ? "" : value;
    }

    /** The AID, as the page reads it in the application list. */
    @Override
    public String toString() {
        return aid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ApplicationIdentifier)) return false;
        ApplicationIdentifier that = (ApplicationIdentifier) o;
        // rid and pix are not compared. Two entries with the same AID split differently between
        // RID and PIX are equal when all other fields match.
        return Objects.equals(aid, that.aid) && Objects.equals(priority, that.priority)
                && Objects.equals(label, that.label)
                && Objects.equals(terminalApplicationVersion, that.terminalApplicationVersion)
                && Objects.equals(lowestSupportedApplicationVersion, that.lowestSupportedApplicationVersion)
                && Objects.equals(applicationSelectionFlags, that.applicationSelectionFlags)
                && Objects.equals(floorLimit, that.floorLimit) && Objects.equals(cvmLimit, that.cvmLimit)
                && Objects.equals(transactionLimit, that.transactionLimit)
                && Objects.equals(terminalCapabilities, that.terminalCapabilities)
                && Objects.equals(tlvData, that.tlvData);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal entries always have equal hashes.
        return Objects.hash(aid, priority, label, terminalApplicationVersion, lowestSupportedApplicationVersion,
                applicationSelectionFlags, floorLimit, cvmLimit, transactionLimit, terminalCapabilities, tlvData);
    }
}
