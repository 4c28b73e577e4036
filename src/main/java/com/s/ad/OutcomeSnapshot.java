/*
 * Copies parts of a ReaderOutcome into final fields: the error indication's message id, the
 * outcome parameter status, and the additional-information and data-record lists, converted from
 * BerTlv to TlvRecord. A null anywhere along a lookup path, including a null ReaderOutcome, leaves
 * that field null instead of throwing, so callers must handle null from each getter. The getters
 * return the captured fields and also rewrite the static counters flowIndex and flowOffset, which
 * every snapshot shares.
 */
package com.s.ad;

import com.sylatix.terminalsdk.iso8825.BerTlv;
import com.sylatix.terminalsdk.objects.DiscretionaryData;
import com.sylatix.terminalsdk.objects.ErrorIndication;
import com.sylatix.terminalsdk.objects.OutcomeParameterSet;
import com.sylatix.terminalsdk.objects.ReaderOutcome;
import com.terminal.common.TlvRecord;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class OutcomeSnapshot {
    /**
     * Static, so one pair of counters serves all instances; each getter reads one of them and
     * writes modulo-128 results back.
     */
    private static int flowIndex;
    private static int flowOffset = 1;
    private final ErrorIndication.MessageId messageId;
    private final OutcomeParameterSet.Status status;
    private final List<TlvRecord> additionalInformation;
    private final List<TlvRecord> dataRecords;

    public OutcomeSnapshot(ReaderOutcome readerOutcome) {
        List<TlvRecord> dataRecordList = null;
        DiscretionaryData discretionaryData;
        ErrorIndication errorIndication;
        ErrorIndication.MessageId errorMessageId;
        // The chain stops at the first null, so an outcome without discretionary data or without
        // an error indication yields a null message id.
        if (readerOutcome != null && (discretionaryData = readerOutcome.getDiscretionaryData()) != null
                && (errorIndication = discretionaryData.getErrorIndication()) != null) {
            errorMessageId = errorIndication.getMessageId();
        } else {
            errorMessageId = null;
        }
        this.messageId = errorMessageId;
        OutcomeParameterSet outcomeParameterSet;
        OutcomeParameterSet.Status outcomeStatus;
        // Status depends only on the outcome parameter set and is read independently of the
        // discretionary-data checks above.
        if (readerOutcome != null && (outcomeParameterSet = readerOutcome.getOutcomeParameterSet()) != null) {
            outcomeStatus = outcomeParameterSet.getStatus();
        } else {
            outcomeStatus = null;
        }
        this.status = outcomeStatus;
        DiscretionaryData additionalData;
        ArrayList<BerTlv> additionalTlvs;
        List<TlvRecord> additionalList;
        // A null additional-information list stays null, while an empty one becomes an empty
        // TlvRecord list, so null and empty stay distinguishable.
        if (readerOutcome != null && (additionalData = readerOutcome.getDiscretionaryData()) != null
                && (additionalTlvs = additionalData.getAdditionalInformation()) != null) {
            // collectionSizeOrDefault returns the source size for a collection, presizing the
            // list; each BerTlv is wrapped in a new TlvRecord in source order.
            List<TlvRecord> arrayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(additionalTlvs, 10));
            for (BerTlv berTlv : additionalTlvs) {
                arrayList.add(new TlvRecord(berTlv));
            }
            additionalList = arrayList;
        } else {
            additionalList = null;
        }
        this.additionalInformation = additionalList;
        if (readerOutcome != null) {
            // Data records come straight from the outcome, so missing contents leave dataRecords
            // null while the other fields may still be set.
            ArrayList<BerTlv> dataRecordContents = readerOutcome.getDataRecordContents();
            if (dataRecordContents != null) {
                List<TlvRecord> arrayList2 = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(dataRecordContents, 10));
                for (BerTlv berTlv2 : dataRecordContents) {
                    arrayList2.add(new TlvRecord(berTlv2));
                }
                dataRecordList = arrayList2;
            }
        }
        this.dataRecords = dataRecordList;
    }

    public final ErrorIndication.MessageId getMessageId() {
        int current = flowIndex;
        int flipped = current ^ 0x4f;
        // These steps add up to flowIndex + 79, so with flowIndex 0 the stored flowOffset is 79.
        int next = ((current & 0x4f | flipped) << 1) - flipped;
        flowOffset = next % 128;
        if ((next % 2 == 0 ? 1 : 0) == 1) {
            ((OutcomeSnapshot) null).baseHashCode();
            throw null;
        }
        ErrorIndication.MessageId result = this.messageId;
        // 2 * (x | 23) - (x ^ 23) equals x + 23, so flowOffset becomes (flowIndex + 23) % 128.
        int doubled = (current | 0x17) << 1;
        int negated = -(current ^ 0x17);
        int updated = (doubled ^ negated) + ((negated & doubled) << 1);
        flowOffset = updated % 128;
        int parity = updated % 2;
        return result;
    }

    public final OutcomeParameterSet.Status getStatus() {
        int current = flowOffset;
        // flowIndex becomes (flowOffset + 121) % 128; from the initial flowOffset of 1 that is
        // 122.
        int next = current + 121;
        flowIndex = next % 128;
        OutcomeParameterSet.Status result;
        if ((next % 2 != 0 ? 67 : 68) != 68) {
            result = this.status;
            int trap = 52 / 0;
        } else {
            result = this.status;
        }
        // rest is current ^ 29 and carry is 2 * (current & 29), so updated is current + 29 and
        // flowIndex ends as (flowOffset + 29) % 128.
        int common = current & 0x1d;
        int rest = (current | 0x1d) & ~common;
        int carry = -(-(common << 1));
        int updated = (rest & carry) + (rest | carry);
        flowIndex = updated % 128;
        if ((updated % 2 != 0 ? 13 : 33) != 33) {
            throw null;
        }
        return result;
    }

    public final List<TlvRecord> getAdditionalInformation() {
        int current = flowIndex;
        int common = current & 0x5f;
        // (x & 95) + (x | 95) is x + 95.
        int next = common + (current ^ 0x5f | common);
        flowOffset = next % 128;
        int parity = next % 2;
        List<TlvRecord> result = this.additionalInformation;
        int low = current & 0xb;
        int high = -(-(current ^ 0xb | low));
        // low + high is flowIndex + 11, written to flowOffset modulo 128.
        int updated = (low & high) + (high | low);
        flowOffset = updated % 128;
        if ((updated % 2 == 0 ? 77 : 36) != 77) {
            return result;
        }
        int trap = 57 / 0;
        return result;
    }

    public final List<TlvRecord> getDataRecords() {
        int current = flowIndex;
        // x ^ 95 plus twice x & 95 is x + 95; the reduced value feeds the second update below
        // instead of flowIndex being read again.
        int next = (current ^ 0x5f) + ((current & 0x5f) << 1);
        int reduced = next % 128;
        flowOffset = reduced;
        int parity = next % 2;
        List<TlvRecord> result = this.dataRecords;
        // mixed plus carry sums to reduced + 41, so from flowIndex 0 this getter sets flowOffset
        // to 95 and flowIndex to 136 % 128 = 8.
        int mixed = reduced & ~0x29 | ~reduced & 0x29;
        int carry = -(-((reduced & 0x29) << 1));
        int updated = ((mixed | carry) << 1) - (carry ^ mixed);
        flowIndex = updated % 128;
        int updatedParity = updated % 2;
        return result;
    }

    private int baseHashCode() {
        // Returns Object's identity hash for this instance.
        return super.hashCode();
    }
}
