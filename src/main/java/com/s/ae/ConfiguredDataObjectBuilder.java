/*
 * Fills the shared DataObjectStore's value map for a transaction from a server-supplied
 * ContactlessCombination. Amount, currency and country come from the transaction properties,
 * several values come from the combination through ContactlessConfigs.tagValue with fixed default
 * bytes, and two numeric values are read by reflection from a nested section of the combination.
 * The class and field names for that reflection are rebuilt at run time by decode from
 * decodeTable. Entries are written in the same order as in LegacyDataObjectBuilder, which is used
 * when no combination exists.
 */
package com.s.ae;

import com.stripe.proto.model.config.ContactlessCombination;
import com.s.aa.ByteUtils2;
import com.terminal.common.ContactlessConfigs;
import com.terminal.common.SessionSettings;
import com.terminal.session.DataObjectStore;
import com.terminal.transaction.TransactionProperties;

import java.util.Map;

public final class ConfiguredDataObjectBuilder implements DataObjectBuilder {
    /**
     * Also seeds the field-name decode calls: 66 >>> 1 is 33, which makes decode emit a
     * 19-character name.
     */
    public static final int DEFAULT_TAG = 66;
    private static byte[] decodeTable = {};
    private final ContactlessCombination combination;

    public ConfiguredDataObjectBuilder(ContactlessCombination contactlessCombination) {
        this.combination = contactlessCombination;
    }

    @Override // com.s.ae.DataObjectBuilder
    public final DataObjectStore execute(TransactionProperties sessionProperties, SessionSettings sessionSettings)
            throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        // The map comes from the store singleton, so these entries remain for later readers of
        // DataObjectStore, and a later execute writes into the same map.
        Map map = (Map) DataObjectStore.getInstance().getValues();
        // The transaction amount (width 6) and the currency numeric code (width 2) are converted
        // with ByteUtils2.longToBcd.
        map.put("", ByteUtils2.longToBcd(sessionProperties.getAmount().getValue(), 6));
        map.put("", ByteUtils2.longToBcd(sessionProperties.getAmount().getCurrency().getNumeric(), 2));
        // tagValue receives the combination and a one-byte default array {0}.
        map.put("", ContactlessConfigs.tagValue(this.combination, "", new byte[]{0}));
        map.put("", new byte[0]);
        // Long.parseLong throws NumberFormatException when the country code is not a decimal
        // number, which aborts the build after the earlier entries are already in the map.
        map.put("", ByteUtils2.longToBcd(Long.parseLong(sessionProperties.getCountryCode()), 2));
        ContactlessCombination firstSource = this.combination;
        byte[] table = decodeTable;
        byte classOffset = (byte) table[15];
        byte classSeed = (byte) table[30];
        Object[] className = new Object[1];
        // classOffset | 0x60 serves as the start index into the table; the decoded text is the
        // class name loaded next.
        decode(classOffset, (short) (classOffset | 0x60), classSeed, className);
        Class<?> combinationClass = Class.forName((String) className[0]);
        int seed = DEFAULT_TAG;
        byte fieldSeed = (byte) decodeTable[15];
        Object[] fieldName = new Object[1];
        decode((byte) (seed >>> 1), (short) 147, fieldSeed, fieldName);
        // getField finds only public fields; a missing one throws NoSuchFieldException, which
        // execute declares.
        Object section = combinationClass.getField((String) fieldName[0]).get(firstSource);
        byte[] firstAmount;
        // A null section or a null string field both fall back to zero at width 4; a non-numeric
        // string throws NumberFormatException.
        if (section != null) {
            byte[] sectionTable = decodeTable;
            byte sectionClassOffset = (byte) sectionTable[11];
            short sectionClassStart = (short) sectionTable[8];
            byte sectionClassSeed = (byte) sectionTable[30];
            Object[] sectionClassName = new Object[1];
            decode(sectionClassOffset, sectionClassStart, sectionClassSeed, sectionClassName);
            Class<?> sectionClass = Class.forName((String) sectionClassName[0]);
            byte sectionFieldSeed = (byte) decodeTable[30];
            Object[] sectionFieldName = new Object[1];
            // Offset 29 makes decode emit a 23-character name.
            decode(29, (short) 45, sectionFieldSeed, sectionFieldName);
            String amountText = (String) sectionClass.getField((String) sectionFieldName[0]).get(section);
            if (amountText != null) {
                firstAmount = ByteUtils2.longToBcd(Long.parseLong(amountText), 4);
            } else {
                firstAmount = ByteUtils2.longToBcd(0L, 4);
            }
        } else {
            firstAmount = ByteUtils2.longToBcd(0L, 4);
        }
        map.put("", firstAmount);
        // The default array here is the single byte 33.
        map.put("", ContactlessConfigs.tagValue(this.combination, "", new byte[]{33}));
        ContactlessCombination keySource = this.combination;
        DefaultKey defaultKey = DefaultKey.INSTANCE;
        // DefaultKey supplies the default array for this entry.
        map.put("", ContactlessConfigs.tagValue(keySource, "", DefaultKey.getKey()));
        map.put("", new byte[0]);
        ContactlessCombination secondSource = this.combination;
        byte[] secondTable = decodeTable;
        byte secondClassOffset = (byte) secondTable[15];
        byte secondClassSeed = (byte) secondTable[30];
        Object[] secondClassName = new Object[1];
        // The class and section field are decoded and resolved again with the same arguments as
        // before, so the same section object is read.
        decode(secondClassOffset, (short) (secondClassOffset | 0x60), secondClassSeed, secondClassName);
        Class<?> secondCombinationClass = Class.forName((String) secondClassName[0]);
        byte secondFieldSeed = (byte) decodeTable[15];
        Object[] secondFieldName = new Object[1];
        decode((byte) (seed >>> 1), (short) 147, secondFieldSeed, secondFieldName);
        Object secondSection = secondCombinationClass.getField((String) secondFieldName[0]).get(secondSource);
        byte[] secondAmount;
        if (secondSection != null) {
            byte[] nestedTable = decodeTable;
            byte nestedClassOffset = (byte) nestedTable[11];
            short nestedClassStart = (short) nestedTable[8];
            byte nestedClassSeed = (byte) nestedTable[30];
            Object[] nestedClassName = new Object[1];
            decode(nestedClassOffset, nestedClassStart, nestedClassSeed, nestedClassName);
            Class<?> nestedClass = Class.forName((String) nestedClassName[0]);
            byte[] nestedFieldTable = decodeTable;
            byte nestedFieldOffset = (byte) nestedFieldTable[35];
            short nestedFieldStart = (short) nestedFieldTable[7];
            byte nestedFieldSeed = (byte) nestedFieldTable[30];
            Object[] nestedFieldName = new Object[1];
            decode(nestedFieldOffset, nestedFieldStart, nestedFieldSeed, nestedFieldName);
            String secondAmountText = (String) nestedClass.getField((String) nestedFieldName[0]).get(secondSection);
            if (secondAmountText != null) {
                // This value uses width 6; when the section or its field is null the default is
                // 999999999999, twelve nines, the constant the legacy builder always writes here.
                secondAmount = ByteUtils2.longToBcd(Long.parseLong(secondAmountText), 6);
            } else {
                secondAmount = ByteUtils2.longToBcd(999999999999L, 6);
            }
        } else {
            secondAmount = ByteUtils2.longToBcd(999999999999L, 6);
        }
        map.put("", secondAmount);
        // The terminal settings are appended last as raw bytes.
        map.put("", sessionSettings.getTerminal().toBytes());
        // Returns the value of the same getInstance accessor whose map was filled above.
        return DataObjectStore.getInstance();
    }

    // Rebuilds an obfuscated string from the encoded table.
    private static void decode(int offset, short start, int seed, Object[] out) {
        byte[] table = decodeTable;
        // The first character is 112 - seed * 13 cut to a byte, and each later character adds the
        // next table byte plus 2 to the previous value; the output length is 52 - offset, so
        // offset 33 gives 19 characters.
        int value = 112 - seed * 13;
        int length = 52 - offset;
        // index is incremented before each read, so the loop reads table indexes start + 5 through
        // start + length + 3.
        int index = start + 4;
        byte[] chars = new byte[length];
        int last = length - 1;
        int position;
        // Without a table, the first value comes from the start index and length instead of the
        // seed.
        if (table == null) {
            value = index + last + 2;
            position = 0;
        } else {
            position = 0;
        }
        while (true) {
            chars[position] = (byte) value;
            index++;
            int nextPosition = position + 1;
            if (position == last) {
                // new String(bytes, 0) maps each byte to a char with a high byte of 0, so the
                // values act as Latin-1 code points.
                out[0] = new String(chars, 0);
                return;
            }
            value = value + table[index] + 2;
            position = nextPosition;
        }
    }
}
