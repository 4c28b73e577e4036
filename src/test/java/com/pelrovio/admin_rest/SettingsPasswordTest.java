/*
 * Tests SettingsPassword's static helpers directly against a preferences file of their own. The
 * first test covers setting, normalized matching, hashed storage and clearing; the second drives
 * the failure counter at a fixed clock value and reads the lock length after each step.
 */
package com.pelrovio.admin_rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings password rules the start screen's prompt rests on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPasswordTest {
    /**
     * A dedicated file holds only what SettingsPassword writes, so the loops over getAll() below
     * see nothing else.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("password_rules", Context.MODE_PRIVATE);

    @Test
    public void storageAndMatching() {
        assertFalse(SettingsPassword.verify(prefs, ""));
        assertFalse(SettingsPassword.set(prefs, "   "));
        // An e followed by a combining acute, with blanks around it; the later verify with the
        // single precomposed é must match it.
        assertTrue(SettingsPassword.set(prefs, "  caf\u0065\u0301 "));
        // Stored as a salted hash only; blanks around it and the Unicode form do not matter.
        for (Object stored : prefs.getAll().values()) assertTrue(String.valueOf(stored).matches("[0-9a-f]+"));
        assertTrue(SettingsPassword.verify(prefs, "caf\u00e9"));
        assertFalse(SettingsPassword.verify(prefs, "cafe"));
        // Each key the password uses must count as secret for RemoteAssist.
        for (String key : prefs.getAll().keySet()) assertTrue(RemoteAssist.isSecretPrefKey(key));
        SettingsPassword.clear(prefs);
        assertFalse(SettingsPassword.isSet(prefs));
    }

    @Test
    public void lockOutGrowsAndIsCapped() {
        SettingsPassword.set(prefs, "2468");
        long now = 1_000_000L;
        // FREE_ATTEMPTS - 1 failures leave no lock; the next one starts a 30 s lock.
        for (int i = 1; i < SettingsPassword.FREE_ATTEMPTS; i++) SettingsPassword.onFailure(prefs, now);
        assertEquals(0, SettingsPassword.lockedForMs(prefs, now));
        SettingsPassword.onFailure(prefs, now);
        assertEquals(30_000, SettingsPassword.lockedForMs(prefs, now));
        // At exactly now + 30,000 ms the lock is already over.
        assertEquals(0, SettingsPassword.lockedForMs(prefs, now + 30_000));
        // Each further failure lengthens the lock: 30 s, then 60 s, and ten more reach MAX_LOCK_MS
        // and stay there.
        SettingsPassword.onFailure(prefs, now);
        assertEquals(60_000, SettingsPassword.lockedForMs(prefs, now));
        for (int i = 0; i < 10; i++) SettingsPassword.onFailure(prefs, now);
        assertEquals(SettingsPassword.MAX_LOCK_MS, SettingsPassword.lockedForMs(prefs, now));
        // A clock turned back cannot stretch the lock beyond the longest one.
        assertEquals(SettingsPassword.MAX_LOCK_MS, SettingsPassword.lockedForMs(prefs, now - 86_400_000L));
        SettingsPassword.onSuccess(prefs);
        assertEquals(0, SettingsPassword.lockedForMs(prefs, now));
        // After onSuccess the count restarts, so a single failure is again within the free
        // attempts.
        SettingsPassword.onFailure(prefs, now);
        assertEquals(0, SettingsPassword.lockedForMs(prefs, now));
    }
}
