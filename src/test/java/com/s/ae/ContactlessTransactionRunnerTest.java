package com.s.ae;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.Bundle;

import com.neovisionaries.i18n.CurrencyCode;
import com.s.ad.TransactionBusinessCreator;
import com.s.ad.TransactionBusinessCreatorImpl;
import com.s.ad.TransactionBusinessFactory;
import com.s.payment.SessionState;
import com.s.payment.TransactionOutcome;
import com.stripe.proto.model.config.ContactlessCombination;
import com.sylatix.terminalsdk.listeners.CardCommunicationProvider;
import com.terminal.common.SessionSettings;
import com.terminal.session.CardChannel;
import com.terminal.session.DataObjectStore;
import com.terminal.transaction.TransactionProperties;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactlessTransactionRunnerTest {
    private static final class Card implements CardCommunicationProvider, CardChannel {
    }

    private static final byte[] TERMINAL = {0x22, 0x00, 0x01};

    private static TransactionProperties properties() {
        return new TransactionProperties(1250L, CurrencyCode.EUR, "276");
    }

    @Test
    public void runWithoutServerConfigBuildsLegacyDataObjectsAndProcessesTheSession() throws Exception {
        TransactionBusinessCreator creator = TransactionBusinessCreatorImpl.create(TransactionBusinessFactory.create(() -> "first", () -> "second")).get();
        SessionState.getInstance().setStatus(TransactionOutcome.DECLINED);
        ContactlessTransactionRunner runner = new ContactlessTransactionRunner(new Card(), creator, RuntimeEnvironment.getApplication());

        Bundle result = (Bundle) runner.run(properties(), new SessionSettings(TERMINAL), null);

        assertEquals("DECLINED", result.getString("outcome"));
        // The data-object keys are hidden (blank), so every object lands on one key and the last,
        // the terminal bytes, stays.
        Map<String, byte[]> values = DataObjectStore.getInstance().getValues();
        assertEquals(1, values.size());
        assertArrayEquals(TERMINAL, values.get(""));
    }

    @Test
    public void configuredBuilderStopsAtItsHiddenSectionNames() {
        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> new ConfiguredDataObjectBuilder(new ContactlessCombination()).execute(properties(), new SessionSettings(TERMINAL)));
    }
}
