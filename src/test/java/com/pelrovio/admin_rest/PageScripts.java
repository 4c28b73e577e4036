package com.pelrovio.admin_rest;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** What the page receives: every script the WebViews evaluate (ShadowWebView keeps only the last). */
@Implements(WebView.class)
public class PageScripts extends ShadowWebView {
    /**
     * Copy-on-write lets await iterate while other threads append, without
     * ConcurrentModificationException.
     */
    static final List<String> ALL = new CopyOnWriteArrayList<>();
    /** URLs the WebViews were told to load, in order. */
    static final List<String> LOADED = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // super runs first, so ShadowWebView's last loaded URL stays current as well.
        super.loadUrl(url);
        LOADED.add(url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        ALL.add(script);
    }

    /** Starts MainActivity as StartupActivity opens it. */
    static ActivityController<MainActivity> start(String url) {
        // The lists are static; clearing them keeps an earlier test's scripts from satisfying
        // await.
        ALL.clear();
        LOADED.clear();
        return Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("url", url).putExtra("firstPage", true)).setup();
    }

    /** The page's device bridge, as the page calls it. */
    static DeviceBridge bridge(MainActivity page) {
        return (DeviceBridge) shadowOf(page.wv).getJavascriptInterface(DeviceBridge.JS_NAME);
    }

    /** Runs the main looper until a script containing text has been evaluated; fails after 20 s. */
    static String await(String text) {
        // A tick of 0 runs only tasks already due, without advancing the looper's clock.
        return await(text, 0);
    }

    /** As await, advancing the clock by tickMs per turn for helpers that poll on it. */
    static String await(String text, long tickMs) {
        // Holder array, because the lambda cannot assign a local variable.
        String[] found = new String[1];
        until(tickMs, () -> {
            for (String script : ALL) {
                if (script.contains(text)) {
                    found[0] = script;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static void until(BooleanSupplier condition) {
        until(0, condition);
    }

    static void until(long tickMs, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // The looper idles before each check, so pending tasks run at least once even if the
            // condition already holds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tickMs));
            if (condition.getAsBoolean()) return;
            // The message lists every script received, to show what the page got instead.
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out; page got " + ALL);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
