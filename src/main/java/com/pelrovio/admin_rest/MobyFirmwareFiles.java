package com.pelrovio.admin_rest;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * A bundled reader firmware pack. The asset moby_firmware/catalog.json lists the packs as
 * {"packs":[{"file","version","configVersion","sha256","family","kind"}]}; the files sit beside it.
 */
final class MobyFirmwareFiles {
    static final String DIRECTORY = "moby_firmware";
    static final String PROVISIONING = "provisioning_5500.json";

    final String version, configVersion, sha256;
    private final String file, family, kind;

    private MobyFirmwareFiles(JSONObject pack) {
        file = pack.optString("file");
        version = pack.optString("version");
        configVersion = pack.optString("configVersion");
        sha256 = pack.optString("sha256").toLowerCase(java.util.Locale.US);
        family = pack.optString("family");
        kind = pack.optString("kind");
    }

    /** The pack for the reader's hardware family and kind, or null; throws when the catalog is unreadable. */
    static MobyFirmwareFiles select(Context c, MobyFirmwarePolicy.Info reader) throws Exception {
        if (reader == null) return null;
        JSONArray packs = new JSONObject(asset(c, DIRECTORY + "/catalog.json")).getJSONArray("packs");
        for (int i = 0; i < packs.length(); i++) {
            JSONObject pack = packs.getJSONObject(i);
            if (reader.family.equals(pack.optString("family")) && reader.kind.equals(pack.optString("kind"))) {
                MobyFirmwareFiles files = new MobyFirmwareFiles(pack);
                if (files.file.matches("[A-Za-z0-9._-]+") && files.sha256.matches("[0-9a-f]{64}")) return files;
            }
        }
        return null;
    }

    /** "" when this pack may be installed on the reader, else why not. */
    String reason(MobyFirmwarePolicy.Info reader) {
        return MobyFirmwarePolicy.updateReason(reader, family, kind, version, configVersion);
    }

    /** Copies the pack out of the assets and returns it once its SHA-256 matches the catalog. */
    File verifiedFile(Context c) throws Exception {
        File directory = new File(c.getFilesDir(), DIRECTORY);
        if (!directory.isDirectory() && !directory.mkdirs()) throw new Exception("Cannot create " + directory);
        File out = new File(directory, file);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = c.getAssets().open(DIRECTORY + "/" + file);
             FileOutputStream copy = new FileOutputStream(out)) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) != -1; ) {
                digest.update(buffer, 0, n);
                copy.write(buffer, 0, n);
            }
            copy.getFD().sync();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) hex.append(String.format("%02x", b & 0xff));
        if (!hex.toString().equals(sha256)) {
            out.delete();
            throw new Exception("Firmware file checksum mismatch");
        }
        return out;
    }

    /** The reader's JSON provisioning, applied after an update. */
    static String provisioning(Context c) throws Exception {
        return asset(c, PROVISIONING);
    }

    private static String asset(Context c, String name) throws Exception {
        try (InputStream in = c.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
