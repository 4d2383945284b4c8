/*
 * Holds the battery bar's position, alignment, thickness, edge offset and curve mode as one
 * immutable value, built either from global settings or from a per-scenario override string.
 * resolve uses an override only when the scenario's id is in the enabled set. decode falls back to
 * the global geometry entirely for a malformed string, and field by field for bad numbers. The
 * main constructor sanitizes every field, so unknown strings become defaults and sizes are
 * clamped.
 */
package se.alvolix.statusbartweak.shell.settings;

/**
 * Battery bar placement and size, from the global settings or a per-scenario override.
 */
public final class BatteryBarGeometry {
    public final String position;
    public final String alignment;
    public final int thicknessDp;
    public final int edgeOffsetDp;
    public final String curvedGeometryMode;

    /**
     * Uses a zero edge offset and turns curved geometry off.
     */
    public BatteryBarGeometry(String position, String alignment, int thicknessDp) {
        this(position, alignment, thicknessDp, 0, "off");
    }

    public BatteryBarGeometry(
            String position,
            String alignment,
            int thicknessDp,
            int edgeOffsetDp,
            String curvedGeometryMode) {
        this.position = sanitizePosition(position);
        this.alignment = sanitizeAlignment(alignment);
        // Thickness is clamped to 1–12 dp and edge offset to 0–64 dp; for example a thickness of
        // 20 becomes 12, and an offset of -5 becomes 0.
        this.thicknessDp = clamp(thicknessDp, 1, 12);
        this.edgeOffsetDp = clamp(edgeOffsetDp, 0, 64);
        this.curvedGeometryMode = sanitizeCurvedGeometryMode(curvedGeometryMode);
    }

    /**
     * Null settings gives top, ltr, 2 dp thickness, 0 offset and curve mode off.
     */
    public static BatteryBarGeometry global(SbtSettings settings) {
        if (settings == null) {
            return new BatteryBarGeometry("top", "ltr", 2);
        }
        return new BatteryBarGeometry(
                settings.batteryBarPosition,
                settings.batteryBarAlignment,
                settings.batteryBarThicknessDp,
                settings.batteryBarEdgeOffsetDp,
                settings.batteryBarCurvedGeometryMode
        );
    }

    public static BatteryBarGeometry resolve(SbtSettings settings, Scenario scenario) {
        BatteryBarGeometry global = global(settings);
        if (settings == null || scenario == null) {
            return global;
        }
        // An override is ignored unless its scenario is enabled; if no string is stored, get
        // returns null and decode returns the global geometry.
        if (!settings.batteryBarGeometryOverrideEnabledScenarios.contains(scenario.id)) {
            return global;
        }
        return decode(settings.batteryBarGeometryOverrides.get(scenario.id), global);
    }

    public static BatteryBarGeometry decode(String raw, BatteryBarGeometry fallback) {
        BatteryBarGeometry defaults = fallback != null ? fallback : global(null);
        if (raw == null || raw.isEmpty()) {
            return defaults;
        }
        // Expects exactly five pipe fields in encode order, and -1 keeps empty trailing fields.
        // Non-numeric sizes keep the fallback's values, so "bottom|center|x|4|length" uses the
        // fallback thickness.
        String[] parts = raw.split("\\|", -1);
        if (parts.length != 5) {
            return defaults;
        }
        return new BatteryBarGeometry(
                parts[0],
                parts[1],
                parseInt(parts[2], defaults.thicknessDp),
                parseInt(parts[3], defaults.edgeOffsetDp),
                parts[4]
        );
    }

    public String encode() {
        return position + "|"
                + alignment + "|"
                + thicknessDp + "|"
                + edgeOffsetDp + "|"
                + curvedGeometryMode;
    }

    /**
     * The scenario is dereferenced, so it must not be null.
     */
    public static String enabledKey(Scenario scenario) {
        return SbtSettings.batteryBarGeometryOverrideEnabledKey(scenario.id);
    }

    public static String valueKey(Scenario scenario) {
        return SbtSettings.batteryBarGeometryKey(scenario.id);
    }

    private static String sanitizePosition(String position) {
        return "bottom".equals(position) ? "bottom" : "top";
    }

    /**
     * Matching is case-sensitive: only the exact strings "rtl" and "center" are kept, and anything
     * else, including null, becomes ltr.
     */
    private static String sanitizeAlignment(String alignment) {
        if ("rtl".equals(alignment) || "center".equals(alignment)) {
            return alignment;
        }
        return "ltr";
    }

    private static String sanitizeCurvedGeometryMode(String mode) {
        return "length".equals(mode) ? "length" : "off";
    }

    private static int parseInt(String raw, int fallback) {
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Each id keys the override map and the enabled set, and is passed to SbtSettings to build
     * preference keys.
     */
    public enum Scenario {
        UNLOCKED_PORTRAIT("unlocked_portrait"),
        UNLOCKED_LANDSCAPE("unlocked_landscape"),
        TRANSPARENT_PORTRAIT("transparent_portrait"),
        TRANSPARENT_LANDSCAPE("transparent_landscape"),
        FULLSCREEN_PORTRAIT("fullscreen_portrait"),
        FULLSCREEN_LANDSCAPE("fullscreen_landscape"),
        LOCKSCREEN("lockscreen");

        public final String id;

        Scenario(String id) {
            this.id = id;
        }
    }
}
