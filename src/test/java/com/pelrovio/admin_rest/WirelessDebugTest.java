package com.pelrovio.admin_rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Wireless-debugging maintenance. The app has no device admin receiver, so it is never device
 * owner: every start refuses at that precondition and leaves recovery off.
 */
@RunWith(RobolectricTestRunner.class)
public class WirelessDebugTest {
    /**
     * The same text is expected both in the toast and in the stored "status".
     */
    private static final String NO_OWNER = "Requires Device Owner / 需要设备所有者权限";

    /**
     * Depth-first search for the first Button whose label starts with the prefix, so the label may
     * carry further text. Returns null if no such button exists.
     */
    private static Button button(View view, String prefix) {
        if (view instanceof Button && ((Button) view).getText().toString().startsWith(prefix)) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Enable, boot re-arm and the service all refuse while the device-owner precondition is missing. */
    @Test
    public void recoveryIsRefusedWithoutDeviceOwner() {
        Application app = RuntimeEnvironment.getApplication();
        // Every other precondition holds: developer options, the switch, the permissions.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        Settings.Global.putInt(app.getContentResolver(), WirelessDebugConfig.SETTING, 1);
        shadowOf(app).grantPermissions(WirelessDebugConfig.SECURE_PERMISSION, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        WirelessDebugActivity activity = Robolectric.buildActivity(WirelessDebugActivity.class).setup().get();
        button(activity.getWindow().getDecorView(), "Enable for current Wi-Fi AP").performClick();
        assertEquals(NO_OWNER, ShadowToast.getTextOfLatestToast());
        assertFalse(WirelessDebugConfig.enabled(activity));
        // No service is started when enabling is refused.
        assertNull(shadowOf(app).getNextStartedService());

        // A stored "enabled" from an earlier install is paused at boot instead of re-armed.
        WirelessDebugConfig.prefs(app).edit().putBoolean("enabled", true).commit();
        // At boot, a stored "enabled" is cleared and the reason is stored as the status. The
        // receiver is then disabled, so it no longer runs on later boots.
        new WirelessDebugBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(WirelessDebugConfig.enabled(app));
        assertEquals(NO_OWNER, WirelessDebugConfig.prefs(app).getString("status", ""));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, WirelessDebugBootReceiver.class)));

        // The service itself pauses and stops without writing the switch.
        WirelessDebugConfig.prefs(app).edit().putBoolean("enabled", true).commit();
        // The switch is off before the service starts. If the service had written the switch,
        // debuggingOn would report true afterwards.
        Settings.Global.putInt(app.getContentResolver(), WirelessDebugConfig.SETTING, 0);
        WirelessDebugService service = Robolectric.buildService(WirelessDebugService.class).create()
                .startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(WirelessDebugConfig.enabled(app));
        assertFalse(WirelessDebugConfig.debuggingOn(app));
    }

    /** The write budget: at most three writes after a seen disconnection, a person's "off" is respected. */
    @Test
    public void policyWritesOnlyAfterADisconnection() {
        WirelessDebugPolicy policy = new WirelessDebugPolicy(false, -4);
        assertEquals(0, policy.attempts());
        assertEquals(WirelessDebugPolicy.Decision.PAUSE, policy.evaluate(false, true, true));
        assertEquals(WirelessDebugPolicy.Decision.WAIT, policy.evaluate(true, false, false));
        // Switched off with no disconnection seen: somebody turned it off.
        assertEquals(WirelessDebugPolicy.Decision.PAUSE, policy.evaluate(true, true, false));
        // A seen disconnection is what makes writes pending; before it, an off switch only pauses.
        policy.disconnected();
        assertTrue(policy.pending());
        // Each WRITE uses up one of the three attempts.
        for (int i = 1; i <= 3; i++) {
            assertEquals(WirelessDebugPolicy.Decision.WRITE, policy.evaluate(true, true, false));
            assertEquals(i, policy.attempts());
        }
        // The fourth try after three writes is refused.
        assertEquals(WirelessDebugPolicy.Decision.EXHAUSTED, policy.evaluate(true, true, false));
        // Once the switch is on again the budget resets.
        assertEquals(WirelessDebugPolicy.Decision.IDLE, policy.evaluate(true, true, true));
        assertFalse(policy.pending());
        // The switch being back on clears both the pending flag and the counter.
        assertEquals(0, policy.attempts());
    }
}
