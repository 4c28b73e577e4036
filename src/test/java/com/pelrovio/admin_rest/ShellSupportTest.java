/*
 * Checks ShellSupport's static rules and two small stateful helpers, FrameGate and
 * ShellSupportStore, with fixed inputs. The first test covers page origins against API_BASE,
 * allowed commands, page probe replies, text replacement errors and code display. The second
 * covers registration, mode and session JSON, deadline arithmetic, input expiry, frame generations
 * and the stored registration.
 */
package com.pelrovio.admin_rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Native remote assistance rules: trusted pages, registrations, sessions, deadlines and frames. */
@RunWith(RobolectricTestRunner.class)
public class ShellSupportTest {
    private static final String BASE = ShellSupport.API_BASE;

    @Test
    public void pagesServersAndCommands() {
        // Accepted: the base host and its pos subdomain over https. Refused below: another
        // subdomain, plain http, an explicit port, user info before the host, a host with an extra
        // suffix, and any page when the base passed has a path.
        assertTrue(ShellSupport.trustedPage("https://support.shellhost.example/privacy", BASE));
        assertTrue(ShellSupport.trustedPage("https://pos.support.shellhost.example/", BASE));
        assertFalse(ShellSupport.trustedPage("https://evil.support.shellhost.example/", BASE));
        assertFalse(ShellSupport.trustedPage("http://pos.support.shellhost.example/", BASE));
        assertFalse(ShellSupport.trustedPage("https://pos.support.shellhost.example:8443/", BASE));
        assertFalse(ShellSupport.trustedPage("https://a@pos.support.shellhost.example/", BASE));
        assertFalse(ShellSupport.trustedPage("https://pos.support.shellhost.example.evil/", BASE));
        assertFalse(ShellSupport.trustedPage("https://pos.support.shellhost.example/", "https://support.shellhost.example/x"));
        assertEquals("false", ShellSupport.privacyOriginExpression("http://support.shellhost.example"));
        assertTrue(ShellSupport.allowedApiBase(BASE));
        assertFalse(ShellSupport.allowedApiBase(BASE + "/"));
        assertTrue(ShellSupport.supportsCommand("input.tap"));
        assertFalse(ShellSupport.supportsCommand("shell.exec"));
        // The probe reply is a JSON string whose decoded text is an object with its "trusted"
        // field as the boolean true; a bare object, or that field as the string "true", is
        // refused.
        assertTrue(ShellSupport.pageProbeSafe("\"{\\\"trusted\\\":true}\""));
        assertFalse(ShellSupport.pageProbeSafe("{\"trusted\":true}"));
        assertFalse(ShellSupport.pageProbeSafe("\"{\\\"trusted\\\":\\\"true\\\"}\""));
        // Whole-text replacement only for a focused, enabled native field, never on a sensitive window.
        assertNull(ShellSupport.textReplacementError(true, false, false, true, true, true));
        assertEquals("forbidden", ShellSupport.textReplacementError(true, true, false, true, true, true));
        assertEquals("unsupported", ShellSupport.textReplacementError(true, false, true, true, true, true));
        assertEquals("screen_changed", ShellSupport.textReplacementError(true, false, false, true, false, true));
        // Dashes and blanks are dropped and the digits regrouped in fours: 123456789 becomes 1234
        // 5678 9.
        assertEquals("1234 5678 9", ShellSupport.displayCode("12-34 5678-9"));
    }

    @Test
    public void registrationsSessionsAndDeadlines() throws Exception {
        long now = 1_800_000_000_000L;
        // The token is the prefix plus 64 lowercase hex characters; "rm_support_XYZ" below is
        // refused even with the last flag set.
        JSONObject registration = new JSONObject().put("support_token", "rm_support_" + "a1".repeat(32))
                .put("support_code", "K7Q2M9XA").put("expires_at", now + 60_000);
        assertTrue(ShellSupport.validRegistration(registration, now, false));
        // At exactly expires_at the registration is refused unless the last flag is true.
        assertFalse(ShellSupport.validRegistration(registration, now + 60_000, false));
        assertTrue(ShellSupport.validRegistration(registration, now + 60_000, true));
        assertFalse(ShellSupport.validRegistration(new JSONObject(registration.toString())
                .put("support_token", "rm_support_XYZ"), now, true));
        assertFalse(ShellSupport.validNativeMode(new JSONObject().put("continuous", false), now, true));
        assertFalse(ShellSupport.validNativeMode(new JSONObject().put("mode", "web"), now, true));
        assertTrue(ShellSupport.validSession(new JSONObject().put("active", true).put("id", "s-1"), now, true));
        // A slash in the session id is refused; a past expires_at is refused with the last flag
        // false.
        assertFalse(ShellSupport.validSession(new JSONObject().put("active", true).put("id", "s/1"), now, true));
        assertFalse(ShellSupport.validSession(new JSONObject().put("active", true).put("id", "s1")
                .put("expires_at", now - 1), now, false));
        // A far expiry is capped at 30 minutes from the start; a past one is due now.
        assertEquals(1000 + ShellSupport.MAX_ONE_SHOT_MS, ShellSupport.deadline(1000, 5000, now, now + 3_600_000));
        assertEquals(5000, ShellSupport.deadline(1000, 5000, now, now - 10));
        // An expires_at of 1 counts as expired for input.tap but not for screen.capture.
        assertTrue(ShellSupport.expiredInput(new JSONObject().put("kind", "input.tap").put("expires_at", 1)));
        assertFalse(ShellSupport.expiredInput(new JSONObject().put("kind", "screen.capture").put("expires_at", 1)));
        // Only frames of the current streaming generation pass, and a stop is reported once.
        ShellSupport.FrameGate gate = new ShellSupport.FrameGate();
        // Generation 4 is learned as streaming; the older generation 3 is refused, and after the
        // one reported stop generation 4 is refused too.
        gate.learn(4, true);
        assertTrue(gate.allows(4));
        assertFalse(gate.allows(3));
        assertTrue(gate.stopCurrent(4));
        assertFalse(gate.stopCurrent(4));
        assertFalse(gate.allows(4));
        // The store forgets a registration only for its own token.
        ShellSupportStore store = new ShellSupportStore(RuntimeEnvironment.getApplication());
        // Saved as enabled; clearing with another token leaves it in place, disable keeps it but
        // turns it off, and only the matching token removes it.
        store.save(registration, true);
        store.clearIfToken("rm_support_" + "b2".repeat(32));
        assertTrue(store.enabled());
        store.disable();
        assertTrue(store.exists());
        assertFalse(store.enabled());
        store.clearIfToken(registration.getString("support_token"));
        assertFalse(store.exists());
    }
}
