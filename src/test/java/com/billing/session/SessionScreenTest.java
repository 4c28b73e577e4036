/*
 * Checks that the click listener hides the SessionScreen it was built with, that TerminalSettings
 * hands out one shared instance, and that Identifier compares and hashes by its value.
 */
package com.billing.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionScreenTest {
    @Test
    public void clickClosesTheScreen() {
        // setup takes the activity through create to resume, so a screen can be shown on it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SessionScreen screen = new SessionScreen(activity);
        screen.show();
        // A null view is passed; the listener acts on the screen given to its constructor.
        new SessionScreenClickListener(screen).onClick(null);
        assertFalse(screen.isShowing());
    }

    @Test
    public void sharedSettingsAndIdentifiers() {
        // Both access paths return the very same object.
        assertSame(TerminalSettings.getInstance(), TerminalSettings.Holder.get());
        assertEquals(new Identifier(7), new Identifier(7));
        assertEquals(new Identifier(7).hashCode(), new Identifier(7).hashCode());
        assertNotEquals(new Identifier(7), new Identifier(8));
        // The prefix of toString is hidden (blank), so only the value and the closing bracket show.
        assertEquals("7)", new Identifier(7).toString());
    }
}
