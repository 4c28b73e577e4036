/*
 * Starts the app's launcher activity under Robolectric and prints the visible screen as text.
 * show() asks the package manager for the launch intent, loads the activity class named in it,
 * runs it through setup with that intent and passes the window's decor view to print(). print()
 * walks the tree depth-first: hidden views are skipped along with their children, text views print
 * their text with buttons in brackets, and other clickable views print their content description
 * in parentheses.
 */
package com.pelrovio.admin_rest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): starts the application from the manifest and the activity of its
 * launcher intent under Robolectric, then prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    @SuppressWarnings("unchecked")
    public void show() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Unchecked cast: the class named by the launch intent is taken to be an Activity.
        Class<? extends Activity> start =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(start, launch).setup().get();
        StringBuilder out = new StringBuilder("\n== " + app.getClass().getSimpleName() + " · "
                + start.getSimpleName() + " ==\n");
        print(screen.getWindow().getDecorView(), out);
        System.out.println(out);
    }

    private static void print(View view, StringBuilder out) {
        // Returning here also skips every child of a hidden group.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Button extends TextView, so buttons are told apart inside this branch.
            boolean button = view instanceof android.widget.Button;
            if (text.length() > 0) out.append(button ? "[ " + text + " ]" : text).append('\n');
        } else if (view.getContentDescription() != null && view.isClickable()) {
            out.append("( ").append(view.getContentDescription()).append(" )\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), out);
        }
    }
}
