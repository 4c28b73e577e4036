package com.valnetia.roamreaderunifiedapi.data;

import java.io.Serializable;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Name of one certificate loaded in the reader as it reports it (a fixed-width field).
 */
public class CertificateInfo implements Serializable {
    private final String name;

    private CertificateInfo(String name) {
        this.name = name;
    }

    /** The field with its padding (spaces, NULs) trimmed. */
    public static CertificateInfo newInstance(String field) {
        return new CertificateInfo(field == null ? "" : field.replace('\0', ' ').trim());
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        try {
            return new JSONObject().put("name", name).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CertificateInfo && Objects.equals(name, ((CertificateInfo) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
