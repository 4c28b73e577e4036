/*
 * Pairs the kernel's error indication with a list of extra BER-TLV objects. Both references are
 * stored and returned as given, with no copying or checks, so either may be null and the returned
 * list is the same list the constructor received.
 */
package com.sylatix.terminalsdk.objects;

import com.sylatix.terminalsdk.iso8825.BerTlv;

import java.util.ArrayList;

/** The outcome's discretionary data: error indication and additional TLVs. */
public final class DiscretionaryData {
    private final ErrorIndication errorIndication;
    private final ArrayList<BerTlv> additionalInformation;

    public DiscretionaryData(ErrorIndication errorIndication, ArrayList<BerTlv> additionalInformation) {
        this.errorIndication = errorIndication;
        this.additionalInformation = additionalInformation;
    }

    public ErrorIndication getErrorIndication() {
        return errorIndication;
    }

    public ArrayList<BerTlv> getAdditionalInformation() {
        return additionalInformation;
    }
}
