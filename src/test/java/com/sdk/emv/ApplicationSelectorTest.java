package com.sdk.emv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.stripe.jvmcore.hardware.emv.ApplicationId;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationSelectorTest {
    private static final byte[] AID = {0x4F};
    private static final byte[] PRIORITY = {(byte) 0x87};

    private static List<TlvEntry> candidate(String aidHex, int priority) {
        return Arrays.asList(new TlvEntry(AID, hex(aidHex)), new TlvEntry(PRIORITY, new byte[]{(byte) priority}));
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    @Test
    public void findsTagsAndSortsCandidatesByPriority() {
        List<TlvEntry> visa = candidate("A0000000031010", 0x02);
        List<TlvEntry> master = candidate("A0000000041010", 0x81);
        List<TlvEntry> noPriority = Collections.singletonList(new TlvEntry(AID, hex("A0000000250101")));

        assertSame(visa.get(0), ApplicationSelector.findMatch(visa, EmvTag.APPLICATION_ID));
        assertNull(ApplicationSelector.findMatch(noPriority, EmvTag.PRIORITY_INDICATOR));
        // Only the low nibble counts; zero or a missing indicator ranks last (15).
        assertEquals(1, ApplicationSelector.lowNibble(master.get(1)));
        assertEquals(15, ApplicationSelector.lowNibble(new TlvEntry(PRIORITY, new byte[]{0x30})));
        assertEquals(15, ApplicationSelector.lowNibble(null));
        assertEquals(15, ApplicationSelector.lowNibble(visa.get(0)));
        assertEquals(Arrays.asList(master, visa, noPriority), ApplicationSelector.sortGroups(Arrays.asList(noPriority, visa, master)));
    }

    /** The supported-AID gate stays in force: without its hidden converter names no candidate passes. */
    @Test
    public void supportedAidGateAndLogDescriptionStopAtHiddenNames() {
        List<TlvEntry> visa = candidate("A0000000031010", 1);
        assertStopsInDecodeName(assertThrows(RuntimeException.class, () -> ApplicationSelector.filterGroups(Collections.singletonList(visa),
                () -> Collections.singletonList(new ApplicationId("A000000003")))));
        assertStopsInDecodeName(assertThrows(RuntimeException.class, () -> ApplicationSelector.decryptBlob(visa, new byte[]{1})));
    }

    private static void assertStopsInDecodeName(RuntimeException stop) {
        assertEquals("decodeName", stop.getStackTrace()[0].getMethodName());
    }
}
