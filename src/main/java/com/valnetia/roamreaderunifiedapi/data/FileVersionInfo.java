package com.valnetia.roamreaderunifiedapi.data;

import java.io.Serializable;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Version text of one certificate file as the reader reports it (a fixed-width field).
 */
public class FileVersionInfo implements Serializable {
    private final String version;

    private FileVersionInfo(String version) {
        this.version = version;
    }

    /** The field with its padding (spaces, NULs) trimmed. */
    public static FileVersionInfo newInstance(String field) {
        return new FileVersionInfo(field == null ? "" : field.replace('\0', ' ').trim());
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        try {
            return new JSONObject().put("version", version).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FileVersionInfo && Objects.equals(version, ((FileVersionInfo) o).version);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(version);
    }
}
