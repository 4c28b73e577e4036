/*
 * Fills the shared DataObjectStore without a server combination: amount, currency and country come
 * from the transaction and the terminal bytes from settings. Every other entry is an empty array,
 * the DefaultKey array or a fixed twelve-nine value.
 */
package com.s.ae;

import com.s.aa.ByteUtils2;
import com.terminal.common.SessionSettings;
import com.terminal.session.DataObjectStore;
import com.terminal.transaction.TransactionProperties;

import java.util.Map;

@kotlin.Deprecated(message = "This implementation is being removed in a future release.")
public final class LegacyDataObjectBuilder implements DataObjectBuilder {
    public static final LegacyDataObjectBuilder INSTANCE = new LegacyDataObjectBuilder();

    private LegacyDataObjectBuilder() {
    }

    @Override // com.s.ae.DataObjectBuilder
    public final DataObjectStore execute(TransactionProperties sessionProperties, SessionSettings sessionSettings) {
        // The eleven entries follow the same positions as in ConfiguredDataObjectBuilder, with
        // empties or fixed defaults wherever that builder reads from the combination.
        Map map = (Map) DataObjectStore.getInstance().getValues();
        map.put("", ByteUtils2.longToBcd(sessionProperties.getAmount().getValue(), 6));
        map.put("", ByteUtils2.longToBcd(sessionProperties.getAmount().getCurrency().getNumeric(), 2));
        map.put("", new byte[0]);
        map.put("", new byte[0]);
        // The country code must parse as a decimal long; otherwise NumberFormatException stops the
        // fill partway through.
        map.put("", ByteUtils2.longToBcd(Long.parseLong(sessionProperties.getCountryCode()), 2));
        map.put("", new byte[0]);
        map.put("", new byte[0]);
        DefaultKey defaultKey = DefaultKey.INSTANCE;
        map.put("", DefaultKey.getKey());
        map.put("", new byte[0]);
        map.put("", ByteUtils2.longToBcd(999999999999L, 6));
        map.put("", sessionSettings.getTerminal().toBytes());
        return DataObjectStore.getInstance();
    }
}
