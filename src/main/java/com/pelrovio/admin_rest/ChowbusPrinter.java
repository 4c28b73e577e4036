/*
 * Turns an encoded print command into a queued print job and reports one status string per job
 * through Callback. submit decodes and validates the command, reserves its worst-case time against
 * a shared 600000 ms budget, and hands it to a single worker thread. The worker journals each job
 * id in a marker file before printing, so a repeated id reports the recorded outcome instead of
 * printing twice. The worker then opens a Tcp or USB channel and passes it to
 * ChowbusProtocol.print. requestDocument separately pulls a validated document out of the same
 * URL-safe Base64 JSON envelope.
 */
package com.pelrovio.admin_rest;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Base64;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

final class ChowbusPrinter {
  /**
   * Receives the job id and one of "confirmed", "timeout_unknown", "printer_error" or
   * "not_eligible".
   */
  interface Callback {
    void complete(String id, String status);
  }

  /**
   * Cap on the summed worst-case duration of all reserved jobs, running or queued; 600000 ms is
   * the 10 minutes named below.
   */
  private static final long BUDGET_MS = 600000L;
  // guarded by its own compare-and-set, so it needs no external lock.
  private static final AtomicLong reservedMs = new AtomicLong();
  /**
   * One thread and a 32-slot queue, so jobs print strictly one after another and a 33rd waiting
   * job is rejected.
   */
  private static final ThreadPoolExecutor worker =
      new ThreadPoolExecutor(
          1,
          1,
          0L,
          TimeUnit.SECONDS,
          new ArrayBlockingQueue<>(32));

  // Returns the request's document, or null when the request is malformed.
  static String requestDocument(String request) {
    try {
      // Applies the same 1100000-character input cap as submit before any decoding work.
      if (request == null || request.length() > 1100000) return null;
      var environment = new JSONObject(
          new String(
              Base64.decode(request, Base64.URL_SAFE),
              StandardCharsets.UTF_8));
      // A missing key is treated as an empty string and still goes through validDocument; a
      // non-string value yields null.
      var document = environment.has("document") ? environment.get("document") : "";
      return document instanceof String && ChowbusDocumentReply.validDocument((String) document)
          ? (String) document
          : null;
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Returns without a callback when the envelope cannot be decoded or the id is not 16 uppercase
   * hex digits; every other path reports exactly once.
   */
  static void submit(Context context, String request, Callback callback) {
    var id = "";
    try {
      if (request == null || request.length() > 1100000) return;
      var command = new JSONObject(new String(Base64.decode(request, Base64.URL_SAFE), StandardCharsets.UTF_8));
      id = command.optString("id");
      if (!ChowbusProtocol.validId(id)) return;
      var target = command.getJSONObject("target");
      var width = command.getInt("width");
      var height = command.getInt("height");
      var bits = Base64.decode(command.getString("bits"), Base64.DEFAULT);
      var transport = target.getString("transport");
      var host = target.optString("host");
      var device = target.optString("device");
      // A tcp target without a port uses 9100; the port is only range-checked for tcp.
      var port = target.optInt("port", 9100);
      // Rejects version mismatches, raster sizes that do not match the bit count, unknown
      // transports and bad tcp addresses before anything is reserved or queued.
      if (command.optInt("v") != 1
          || ChowbusProtocol.raster(width, height, bits) == null
          || !(transport.equals("tcp") || transport.equals("usb"))
          || device.length() > 1024
          || (transport.equals("tcp")
              && (!validHost(host) || port < 1 || port > 65535))) {
        callback.complete(id, "not_eligible");
        return;
      }
      var app = context.getApplicationContext();
      // Worst-case job time grows with the raster height.
      var jobMs = 55000L + height * 25L;
      // Reserve before queueing so queued jobs cannot exceed the
      // 10-minute total budget.
      for (;;) {
        // Reservation is a compare-and-set loop, so concurrent submits never push the total past
        // the budget. Example: height 8192 gives 55000 + 204800 = 259800 ms, so two such jobs fit
        // in 600000 and a third is refused until one finishes.
        var currentReserved = reservedMs.get();
        var next = currentReserved + jobMs;
        if (next > BUDGET_MS) {
          callback.complete(id, "not_eligible");
          return;
        }
        if (reservedMs.compareAndSet(currentReserved, next)) break;
      }
      // Effectively-final copy of id for the lambda.
      var jobId = id;
      try {
        worker.execute(() -> {
          var status = "timeout_unknown";
          // Journal files live under the app's private files directory, one per job id.
          var directory = new java.io.File(app.getFilesDir(), "chowbus-jobs");
          var marker = new java.io.File(directory, jobId + ".job");
          try {
            if (!directory.isDirectory() && !directory.mkdir()) {
              throw new java.io.IOException("journal directory");
            }
            // createNewFile is atomic, so only the first job with a given id gets to print.
            if (!marker.createNewFile()) {
              // The job was already journaled: report its recorded outcome
              // instead of printing again.
              String recorded;
              try (var in = new java.io.FileInputStream(marker)) {
                var bytes = new byte[32];
                var read = in.read(bytes);
                // Only an exact 9-byte "confirmed" counts; a partial or other recorded status
                // reports timeout_unknown.
                recorded = read == 9
                    && new String(bytes, 0, read, StandardCharsets.US_ASCII)
                        .equals("confirmed")
                        ? "confirmed"
                        : "timeout_unknown";
              }
              status = recorded;
            } else {
              // Recording timeout_unknown before touching the printer means a crash mid-print
              // leaves an uncertain outcome on disk rather than an empty marker.
              save(marker, status);
              ChowbusProtocol.Channel channel = null;
              try {
                // A failed Tcp connect becomes printer_error here; non-IO failures from usb fall
                // through to timeout_unknown.
                channel = transport.equals("tcp")
                    ? new Tcp(host, port)
                    : usb(app, device, jobId);
              } catch (IOException ignored) {}
              String result;
              if (channel == null) {
                result = "printer_error";
              } else {
                try {
                  // The firmware model check runs only for tcp targets.
                  result = ChowbusProtocol.print(
                      channel,
                      jobId,
                      width,
                      height,
                      bits,
                      transport.equals("tcp"));
                } finally {
                  try {
                    channel.close();
                  } catch (IOException ignored) {}
                }
              }
              save(marker, result);
              status = result;
            }
          } catch (Exception ignored) {
            // Any failure reports timeout_unknown.
          } finally {
            // Released in finally so a failed job still frees its share of the budget.
            reservedMs.addAndGet(-jobMs);
          }
          // Runs on the worker thread after the journal and reservation are settled.
          callback.complete(jobId, status);
        });
      } catch (java.util.concurrent.RejectedExecutionException busy) {
        // A full queue undoes this job's reservation before reporting it as not eligible.
        reservedMs.addAndGet(-jobMs);
        callback.complete(id, "not_eligible");
      }
    } catch (Exception ignored) {
      // Parse failures after a valid id was read, such as a missing target or width, still report
      // not_eligible for that id.
      if (ChowbusProtocol.validId(id)) callback.complete(id, "not_eligible");
    }
  }

  /**
   * Overwrites the marker with status and forces both the file contents and its directory entry to
   * storage.
   */
  private static void save(java.io.File marker, String status)
      throws java.io.IOException {
    try (var out = new java.io.FileOutputStream(marker)) {
      out.write(status.getBytes(StandardCharsets.US_ASCII));
      out.flush();
      out.getFD().sync();
    }
    try {
      // Syncing the directory makes the newly created marker name itself durable, not just its
      // bytes.
      var directory = android.system.Os.open(
          marker.getParent(),
          android.system.OsConstants.O_RDONLY,
          0);
      try {
        android.system.Os.fsync(directory);
      } finally {
        android.system.Os.close(directory);
      }
    } catch (android.system.ErrnoException e) {
      throw new java.io.IOException("journal directory sync", e);
    }
  }

  // A strict dotted-decimal IPv4 check that accepts only unicast addresses
  // outside 0.x and loopback.
  static boolean validHost(String host) {
    // The -1 limit keeps empty trailing parts, so "10.0.0." splits into four parts and then fails
    // parseInt.
    var parts = host.split("\\.", -1);
    if (parts.length != 4) return false;
    try {
      for (var part : parts) {
        int value = Integer.parseInt(part);
        if (value < 0 || value > 255 || !Integer.toString(value).equals(part)) {
          return false;
        }
      }
      int first = Integer.parseInt(parts[0]);
      return first > 0 && first < 224 && first != 127;
    } catch (NumberFormatException ignored) {
      return false;
    }
  }

  /**
   * Finds the single matching USB device, obtains permission if needed, and wraps the first
   * interface with bulk endpoints in both directions as a Channel; returns null on any miss.
   */
  private static ChowbusProtocol.Channel usb(Context app, String preferred, String id)
      throws Exception {
    var manager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    if (manager == null) return null;
    // Exactly one matching connected device is required, so an ambiguous
    // match never sends the payload to the wrong printer.
    var matches = new ArrayList<UsbDevice>();
    // An empty preferred name matches every device with the required vendor and product ids.
    for (var candidate : manager.getDeviceList().values()) {
      if (candidate.getVendorId() == 4070
          && candidate.getProductId() == 33054
          && (preferred.isEmpty() || preferred.equals(candidate.getDeviceName()))) {
        matches.add(candidate);
      }
    }
    if (matches.size() != 1) return null;
    var device = matches.get(0);
    if (!manager.hasPermission(device)) {
      // The action embeds the job id, so a permission reply for one job cannot release another
      // job's latch.
      var action = app.getPackageName() + ".CHOWBUS_USB_" + id;
      var permission = new CountDownLatch(1);
      var receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
          var result = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
          if (action.equals(intent.getAction())
              && result != null
              && device.getDeviceName().equals(result.getDeviceName())) {
            permission.countDown();
          }
        }
      };
      // API 33 and later require an explicit export flag; the receiver is kept private to the app.
      if (Build.VERSION.SDK_INT >= 33) {
        app.registerReceiver(
            receiver,
            new IntentFilter(action),
            Context.RECEIVER_NOT_EXPORTED);
      } else {
        app.registerReceiver(receiver, new IntentFilter(action));
      }
      // API 31 and later require PendingIntent mutability to be declared.
      var flags = Build.VERSION.SDK_INT >= 31
          ? PendingIntent.FLAG_IMMUTABLE
          : 0;
      var intent = PendingIntent.getBroadcast(
          app,
          id.hashCode(),
          new Intent(action).setPackage(app.getPackageName()),
          flags);
      try {
        manager.requestPermission(device, intent);
        // The latch's result is ignored; hasPermission is re-checked below, so a timeout or denial
        // both end in null.
        permission.await(30, TimeUnit.SECONDS);
      } finally {
        intent.cancel();
        app.unregisterReceiver(receiver);
      }
      // Receiver and PendingIntent are already released here whether or not permission was
      // granted.
      if (!manager.hasPermission(device)) return null;
    }
    for (int index = 0; index < device.getInterfaceCount(); index += 1) {
      var usable = device.getInterface(index);
      UsbEndpoint in = null;
      UsbEndpoint out = null;
      for (int endpoint = 0; endpoint < usable.getEndpointCount(); endpoint += 1) {
        var candidate = usable.getEndpoint(endpoint);
        if (candidate.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
        // Within one interface the last bulk endpoint seen in each direction wins.
        if (candidate.getDirection() == UsbConstants.USB_DIR_IN) in = candidate;
        else out = candidate;
      }
      if (in == null || out == null) continue;
      var connection = manager.openDevice(device);
      if (connection == null) return null;
      // Forcing the claim detaches any kernel driver; on failure the opened connection is closed
      // before returning null.
      if (!connection.claimInterface(usable, true)) {
        connection.close();
        return null;
      }
      var bulkIn = in;
      var bulkOut = out;
      return new ChowbusProtocol.Channel() {
        // Clamps the remaining time to 1..5000 ms, so bulkTransfer never gets zero or a negative
        // timeout.
        int timeout(long deadline) {
          return (int) Math.max(
              1,
              Math.min(5000, deadline - ChowbusProtocol.now()));
        }
        @Override public int write(byte[] bytes, int offset, int length, long deadline) {
          // A bulkTransfer failure returns a negative count, which writeAll treats as a failed
          // write.
          return ChowbusProtocol.now() >= deadline
              ? 0
              : connection.bulkTransfer(
                  bulkOut,
                  bytes,
                  offset,
                  length,
                  timeout(deadline));
        }
        @Override public int read(byte[] bytes, long deadline) {
          // Polls in slices of at most 250 ms so a detached device is noticed quickly.
          while (ChowbusProtocol.now() < deadline) {
            // Returns -1 once the device leaves the device list, ending any await loop.
            if (!manager.getDeviceList().containsKey(device.getDeviceName())) return -1;
            var value = connection.bulkTransfer(
                bulkIn,
                bytes,
                bytes.length,
                Math.min(250, timeout(deadline)));
            if (value > 0) return value;
          }
          return 0;
        }
        @Override public void close() {
          try { connection.releaseInterface(usable); }
          finally { connection.close(); }
        }
      };
    }
    return null;
  }

  /**
   * Nonblocking socket driven by one Selector so every connect, read and write honours a deadline.
   */
  private static final class Tcp implements ChowbusProtocol.Channel {
    final SocketChannel socket = SocketChannel.open();
    final Selector selector = Selector.open();
    Tcp(String host, int port) throws IOException {
      try {
        socket.configureBlocking(false);
        socket.register(selector, SelectionKey.OP_CONNECT);
        // A connect that does not finish immediately gets 5000 ms to become connectable before it
        // counts as timed out.
        if (!socket.connect(new InetSocketAddress(host, port))
            && (!waitFor(SelectionKey.OP_CONNECT, ChowbusProtocol.now() + 5000)
                || !socket.finishConnect())) {
          throw new IOException("connect timeout");
        }
      } catch (IOException connectFailure) {
        // Do not strand a selector after a failed nonblocking connect.
        close();
        throw connectFailure;
      }
    }
    /**
     * Switches the single registered key to the one operation needed, then blocks until it is
     * ready or the deadline passes.
     */
    boolean waitFor(int operation, long deadline) throws IOException {
      socket.keyFor(selector).interestOps(operation);
      while (ChowbusProtocol.now() < deadline) {
        if (selector.select(Math.max(1, deadline - ChowbusProtocol.now())) > 0) {
          // Clearing the selected keys lets the next select report readiness afresh.
          selector.selectedKeys().clear();
          return true;
        }
      }
      return false;
    }
    @Override public int write(byte[] bytes, int offset, int length, long deadline)
        throws IOException {
      // A write or read that times out returns 0, which writeAll and await treat as failure; read
      // returns -1 at end of stream.
      return waitFor(SelectionKey.OP_WRITE, deadline)
          ? socket.write(ByteBuffer.wrap(bytes, offset, length))
          : 0;
    }
    @Override public int read(byte[] bytes, long deadline) throws IOException {
      return waitFor(SelectionKey.OP_READ, deadline)
          ? socket.read(ByteBuffer.wrap(bytes))
          : 0;
    }
    @Override public void close() throws IOException {
      try { socket.close(); }
      finally { selector.close(); }
    }
  }
}
