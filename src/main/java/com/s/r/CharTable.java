/*
 * Holds a character table and a seed, which init assigns once when the class loads, as the first
 * step of the static block. init sets an empty table and a fixed seed, and the static block ends
 * by setting state from index.
 */
package com.s.r;

import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

public final class CharTable {
    private static char[] chars;
    private static long seed;
    private static int state = 1;
    private static int index;

    static {
        init();
        long zoomTimeout = ViewConfiguration.getZoomControlsTimeout();
        int pid = android.os.Process.myPid();
        float f = TypedValue.complexToFraction(0, 0.0f, 0.0f);
        long zoomTimeout2 = ViewConfiguration.getZoomControlsTimeout();
        int modifiers = KeyEvent.getModifierMetaStateMask();
        int offset = TextUtils.getOffsetAfter("", 0);
        int tap = ViewConfiguration.getTapTimeout();
        int touch = ViewConfiguration.getTouchSlop();
        long cpuTime = SystemClock.currentThreadTimeMillis();
        long uptime = SystemClock.uptimeMillis();
        float maxVol0 = AudioTrack.getMaxVolume();
        float maxVol1 = AudioTrack.getMaxVolume();
        // index is still at its default 0 here, so next is 7 and state becomes 7.
        int next = index + 7;
        state = next % 128;
        int parity = next % 2;
    }

    /**
     * Replaces any earlier table and seed, so a second call resets both.
     */
    static void init() {
        chars = new char[0];
        seed = 3763578362992034902L;
    }
}
