/*
 * Bundles a kernel outcome from three parts: the outcome parameter set that carries the status,
 * the discretionary data with its error indication and extra TLVs, and the data record as a list
 * of BER-TLV objects. The object only stores the references it is given. It neither validates nor
 * copies them, so any of them may be null and the list is shared with the caller.
 */
package com.sylatix.terminalsdk.objects;

import com.sylatix.terminalsdk.iso8825.BerTlv;

import java.util.ArrayList;

/** What the contactless kernel reports at the end of a transaction. */
public final class ReaderOutcome {
    private final OutcomeParameterSet outcomeParameterSet;
    private final DiscretionaryData discretionaryData;
    private final ArrayList<BerTlv> dataRecordContents;

    public ReaderOutcome(OutcomeParameterSet outcomeParameterSet, DiscretionaryData discretionaryData, ArrayList<BerTlv> dataRecordContents) {
        this.outcomeParameterSet = outcomeParameterSet;
        this.discretionaryData = discretionaryData;
        this.dataRecordContents = dataRecordContents;
    }

    public OutcomeParameterSet getOutcomeParameterSet() {
        return outcomeParameterSet;
    }

    public DiscretionaryData getDiscretionaryData() {
        return discretionaryData;
    }

    public ArrayList<BerTlv> getDataRecordContents() {
        return dataRecordContents;
    }
}
