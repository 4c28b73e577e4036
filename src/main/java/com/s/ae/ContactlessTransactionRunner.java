/*
 * Runs one contactless transaction. It picks a DataObjectBuilder from server configuration and
 * lets it fill the shared DataObjectStore from the transaction properties and settings. It then
 * opens a session on the card communication provider and processes a TransactionBusiness built for
 * that session. The builder always runs before the session is opened and the business is created.
 */
package com.s.ae;

import android.content.Context;
import android.os.Parcelable;

import com.sylatix.terminalsdk.listeners.CardCommunicationProvider;
import com.stripe.proto.model.config.ContactlessCombination;
import com.s.aa.Registry;
import com.terminal.common.SessionSettings;
import com.terminal.flow.TransactionRunner;
import com.s.ad.TransactionBusinessCreator;
import com.terminal.session.CardChannel;
import com.terminal.session.SessionStateFactory;
import com.s.r.ReaderLog;
import com.terminal.support.ServerConfigStore;
import com.terminal.transaction.TransactionProperties;

import kotlin.coroutines.Continuation;

public final class ContactlessTransactionRunner implements TransactionRunner {
    private SessionStateFactory sessionStateFactory;
    private final TransactionBusinessCreator businessCreator;
    private final CardCommunicationProvider cardCommunicationProvider;

    public ContactlessTransactionRunner(CardCommunicationProvider cardCommunicationProvider, TransactionBusinessCreator businessCreator, Context context) {
        this.cardCommunicationProvider = cardCommunicationProvider;
        this.businessCreator = businessCreator;
        // The session state factory is built once per runner from the Android Context and reused
        // for every run.
        this.sessionStateFactory = SessionStateFactory.create(context);
    }

    @Override // com.terminal.flow.TransactionRunner
    public final Object run(TransactionProperties transactionProperties, SessionSettings sessionSettings, Continuation<? super Parcelable> continuation)
            throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        DataObjectBuilder builder;
        ServerConfigStore configStore = ServerConfigStore.INSTANCE;
        Registry registry = Registry.MASTERCARD;
        // Configuration is looked up for one fixed registry entry only.
        ContactlessCombination combination = ServerConfigStore.combinationFor(registry);
        // The configured builder is used only when server configs are enabled and a combination
        // exists. Enabled without a combination logs the gap, while disabled falls through without
        // a log; both end with the legacy builder.
        if (!ServerConfigStore.isEnabled() || combination == null) {
            if (ServerConfigStore.isEnabled()) {
                ReaderLog readerLog = ReaderLog.INSTANCE;
                readerLog.logInfo("Server configs enabled, but no " + registry + " config found.");
            }
            builder = null;
        } else {
            builder = new ConfiguredDataObjectBuilder(combination);
        }
        if (builder == null) {
            builder = LegacyDataObjectBuilder.INSTANCE;
        }
        // The returned store is ignored; the call matters for the entries it writes into the
        // shared singleton.
        builder.execute(transactionProperties, sessionSettings);
        // The provider is cast to CardChannel, so a provider that does not implement it fails with
        // ClassCastException; the continuation is not used, and process's result is returned as
        // is.
        return this.businessCreator.createBusiness(this.sessionStateFactory.open((CardChannel) this.cardCommunicationProvider)).process();
    }
}
