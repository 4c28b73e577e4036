/*
 * Pure helpers for a user-chosen density override: parsing stored dpi text, checking it against
 * the system dpi, computing scale factors and web pixel sizes, building the choice list, and
 * formatting labels and log lines. A value counts only as at most four digits within 120–640 that
 * differs from the system dpi and lies within half to double it; anything else gives 0, meaning no
 * override.
 */
package com.pelrovio.admin_rest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class UiDensity {
    static final int MIN_DPI = 120;
    static final int MAX_DPI = 640;

    static final float MIN_RATIO = 0.5f;

    static final float MAX_RATIO = 2.0f;

    static final String PRIMARY_KEY = "ui_density_dpi_primary";
    static final String SECONDARY_KEY = "ui_density_dpi_secondary";

    static final String CAP_KEY = "uiDensity";

    /**
     * Candidates offered by options, in ascending order, which the insertion there relies on.
     */
    static final int[] PRESETS = {160, 180, 192, 200, 213, 228, 240, 260, 280, 320};

    private UiDensity() {}

    /**
     * For example 240 over 320 gives 0.75; an unknown dpi on either side gives 1.
     */
    static float scale(int targetDpi, int systemDpi) {
        return targetDpi > 0 && systemDpi > 0 ? (float) targetDpi / (float) systemDpi : 1f;
    }

    static String resolve(String model, String modelValue) {
        // The model argument is unused; null becomes "".
        return modelValue == null ? "" : modelValue;
    }

    /**
     * Returns 0 for null, empty, longer than four characters, any non-digit including a sign, or
     * out of range; "0213" gives 213, and the length limit keeps parseInt in range.
     */
    static int parse(String value) {
        if (value == null) return 0;
        String text = value.trim();
        if (text.isEmpty() || text.length() > 4) return 0;
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            if (character < '0' || character > '9') return 0;
        }
        int parsed = Integer.parseInt(text);
        return parsed < MIN_DPI || parsed > MAX_DPI ? 0 : parsed;
    }

    static int effective(String modelValue, int systemDpi) {
        int parsed = parse(modelValue);
        // A value equal to the system dpi gives 0 too; with system 320, "160" passes at ratio 0.5
        // while "120" at 0.375 fails.
        if (parsed == 0 || systemDpi <= 0 || parsed == systemDpi) return 0;
        float ratio = (float) parsed / (float) systemDpi;
        return ratio >= MIN_RATIO && ratio <= MAX_RATIO ? parsed : 0;
    }

    static int unscaledSize(int value, float scale) {
        if (value <= 0 || scale <= 0f || scale == 1f) return value;
        // Divides and rounds up; the 1e-4 stops float error from raising exact quotients, so 300
        // at scale 0.75 gives 400.
        return (int) Math.ceil(value / scale - 1e-4);
    }

    static int cssPx(int framePx, int targetDpi) {
        if (framePx <= 0 || targetDpi <= 0) return 0;
        // For example 1080 px at 240 dpi gives 720 CSS px.
        return Math.round(framePx * 160f / targetDpi);
    }

    /**
     * Returns "" to clear (empty text or zero), null to reject, else digit text; the system-dpi
     * ratio is not checked here, 240.0 gives "240", while 240.5, NaN or other Number types give
     * null.
     */
    static String normalizeRemote(Object value) {
        long numeric;
        if (value instanceof Integer || value instanceof Long) {
            numeric = ((Number) value).longValue();
        } else if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            if (number != Math.rint(number) || Double.isInfinite(number)) return null;
            numeric = (long) number;
        } else if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.isEmpty()) return "";
            if (text.length() > 4) return null;
            for (int index = 0; index < text.length(); index++) {
                char character = text.charAt(index);
                if (character < '0' || character > '9') return null;
            }
            numeric = Long.parseLong(text);
        } else {
            return null;
        }
        if (numeric == 0L) return "";
        if (numeric < MIN_DPI || numeric > MAX_DPI) return null;
        return String.valueOf(numeric);
    }

    static List<Integer> options(int systemDpi, int effective) {
        List<Integer> options = new ArrayList<>();
        for (int preset : PRESETS) {
            // With the system dpi unknown every preset is listed; otherwise the system dpi itself
            // drops out, since effective returns 0 for it.
            if (systemDpi <= 0 || effective(String.valueOf(preset), systemDpi) == preset) {
                options.add(preset);
            }
        }
        if (effective > 0 && !options.contains(effective)) {
            int index = 0;
            while (index < options.size() && options.get(index) < effective) index++;
            // Inserted at its sorted position.
            options.add(index, effective);
        }
        return options;
    }

    /**
     * For example 240, 320, 1080, 1920 gives "240 dpi · 75% · web 720×1280".
     */
    static String describe(int density, int systemDpi, int framePxWidth, int framePxHeight) {
        StringBuilder label = new StringBuilder().append(density).append(" dpi");
        if (systemDpi > 0 && density != systemDpi) {
            label.append(" · ").append(Math.round(density * 100f / systemDpi)).append('%');
        }
        if (framePxWidth > 0 && framePxHeight > 0) {
            label.append(" · web ")
                    .append(cssPx(framePxWidth, density))
                    .append('×')
                    .append(cssPx(framePxHeight, density));
        }
        return label.toString();
    }

    static String describeSystem(int systemDpi, int framePxWidth, int framePxHeight) {
        if (systemDpi <= 0) return "System default · 跟随系统";
        return "System default · 跟随系统 (" + describe(systemDpi, systemDpi, framePxWidth, framePxHeight) + ")";
    }

    static String formatSafe(String value) {
        // Doubles each % so the text can be used as a format string.
        return value == null ? null : value.replace("%", "%%");
    }

    static String logLine(String message, String modelValue, int systemDpi, int target) {
        // Locale.US keeps a dot as the decimal separator in the scale.
        return String.format(
                Locale.US,
                "%s raw=%s system=%d target=%d scale=%.4f",
                message,
                modelValue == null ? "null" : "\"" + modelValue + "\"",
                systemDpi,
                target,
                scale(target, systemDpi));
    }
}
