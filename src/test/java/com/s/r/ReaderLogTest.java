package com.s.r;

import static org.junit.Assert.assertEquals;

import com.stripe.cots.common.CotsLogEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderLogTest {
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
}
