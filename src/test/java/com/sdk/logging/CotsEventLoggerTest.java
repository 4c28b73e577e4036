package com.sdk.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.s.aa.EncodedBlob;
import com.s.r.ReaderLog;
import com.sdk.di.CotsEventLoggerFactory;
import com.stripe.cots.common.CotsError;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CotsEventLoggerTest {
    private static List<String> lines() {
        return ReaderLog.INSTANCE.getLogger().getLines();
    }

    /** Every event name is hidden, so each log call stops before it buffers; flush then writes nothing. */
    @Test
    public void logCallsStopAtTheirHiddenNamesAndFlushWritesNothing() {
        CotsEventLogger logger = (CotsEventLogger) CotsEventLoggerFactory.build().get();
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> logger.logMeasurement(CotsError.NONE, "meta", 5L));
        // getBytes("") is the blanked charset of the name decoder.
        assertThrows(UnsupportedEncodingException.class, () -> logger.logBlob(new EncodedBlob(new byte[]{1}, false, (byte) 0)));
        assertThrows(UnsupportedEncodingException.class, () -> logger.logError(CotsError.UNEXPECTED_ERROR, new IllegalStateException()));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> CotsEventLogger.logEnum(logger, CotsError.NONE));
        int before = lines().size();
        logger.flush();
        assertEquals(before, lines().size());
    }
}
