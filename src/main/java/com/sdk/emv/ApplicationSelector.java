/*
 * Selects EMV applications from groups of TLV entries. It finds entries by their tag bytes, keeps
 * the groups whose application identifier matches one of a provider's identifiers, orders groups
 * by the low nibble of their priority indicator, and turns a group into an EncodedBlob. findMatch
 * is the shared lookup that the other methods build on: lowNibble feeds the sort comparator, and
 * matchesAny backs filterGroups. Class and method names for the reflective calls are rebuilt at
 * runtime by decodeName from static tables that initTables fills before INSTANCE is created.
 * decodeName and decryptString keep their working state in shared static fields, so each holds its
 * own lock.
 */
package com.sdk.emv;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.telephony.cdma.CdmaCellLocation;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.app.model.BuildRecord;
import com.app.model.MessageRecord;
import com.s.aa.ByteUtils2;
import com.s.aa.EncodedBlob;
import com.s.aa.Registry;
import com.sdk.config.ApplicationIdProvider;
import com.sdk.runtime.ClassResolver;
import com.sdk.strings.CipherState2;
import com.sdk.strings.DecryptState;
import com.stripe.jvmcore.hardware.emv.ApplicationId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;

public final class ApplicationSelector {
    /**
     * Added to the base argument of decodeName to form the first character of every decoded name.
     */
    private static int charOffset;
    /**
     * Added to the start argument of decodeName to locate a name's span inside the lookup table.
     */
    private static int indexOffset;
    /**
     * Table that decodeName reads first; shortTable is consulted only when this field is null.
     */
    private static byte[] byteTable;
    /**
     * Added to the length argument of decodeName to get the number of characters to produce.
     */
    private static int lengthOffset;
    /**
     * The four teaKey fields are the key words for decryptString: keys 0 and 1 update the right
     * half of each pair, and keys 2 and 3 update the left half.
     */
    private static char teaKey3;
    private static char teaKey0;
    private static char teaKey2;
    private static char teaKey1;
    /**
     * Fallback table read by decodeName only when byteTable is null.
     */
    private static short[] shortTable;
    // counters that drive the control-flow branches
    private static int flowCounter = 1;
    /**
     * Sole instance, since the constructor is private; the comparator in sortGroups reads it but
     * calls only static members.
     */
    public static final ApplicationSelector INSTANCE;
    private static int flowState;

    static {
        // Must run before anything that decodes names, because decodeName and decryptString read
        // the offsets, tables and keys set here.
        initTables();
        INSTANCE = new ApplicationSelector();
        // With flowCounter at its initial value of 1, step is 112 and flowState becomes 112.
        int step = flowCounter + 111;
        flowState = step % 128;
        if ((step % 2 != 0 ? 0 : 1) == 0) {
            throw null;
        }
    }

    /**
     * Private, so INSTANCE is the only object of this class.
     */
    private ApplicationSelector() {
    }

    /**
     * Linear scan that returns the first entry whose getHashData bytes equal the tag's bytes under
     * Arrays.equals, or null when the list is empty or nothing matches.
     */
    public static TlvEntry findMatch(List<TlvEntry> list, EmvTag hashId) {
        int step = flowState + 83;
        flowCounter = step % 128;
        int parity = step % 2;
        TextUtils.getCapsMode("", 0, 0);
        TextUtils.indexOf("", '0', 0, 0);
        TextUtils.lastIndexOf("", '0', 0);
        TextUtils.getCapsMode("", 0, 0);
        ImageFormat.getBitsPerPixel(0);
        ViewConfiguration.getEdgeSlop();
        ExpandableListView.getPackedPositionChild(0L);
        TextUtils.getTrimmedLength("");
        TypedValue.complexToFraction(0, 0.0F, 0.0F);
        ViewConfiguration.getJumpTapTimeout();
        Iterator iterator = list.iterator();
        while (true) {
            // Once the iterator is exhausted, candidate stays null and the loop falls through to
            // return null.
            int hasNext = iterator.hasNext() ? 81 : 0;
            Object candidate = null;
            if (hasNext != 0) {
                int next = flowState + 125;
                flowCounter = next % 128;
                if ((next % 2 == 0 ? 18 : 86) == 18) {
                    Arrays.equals(((TlvEntry) iterator.next()).getHashData(), hashId.getBytes());
                    ((ApplicationSelector) null).superHashCode();
                    throw null;
                }
                candidate = iterator.next();
                // An entry with a different tag is skipped, so later duplicates of a matched tag
                // are never reached.
                if (!Arrays.equals(((TlvEntry) candidate).getHashData(), hashId.getBytes())) {
                    continue;
                }
            }
            // Reached either with the first matching entry or with null after the last element.
            return (TlvEntry) candidate;
        }
    }

    /**
     * Builds a record for a group. When the group has an application-id entry and its data maps
     * through Registry.Companion.find to a registry, the result is a BuildRecord. When the entry
     * exists but no registry matches, the result is a MessageRecord with a resolved status. When
     * there is no such entry, it is a MessageRecord with the "Build" status. Any throwable,
     * checked or not, leaves through rethrow.
     */
    public static EncodedBlob decryptBlob(List<TlvEntry> list, byte[] bytes) {
        try {
            // Parameter type for both reflective getMethod lookups, which find a static method
            // taking one byte array.
            Class byteArrayClass = byte[].class;
            ViewConfiguration.getGlobalActionKeyTimeout();
            PointF.length(0.0F, 0.0F);
            TextUtils.indexOf("", '0');
            ViewConfiguration.getKeyRepeatDelay();
            ViewConfiguration.getMaximumDrawingCacheSize();
            ExpandableListView.getPackedPositionForGroup(0);
            // The application identifier entry decides which of the three records is built.
            TlvEntry entry = findMatch(list, EmvTag.APPLICATION_ID);
            if (entry != null) {
                byte[] data = entry.getData();
                String encoded;
                try {
                    // The entry's raw data is passed as the only argument of the reflectively
                    // called method.
                    Object[] args = {data};
                    short classShift = (short) (TextUtils.lastIndexOf("", '0', 0) + 126);
                    byte classMask = (byte) ExpandableListView.getPackedPositionGroup(0L);
                    int classBase = (ViewConfiguration.getKeyRepeatDelay() >> 16) + 1184215608;
                    long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
                    int classStart = -4612220 - (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1);
                    long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
                    int classLength = -75 - (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1);
                    Object[] classNameOut;
                    Object[] classNameResult = classNameOut = new Object[1];
                    // decodeName writes the class name into classNameOut[0]; classNameResult
                    // refers to the same array.
                    decodeName(classShift, classMask, classBase, classStart, classLength, classNameOut);
                    Class<?> target = Class.forName(((String) classNameResult[0]).intern());
                    short methodShift = (short) (27 - (byte) KeyEvent.getModifierMetaStateMask());
                    byte methodMask = (byte) (ViewConfiguration.getScrollBarSize() >> 8);
                    int methodBase = KeyEvent.normalizeMetaState(0) + 1184215607;
                    int methodStart = View.MeasureSpec.getSize(0) - 4612176;
                    int methodLength = View.resolveSizeAndState(0, 0, 0) - 102;
                    Object[] methodNameOut = new Object[1];
                    decodeName(methodShift, methodMask, methodBase, methodStart, methodLength, methodNameOut);
                    // invoke with a null receiver requires the target method to be static; its
                    // result is taken as the string used for the registry lookup.
                    encoded = (String) target.getMethod(((String) methodNameOut[0]).intern(), byteArrayClass).invoke(null, args);
                } catch (Throwable e) {
                    // Method.invoke wraps an exception thrown by the target in
                    // InvocationTargetException, so the cause is rethrown to surface the target's
                    // own exception; a throwable without a cause is rethrown unchanged.
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                Registry.Companion companion = Registry.Companion;
                TextUtils.indexOf("", '0', 0, 0);
                // A null result means the encoded identifier is not registered, which leads to the
                // MessageRecord path below.
                Registry registry = companion.find(encoded);
                if (registry != null) {
                    // The BuildRecord keeps the registry, the matched entry and the caller's
                    // bytes.
                    return (EncodedBlob) new BuildRecord(registry, entry, bytes);
                }
                // The status is read as a static field of a class returned by ClassResolver, so
                // the get call needs no receiver.
                Enum status = (Enum) ((Class) ClassResolver.resolve((char) (23943
                        - (ViewConfiguration.getLongPressTimeout() >> 16)), TextUtils.indexOf("", "", 0) + 7572,
                        -16777198 - Color.rgb(0, 0, 0))).getField("").get(null);
                // The entry data is fetched again and passed to a second reflectively resolved
                // method that yields the message text.
                byte[] entryData = entry.getData();
                String message;
                try {
                    Object[] args = {entryData};
                    short classShift = (short) (TextUtils.getOffsetBefore("", 0) + 125);
                    byte classMask = (byte) Drawable.resolveOpacity(0, 0);
                    int classBase = 1184215608 - TextUtils.getTrimmedLength("");
                    long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
                    int classStart = -4612220 - (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1);
                    int classLength = android.os.Process.getGidForName("") - 75;
                    Object[] classNameOut = new Object[1];
                    decodeName(classShift, classMask, classBase, classStart, classLength, classNameOut);
                    Class<?> target = Class.forName(((String) classNameOut[0]).intern());
                    float complexToFloat = TypedValue.complexToFloat(0);
                    short methodShift = (short) ((complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1) + 28);
                    byte methodMask = (byte) (android.os.Process.getThreadPriority(0) + 20 >> 6);
                    long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
                    int methodBase = (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1) + 1184215606;
                    float secondComplexToFloat = TypedValue.complexToFloat(0);
                    int methodStart = (secondComplexToFloat > 0.0F ? 1 : secondComplexToFloat == 0.0F ? 0 : -1) - 4612176;
                    int methodLength = (ViewConfiguration.getMaximumDrawingCacheSize() >> 24) - 102;
                    Object[] methodNameOut = new Object[1];
                    decodeName(methodShift, methodMask, methodBase, methodStart, methodLength, methodNameOut);
                    message = (String) target.getMethod(((String) methodNameOut[0]).intern(), byteArrayClass).invoke(null, args);
                } catch (Throwable error) {
                    // Same unwrapping as above: the target method's own exception propagates
                    // rather than the reflection wrapper.
                    Throwable cause = error.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw error;
                }
                TextUtils.indexOf("", '0', 0);
                View.MeasureSpec.getSize(0);
                ViewConfiguration.getWindowTouchSlop();
                Color.red(0);
                ViewConfiguration.getJumpTapTimeout();
                // The unregistered-identifier case carries the resolved status, the derived
                // message and the caller's bytes.
                return (EncodedBlob) new MessageRecord(status, message, bytes);
            }
            // No application identifier entry in the list: the status comes from a field named
            // "Build" and the message from decryptString.
            long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
            float scrollFriction = ViewConfiguration.getScrollFriction();
            Enum status = (Enum) ((Class) ClassResolver.resolve((char) (23944
                    - (currentThreadTimeMillis < -1L ? -1 : currentThreadTimeMillis == -1L ? 0 : 1)),
                    7573 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1),
                    (KeyEvent.getMaxKeyCode() >> 16) + 18)).getField("Build").get(null);
            int messageLength = 29 - TextUtils.indexOf("", "", 0, 0);
            Object[] messageOut = new Object[1];
            decryptString("",
                    messageLength, messageOut);
            String message = ((String) messageOut[0]).intern();
            return (EncodedBlob) new MessageRecord(status, message, bytes);
        } catch (Throwable undeclared) {
            // rethrow lets checked throwables from the reflective calls escape without a throws
            // clause on this method.
            throw rethrow(undeclared);
        }
    }

    /**
     * Returns a new list holding, in input order, the same inner group lists for which matchesAny
     * is true; an empty input gives an empty list, and the groups themselves are not copied.
     */
    public static List<List<TlvEntry>> filterGroups(List<? extends List<TlvEntry>> groups, ApplicationIdProvider provider) {
        KeyEvent.getDeadChar(0, 0);
        KeyEvent.getDeadChar(0, 0);
        TextUtils.getOffsetBefore("", 0);
        TextUtils.indexOf("", '0');
        View.resolveSizeAndState(0, 0, 0);
        ViewConfiguration.getZoomControlsTimeout();
        TextUtils.indexOf("", '0', 0, 0);
        Color.argb(0, 0, 0, 0);
        ViewConfiguration.getJumpTapTimeout();
        Color.rgb(0, 0, 0);
        Iterable<? extends List<TlvEntry>> iterable = (Iterable) groups;
        Collection destination = (Collection) new ArrayList<>();
        Iterator<? extends List<TlvEntry>> iterator = iterable.iterator();
        while ((iterator.hasNext() ? 8 : 74) != 74) {
            int step = flowCounter + 117;
            flowState = step % 128;
            int parity = step % 2;
            Object element = iterator.next();
            // matchesAny calls provider.loadApplicationIds again for every group, so the provider
            // is queried once per element.
            if ((matchesAny((List) element, provider) ? 27 : 12) != 12) {
                int next = flowCounter + 91;
                flowState = next % 128;
                if (next % 2 != 0) {
                    destination.add(element);
                    int trap = 76 / 0;
                } else {
                    destination.add(element);
                }
                int after = flowState + 19;
                flowCounter = after % 128;
                int afterParity = after % 2;
            }
        }
        // The ArrayList built above is returned directly as the result.
        return (List) destination;
    }

    /**
     * True when the group has an application identifier entry and, for at least one id from the
     * provider, the reflectively computed reference bytes equal ByteUtils2.copyOfMax of the entry
     * data taken at the reference length. False when the entry is missing, the ids are empty, or
     * no id matches.
     */
    private static boolean matchesAny(List<TlvEntry> group, ApplicationIdProvider provider) {
        try {
            int step = flowState + 123;
            ApplicationSelector.flowCounter = step % 128;
            TlvEntry entry;
            if ((step % 2 == 0 ? 1 : 0) != 0) {
                // Without an application identifier entry there is nothing to compare, so the
                // group is rejected.
                entry = findMatch(group, EmvTag.APPLICATION_ID);
                int trap = 0 / 0;
                if ((entry != null ? 78 : 39) == 39) {
                    return false;
                }
            } else {
                entry = findMatch(group, EmvTag.APPLICATION_ID);
                if (entry == null) {
                    return false;
                }
            }
            Iterable<ApplicationId> ids = (Iterable) provider.loadApplicationIds();
            // A Collection that is empty returns false at once; any other Iterable that yields
            // nothing reaches the false at the end of the loop instead.
            if ((ids instanceof Collection ? 89 : 76) == 89 && (((Collection) ids).isEmpty() ? 0 : 1) != 1) {
                return false;
            }
            Iterator<ApplicationId> iterator = ids.iterator();
            int next = ApplicationSelector.flowCounter + 89;
            flowState = next % 128;
            int nextParity = next % 2;
            while (iterator.hasNext()) {
                String id = iterator.next().getId();
                int counter = ApplicationSelector.flowCounter;
                int first = counter + 121;
                flowState = first % 128;
                int firstParity = first % 2;
                int second = counter + 95;
                flowState = second % 128;
                int secondParity = second % 2;
                byte[] scBillingPk;
                try {
                    // Each provider id string is the only argument to a static method, found by
                    // decoded names, that returns the reference bytes.
                    Object[] args = {id};
                    short classShift = (short) ((ViewConfiguration.getKeyRepeatTimeout() >> 16) + 125);
                    byte classMask = (byte) View.MeasureSpec.getSize(0);
                    int classBase = 1184215608 - Gravity.getAbsoluteGravity(0, 0);
                    int classStart = -4612221 - Color.blue(0);
                    int classLength = -77 - (byte) KeyEvent.getModifierMetaStateMask();
                    Object[] classNameOut;
                    Object[] classNameResult = classNameOut = new Object[1];
                    decodeName(classShift, classMask, classBase, classStart, classLength, classNameOut);
                    Class<?> target = Class.forName(((String) classNameResult[0]).intern());
                    short methodShift = (short) ((ViewConfiguration.getKeyRepeatDelay() >> 16) + 30);
                    byte methodMask = (byte) (ViewConfiguration.getMinimumFlingVelocity() >> 16);
                    int methodBase = 1184215613 + (ViewConfiguration.getJumpTapTimeout() >> 16);
                    int methodStart = -4612122 + (android.os.Process.myPid() >> 22);
                    int methodLength = -102 - View.resolveSize(0, 0);
                    Object[] methodNameOut;
                    Object[] methodNameResult = methodNameOut = new Object[1];
                    decodeName(methodShift, methodMask, methodBase, methodStart, methodLength, methodNameOut);
                    scBillingPk = (byte[]) target.getMethod(((String) methodNameResult[0]).intern(), String.class).invoke(null, args);
                } catch (Throwable e) {
                    // Unwraps InvocationTargetException so that the target method's own exception
                    // propagates.
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                // Comparison at the reference length: with 5 reference bytes, the entry data is
                // passed to copyOfMax with 5 before Arrays.equals, and the first match ends the
                // search with true.
                if (Arrays.equals(ByteUtils2.copyOfMax(entry.getData(), scBillingPk.length), scBillingPk)) {
                    return true;
                }
            }
            // No provider id produced matching bytes.
            return false;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Returns a new list from Kotlin's stable sortedWith, ascending by lowNibble of each group's
     * priority indicator. For groups with nibbles 3, 1 and no indicator, the order becomes 1, 3,
     * then the group without one, since that group counts as 15; groups with equal keys keep their
     * input order.
     */
    public static List<List<TlvEntry>> sortGroups(List<? extends List<TlvEntry>> groups) {
        ViewConfiguration.getScrollFriction();
        ViewConfiguration.getScrollFriction();
        ViewConfiguration.getScrollFriction();
        CdmaCellLocation.convertQuartSecToDecDegrees(0);
        ViewConfiguration.getPressedStateDuration();
        // orders the groups by the low nibble of their priority indicator
        List sorted = CollectionsKt.sortedWith((Iterable) groups, (Comparator) new Comparator() {
            // Static counters belonging to the anonymous comparator class, separate from
            // ApplicationSelector's fields of the same names.
            private static int flowState;
            private static int flowCounter = 1;

            @Override
            public final int compare(Object arg5, Object arg6) {
                int state = flowState;
                int low = state & 0x17;
                int mixed = (state | 0x17) & ~low;
                int doubled = -(-(low << 1));
                // The xor-plus-shifted-and form is an addition, so sum equals state plus 0x17:
                // with state 0, sum is 23 and flowCounter becomes 23.
                int sum = (mixed ^ doubled) + ((mixed & doubled) << 1);
                flowCounter = sum % 128;
                int parity = sum % 2;
                List firstGroup = (List) arg5;
                ApplicationSelector firstInstance = ApplicationSelector.INSTANCE;
                ApplicationSelector secondInstance = ApplicationSelector.INSTANCE;
                Comparable firstPriority = (Comparable) Integer.valueOf(ApplicationSelector.lowNibble(ApplicationSelector.findMatch(firstGroup,
                        EmvTag.PRIORITY_INDICATOR)));
                List secondGroup = (List) arg6;
                ApplicationSelector thirdInstance = ApplicationSelector.INSTANCE;
                ApplicationSelector fourthInstance = ApplicationSelector.INSTANCE;
                // compareValues on the two Integer keys orders lower nibbles first.
                int compareValues = ComparisonsKt.compareValues(firstPriority,
                        (Comparable) Integer.valueOf(ApplicationSelector.lowNibble(ApplicationSelector.findMatch(secondGroup, EmvTag.PRIORITY_INDICATOR))));
                int nextState = flowState;
                int common = nextState & 0xb;
                int either = nextState | 0xb;
                // As above, this adds the constant, giving state plus 0xb; with state 0,
                // flowCounter becomes 11.
                int nextSum = (common ^ either) + ((either & common) << 1);
                flowCounter = nextSum % 128;
                int nextParity = nextSum % 2;
                return compareValues;
            }
        });
        int step = flowCounter + 51;
        flowState = step % 128;
        if ((step % 2 != 0 ? 0 : 1) != 0) {
            return sorted;
        }
        int trap = 14 / 0;
        return sorted;
    }

    /**
     * Returns the low four bits of the first data byte of a priority-indicator entry. It returns
     * 15 when the key is null, carries a different tag, or has a low nibble of zero. A first byte
     * of 0x81 gives 1, while 0x80 gives 15.
     */
    public static int lowNibble(TlvEntry key) {
        if ((key != null ? 34 : 23) == 34)
            if ((Arrays.equals(key.getHashData(), EmvTag.PRIORITY_INDICATOR.getBytes()) ? 77 : 98) == 77) {
                // Reads data[0] without a length check, so an entry with empty data throws
                // ArrayIndexOutOfBoundsException here.
                byte b = (byte) (key.getData()[0] & 15);
                if (b != 0) {
                    int step = flowState + 89;
                    flowCounter = step % 128;
                    if ((step % 2 == 0 ? 75 : 70) != 70) {
                        throw null;
                    }
                    return b;
                }
            }
        int step = flowState + 5;
        flowCounter = step % 128;
        if (step % 2 == 0) {
            ((ApplicationSelector) null).superHashCode();
            throw null;
        }
        // The default of 15 places groups without a usable priority after all groups with
        // priorities 1 to 14 in the ascending sort.
        return 15;
    }

    // builds a string from the lookup tables; each char is the previous one plus a masked table value
    private static void decodeName(short shift, byte mask, int base, int start, int length, Object[] out) {
        String decoded;
        // The running index, counter and characters live in static CipherState2 fields, so
        // concurrent callers must be serialized on its lock.
        synchronized (CipherState2.LOCK) {
            StringBuilder builder = new StringBuilder();
            int offset = lengthOffset;
            // The character count is length plus lengthOffset; with lengthOffset 122, a length of
            // -120 yields two characters.
            int count = length + offset;
            int fromTable;
            // A combined count of exactly -1 means the real count is stored in the table at the
            // name's start position.
            if (count == -1) {
                fromTable = 1;
            } else {
                fromTable = 0;
            }
            if (fromTable != 0) {
                byte[] table = byteTable;
                if (table != null) {
                    // The stored count is narrowed to byte or short after adding the offset,
                    // matching the table's element type.
                    count = (byte) (table[indexOffset + start] + offset);
                } else {
                    count = (short) (shortTable[indexOffset + start] + offset);
                }
            }
            // A count of zero or less produces an empty string.
            if (count > 0) {
                // Values are read backwards from the end of the span; when the count came from the
                // table, the span starts one slot later so the count entry itself is skipped.
                CipherState2.index = start + count - 2 + indexOffset + (fromTable != 0 ? 1 : 0);
                // The first character comes from base and charOffset alone, not from the table, so
                // a count of 1 yields just this character.
                CipherState2.current = (char) (base + charOffset);
                builder.append(CipherState2.current);
                CipherState2.previous = CipherState2.current;
                CipherState2.counter = 1;
                while (CipherState2.counter < count) {
                    byte[] table = byteTable;
                    if (table != null) {
                        byte value = table[CipherState2.index--];
                        // Each step adds ((value + shift) ^ mask) to the previous character and
                        // truncates the sum to 16 bits: previous 'a' with value 2, shift 0 and
                        // mask 0 gives 'c'.
                        CipherState2.current = (char) (CipherState2.previous + ((byte) (value + shift) ^ mask));
                    } else {
                        short value = shortTable[CipherState2.index--];
                        CipherState2.current = (char) (CipherState2.previous + ((short) (value + shift) ^ mask));
                    }
                    builder.append(CipherState2.current);
                    CipherState2.previous = CipherState2.current;
                    CipherState2.counter++;
                }
            }
            decoded = builder.toString();
        }
        // The decoded string is published through the single-element out array after the lock is
        // released.
        out[0] = decoded;
    }

    // TEA-style decryption over pairs of chars
    private static void decryptString(String encrypted, int length, Object[] out) {
        char[] input = (char[]) (encrypted != null ? encrypted.toCharArray() : encrypted);
        String decrypted;
        synchronized (DecryptState.LOCK) {
            // The output has the same length as the input; the loop consumes two characters per
            // pass, so input of odd length would read past the end.
            char[] output = new char[input.length];
            DecryptState.index = 0;
            char[] block = new char[2];
            while (DecryptState.index < input.length) {
                block[0] = input[DecryptState.index];
                block[1] = input[DecryptState.index + 1];
                // The sum starts at 58224 and drops by 40503 after each of the 16 rounds, so after
                // the first round it is 17721; it is an int, but every result is cut to a char.
                int sum = 58224;
                for (int round = 0; round < 16; round++) {
                    char right = block[1];
                    char left = block[0];
                    // Because + binds tighter than ^, this subtracts ((left + sum) ^ ((left << 4)
                    // + teaKey0) ^ ((left >>> 5) + teaKey1)) from the right half; the left half is
                    // then updated from the new right half.
                    char newRight = (char) (right - (left + sum ^ (left << 4) + teaKey0 ^ (left >>> 5) + teaKey1));
                    block[1] = newRight;
                    int mixed = newRight + sum ^ (newRight << 4) + teaKey2;
                    block[0] = (char) (left - ((newRight >>> 5) + teaKey3 ^ mixed));
                    sum -= 40503;
                }
                output[DecryptState.index] = block[0];
                output[DecryptState.index + 1] = block[1];
                DecryptState.index += 2;
            }
            // Only the first length characters are kept, and length must not exceed the output
            // size or the String constructor throws StringIndexOutOfBoundsException.
            decrypted = new String(output, 0, length);
        }
        out[0] = decrypted;
    }

    /**
     * Run by the static initializer; it sets a non-null byteTable, so decodeName reads from
     * byteTable rather than shortTable.
     */
    static void initTables() {
        indexOffset = 4612241;
        lengthOffset = 122;
        charOffset = -1184215509;
        byteTable = new byte[]{};
        teaKey2 = '\u38ff';
        teaKey1 = '\u45f2';
        teaKey3 = '\u5ac6';
        teaKey0 = '\u4975';
    }

    /**
     * T is inferred as RuntimeException at each call site and the cast is erased, so the original
     * throwable is thrown unchanged; the return type lets callers write throw rethrow(...) as a
     * terminating statement.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Returns the identity hash code from Object's implementation.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
