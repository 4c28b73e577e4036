package com.s.r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.os.Bundle;

import com.stripe.cots.common.CotsError;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlinx.coroutines.CoroutineScopeKt;

import org.junit.Test;

public class ReaderRuntimeTest {
    @Test
    public void resultChannelHandsOverTheLastPublishedResult() throws Exception {
        Bundle first = new Bundle();
        Bundle second = new Bundle();
        ResultChannel.publish(first);
        assertSame(first, Results.await());
        ResultChannel.clear();
        CompletableFuture<Object> waiting = CompletableFuture.supplyAsync(() -> {
            try {
                return Results.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        Thread.sleep(100);
        assertFalse(waiting.isDone());
        ResultChannel.publish(second);
        assertSame(second, waiting.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void runtimeRunsBlocksOnItsOwnPool() throws Exception {
        assertSame(ReaderRuntime.INSTANCE.getExecutor(), ReaderRuntime.INSTANCE.getExecutor());
        assertSame(ReaderRuntime.INSTANCE.getDispatcher(), ReaderRuntime.INSTANCE.getDispatcher());
        CompletableFuture<Thread> ran = new CompletableFuture<>();
        CoroutineRunner.INSTANCE.runIn(CoroutineScopeKt.CoroutineScope(ReaderRuntime.INSTANCE.getDispatcher()), () -> {
            ran.complete(Thread.currentThread());
            return Unit.INSTANCE;
        });
        assertNotSame(Thread.currentThread(), ran.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void readerRecordsCompareByValue() {
        CotsReader reader = new CotsReader("A1", CotsError.NONE, "ok");
        assertEquals(new CotsReader("A1", CotsError.NONE, "ok"), reader);
        assertNotEquals(new CotsReader("A1", CotsError.UNEXPECTED_ERROR, "ok"), reader);
        assertEquals("CotsReader(serial=A1, errorCode=NONE, message=ok)", reader.toString());
    }
}
