package com.stripe.stripeterminal.internal.common.adapter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;

import com.stripe.jvmcore.hardware.status.ReaderInfo;

import io.reactivex.rxjava3.subjects.PublishSubject;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.channels.ProducerScope;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoFlowsTest {
    private final UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "maker", "reader",
            "1.0", new UsbConfiguration[0], "serial", false, false, false, false, false).build(new IUsbSerialReader.Default());
    private final PublishSubject<ReaderInfo> infos = PublishSubject.create();
    private final PublishSubject<Object> disconnects = PublishSubject.create();

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object firstReply(BbposUsbAdapterLegacy.DeviceController controller) throws InterruptedException {
        BbposUsbAdapterLegacy adapter = new BbposUsbAdapterLegacy(new BbposUsbAdapterLegacy.ReaderStatusListener(infos, disconnects), controller);
        Flow replies = FlowKt.callbackFlow((Function2<ProducerScope, Continuation, Object>)
                (scope, continuation) -> DeviceInfoFlowsKt.sendDeviceInfo(adapter, device, scope, continuation));
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> FlowKt.first(replies, continuation));
    }

    @Test
    public void firstOfReaderInfoOrDisconnectIsSentOnce() throws Exception {
        ReaderInfo info = new ReaderInfo();
        Pair<?, ?> reply = (Pair<?, ?>) firstReply(() -> {
            infos.onNext(info);
            infos.onNext(new ReaderInfo());
        });
        assertSame(device, reply.getFirst());
        assertSame(info, reply.getSecond());
        // Both subscriptions are dropped once the reply is in.
        assertFalse(infos.hasObservers());

        assertNull(firstReply(() -> disconnects.onNext(Unit.INSTANCE)));
        assertFalse(disconnects.hasObservers());
    }
}
