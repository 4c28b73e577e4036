/*
 * Drives SettingsActivity through its preferences and dialogs and checks the results in the
 * default shared preferences, toasts and started activities. A loopback HTTP server answering 204
 * to every path gives the custom entry URL something reachable, so the start screen can enter
 * through it at the end of the first test. Preferences are clicked by calling their click
 * listeners directly, and dialogs are found through Robolectric's latest-dialog tracking or the
 * preference's own dialog. The second test runs several independent checks on one activity,
 * reading the queue of started activities in the order the clicks produced them.
 */
package com.pelrovio.admin_rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/** The settings screen as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private HttpServer server;
    private SharedPreferences prefs;

    @Before
    public void entryServer() throws Exception {
        // Port 0 takes a free port on the loopback address; its number is read back when the
        // custom URL is built. Length -1 in sendResponseHeaders sends the 204 with no body.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        // The same default preferences the settings screen writes, so stored values can be read
        // back directly.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Depth-first, pre-order search: returns the first EditText met, or null if the tree has none.
     */
    private static EditText firstEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Calls the preference's click listener directly, without going through any view.
     */
    private static void click(Preference preference) {
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /** The entry is a catalog app and environment, or a custom URL; an invalid URL is refused. */
    @Test
    public void chooseTheWebAppEntry() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AppEntryPreference entry = (AppEntryPreference) settings.findPreference("server_url");

        // A null state bundle opens the dialog fresh.
        entry.showDialog(null);
        Dialog dialog = entry.getDialog();
        dialog.findViewById(2).performClick();      // POS
        dialog.findViewById(101).performClick();    // Staging
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("https://pos.staging.merchantsuite.example/", prefs.getString("server_url", ""));
        assertFalse(dialog.isShowing());

        entry.showDialog(null);
        dialog = entry.getDialog();
        // The custom choice's id is counted from the catalog's label array, so it moves if labels
        // are added.
        dialog.findViewById(AppEntryCatalog.LABELS.length + 1).performClick();   // custom entry
        EditText custom = firstEditText(dialog.getWindow().getDecorView());
        // A non-http scheme: the positive button must keep the dialog open, set an error on the
        // field and leave the earlier staging entry stored.
        custom.setText("ftp://127.0.0.1/");
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertNotNull(custom.getError());
        assertEquals("https://pos.staging.merchantsuite.example/", prefs.getString("server_url", ""));

        // Built from the server's actual port, so the start screen's probe below reaches a live
        // server.
        String local = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        custom.setText(local);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(local, prefs.getString("server_url", ""));

        // The start screen now enters through the custom entry.
        StartupActivity start = Robolectric.buildActivity(StartupActivity.class).setup().get();
        start.findViewById(R.id.button).performClick();
        Intent main = null;
        // Entering completes off the main thread; each round runs posted main-looper work, checks
        // for a started activity and sleeps 20 ms, for at most 10 seconds.
        for (long end = System.currentTimeMillis() + 10_000; main == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            main = shadowOf(start).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertEquals(local, main.getStringExtra("url"));
    }

    /** Password, launcher, second-screen checks, shortcuts and the return to the POS. */
    @Test
    public void otherSettingsActions() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();

        // Settings password: a mismatch and a short one are refused, then one is saved and removed.
        Preference password = settings.findPreference("settings_password");
        assertEquals(settings.getString(R.string.settings_password_summary_unset), password.getSummary());
        // Three tries in order: a mismatched pair, a matching pair of three characters, then a
        // valid matching pair. Only the last should be stored; the first two only raise toasts.
        String[][] attempts = {{"abcd", "abce"}, {"abc", "abc"}, {"abcd", "abcd"}};
        for (String[] attempt : attempts) {
            click(password);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // The dialog's view holds the password field at index 0 and its confirmation at index
            // 1.
            ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
            ((EditText) fields.getChildAt(0)).setText(attempt[0]);
            ((EditText) fields.getChildAt(1)).setText(attempt[1]);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs posted work so toasts and the summary update before the next try.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowToast.showedToast(settings.getString(R.string.settings_password_mismatch)));
        // The "too short" message is formatted with 4, the length the three-character try fell
        // short of.
        assertTrue(ShadowToast.showedToast(settings.getString(R.string.settings_password_too_short, 4)));
        assertTrue(SettingsPassword.verify(prefs, "abcd"));
        assertEquals(settings.getString(R.string.settings_password_summary_set), password.getSummary());
        click(password);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SettingsPassword.isSet(prefs));

        // Second-screen URL and restaurant id are validated before they are stored.
        Preference displayUrl = settings.findPreference("secondary_display_url");
        // The change listener's return value decides whether the new value is stored: a malformed
        // URL is refused, while an https URL and an empty string are accepted.
        assertFalse(displayUrl.getOnPreferenceChangeListener().onPreferenceChange(displayUrl, "not a url"));
        assertTrue(displayUrl.getOnPreferenceChangeListener().onPreferenceChange(displayUrl, "https://cds.example/"));
        assertTrue(displayUrl.getOnPreferenceChangeListener().onPreferenceChange(displayUrl, ""));
        Preference restaurant = settings.findPreference("secondary_display_restaurant_id");
        // A value with a space is refused; letters, digits and a dash pass.
        assertFalse(restaurant.getOnPreferenceChangeListener().onPreferenceChange(restaurant, "a b"));
        assertTrue(restaurant.getOnPreferenceChangeListener().onPreferenceChange(restaurant, "store-42"));

        // Kiosk mode refuses to make this the default Home app.
        prefs.edit().putString(RunMode.KEY, RunMode.KIOSK).commit();
        click(settings.findPreference("set_default_launcher"));
        assertEquals(settings.getString(R.string.run_mode_kiosk_blocks_launcher), ShadowToast.getTextOfLatestToast());

        // Shortcuts to the maintenance screens.
        click(settings.findPreference("wireless_debug_maintenance"));
        // Each shortcut click queues one started activity; getNextStartedActivity takes them off
        // in order, so each assertion matches its own click.
        assertEquals(WirelessDebugActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        click(settings.findPreference("go_edge_host"));
        assertEquals(GoEdgeSettingsActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        click(settings.findPreference("moby_firmware"));
        assertEquals(MobyFirmwareActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Check reader firmware and start an update manually.",
                settings.findPreference("moby_firmware").getSummary());

        // Return to the POS: Settings closes and asks the start screen to enter at once.
        click(settings.findPreference("return_to_main"));
        assertTrue(settings.isFinishing());
        // The lifecycle is run to destroy before the started activity is read, so a start issued
        // in pause, stop or destroy is also caught.
        controller.pause().stop().destroy();
        Intent back = shadowOf(settings).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), back.getComponent().getClassName());
        // The extra is read with a default of false, so it must be present and true.
        assertTrue(back.getBooleanExtra("remote_assist_auto_enter", false));
    }
}
