package com.pelrovio.admin_rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** J19: card sale and refund from the page's bridge through RUATransactionProcessor to a reader peer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageScripts.class)
public class CardPaymentTest {
    private ActivityController<MainActivity> controller;
    private MainActivity page;

    /** A connected reader that answers each transaction command with the map its script gives. */
    private static final class ReaderPeer {
        final List<Map<Parameter, Object>> commands = new ArrayList<>();
        volatile Function<Command, Map<Parameter, Object>> script;
        volatile boolean linkLost;

        DeviceManager manager() {
            TransactionManager transactions = (parameters, handler) -> {
                if (linkLost) throw new IllegalStateException("USB link lost");
                commands.add(parameters);
                Map<Parameter, Object> reply = script.apply((Command) parameters.get(Parameter.Command));
                new Handler(Looper.getMainLooper()).post(() -> handler.onResponse(reply));
            };
            return (DeviceManager) Proxy.newProxyInstance(DeviceManager.class.getClassLoader(),
                    new Class<?>[] {DeviceManager.class}, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "getType": return DeviceType.MOBY5500;
                            case "isReady": return true;
                            case "getTransactionManager": return transactions;
                            case "hashCode": return System.identityHashCode(proxy);
                            case "equals": return proxy == args[0];
                            default: return null;
                        }
                    });
        }
    }

    private static Map<Parameter, Object> reply(Command command, ResponseType type, Object... pairs) {
        Map<Parameter, Object> map = new EnumMap<>(Parameter.class);
        map.put(Parameter.Command, command);
        map.put(Parameter.ResponseCode, ResponseCode.Success);
        if (type != null) map.put(Parameter.ResponseType, type);
        for (int i = 0; i < pairs.length; i += 2) map.put((Parameter) pairs[i], pairs[i + 1]);
        return map;
    }

    @Before
    public void setUp() throws Exception {
        controller = PageScripts.start("https://pos.merchantsuite.example/");
        page = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void takesASaleAndARefundAndReportsReaderErrors() throws Exception {
        DeviceBridge bridge = PageScripts.bridge(page);
        // No reader connected: the page hears of a reader error at once.
        bridge.cardSale(450, false, false, true, 0, false);
        assertEquals("try{_worldPayCardData_callback(`{\"ErrorCode\":\"CardReaderError\"}`)}catch(e){}",
                PageScripts.await("_worldPayCardData_callback"));

        ReaderPeer reader = new ReaderPeer();
        ReflectionHelpers.setField(page, "reader", reader.manager());

        // Contactless sale with fast return: the card data reaches the page first, then the cleanup result.
        reader.script = command -> command == Command.EMVStartTransaction
                ? reply(command, ResponseType.CONTACTLESS_ONLINE_DOL, Parameter.EMVTLVData, "9F2608AABBCCDD",
                        Parameter.KSN, "FFFF9876543210E00001", Parameter.EncryptedTrack, "0A1B2C3D")
                : reply(command, null);
        PageScripts.ALL.clear();
        bridge.cardSale(450, false, false, true, 0, true);
        String data = PageScripts.await("_worldPayCardData_callback(`");
        JSONObject card = new JSONObject(data.substring(data.indexOf('`') + 1, data.lastIndexOf('`')));
        assertTrue(card.getBoolean("ContactlessFastReturn"));
        assertEquals("FFFF9876543210E00001", card.getJSONObject("EMVStartTransaction").getString("KSN"));
        assertEquals("try{_worldPayCardCleanup_callback({\"Success\":true})}catch(e){}",
                PageScripts.await("_worldPayCardCleanup_callback"));
        assertEquals("000000000450", reader.commands.get(0).get(Parameter.AmountAuthorizedNumeric));
        assertEquals(List.of(Command.EMVStartTransaction, Command.EMVCompleteTransaction, Command.EMVTransactionStop),
                commandsOf(reader));

        // Refund: Start goes out as type 20, the reader's final data arrives after Stop.
        reader.commands.clear();
        reader.script = command -> command == Command.EMVStartTransaction
                ? reply(command, ResponseType.CONTACTLESS_RESPONSE_DOL, Parameter.KSN, "FFFF9876543210E00002")
                : reply(command, null);
        PageScripts.ALL.clear();
        bridge.cardRefund(450, false, false, true, 0);
        data = PageScripts.await("_worldPayCardData_callback(`");
        card = new JSONObject(data.substring(data.indexOf('`') + 1, data.lastIndexOf('`')));
        assertEquals("FFFF9876543210E00002", card.getJSONObject("EMVStartTransaction").getString("KSN"));
        assertTrue(card.has("EMVTransactionStop"));
        assertEquals("20", reader.commands.get(0).get(Parameter.TransactionType));
        assertEquals(List.of(Command.EMVStartTransaction, Command.EMVTransactionStop), commandsOf(reader));

        // The reader link fails while the command is sent: CardReaderError.
        reader.linkLost = true;
        PageScripts.ALL.clear();
        bridge.cardSale(100, false, false, true, 0, false);
        assertEquals("try{_worldPayCardData_callback(`{\"ErrorCode\":\"CardReaderError\"}`)}catch(e){}",
                PageScripts.await("_worldPayCardData_callback"));
    }

    private static List<Command> commandsOf(ReaderPeer reader) {
        List<Command> result = new ArrayList<>();
        for (Map<Parameter, Object> command : reader.commands) result.add((Command) command.get(Parameter.Command));
        return result;
    }
}
