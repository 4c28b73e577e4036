package com.s.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.sylatix.terminalsdk.iso8825.BerTlv;
import com.sylatix.terminalsdk.objects.DiscretionaryData;
import com.sylatix.terminalsdk.objects.ErrorIndication;
import com.sylatix.terminalsdk.objects.OutcomeParameterSet;
import com.sylatix.terminalsdk.objects.ReaderOutcome;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class OutcomeSnapshotTest {
    @Test
    public void summarisesMessageStatusAndTlvLists() {
        BerTlv info = new BerTlv(new byte[]{(byte) 0xDF, 0x01}, new byte[]{1});
        BerTlv record = new BerTlv(new byte[]{(byte) 0x9F, 0x26}, new byte[]{2, 3});
        ReaderOutcome outcome = new ReaderOutcome(new OutcomeParameterSet(OutcomeParameterSet.Status.APPROVED),
                new DiscretionaryData(new ErrorIndication(ErrorIndication.MessageId.REMOVE_CARD), new ArrayList<>(Arrays.asList(info))),
                new ArrayList<>(Arrays.asList(record)));

        OutcomeSnapshot snapshot = new OutcomeSnapshot(outcome);

        assertEquals(ErrorIndication.MessageId.REMOVE_CARD, snapshot.getMessageId());
        assertEquals(OutcomeParameterSet.Status.APPROVED, snapshot.getStatus());
        assertSame(info, snapshot.getAdditionalInformation().get(0).getTlv());
        assertSame(record, snapshot.getDataRecords().get(0).getTlv());
    }

    @Test
    public void missingPartsGiveNullOrEmpty() {
        OutcomeSnapshot none = new OutcomeSnapshot(null);
        assertNull(none.getMessageId());
        assertNull(none.getStatus());
        OutcomeSnapshot bare = new OutcomeSnapshot(new ReaderOutcome(null, new DiscretionaryData(null, null), null));
        assertNull(bare.getMessageId());
        assertNull(bare.getAdditionalInformation());
        assertNull(bare.getDataRecords());
    }
}
