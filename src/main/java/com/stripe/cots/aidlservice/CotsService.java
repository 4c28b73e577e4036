package com.stripe.cots.aidlservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.s.p.AidlServiceFactory;
import com.s.p.BillingFactory;
import com.s.p.BuildFactory;
import com.s.r.MobilePosConfigService;
import com.s.r.Sdk;
import com.sdk.armada.ArmadaApiFactory;
import com.sdk.armada.ArmadaServiceFactory;
import com.sdk.armada.RequestContextProviderFactory;
import com.stripe.jvmcore.crpcclient.CrpcClient;
import com.stripe.proto.api.armada.ArmadaApi;
import com.stripe.sentry.http.ErrorReporter;

import javax.inject.Provider;

/**
 * The bound reader service. Binding builds Sdk and its binder layers through the com.s.p and
 * com.sdk.armada factories; the reader-service object Sdk calls is a class it finds by hidden name,
 * so it gets a plain object here.
 */
public final class CotsService extends Service {
    private Billing billing;

    @Override
    public IBinder onBind(Intent intent) {
        // Built on the first bind only and reused; onBind runs on the main thread, so two binds
        // never build it twice.
        if (billing == null) {
            ErrorReporter reporter = new ErrorReporter();
            Provider<ErrorReporter> reporterProvider = () -> reporter;
            // The API client is built from its hidden implementation name (ArmadaModule.provideArmadaApi),
            // which reads its name table before it uses the CRPC client, so none is made here.
            Provider<ArmadaApi> apiProvider = () -> (ArmadaApi) ArmadaApiFactory.create(() -> (CrpcClient) null).get();
            @SuppressWarnings("unchecked")
            Provider<CrpcClient.CrpcRequestContextProvider> contextProvider = (Provider) RequestContextProviderFactory.getInstance();
            // Each get() of these lambdas builds a new object; nothing is cached here.
            Provider<MobilePosConfigService> configProvider = () -> (MobilePosConfigService) ArmadaServiceFactory.create(apiProvider, contextProvider).get();
            // Fully qualified because this package's Build and CotsReader shadow android.os.Build
            // and com.s.r.CotsReader. Build.SERIAL is deprecated since API 26.
            Provider<Sdk> sdkProvider = () -> new Sdk(this, new Object(), configProvider.get(), new com.s.r.CotsReader(android.os.Build.SERIAL, com.stripe.cots.common.CotsError.NONE, com.stripe.cots.common.CotsError.NONE.getMessage()));
            @SuppressWarnings("unchecked")
            Provider<As> aidlProvider = (Provider) AidlServiceFactory.create(sdkProvider, reporterProvider);
            @SuppressWarnings("unchecked")
            Provider<Build> buildProvider = (Provider) BuildFactory.create(aidlProvider);
            // The raw casts compile unchecked; a wrong type surfaces only as ClassCastException
            // when a value is used.
            billing = (Billing) BillingFactory.create(buildProvider, reporterProvider).get();
        }
        return billing.onBind(intent);
    }
}
