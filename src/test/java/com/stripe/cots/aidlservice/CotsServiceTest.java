package com.stripe.cots.aidlservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Intent;

import com.s.p.ServiceModule;
import com.s.r.MobilePosConfigService;
import com.s.r.Sdk;
import com.stripe.cots.common.CotsError;
import com.stripe.proto.api.armada.ArmadaApi;
import com.stripe.proto.model.common.DeviceInfo;
import com.stripe.sentry.http.ErrorReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import kotlinx.coroutines.Dispatchers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CotsServiceTest {
    private static final class Reports extends ErrorReporter {
        final List<Throwable> errors = new ArrayList<>();

        @Override
        public void reportException(Throwable error) {
            errors.add(error);
        }
    }

    private static void assertStopsAtClassTable(Supplier<?> call) {
        UnsupportedOperationException stop = assertThrows(UnsupportedOperationException.class, call::get);
        assertEquals("com.pos.lookup.ClassTable", stop.getStackTrace()[0].getClassName());
    }

    @Test
    public void bindingStopsAtTheHiddenArmadaApiName() {
        CotsService service = Robolectric.buildService(CotsService.class).create().get();
        ArrayIndexOutOfBoundsException stop = assertThrows(ArrayIndexOutOfBoundsException.class, () -> service.onBind(new Intent()));
        assertEquals("com.sdk.armada.ArmadaModule", stop.getStackTrace()[0].getClassName());
        assertEquals("provideArmadaApi", stop.getStackTrace()[0].getMethodName());
    }

    @Test
    public void eachCallThroughTheBinderStopsAtTheClassTable() {
        // The service's graph from Sdk on, with a config service whose API is never reached.
        MobilePosConfigService configService = new MobilePosConfigService(new ArmadaApi() {
        }, DeviceInfo::new, Dispatchers.getUnconfined());
        Sdk sdk = new Sdk(RuntimeEnvironment.getApplication(), new Object(), configService,
                new com.s.r.CotsReader("serial", CotsError.NONE, ""));
        Reports reports = new Reports();
        As binder = ServiceModule.INSTANCE.provideAidlService(sdk, reports);
        Billing billing = ServiceModule.INSTANCE.provideBilling(ServiceModule.INSTANCE.provideBuild(binder), reports);
        Dashboard dashboard = (Dashboard) billing.onBind(new Intent()).queryLocalInterface(As.DESCRIPTOR);

        assertStopsAtClassTable(() -> dashboard.Dashboard(new CotsDiscoverReaderRequest()));
        assertStopsAtClassTable(() -> dashboard.As(new CotsActivateReaderRequest("token", "rpc", "type", "1.0", "uuid", "US")));
        assertStopsAtClassTable(() -> dashboard.Build(new CotsDisconnectReaderRequest()));
        assertStopsAtClassTable(() -> dashboard.Dashboard(new CotsCollectPaymentMethodRequest(500L, "usd")));
        assertStopsAtClassTable(() -> dashboard.As(new CotsCancelCollectPaymentMethodRequest()));
        assertEquals(5, reports.errors.size());
    }
}
