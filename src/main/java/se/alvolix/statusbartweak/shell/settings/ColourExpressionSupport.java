/*
 * Adapts ClockColorResolver, set up with its battery bar options, for settings code: expressions
 * are trimmed and a single top-level '|' is rewritten as ' ; ' before being validated or
 * evaluated. An IllegalArgumentException from the resolver is caught and turned into an empty
 * string or the supplied fallback colour.
 */
package se.alvolix.statusbartweak.shell.settings;

import android.graphics.Color;

import java.util.Locale;

import se.alvolix.statusbartweak.runtime.features.clock.ClockColorResolver;

public final class ColourExpressionSupport {

    private static final ClockColorResolver RESOLVER = new ClockColorResolver();
    private static final ClockColorResolver.Options OPTIONS = ClockColorResolver.Options.batteryBar();

    private ColourExpressionSupport() {}

    /**
     * An expression is accepted only if it resolves with both white and black as the current
     * colour; the returned string is the rewritten form, so 'a | b' is saved as 'a ; b'.
     */
    public static String normaliseExpression(String raw, boolean allowWhitespace) {
        String trimmed = normaliseSeparators(raw);
        if (trimmed.isEmpty()) {
            return "";
        }
        try {
            RESOLVER.resolveColor(null, trimmed, Color.WHITE, Color.WHITE, OPTIONS);
            RESOLVER.resolveColor(null, trimmed, Color.BLACK, Color.WHITE, OPTIONS);
            return trimmed;
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * flow is passed to the resolver as the current colour; an empty or rejected expression yields
     * fallback.
     */
    public static int resolveColor(String expression, int flow, int fallback, boolean allowWhitespace) {
        String trimmed = normaliseSeparators(expression);
        if (trimmed.isEmpty()) {
            return fallback;
        }
        try {
            return RESOLVER.resolveColor(null, trimmed, flow, fallback, OPTIONS);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    public static String resolveColorHex(String expression, int flow, int fallback, boolean allowWhitespace) {
        String trimmed = normaliseSeparators(expression);
        if (trimmed.isEmpty()) {
            return hexFor(fallback);
        }
        try {
            return RESOLVER.resolveColorHex(null, trimmed, flow, fallback, OPTIONS);
        } catch (IllegalArgumentException e) {
            return hexFor(fallback);
        }
    }

    /**
     * Only a single '|' outside brackets is rewritten: 'a | b' becomes 'a ; b', while 'a|b|c' and
     * '[a|b]' stay as they are.
     */
    private static String normaliseSeparators(String raw) {
        String trimmed = raw != null ? raw.trim() : "";
        if (trimmed.isEmpty()) {
            return "";
        }
        int pipe = findTopLevelPipe(trimmed);
        if (pipe < 0) {
            return trimmed;
        }
        String discharge = trimmed.substring(0, pipe).trim();
        String charge = trimmed.substring(pipe + 1).trim();
        return discharge + " ; " + charge;
    }

    /**
     * Brackets do not nest here, since any ']' closes the bracketed part. Returns the index of the
     * one top-level '|', or -1 when there is none or more than one.
     */
    private static int findTopLevelPipe(String value) {
        int depth = 0;
        int separator = -1;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (depth != 0) {
                if (ch == ']') {
                    depth = 0;
                }
                continue;
            }
            if (ch == '[') {
                depth = 1;
                continue;
            }
            if (ch == '|') {
                if (separator >= 0) {
                    return -1;
                }
                separator = i;
            }
        }
        return separator;
    }

    /**
     * Same format as BatteryBarStyle's hex output: six digits when opaque, eight with alpha first
     * otherwise.
     */
    private static String hexFor(int color) {
        return Color.alpha(color) >= 255
                ? String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF)
                : String.format(Locale.ROOT, "#%08X", color);
    }
}
