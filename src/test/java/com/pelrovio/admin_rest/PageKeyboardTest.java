/*
 * Checks that MainActivity pads the WebView's parent so the keyboard never covers it, by faking
 * the keyboard's window insets and firing a global layout by hand. The Keyboard shadow overrides
 * only the IME answers and passes every other inset query to the real WindowInsets code.
 */
package com.pelrovio.admin_rest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Insets;
import android.view.ViewGroup;
import android.view.WindowInsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.ForType;

/**
 * The page keeps the part of it that the software keyboard covers clear, through padding on
 * its content view. Runs in the SDK 34 sandbox whose tests all list the same shadows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 34, shadows = {PageScripts.class, UsbPeer.class, ChowbusPrintTest.DirectoryOpen.class,
        PageKeyboardTest.Keyboard.class})
public class PageKeyboardTest {
    /** The window insets the system reports: an IME of imeHeight px at the bottom, while set. */
    @Implements(WindowInsets.class)
    public static class Keyboard {
        /**
         * Height of the faked keyboard in pixels; -1 turns the fake off. It is static, so tearDown
         * must reset it or later tests in the same sandbox would see a keyboard.
         */
        static volatile int imeHeight = -1;
        @RealObject WindowInsets real;

        @Implementation
        protected boolean isVisible(int types) {
            // Read once, so a concurrent change cannot make the check and the answer use different
            // heights.
            int height = imeHeight;
            // Only an exact ime() query is faked: height 0 reports a hidden keyboard, and any
            // positive height a shown one.
            return height >= 0 && types == WindowInsets.Type.ime() ? height > 0
                    : reflector(Direct.class, real).isVisible(types);
        }

        @Implementation
        protected Insets getInsets(int types) {
            int height = imeHeight;
            // The keyboard takes height pixels from the bottom edge only, for example Insets.of(0,
            // 0, 0, 200).
            return height >= 0 && types == WindowInsets.Type.ime() ? Insets.of(0, 0, 0, height)
                    : reflector(Direct.class, real).getInsets(types);
        }

        @ForType(WindowInsets.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct
            boolean isVisible(int types);

            @org.robolectric.util.reflector.Direct
            Insets getInsets(int types);
        }
    }

    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        Keyboard.imeHeight = -1;
        controller.pause().stop().destroy();
    }

    @Test
    public void padsThePageOverTheKeyboard() {
        controller = PageScripts.start("https://pos.merchantsuite.example/");
        MainActivity page = controller.get();
        ViewGroup content = (ViewGroup) page.wv.getParent();
        int[] location = new int[2];
        content.getLocationOnScreen(location);
        // The padding should equal how far the content's bottom edge reaches below the keyboard's
        // top edge, which is windowBottom minus the IME height.
        int windowBottom = page.getWindowManager().getCurrentWindowMetrics().getBounds().bottom;
        int viewBottom = location[1] + content.getHeight();
        assertEquals(0, content.getPaddingBottom());

        Keyboard.imeHeight = 200;
        // The layout callback makes the page read the insets again; changing imeHeight on its own
        // sets no padding.
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(viewBottom - (windowBottom - 200), content.getPaddingBottom());
        // The content reaches the window's bottom, so a 200 px keyboard gives exactly 200 px of
        // padding.
        assertEquals(200, content.getPaddingBottom());

        // A keyboard taller than the page pads at most the page's height.
        Keyboard.imeHeight = windowBottom + 100;
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        // Here the overlap would be larger than the view, so the padding is capped at
        // content.getHeight().
        assertEquals(content.getHeight(), content.getPaddingBottom());

        Keyboard.imeHeight = 0;
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(0, content.getPaddingBottom());
    }
}
