package com.sylatix.terminalsdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

/** Only the paths that decode nothing: no test vectors are made for this cipher. */
public class DecryptingStreamTest {
    private static i stream(byte[] data) throws Exception {
        return new i(new ByteArrayInputStream(data), new int[]{1, 2}, 0, null, 8, 0);
    }

    @Test
    public void emptyOrCutBlocksAreRejected() throws Exception {
        InputStream empty = stream(new byte[0]);
        assertFalse(empty.markSupported());
        IllegalStateException noBlock = assertThrows(IllegalStateException.class, empty::read);
        assertEquals("unexpected block size", noBlock.getMessage());
        IllegalStateException cut = assertThrows(IllegalStateException.class, () -> stream(new byte[5]).read(new byte[8], 0, 8));
        assertEquals("unexpected block size", cut.getMessage());
        assertThrows(IllegalStateException.class, () -> stream(new byte[3]).available());
        assertEquals(0, stream(new byte[0]).read(new byte[4], 0, 0));
    }
}
