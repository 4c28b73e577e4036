package com.s.payment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaymentClientTest {
    private static final class Card implements CardReader {
        int exchanges;

        @Override
        public boolean isCardPresent() {
            return true;
        }

        @Override
        public byte[] transceive(byte[] command) {
            exchanges++;
            return new byte[]{(byte) 0x90, 0x00};
        }
    }

    /** The thin client refuses (its blank credentials cannot be checked), so the outcome is ABORTED. */
    @Test
    public void refusedThinClientLeavesAnAbortedSession() {
        HashMap<String, byte[]> input = TransactionData.getInstance().getData();
        input.clear();
        input.put("9F02", new byte[]{0, 0, 0, 0, 0x12, 0x50});
        input.put("9C", new byte[]{0});
        SessionState previous = SessionState.getInstance();
        previous.setStatus(TransactionOutcome.COMPLETED);
        previous.getResultTlv().put("9F26", new byte[]{1});
        Card card = new Card();

        SessionState session = PaymentClient.getInstance(RuntimeEnvironment.getApplication()).performTransaction(card);

        assertSame(previous, session);
        assertEquals(TransactionOutcome.ABORTED, session.getStatus());
        assertTrue(session.getResultTlv().isEmpty());
        assertNull(session.command);
        assertEquals(0, card.exchanges);
        // The default limit is added to the shared input before the thin client is asked.
        assertArrayEquals(new byte[]{-103, -103, -103, -103, -103, -103}, input.get("DF01"));
    }

    @Test
    public void splitTagsAndStatusWord() {
        SessionState session = SessionState.getInstance();
        session.getResultTlv().clear();
        session.otherTags.clear();
        HashMap<String, byte[]> tags = new HashMap<>();
        tags.put("AA", new byte[]{1});
        tags.put("DF03", new byte[]{2});
        tags.put("9F26", new byte[]{3});
        session.splitTags(tags);
        assertEquals(1, session.getResultTlv().size());
        assertEquals(2, session.otherTags.size());

        session.setStatusWord(new byte[]{0x6F, 0x00, (byte) 0x90, 0x00});
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, session.statusWord);
        session.setStatusWord(new byte[]{0x6A, (byte) 0x82});
        assertArrayEquals(new byte[]{0x6A, (byte) 0x82}, session.statusWord);
    }
}
