package com.pelrovio.admin_rest;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The stored continuous remote-assist registration (api_base, support_token, support_code,
 * session_id, last_seq, ...) and whether it may be restored.
 */
final class ShellSupportStore {
    private static final String FILE = "shell_support";
    private static final String KEY_REGISTRATION = "registration";
    private static final String KEY_ENABLED = "enabled";
    private final SharedPreferences prefs;

    ShellSupportStore(Context c) {
        // The application context is used so the store holds no Activity.
        prefs = c.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    boolean exists() {
        return prefs.contains(KEY_REGISTRATION);
    }

    JSONObject load() throws Exception {
        String saved = prefs.getString(KEY_REGISTRATION, null);
        if (saved == null) throw new IllegalStateException("No stored registration");
        return new JSONObject(saved);
    }

    boolean enabled() {
        // A leftover flag without a stored registration counts as disabled.
        return exists() && prefs.getBoolean(KEY_ENABLED, false);
    }

    /** Keeps the registration (so its token can still be retired) but stops restoring it. */
    void disable() {
        // commit() writes before returning, so a restore check right after sees the flag off.
        prefs.edit().putBoolean(KEY_ENABLED, false).commit();
    }

    /** Saves the registration; enable=true also marks it restorable, false leaves that flag as it is. */
    void save(JSONObject reg, boolean enabled) throws Exception {
        SharedPreferences.Editor edit = prefs.edit().putString(KEY_REGISTRATION, reg.toString());
        // Passing false never clears a flag that an earlier save set.
        if (enabled) edit.putBoolean(KEY_ENABLED, true);
        if (!edit.commit()) throw new IllegalStateException("Cannot save registration");
    }

    /** Removes the stored registration only if it still holds this token. */
    void clearIfToken(String token) {
        try {
            // A null or empty token never clears anything. A load failure, such as nothing stored
            // or bad JSON, is swallowed and leaves the store untouched.
            if (token != null && !token.isEmpty() && token.equals(load().optString("support_token"))) {
                // The enabled flag goes with the registration, so no orphan flag remains.
                prefs.edit().remove(KEY_REGISTRATION).remove(KEY_ENABLED).commit();
            }
        } catch (Exception ignored) {
        }
    }
}
