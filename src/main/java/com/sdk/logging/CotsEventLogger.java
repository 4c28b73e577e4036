/*
 * Buffers CotsLogEvent records in a synchronized list. logEnum, logEnumAlternate, logError,
 * logBlob and logMeasurement each append one event, and flush passes the buffered events to
 * ReaderLog in insertion order and then empties the list. Event text comes from two static
 * helpers: encode shifts and rotates characters under ShiftCipherState.LOCK, and decode maps codes
 * through charTable under TableCipherState.LOCK. The tables, offsets and counters are static, so
 * every instance shares them; the static initialiser sets them once through initTables.
 */
package com.sdk.logging;

import android.graphics.Color;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.sdk.codec.ShiftCipherState;
import com.sdk.codec.TableCipherState;
import com.s.aa.EncodedBlob;
import com.s.r.ReaderLog;
import com.stripe.cots.common.CotsLogEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/** Buffers [CotsLogEvent]s on-device until they are flushed to [ReaderLog]. */
@Singleton
public final class CotsEventLogger {
  /**
   * decode looks up each output character here, at an index taken from an input code adjusted by
   * the offset.
   */
  private static char[] charTable;
  /**
   * encode subtracts this after adding its offset; initTables sets it to 16, so encode's net shift
   * is offset minus 16.
   */
  private static int baseOffset;
  /**
   * decode subtracts this from every character it looks up; initTables sets it to 25.
   */
  private static int charShift;
  // Rolling counters whose parity selects between code paths.
  private static int branchCounter;
  /**
   * useBytes takes precedence over useChars in decode, and the int[] path runs only when both are
   * false; initTables sets both to true.
   */
  private static boolean useBytes;
  private static boolean useChars;
  /**
   * resolveName reads its bytes from this table; the static initialiser assigns it after
   * initTables.
   */
  private static byte[] byteTable;
  public static final int MARKER;
  private static int branchSeed;
  /**
   * Collections.synchronizedList makes each add and clear atomic, but iterating it needs the
   * explicit lock that flush takes.
   */
  private final List<CotsLogEvent> events;

  @Inject
  public CotsEventLogger() {
    AndroidCharacter.getMirror('0');
    TextUtils.lastIndexOf("", '0', 0, 0);
    TextUtils.indexOf("", '0', 0);
    this.events = Collections.synchronizedList(new ArrayList());
  }

  /**
   * The clear runs inside the same lock as the loop. An event added by another thread therefore
   * arrives either before the flush starts, and is sent, or after it ends, and stays buffered. If
   * ReaderLog.logEvent throws, the clear is skipped, and the next flush passes the whole buffer
   * again.
   */
  public final void flush() {
    int next = branchSeed + 97;
    branchCounter = next % 128;
    int parity = next % 2;
    Iterable list = (Iterable)this.events;
    // The synchronized list must be held while it is iterated, so a concurrent log call waits.
    synchronized (this.events) {
      Iterator iterator = list.iterator();

      while(true) {
        if (!iterator.hasNext()) {
          break;
        }

        CotsLogEvent event = (CotsLogEvent)iterator.next();
        ReaderLog reader = ReaderLog.INSTANCE;
        reader.logEvent(event);
        int step = branchCounter + 5;
        branchSeed = step % 128;
        int stepParity = step % 2;
      }
      // Flushed events leave the buffer, so the next flush sends only newer ones.
      this.events.clear();
    }

  }

  /**
   * The event's first field comes from encode. Its message is the enum's toString, then a decoded
   * string, then the metadata. The fifth constructor argument is 10 here and in logBlob but 8 in
   * logEntryAlternate.
   */
  private void logEntry(Enum name, String metadata) {
    ExpandableListView.getPackedPositionForGroup(0);
    TypedValue.complexToFraction(0, 0.0F, 0.0F);
    SystemClock.currentThreadTimeMillis();
    List<CotsLogEvent> list = events;
    Object creator = CotsLogEvent.CREATOR;
    long threadTime = SystemClock.currentThreadTimeMillis();
    // The sign comparison gives -1, 0 or 1, so length is 12, 11 or 10; a positive thread time, for
    // example, gives 10.
    int length = 11 - (threadTime < -1L ? -1 : threadTime == -1L ? 0 : 1);
    long keyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
    // rotation is the timeout's sign plus one, so 0, 1 or 2; 0 skips encode's rotate step.
    int rotation = (keyTimeout < 0L ? -1 : keyTimeout == 0L ? 0 : 1) + 1;
    int offset = 119 - TextUtils.getOffsetAfter("", 0);
    Object[] encodedOut = new Object[1];
    encode(length, rotation, false, "", offset, encodedOut);
    // intern returns the pooled copy, so repeated events share one String instance for this field.
    String encodedText = ((String) encodedOut[0]).intern();
    StringBuilder builder = new StringBuilder().append(name);
    int decodeOffset = 126 - (byte) KeyEvent.getModifierMetaStateMask();
    Object[] decodedOut = new Object[1];
    decode(null, null, decodeOffset, "", decodedOut);
    // StringBuilder.append writes the text null for null metadata, which is what logEnum passes.
    String message = builder.append(((String) decodedOut[0]).intern()).append(metadata).toString();
    list.add(new CotsLogEvent(encodedText, null, message, null, 10, null));
    int next = branchSeed + 109;
    branchCounter = next % 128;
    if (next % 2 == 0) {
      return;
    }
    int trap = 19 / 0;
  }

  /**
   * Unlike logEntry, stores the enum name and the metadata in separate event fields instead of
   * joining them, and takes its first field from decode alone.
   */
  private void logEntryAlternate(Enum name, String metadata) {
    Color.argb(0, 0, 0, 0);
    List<CotsLogEvent> list = events;
    Object creator = CotsLogEvent.CREATOR;
    // Any fading edge length below 65536 shifts to 0, leaving offset at 127.
    int offset = 127 - (ViewConfiguration.getFadingEdgeLength() >> 16);
    Object[] decodedOut = new Object[1];
    decode(null, null, offset, "", decodedOut);
    String decodedText = ((String) decodedOut[0]).intern();
    String nameText = name.toString();
    list.add(new CotsLogEvent(decodedText, nameText, metadata, null, 8, null));
    int next = branchSeed + 81;
    branchCounter = next % 128;
    int parity = next % 2;
  }

  static {
    // branchSeed starts at 1, and initTables runs before byteTable and MARKER are assigned; the
    // block runs once, on the class's first use.
    branchSeed = 1;
    initTables();
    byteTable = new byte[] {};
    MARKER = 202;
    int next = branchCounter + 47;
    branchSeed = next % 128;
    if (next % 2 == 0) {
      ((CotsEventLogger) null).superHashCode();
      throw null;
    }
  }

  // Rebuilds a string by looking up reversed codes in charTable and subtracting charShift.
  private static void decode(int[] codes, String chars, int offset, String bytes, Object[] out) {
    try {
      byte[] byteCodes = bytes != null ? bytes.getBytes("") : null;
      char[] charCodes = chars != null ? chars.toCharArray() : null;
      String result;
      // The loop cursor lives in the shared static fields of TableCipherState, so this lock stops
      // two threads from advancing the same index at once.
      synchronized (TableCipherState.LOCK) {
        char[] table = charTable;
        int shift = charShift;
        if (useBytes) {
          char[] decoded = new char[TableCipherState.length = byteCodes.length];
          TableCipherState.index = 0;
          while (TableCipherState.index < TableCipherState.length) {
            // Input is read from its last element backward, so output i comes from input
            // length-1-i; for length 3, output 0 uses input 2. The byte path adds the offset to
            // the index, while the char and int paths subtract it.
            decoded[TableCipherState.index] =
                (char) (table[byteCodes[TableCipherState.length - 1 - TableCipherState.index] + offset] - shift);
            TableCipherState.index++;
          }
          result = new String(decoded);
        } else if (useChars) {
          char[] decoded = new char[TableCipherState.length = charCodes.length];
          TableCipherState.index = 0;
          while (TableCipherState.index < TableCipherState.length) {
            decoded[TableCipherState.index] =
                (char) (table[charCodes[TableCipherState.length - 1 - TableCipherState.index] - offset] - shift);
            TableCipherState.index++;
          }
          result = new String(decoded);
        } else {
          char[] decoded = new char[TableCipherState.length = codes.length];
          TableCipherState.index = 0;
          while (TableCipherState.index < TableCipherState.length) {
            decoded[TableCipherState.index] =
                (char) (table[codes[TableCipherState.length - 1 - TableCipherState.index] - offset] - shift);
            TableCipherState.index++;
          }
          result = new String(decoded);
        }
      }
      // The result travels back through the one-element out array instead of a return value.
      out[0] = result;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  // Shifts each character by offset minus baseOffset, then optionally rotates and reverses the result.
  private static void encode(int length, int rotation, boolean reverse, String source, int offset, Object[] out) {
    char[] chars = source != null ? source.toCharArray() : null;
    String result;
    // The cursor, current character and rotation live in shared static ShiftCipherState fields, so
    // the whole transform holds this lock.
    synchronized (ShiftCipherState.LOCK) {
      char[] shifted = new char[length];
      ShiftCipherState.index = 0;
      while (ShiftCipherState.index < length) {
        // Reads exactly length characters, so source must be non-null and at least length long.
        ShiftCipherState.current = chars[ShiftCipherState.index];
        shifted[ShiftCipherState.index] = (char) (ShiftCipherState.current + offset);
        // With offset 119, a char of value 65 becomes 65 + 119 - 16 = 168.
        shifted[ShiftCipherState.index] -= baseOffset;
        ShiftCipherState.index++;
      }
      if (rotation > 0) {
        ShiftCipherState.rotation = rotation;
        char[] copy = new char[length];
        System.arraycopy(shifted, 0, copy, 0, length);
        // This is a left rotation: with length 5 and rotation 2, abcde becomes cdeab. rotation
        // must not exceed length, and rotation equal to length leaves the order unchanged.
        System.arraycopy(copy, 0, shifted, length - ShiftCipherState.rotation, ShiftCipherState.rotation);
        System.arraycopy(copy, ShiftCipherState.rotation, shifted, 0, length - ShiftCipherState.rotation);
      }
      if (reverse) {
        char[] reversed = new char[length];
        ShiftCipherState.index = 0;
        while (ShiftCipherState.index < length) {
          // Reversal runs after rotation, so with both on, abcde becomes cdeab and then baedc.
          reversed[ShiftCipherState.index] = shifted[length - ShiftCipherState.index - 1];
          ShiftCipherState.index++;
        }
        shifted = reversed;
      }
      result = new String(shifted);
    }
    out[0] = result;
  }

  // Derives a ten-byte name from byteTable.
  private static void resolveName(Object[] out) {
    int start = branchCounter;
    int next = start + 33;
    branchSeed = next % 128;
    int parity = next % 2 == 0 ? 63 : 37;
    int position = -1;
    int value = 103;
    byte[] table;
    byte[] decoded;
    int index;
    seeded: {
      // When branchCounter plus 33 is odd, reading starts after index 3 with first byte 103; when
      // even, after index 4 with first byte 19.
      if (parity != 37) {
        table = byteTable;
        decoded = new byte[10];
        index = 4;
        if (table != null) {
          value = 19;
          break seeded;
        }
      } else {
        table = byteTable;
        decoded = new byte[10];
        index = 3;
        if (table != null) {
          break seeded;
        }
      }
      int skipped = start + 103;
      branchSeed = skipped % 128;
      int skippedParity = skipped % 2;
      value = 9 - 103 - 7;
    }
    while (true) {
      position++;
      decoded[position] = (byte) value;
      if (position == 9) {
        // The high-byte String constructor turns each byte into a char with a zero high byte, so
        // no charset is involved.
        out[0] = new String(decoded, 0);
        return;
      }
      index++;
      // Each later byte is the previous one minus the next table entry minus 7.
      value = value - table[index] - 7;
    }
  }

  /**
   * Static entry point that takes the logger explicitly and logs through logEntry with null
   * metadata, so the message ends in the text null.
   */
  public static void logEnum(CotsEventLogger logger, Enum name) {
    int next = branchCounter + 37;
    branchSeed = next % 128;
    int parity = next % 2;
    logger.logEntry(name, null);
    int after = branchSeed + 57;
    branchCounter = after % 128;
    int afterParity = after % 2;
  }

  /**
   * Goes through logEntryAlternate instead, so the metadata field stays null rather than being
   * appended as text.
   */
  public static void logEnumAlternate(CotsEventLogger logger, Enum name) {
    int next = branchCounter + 9;
    branchSeed = next % 128;
    boolean trapped = next % 2 == 0;
    logger.logEntryAlternate(name, null);
    if (trapped) {
      ((CotsEventLogger) null).superHashCode();
      throw null;
    }
  }

  static void initTables() {
    baseOffset = 16;
    useChars = true;
    charTable = new char[] {};
    useBytes = true;
    charShift = 25;
  }

  public final void logError(Enum name, Throwable error) {
    try {
      SystemClock.uptimeMillis();
      ExpandableListView.getPackedPositionGroup(0L);
      Color.green(0);
      TypedValue.complexToFloat(0);
      KeyEvent.getDeadChar(0, 0);
      ViewConfiguration.getMaximumDrawingCacheSize();
      StringBuilder builder = new StringBuilder();
      // Appending a Class uses Class.toString, which prefixes the name with class or interface.
      builder.append(error.getClass());
      // makeMeasureSpec(0, 0) is 0 when size and mode are both 0, so offset here is 127.
      int offset = View.MeasureSpec.makeMeasureSpec(0, 0) + 127;
      Object[] decodedOut = new Object[1];
      decode(null, null, offset, "", decodedOut);
      builder.append(((String) decodedOut[0]).intern());
      int next = branchCounter + 45;
      branchSeed = next % 128;
      boolean trapped = next % 2 == 0;
      String resolvedValue;
      try {
        // Invokes a Throwable method looked up by its decoded name.
        Object[] nameOut = new Object[1];
        resolveName(nameOut);
        // Passing null parameter types finds a public method with no arguments. The cast requires
        // that method to return a String; otherwise a ClassCastException reaches the outer
        // handler.
        resolvedValue = (String) Throwable.class.getMethod((String) nameOut[0], (Class<?>[]) null)
            .invoke(error, (Object[]) null);
      } catch (Throwable reflectionError) {
        // An exception thrown inside the invoked method arrives wrapped in
        // InvocationTargetException; unwrapping rethrows the method's own exception.
        Throwable cause = reflectionError.getCause();
        if (cause != null) {
          throw cause;
        }
        throw reflectionError;
      }
      // The assembled metadata is class, decoded text and method result, and it goes through
      // logEntry, so it follows the enum name in the message.
      logEntry(name, builder.append(resolvedValue).toString());
      if (trapped) {
        ((CotsEventLogger) null).superHashCode();
        throw null;
      }
    } catch (Throwable thrown) {
      // sneakyThrow rethrows checked exceptions unchanged even though logError declares none.
      throw sneakyThrow(thrown);
    }
  }

  public final void logBlob(EncodedBlob blob) {
    AndroidCharacter.getMirror('0');
    ExpandableListView.getPackedPositionForGroup(0);
    ViewConfiguration.getJumpTapTimeout();
    List<CotsLogEvent> list = events;
    Object creator = CotsLogEvent.CREATOR;
    Object text;
    // Blobs that report themselves as encoded get their first field from encode, with rotation and
    // reversal on; the rest get theirs from decode. The message is always the blob's toString.
    if (blob.isEncoded()) {
      // Color.red(0) is 0 and getPackedPositionGroup(0L) is 0, so length is 21 and offset 118, a
      // net shift of 102.
      int length = 21 - Color.red(0);
      int rotation = 21 - KeyEvent.keyCodeFromString("");
      int offset = 118 - ExpandableListView.getPackedPositionGroup(0L);
      Object[] encodedOut = new Object[1];
      encode(length, rotation, true, "", offset, encodedOut);
      text = encodedOut[0];
    } else {
      // If lastIndexOf finds nothing it returns -1, making offset 127.
      int offset = 126 - TextUtils.lastIndexOf("", '0', 0, 0);
      Object[] decodedOut = new Object[1];
      decode(null, null, offset, "", decodedOut);
      text = decodedOut[0];
    }
    String resolvedText = ((String) text).intern();
    String description = blob.toString();
    list.add(new CotsLogEvent(resolvedText, null, description, null, 10, null));
  }

  /**
   * The only entry point that uses the four-argument CotsLogEvent constructor; it boxes value as a
   * Long.
   */
  public final void logMeasurement(Enum name, String metadata, long value) {
    TextUtils.indexOf("", '0', 0);
    List<CotsLogEvent> list = events;
    Object creator = CotsLogEvent.CREATOR;
    long packedPosition = ExpandableListView.getPackedPositionForChild(0, 0);
    // getPackedPositionForChild sets the top bit for child positions, so the packed value is
    // negative and length is 15 - (-1) = 16.
    int length = 15 - (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1);
    float minVolume = AudioTrack.getMinVolume();
    // AudioTrack.getMinVolume returns 0.0, so the sign term is 0 and rotation is 4.
    int rotation = (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1) + 4;
    // Any maximum key code below 65536 shifts to 0, so offset is 121.
    int offset = (KeyEvent.getMaxKeyCode() >> 16) + 121;
    Object[] encodedOut = new Object[1];
    encode(length, rotation, false, "", offset, encodedOut);
    String encodedText = ((String) encodedOut[0]).intern();
    String nameText = name.toString();
    Long boxedValue = value;
    list.add(new CotsLogEvent(encodedText, nameText, metadata, boxedValue));
    int next = branchSeed + 43;
    branchCounter = next % 128;
    int parity = next % 2;
  }

  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private int superHashCode() {
    return super.hashCode();
  }
}
