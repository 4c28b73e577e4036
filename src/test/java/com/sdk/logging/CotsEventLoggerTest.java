package com.sdk.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.s.aa.EncodedBlob;
import com.s.r.ReaderLog;
import com.sdk.di.CotsEventLoggerFactory;
import com.stripe.cots.common.CotsError;
import com.stripe.cots.common.CotsLogEvent;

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

    @Test
    public void readerLogWritesEventsAndPairedTraces() {
        int before = lines().size();
        ReaderLog.INSTANCE.logEvent(new CotsLogEvent("reader_activated", null, "ok", 3L));
        ReaderLog.INSTANCE.logInfo("plain line");
        ReaderLog.INSTANCE.startTrace("discover");
        ReaderLog.INSTANCE.endTrace();
        ReaderLog.INSTANCE.startTrace("activate");
        ReaderLog.INSTANCE.endTraceWithError(new IllegalStateException());
        assertEquals(List.of(
                "reader_activated event=reader_activated message=ok value=3",
                "plain line",
                "start cots_service_operation CotsService:discover",
                "end cots_service_operation SUCCESS",
                "start cots_service_operation CotsService:activate",
                "end cots_service_operation FAILURE"), lines().subList(before, before + 6));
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
