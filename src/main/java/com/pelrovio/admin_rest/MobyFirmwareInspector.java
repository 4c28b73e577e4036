package com.pelrovio.admin_rest;

import android.os.Handler;
import android.os.Looper;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareComponentType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.moby.emvreaders.MobyReader;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a connected reader's identity and firmware versions: ReadVersion (hardware type),
 * capabilities (serial), then the static software and dynamic configuration versions.
 */
final class MobyFirmwareInspector {
    private static final Pattern APPLICATION = Pattern.compile("([0-9]{2,4})\\.([0-9]{2})");
    private static final Pattern VERSION = Pattern.compile("[0-9]{1,4}\\.[0-9]{1,4}");
    private static final Pattern KIND_CODE = Pattern.compile("[0-9]{4}");

    interface Result { void read(MobyFirmwarePolicy.Info info); }

    private MobyFirmwareInspector() {}

    /**
     * Delivers the reader's Info once, on the main looper; null when the reader is missing or
     * does not answer ReadVersion.
     */
    static void read(DeviceManager reader, Result r) {
        final Handler main = new Handler(Looper.getMainLooper());
        if (reader == null) {
            main.post(() -> r.read(null));
            return;
        }
        reader.getConfigurationManager().readVersion(new Response() {
            @Override public void onResponse(Map<Parameter, Object> version) {
                Object info = version == null ? null : version.get(Parameter.ReaderVersionInfo);
                if (!success(version) || !(info instanceof ReaderVersionInfo)) {
                    main.post(() -> r.read(null));
                    return;
                }
                final ReaderVersionInfo identity = (ReaderVersionInfo) info;
                reader.getDeviceCapabilities(new Response() {
                    @Override public void onResponse(Map<Parameter, Object> capabilities) {
                        String serial = text(capabilities, Parameter.InterfaceDeviceSerialNumber);
                        if (serial.isEmpty()) serial = MobyFirmwarePolicy.clean(identity.getProductSerialNumber());
                        versions(reader, identity, serial, r, main);
                    }
                });
            }
        });
    }

    private static void versions(DeviceManager reader, ReaderVersionInfo identity, String serial,
                                 Result r, Handler main) {
        final String hardware = MobyFirmwarePolicy.clean(identity.getHardwareType());
        final String kind = MobyFirmwarePolicy.kind(kindCode(hardware));
        if (!(reader instanceof MobyReader)) {
            main.post(() -> r.read(new MobyFirmwarePolicy.Info(serial, hardware, kind, "", "")));
            return;
        }
        final MobyReader moby = (MobyReader) reader;
        moby.getFirmwareVersion(FirmwareComponentType.StaticSoftware, new Response() {
            @Override public void onResponse(Map<Parameter, Object> software) {
                Matcher m = APPLICATION.matcher(text(software, Parameter.FirmwareVersion));
                final String version = success(software) && m.find()
                        ? MobyFirmwarePolicy.applicationVersion(m.group(1), m.group(2)) : "";
                moby.getFirmwareVersion(FirmwareComponentType.DynamicConfiguration, new Response() {
                    @Override public void onResponse(Map<Parameter, Object> config) {
                        Matcher c = VERSION.matcher(text(config, Parameter.FirmwareVersion));
                        final String configVersion = success(config) && c.find() ? c.group() : "";
                        main.post(() -> r.read(new MobyFirmwarePolicy.Info(serial, hardware, kind,
                                version, configVersion)));
                    }
                });
            }
        });
    }

    /** The four-digit production/development code ends the hardware type; "" when it does not. */
    private static String kindCode(String hardware) {
        String tail = hardware.length() >= 4 ? hardware.substring(hardware.length() - 4) : "";
        return KIND_CODE.matcher(tail).matches() ? tail : "";
    }

    private static String text(Map<Parameter, Object> m, Parameter p) {
        Object value = m == null ? null : m.get(p);
        return value == null ? "" : MobyFirmwarePolicy.clean(String.valueOf(value));
    }

    static boolean success(Map<Parameter, Object> m) {
        return m != null && m.get(Parameter.ResponseCode) == ResponseCode.Success;
    }

    /** The reader's error code and details, for messages. */
    static String error(Map<Parameter, Object> m) {
        if (m == null) return "no response";
        Object code = m.get(Parameter.ErrorCode);
        Object details = m.get(Parameter.ErrorDetails);
        String text = code == null ? "unknown error" : String.valueOf(code);
        return details == null || String.valueOf(details).isEmpty() ? text : text + " (" + details + ")";
    }

    /** A response handler whose progress events are ignored unless overridden. */
    abstract static class Response implements DeviceResponseHandler {
        @Override public abstract void onResponse(Map<Parameter, Object> m);

        @Override public void onProgress(ProgressMessage p, String s) {
        }
    }
}
