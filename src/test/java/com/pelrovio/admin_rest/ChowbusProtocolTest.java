/*
 * Tests ChowbusProtocol.print against an in-memory Printer channel that queues a reply whenever
 * the bytes written so far end with a known request, and returns queued replies from read in
 * order. One test traces a full job and compares every byte sent with the expected stream. The
 * other checks the refusal and uncertain paths: a mismatched firmware string, a malformed id, a
 * wrongly sized raster, and a printer that never confirms.
 */
package com.pelrovio.admin_rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import org.junit.Test;

public class ChowbusProtocolTest {
  private static final String ID = "0123456789ABCDEF";

  /** An in-memory printer that answers each protocol step once its request has been written. */
  private static final class Printer implements ChowbusProtocol.Channel {
    /**
     * Holds every byte written across calls, so each reply check looks at the tail of the whole
     * conversation, not only the latest write.
     */
    final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    final ArrayDeque<byte[]> replies = new ArrayDeque<>();
    final String firmware;
    final boolean confirms;

    Printer(String firmware, boolean confirms) {
      this.firmware = firmware;
      this.confirms = confirms;
    }

    /**
     * Checks run in order and at most one reply is queued per write, so a request that split its
     * frame over several writes is answered when its last byte lands.
     */
    @Override public int write(byte[] bytes, int offset, int length, long deadline) {
      sent.write(bytes, offset, length);
      byte[] all = sent.toByteArray();
      if (endsWith(all, 0x1f, 0xf8, 0xaa, 0xbb, 1)) {
        replies.add(ChowbusProtocol.bytes(0x69, 0x64, 0x6c, 0x65, 0x1f, 0xf4, 0xee, 0xff, 0, 0, 4));
      } else if (endsWith(all, 0x1d, 0x49, 0x0a)) {
        replies.add((firmware + "\0").getBytes(StandardCharsets.US_ASCII));
      } else if (new String(all, StandardCharsets.US_ASCII).endsWith(ID)) {
        replies.add(ChowbusProtocol.bytes(0x1f, 0xfa, 0xee, 0xff, 0));
      } else if (confirms && endsWith(all, 0x1f, 0xf2, 0xaa, 0xbb, 1)) {
        // The confirmation arrives in two reads, split inside the marker.
        byte[] done = ChowbusProtocol.join(
            ChowbusProtocol.bytes(0x1f, 0xf3, 0xee, 0xff, 1, 0, 0, 0, 0x1f, 0xfa, 0x10),
            ID.getBytes(StandardCharsets.US_ASCII));
        replies.add(Arrays.copyOf(done, 6));
        replies.add(Arrays.copyOfRange(done, 6, done.length));
      }
      return length;
    }

    @Override public int read(byte[] buffer, long deadline) {
      byte[] next = replies.poll();
      // An empty queue reads as 0 bytes, which is how a silent printer is modelled.
      if (next == null) return 0;
      System.arraycopy(next, 0, buffer, 0, next.length);
      return next.length;
    }

    @Override public void close() {}

    private static boolean endsWith(byte[] all, int... tail) {
      if (all.length < tail.length) return false;
      for (int i = 0; i < tail.length; i++) {
        if (all[all.length - tail.length + i] != (byte) tail[i]) return false;
      }
      return true;
    }
  }

  @Test public void printsARasterJobAndWaitsForItsConfirmation() {
    Printer printer = new Printer("GD207_v1.16", true);
    // 16 pixels pack into 2 bytes per row, so 3 rows need 6 bytes.
    byte[] packed = new byte[2 * 3];
    Arrays.fill(packed, (byte) 0x55);

    assertEquals("confirmed", ChowbusProtocol.print(printer, ID, 16, 3, packed));

    ByteArrayOutputStream expected = new ByteArrayOutputStream();
    expected.writeBytes(ChowbusProtocol.bytes(0x1f, 0xf8, 0xaa, 0xbb, 1, 0x1d, 0x49, 0x0a));
    expected.writeBytes(ChowbusProtocol.bytes(0x1f, 0xf1, 0xaa, 0xbb, 0x10));
    expected.writeBytes(ID.getBytes(StandardCharsets.US_ASCII));
    expected.writeBytes(ChowbusProtocol.bytes(0x1b, 0x40, 0x1b, 0x61, 0, 0x1d, 0x76, 0x30, 0, 2, 0, 3, 0));
    expected.writeBytes(packed);
    expected.writeBytes(ChowbusProtocol.bytes(13, 10, 13, 10, 13, 10, 0x1d, 0x56, 1));
    expected.writeBytes(ChowbusProtocol.bytes(0x1f, 0xf2, 0xaa, 0xbb, 1));
    assertArrayEquals(expected.toByteArray(), printer.sent.toByteArray());
  }

  @Test public void refusesJobsItCannotPrintAndReportsUncertainOutcomes() {
    // A longer version than the supported one is refused before any raster is sent.
    Printer newer = new Printer("GD207_v1.160", true);
    assertEquals("not_eligible", ChowbusProtocol.print(newer, ID, 16, 1, new byte[2]));
    // Eight bytes are the first two requests on the expected stream, so the firmware reply was
    // read and nothing further was written.
    assertEquals(8, newer.sent.size());

    // A bad id or a raster of the wrong size never reaches the printer.
    Printer untouched = new Printer("GD207_v1.16", true);
    // Both calls must return before any write, so the shared printer's log stays empty.
    assertEquals("not_eligible", ChowbusProtocol.print(untouched, "0123456789abcdef", 16, 1, new byte[2]));
    assertEquals("not_eligible", ChowbusProtocol.print(untouched, ID, 16, 1, new byte[3]));
    assertEquals(0, untouched.sent.size());

    // A printer that stays silent after the raster leaves the job unconfirmed, not failed.
    assertEquals("timeout_unknown",
        ChowbusProtocol.print(new Printer("GD207_v1.16", false), ID, 16, 1, new byte[2]));
  }
}
