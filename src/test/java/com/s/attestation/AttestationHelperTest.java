package com.s.attestation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AttestationHelperTest {
    /** Attestation stays in force: with its client names hidden it never yields a token. */
    @Test
    public void attestRefusesWithoutItsHiddenClientNames() {
        ArrayIndexOutOfBoundsException stop = assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> AttestationHelper.attest(RuntimeEnvironment.getApplication(), "nonce"));
        assertEquals(AttestationHelper.class.getName() + "$Companion", stop.getStackTrace()[0].getClassName());
    }
}
