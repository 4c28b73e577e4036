/*
 * Builds the raster print document and runs the printer exchange over a Channel, which
 * ChowbusPrinter implements for TCP and USB. print performs the steps in a fixed order: hello
 * handshake, optional firmware check, job id with acknowledgement, raster sent in 1024-byte
 * chunks, end command, then a wait for a confirmation echoing the id. writeAll and await wrap
 * every step with a millisecond deadline from now(). Failures before the raster starts report
 * printer_error; after it starts they report timeout_unknown.
 */
package com.pelrovio.admin_rest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class ChowbusProtocol {
  /**
   * Equals the largest raster print accepts: 72 bytes per row for width 576 times 8192 rows.
   */
  static final int MAX_RASTER = 589824;
  /**
   * write returns bytes written and read returns bytes read; 0 or less means timeout, failure or
   * end.
   */
  interface Channel extends AutoCloseable {
    int write(byte[] bytes, int offset, int length, long deadline) throws IOException;
    int read(byte[] buffer, long deadline) throws IOException;
    @Override void close() throws IOException;
  }

  /**
   * Monotonic milliseconds, so deadlines are unaffected by wall-clock changes.
   */
  static long now() { return System.nanoTime() / 1000000L; }

  static boolean validId(String id) {
    // Exactly 16 uppercase hexadecimal characters; null is rejected.
    return id != null && id.matches("[0-9A-F]{16}");
  }

  static byte[] bytes(int... values) {
    var result = new byte[values.length];
    // Keeps only the low 8 bits of each value.
    for (int index = 0; index < values.length; index += 1) result[index] = (byte) values[index];
    return result;
  }

  static byte[] join(byte[] first, byte[] second) {
    var result = Arrays.copyOf(first, first.length + second.length);
    System.arraycopy(second, 0, result, first.length, second.length);
    return result;
  }

  static byte[] raster(int width, int height, byte[] packed) {
    // Row bytes round width up to whole bytes; width 10 gives 2. Height is emitted below as low
    // and high bytes, so 8192 becomes 0 and 32.
    var row = (width + 7) / 8;
    if (width < 1
        || width > 576
        || height < 1
        || height > 8192
        || packed == null
        || packed.length != row * height) return null;
    // Printer init, left alignment and a GS v 0 raster header, followed by
    // line feeds and a partial cut.
    var header = join(
        bytes(0x1b, 0x40, 0x1b, 0x61, 0, 0x1d, 0x76, 0x30, 0, row, 0, height & 255, height >> 8),
        packed);
    return join(header, bytes(13, 10, 13, 10, 13, 10, 0x1d, 0x56, 1));
  }

  /**
   * Keeps writing until everything is sent or the deadline passes; a zero, negative or
   * over-reported count aborts with false.
   */
  static boolean writeAll(Channel channel, byte[] bytes, long deadline) throws IOException {
    var offset = 0;
    while (offset < bytes.length && now() < deadline) {
      var wrote = channel.write(bytes, offset, bytes.length - offset, deadline);
      if (wrote <= 0 || wrote > bytes.length - offset) return false;
      offset += wrote;
    }
    return offset == bytes.length;
  }

  /**
   * Scans incoming bytes for marker, keeping marker.length - 1 trailing bytes between reads; for
   * an 11-byte marker, 10 bytes carry over.
   */
  static boolean await(Channel channel, byte[] marker, long deadline) throws IOException {
    var tail = new byte[0];
    var buffer = new byte[512];
    while (now() < deadline) {
      var read = channel.read(buffer, deadline);
      if (read <= 0 || read > buffer.length) break;
      tail = join(tail, Arrays.copyOf(buffer, read));
      for (var index = 0; index <= tail.length - marker.length; index += 1) {
        boolean found = true;
        for (var probe = 0; probe < marker.length; probe += 1) {
          if (tail[index + probe] != marker[probe]) {
            found = false;
            break;
          }
        }
        if (found) return true;
      }
      // Preserve only enough suffix to recognize a marker split across reads.
      if (tail.length >= marker.length) {
        tail = Arrays.copyOfRange(tail, tail.length - marker.length + 1, tail.length);
      }
    }
    return false;
  }

  static boolean hello(Channel channel) throws IOException {
    // The request and its reply share one 3000 ms deadline.
    var deadline = now() + 3000;
    return writeAll(channel, bytes(0x1f, 0xf8, 0xaa, 0xbb, 1), deadline)
        && await(
            channel,
            bytes(0x69, 0x64, 0x6c, 0x65, 0x1f, 0xf4, 0xee, 0xff, 0, 0, 4),
            deadline);
  }

  /**
   * Returns an empty string when the identify request cannot be sent.
   */
  static String firmware(Channel channel) throws IOException {
    var deadline = now() + 2000;
    if (!writeAll(channel, bytes(0x1d, 0x49, 0x0a), deadline)) {
      return "";
    }
    var output = new java.io.ByteArrayOutputStream();
    var buffer = new byte[128];
    while (now() < deadline && output.size() < 256) {
      var quiet = Math.min(deadline, now() + 150);
      // The first read may wait the full 2000 ms; after that a 150 ms gap ends the reply. Reading
      // stops once 256 or more bytes are collected.
      var wait = output.size() == 0 ? deadline : quiet;
      var read = channel.read(buffer, wait);
      if (read <= 0 || read > buffer.length) break;
      output.write(buffer, 0, read);
    }
    return new String(output.toByteArray(), java.nio.charset.StandardCharsets.US_ASCII);
  }

  // The version marker must be followed by the end of the text, a NUL or an
  // ordinary text delimiter.
  static boolean supportedFirmware(String firmware) {
    // Example: "GD207_v1.16\r\n" is accepted, while "GD207_v1.160" fails the delimiter check.
    var marker = firmware.indexOf("GD207_v1.16");
    if (marker < 0) return false;
    int end = marker + "GD207_v1.16".length();
    return end == firmware.length() || " \r\n\0".indexOf(firmware.charAt(end)) >= 0;
  }

  static String print(Channel channel, String id, int width, int height, byte[] packed) {
    // Defaults to checking the firmware model.
    return print(channel, id, width, height, packed, true);
  }

  static String print(
      Channel channel,
      String id,
      int width,
      int height,
      byte[] packed,
      boolean identifyModel) {
    var document = raster(width, height, packed);
    // Validates again here, so callers other than submit get the same guards.
    if (!validId(id) || document == null) return "not_eligible";
    var sent = false;
    try {
      if (!hello(channel)) return "printer_error";
      if (identifyModel && !supportedFirmware(firmware(channel)))
        return "not_eligible";
      var idBytes = id.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
      var idDeadline = now() + 3000;
      // The job id and its acknowledgement must complete within 3000 ms.
      if (!writeAll(channel, join(bytes(0x1f, 0xf1, 0xaa, 0xbb, 0x10), idBytes), idDeadline)
          || !await(channel, bytes(0x1f, 0xfa, 0xee, 0xff, 0), idDeadline)) return "printer_error";
      // Time scales with raster height: height 800 gives 10000 + 20000 = 30000 ms for the transfer
      // and the confirmation. The 55000 ms base in submit exceeds the fixed phases (3000 + 2000 +
      // 3000 + 10000) plus the 30-second USB permission wait.
      var deadline = now() + 10000 + height * 25L;
      sent = true;
      var offset = 0;
      while (offset < document.length) {
        // Each chunk gets a 10 ms pause after it is written.
        var end = Math.min(offset + 1024, document.length);
        if (!writeAll(channel, Arrays.copyOfRange(document, offset, end), deadline))
          return "timeout_unknown";
        Thread.sleep(10);
        offset = end;
      }
      if (!writeAll(channel, bytes(0x1f, 0xf2, 0xaa, 0xbb, 1), deadline))
        return "timeout_unknown";
      var confirmation = join(
          bytes(0x1f, 0xf3, 0xee, 0xff, 1, 0, 0, 0, 0x1f, 0xfa, 0x10),
          idBytes);
      return await(channel, confirmation, deadline) ? "confirmed" : "timeout_unknown";
    } catch (IOException | InterruptedException failure) {
      // A failure once the raster transfer has begun leaves the outcome uncertain.
      if (failure instanceof InterruptedException) Thread.currentThread().interrupt();
      // The interrupt flag is restored above so the worker thread still sees it.
      return sent ? "timeout_unknown" : "printer_error";
    }
  }
}
