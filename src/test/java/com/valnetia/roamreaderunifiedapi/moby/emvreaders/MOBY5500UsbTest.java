/*
 * Exercises MOBY5500DeviceManager end to end against a scripted USB reader peer. Each test sets
 * peer.script (and, for firmware, hidScript) to answer commands by exact match or by prefix,
 * connects, and sends requests through the manager, its TransactionManager or its
 * ConfigurationManager. It then checks both the decoded response maps and the exact hex commands
 * recorded in peer.received. Events collects status, responses and progress for the whole test;
 * call() pairs each request with the next response by index, and connect() requires activateDevice
 * before initialize. tearDown releases the reader and waits for the release callback before
 * stopping the peer.
 */
package com.valnetia.roamreaderunifiedapi.moby.emvreaders;

import static com.valnetia.roamreaderunifiedapi.moby.emvreaders.UsbReaderPeer.await;
import static com.valnetia.roamreaderunifiedapi.moby.emvreaders.UsbReaderPeer.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingConfirmationCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareComponentType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.LedSequence;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.EMVTagHelper;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's MOBY5500 over USB: the real adapter and com.alnolix transport against a reader peer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbReaderPeer.LinkShadow.class, UsbReaderPeer.InRequestShadow.class})
public class MOBY5500UsbTest {

  /** Collects status events and responses. */
  static final class Events implements DeviceStatusHandler, DeviceResponseHandler {
    /**
     * Status strings in arrival order; connect() expects exactly one, "connected", so an extra
     * event such as an error makes it fail.
     */
    final List<String> status = new ArrayList<>();
    /**
     * One map per reply; call() relies on this list only ever growing.
     */
    final List<Map<Parameter, Object>> responses = new ArrayList<>();
    /**
     * Each entry joins the progress message and its text with a colon, for example
     * "CardInserted:C000".
     */
    final List<String> progress = new ArrayList<>();

    @Override public void onConnected() { status.add("connected"); }
    @Override public void onDisconnected() { status.add("disconnected"); }
    @Override public void onError(String message) { status.add("error:" + message); }
    @Override public void onResponse(Map<Parameter, Object> response) { responses.add(response); }
    @Override public void onProgress(ProgressMessage message, String text) { progress.add(message + ":" + text); }
  }

  private Context context;
  private UsbReaderPeer peer;
  private MOBY5500DeviceManager reader;
  // Shared by every request in a test, so responses accumulate across calls and are addressed by
  // index.
  private final Events events = new Events();

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    peer = new UsbReaderPeer(context);
    reader = new MOBY5500DeviceManager();
  }

  @After
  public void tearDown() {
    boolean[] released = new boolean[1];
    // Release runs even when the test has already released. The peer is stopped only after the
    // callback fires, so the reader has let go of the link first.
    reader.release(() -> released[0] = true);
    await(() -> released[0]);
    peer.stop();
  }

  /** Sends one request and waits for its response. */
  private Map<Parameter, Object> call(Consumer<DeviceResponseHandler> request) {
    // Counting before sending makes the entry at that index this request's reply, as long as each
    // request yields one reply and nothing else arrives in between.
    int before = events.responses.size();
    request.accept(events);
    await(() -> events.responses.size() > before);
    return events.responses.get(before);
  }

  // Right-pads with spaces to a fixed field width; text that is already as long or longer is
  // returned unchanged.
  private static String padded(String text, int width) {
    StringBuilder result = new StringBuilder(text);
    while (result.length() < width) {
      result.append(' ');
    }
    return result.toString();
  }

  // Payloads are compared as hex, so ASCII text is rendered the same way ByteUtils renders
  // received bytes.
  private static String hex(String ascii) {
    return ByteUtils.byteArray2HexString(ascii.getBytes(StandardCharsets.US_ASCII));
  }

  private void connect() {
    // Activation must come first: initialize without an activated device returns false, as
    // activatesInitializesAndReleases shows.
    reader.getConfigurationManager().activateDevice(peer.asDevice());
    assertTrue(reader.initialize(context, true, events));
    // The connection is reported asynchronously through the status handler, so the test waits for
    // the first status before asserting it.
    await(() -> !events.status.isEmpty());
    assertEquals(List.of("connected"), events.status);
  }

  @Test
  public void activatesInitializesAndReleases() {
    connect();
    assertTrue(reader.isReady());

    boolean[] released = new boolean[1];
    reader.release(() -> released[0] = true);
    await(() -> released[0]);
    assertFalse(reader.isReady());

    // Nothing to open without an activated device; an absent device fails the open.
    MOBY5500DeviceManager other = new MOBY5500DeviceManager();
    Events otherEvents = new Events();
    // With nothing activated, initialize returns false straight away.
    assertFalse(other.initialize(context, true, otherEvents));
    other.getConfigurationManager().activateDevice(
        new Device(DeviceType.MOBY5500, CommunicationType.Usb, "MOBY5500", "4711"));
    // initialize still returns true for an activated device id that no peer answers to; the
    // failure arrives later as an error status.
    assertTrue(other.initialize(context, true, otherEvents));
    await(() -> !otherEvents.status.isEmpty());
    assertEquals(List.of("error:OPEN_DEVICE_FAILED"), otherEvents.status);
    // Released without waiting for a callback, unlike the main reader in tearDown.
    other.release();
  }

  @Test
  public void readsIdentityVersionsAndBattery() {
    // Fixed-width fields: 16 + 3×64 + 3×10 + 5×64 + 32 + 19 = 609 characters. The hardware type
    // comes from the first field and the serial and Bluetooth address from the last two, which is
    // why those two asserts trim the padding.
    String version = padded("MOBY5500", 16) + padded("BOOT 1.01", 64) + padded("CTRL 2.02", 64)
        + padded("USER 3.03", 64) + padded("EMV 4.1", 10) + padded("KEY 1", 10) + padded("PED 5", 10)
        + padded("FONT 1", 64) + padded("USR-FILE-A", 64) + padded("USR-FILE-B", 64)
        + padded("USR-FILE-C", 64) + padded("USR-FILE-D", 64) + padded("55000123", 32)
        + padded("00:11:22:33:44:55", 19);
    // Each known command gets one data reply ending in 9000; any other command is answered 6D00.
    peer.script = apdu -> {
      switch (apdu) {
        case "FF00010000": return List.of(data(hex(version) + "9000"));
        // The firmware name is hex inside JSON that is itself sent as hex, so getFirmwareVersion
        // has to decode the name field again to return 7.2.1.
        case "FF88090300": return List.of(data(hex("{\"overall\":{\"name\":\"" + hex("7.2.1") + "\"}}") + "9000"));
        // The configuration name carries four trailing blanks, which the returned version drops
        // (CFG-42).
        case "FF88090500": return List.of(data(hex("{\"dynamic\":{\"name\":\"" + hex("CFG-42    ") + "\"}}") + "9000"));
        // The first byte, 0x55 = 85, becomes the battery level, and the second byte, 01, reads as
        // charging.
        case "FF88000100": return List.of(data("5501" + "9000"));
        default: return List.of(data("6D00"));
      }
    };
    connect();

    Map<Parameter, Object> identity = call(reader.getConfigurationManager()::readVersion);
    assertEquals(ResponseCode.Success, identity.get(Parameter.ResponseCode));
    assertEquals(Command.ReadVersion, identity.get(Parameter.Command));
    ReaderVersionInfo info = (ReaderVersionInfo) identity.get(Parameter.ReaderVersionInfo);
    // Compared without trim, so the parser has already stripped the padding of the 16-character
    // field.
    assertEquals("MOBY5500", info.getHardwareType());
    assertTrue(DeviceType.MOBY5500.matchesHardwareType(info.getHardwareType()));
    assertEquals("55000123", info.getProductSerialNumber().trim());
    assertEquals("00:11:22:33:44:55", info.getBluetoothMacAddress().trim());

    Map<Parameter, Object> firmware = call(h -> reader.getFirmwareVersion(FirmwareComponentType.Overall, h));
    assertEquals("7.2.1", firmware.get(Parameter.FirmwareVersion));
    Map<Parameter, Object> config = call(h -> reader.getFirmwareVersion(FirmwareComponentType.DynamicConfiguration, h));
    assertEquals("CFG-42", config.get(Parameter.FirmwareVersion));

    Map<Parameter, Object> battery = call(reader::getBatteryLevelWithChargingStatus);
    assertEquals(85, battery.get(Parameter.BatteryLevel));
    assertEquals(true, battery.get(Parameter.IsDeviceCharging));
    // Each query sent exactly one command, in the order the queries were issued.
    assertEquals(List.of("FF00010000", "FF88090300", "FF88090500", "FF88000100"), peer.received);

    // A reply too short for the battery fields is an invalid response.
    peer.script = apdu -> List.of(data("55" + "9000"));
    Map<Parameter, Object> shortReply = call(reader::getBatteryLevelWithChargingStatus);
    assertEquals(ResponseCode.Error, shortReply.get(Parameter.ResponseCode));
    assertEquals(ErrorCode.InvalidCommandResponse, shortReply.get(Parameter.ErrorCode));
  }

  @Test
  public void runsAnEmvTransactionWithRefusalAndSuspension() {
    // The single AID entry carries A0000000031010, which the first ApplicationIdentifier in the
    // response must return.
    String aidList = "91" + "61" + "13" + "9F0607A0000000031010" + "5004" + hex("VISA") + "870101";
    // Tag 57 with length 0x13 = 19 bytes holds the PAN 4761739001010010 before the D separator;
    // PAN, last four digits and redacted number are all derived from it.
    String amountDol = "90" + "5713" + "4761739001010010D22122011143804400000F" + "5F340101";
    peer.script = apdu -> {
      // Commands are recognised by their first three bytes, so length and data may vary; anything
      // unrecognised gets 6985.
      if (apdu.startsWith("FF8110")) {
        // A progress frame comes before the data and surfaces as a CardInserted progress event
        // ahead of the AID list response.
        return List.of(UsbReaderPeer.progress("C000"), data(aidList + "9000"));
      } else if (apdu.startsWith("FF8112")) {
        return List.of(data(amountDol + "9000"));
      } else if (apdu.startsWith("FF8113")) {
        // Only a progress frame and status 63F2 with no data; the manager reports this reply as
        // Suspended.
        return List.of(UsbReaderPeer.progress("C005"), data("63F2"));
      } else if (apdu.startsWith("FF8117")) {
        return List.of(data("91" + "9F270180" + "DF0508FFFF9876543210E0" + "9000"));
      } else if (apdu.startsWith("FF8115")) {
        return List.of(data("90" + "9F270140" + "8A023030" + "9000"));
      } else if (apdu.startsWith("FF8116")) {
        return List.of(data("9000"));
      }
      return List.of(data("6985"));
    };
    connect();
    TransactionManager transactions = reader.getTransactionManager();

    // Start, as RUAParameterHelper builds it
    Map<Parameter, Object> start = new EnumMap<>(Parameter.class);
    start.put(Parameter.Command, Command.EMVStartTransaction);
    start.put(Parameter.TransactionType, "00");
    // 1234 goes out as twelve decimal digits (000000001234) and as eight hex digits (000004D2),
    // matching the 9F02 and 81 values in the expected command.
    start.put(Parameter.AmountAuthorizedNumeric, String.format("%012d", 1234L));
    start.put(Parameter.AmountAuthorizedBinary, String.format("%08X", 1234L));
    start.put(Parameter.TransactionTime, "101500");
    start.put(Parameter.TransactionDate, "261213");
    start.put(Parameter.DOLFormat, "01");
    Map<Parameter, Object> aids = call(h -> transactions.sendCommand(start, h));
    // The length byte 21 is 33: 9 + 6 + 5 + 6 + 3 + 4 bytes for the six TLVs, followed by a
    // trailing 00.
    assertEquals("FF8110000021" + "9F0206000000001234" + "8104000004D2" + "9A03261213" + "9F2103101500"
        + "9C0100" + "DF0C0101" + "00", peer.received.get(0));
    assertEquals(List.of("CardInserted:C000"), events.progress);
    assertEquals(ResponseType.LIST_OF_AIDS, aids.get(Parameter.ResponseType));
    List<?> applications = (List<?>) aids.get(Parameter.ListOfApplicationIdentifiers);
    ApplicationIdentifier visa = (ApplicationIdentifier) applications.get(0);
    assertEquals("A0000000031010", visa.getAID());

    // Final application selection sends the chosen AID
    Map<Parameter, Object> select = new EnumMap<>(Parameter.class);
    select.put(Parameter.Command, Command.EMVFinalApplicationSelection);
    select.put(Parameter.ApplicationIdentifier, visa.getAID());
    Map<Parameter, Object> amount = call(h -> transactions.sendCommand(select, h));
    // Length 07 covers the seven-byte AID, which is followed by a trailing 00.
    assertEquals("FF8112000007A000000003101000", peer.received.get(1));
    assertEquals(ResponseType.CONTACT_AMOUNT_DOL, amount.get(Parameter.ResponseType));
    assertEquals("4761739001010010", amount.get(Parameter.PAN));
    assertEquals("0010", amount.get(Parameter.Last4PANDigits));
    // The redacted form keeps the first six and last four digits and masks the six in between.
    assertEquals("476173******0010", amount.get(Parameter.RedactedCardNumber));
    // The parser's EMV TLV text is built with a blank format string, so it stays empty.
    assertEquals("", amount.get(Parameter.EMVTLVData));

    // Transaction data: the reader suspends (PIN entry), the app resumes
    Map<Parameter, Object> data = new EnumMap<>(Parameter.class);
    data.put(Parameter.Command, Command.EMVTransactionData);
    data.put(Parameter.TerminalActionCodeDefault, "0000000000");
    data.put(Parameter.TerminalActionCodeDenial, "0000000000");
    data.put(Parameter.TerminalActionCodeOnline, "0000000000");
    // The reader answers this command with 63F2, so the response is Suspended but still tagged
    // with the data command.
    Map<Parameter, Object> suspended = call(h -> transactions.sendCommand(data, h));
    assertEquals(ResponseCode.Suspended, suspended.get(Parameter.ResponseCode));
    assertEquals(Command.EMVTransactionData, suspended.get(Parameter.Command));
    Map<Parameter, Object> resume = new EnumMap<>(Parameter.class);
    resume.put(Parameter.Command, Command.EMVResumeTransaction);
    Map<Parameter, Object> online = call(h -> transactions.sendCommand(resume, h));
    // Index 3 because the suspended data command was index 2; resume carries no data (length 00).
    assertEquals("FF811700000000", peer.received.get(3));
    assertEquals(ResponseType.CONTACT_ONLINE_DOL, online.get(Parameter.ResponseType));
    assertEquals(EMVTagHelper.CryptogramInformationData.ARQC,
        EMVTagHelper.getCryptogramInformationDataEnum((String) online.get(Parameter.CryptogramInformationData)));
    // The KSN is the eight bytes under DF05 in the resumed reply.
    assertEquals("FFFF9876543210E0", online.get(Parameter.KSN));

    // Complete with the host's answer
    Map<Parameter, Object> complete = new EnumMap<>(Parameter.class);
    complete.put(Parameter.Command, Command.EMVCompleteTransaction);
    complete.put(Parameter.AuthorizationResponseCode, "3030");
    complete.put(Parameter.ResultofOnlineProcess, "01");
    Map<Parameter, Object> completed = call(h -> transactions.sendCommand(complete, h));
    // 8A023030 and DF040101 are four bytes each, giving length 08; they carry the authorization
    // response code and the online result set just above.
    assertEquals("FF81150000088A023030DF040101" + "00", peer.received.get(4));
    assertEquals(ResponseType.CONTACT_RESPONSE_DOL, completed.get(Parameter.ResponseType));
    assertEquals(EMVTagHelper.CryptogramInformationData.TC,
        EMVTagHelper.getCryptogramInformationDataEnum((String) completed.get(Parameter.CryptogramInformationData)));

    Map<Parameter, Object> stop = new EnumMap<>(Parameter.class);
    stop.put(Parameter.Command, Command.EMVTransactionStop);
    Map<Parameter, Object> stopped = call(h -> transactions.sendCommand(stop, h));
    assertEquals("FF811600000000", peer.received.get(5));
    assertEquals(ResponseCode.Success, stopped.get(Parameter.ResponseCode));

    // The reader refuses a command with an error status word
    peer.script = apdu -> List.of(data("6985"));
    Map<Parameter, Object> refused = call(h -> transactions.sendCommand(start, h));
    assertEquals(Command.EMVStartTransaction, refused.get(Parameter.Command));
    assertEquals(ResponseCode.Error, refused.get(Parameter.ResponseCode));
    assertEquals(ErrorCode.ReaderGeneralError, refused.get(Parameter.ErrorCode));
    // The status word is passed through verbatim in the error details.
    assertEquals("Error Message: 6985", refused.get(Parameter.ErrorDetails));

    // A command the transaction manager does not run is refused without reaching the reader
    Map<Parameter, Object> other = new EnumMap<>(Parameter.class);
    other.put(Parameter.Command, Command.ReadVersion);
    Map<Parameter, Object> unsupported = call(h -> transactions.sendCommand(other, h));
    assertEquals(ErrorCode.NOT_SUPPORTED_BY_READER, unsupported.get(Parameter.ErrorCode));
    // Six transaction commands plus the refused start make 7; the ReadVersion request added none.
    assertEquals(7, peer.received.size());
  }

  @Test
  public void entersFirmwareUpdateModeAndDownloadsFirmware() throws Exception {
    // The image is 32 bytes, and the progress below shows it goes out in a single step (1/1).
    File firmware = File.createTempFile("moby", ".uns");
    firmware.deleteOnExit();
    byte[] image = ("MOBY5500-UNS-V72" + "0123456789ABCDEF").getBytes(StandardCharsets.US_ASCII);
    Files.write(firmware.toPath(), image);
    // Every command on the normal link succeeds; the download itself runs over HID and is answered
    // by hidScript.
    peer.script = apdu -> List.of(data("9000"));
    // HID messages are matched by exact hex or by prefix, and anything unmatched is answered with
    // null.
    peer.hidScript = message -> {
      if (message.equals("80")) return ByteUtils.hexString2Bytes("8001");
      if (message.startsWith("70")) return ByteUtils.hexString2Bytes("7000000000");
      if (message.equals("06461004")) return ByteUtils.hexString2Bytes("064605");
      if (message.equals("0642")) return ByteUtils.hexString2Bytes("0642");
      if (message.startsWith("0000")) return ByteUtils.hexString2Bytes("0605");
      if (message.equals("6055555555")) return ByteUtils.hexString2Bytes("6005");
      return null;
    };
    connect();

    Map<Parameter, Object> mode = call(reader::enableFirmwareUpdateMode);
    assertEquals(ResponseCode.Success, mode.get(Parameter.ResponseCode));
    // Entering update mode is a single command on the normal link and sends nothing over HID.
    assertEquals(List.of("FF89020000"), peer.received);

    Map<Parameter, Object> updated = call(h -> reader.updateFirmware(firmware.getAbsolutePath(), 0, h));
    assertEquals(Command.UpdateFirmware, updated.get(Parameter.Command));
    assertEquals(ResponseCode.Success, updated.get(Parameter.ResponseCode));
    // the downloader reports progress and completion from threads of their own, in either order
    await(() -> !events.progress.isEmpty());
    assertEquals(List.of("UpdatingFirmware:1/1"), events.progress);
    // The sector went out over the HID link: index 0, last-frame flag, length, image, check byte
    String sector = peer.receivedStartingWith("0000").get(0);
    // The last two hex characters, the check byte, are cut off so the rest can be compared
    // exactly.
    assertEquals("00008024" + ByteUtils.byteArray2HexString(image), sector.substring(0, sector.length() - 2));
    // The reader restarts after the download
    await(() -> events.status.contains("disconnected"));
  }

  @Test
  public void provisionsJsonAndSelectsE2EKey() {
    StringBuilder json = new StringBuilder("{\"processor_profile_config_list\":[{\"dynamic_conf_cust_str_ver\":\"CFG-42\",\"aids\":[");
    // Each append adds 17 characters until the text reaches 1100, so the final text is 1120 to
    // 1136 bytes: more than one 1024-byte chunk and fewer than two.
    while (json.length() < 1100) {
      json.append("\"A0000000031010\",");
    }
    json.append("\"A0000000041010\"]}]}");
    connect();

    Map<Parameter, Object> provisioned = call(h -> reader.getConfigurationManager().performJsonProvisioningString(json.toString(), h));
    assertEquals(ResponseCode.Success, provisioned.get(Parameter.ResponseCode));
    byte[] text = json.toString().getBytes(StandardCharsets.UTF_8);
    // The header carries the total byte length as eight hex digits before the chunks follow.
    assertEquals(String.format("FF8108000004%08X00", text.length), peer.received.get(0));
    // The text follows in 1024-byte chunks
    assertEquals(3, peer.received.size());
    // A full 1024-byte chunk is 2048 hex characters; the second entry holds the remainder.
    assertEquals(2048, peer.received.get(1).length());
    assertEquals(ByteUtils.byteArray2HexString(text), peer.received.get(1) + peer.received.get(2));

    Map<Parameter, Object> key = call(h -> reader.getConfigurationManager().selectE2EKey(1, h));
    assertEquals(ResponseCode.Success, key.get(Parameter.ResponseCode));
    assertEquals("FF840B01010100", peer.received.get(3));

    // A refused chunk ends the provisioning with the reader's error
    peer.script = apdu -> apdu.startsWith("FF8108") ? List.of(data("9000")) : List.of(data("6A80"));
    Map<Parameter, Object> refused = call(h -> reader.getConfigurationManager().performJsonProvisioningString(json.toString(), h));
    assertEquals(ResponseCode.Error, refused.get(Parameter.ResponseCode));
    assertEquals(6, peer.received.size());
  }

  @Test
  public void pushesProvisioningWhenTheConfigurationVersionDiffers() throws Exception {
    // Short enough to go out as a single chunk after the header.
    String json = "{\"processor_profile_config_list\":[{\"dynamic_conf_cust_str_ver\":\"CFG-43\","
        + "\"dols\":{\"Response\":[\"CryptogramInformationData\",\"AuthorizationResponseCode\"]}}]}";
    // The reader reports CFG-42 while the JSON carries CFG-43, and every other command succeeds.
    peer.script = apdu -> apdu.equals("FF88090500")
        ? List.of(data(hex("{\"dynamic\":{\"name\":\"" + hex("CFG-42") + "\"}}") + "9000"))
        : List.of(data("9000"));
    reader.getConfigurationManager().activateDevice(peer.asDevice());
    boolean[] notSupported = new boolean[1];
    // Given a JSON string, initialize compares the configuration versions before reporting
    // connected, as the order of received commands below shows.
    assertTrue(reader.initialize(context, false, 30000, json, events, new LedPairingCallback() {
      @Override public void confirmLedSequence(List<LedSequence> sequences, LedPairingConfirmationCallback callback) { }
      @Override public void success() { }
      @Override public void fail() { }
      @Override public void canceled() { }
      @Override public void notSupported() { notSupported[0] = true; }
    }));
    await(() -> !events.status.isEmpty());
    assertEquals(List.of("connected"), events.status);
    // Connected only after the reader's older configuration was replaced
    assertEquals("FF88090500", peer.received.get(0));
    // The header is index 1 and the whole JSON follows as one chunk at index 2.
    assertEquals(String.format("FF8108000004%08X00", json.length()), peer.received.get(1));
    assertEquals(hex(json), peer.received.get(2));
    assertFalse(notSupported[0]);
    assertTrue(reader.isReady());

    // The DOL lists of the JSON order a DOL-format reply: CID (1 byte), then ARC (2 bytes)
    peer.script = apdu -> List.of(data("00" + "40" + "3030" + "9000"));
    Map<Parameter, Object> data = new EnumMap<>(Parameter.class);
    data.put(Parameter.Command, Command.EMVTransactionData);
    // Sent through the manager itself instead of its TransactionManager, which still applies the
    // DOL layout from the provisioned JSON.
    Map<Parameter, Object> response = call(h -> reader.sendCommand(data, h));
    assertEquals(ResponseType.CONTACT_RESPONSE_DOL, response.get(Parameter.ResponseType));
    assertEquals("40", response.get(Parameter.CryptogramInformationData));
    assertEquals("00", response.get(Parameter.AuthorizationResponseCode));
  }
}
