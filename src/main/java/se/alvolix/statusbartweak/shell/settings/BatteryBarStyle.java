/*
 * Stores battery bar colour thresholds as a set of pipe-separated strings in SharedPreferences. It
 * combines them with default discharge and charge expressions to get a colour for the current
 * battery level and charging state. Colour expressions are validated and evaluated through
 * ColourExpressionSupport. resolveCurrentColor reads SbtSettings and a fresh battery snapshot on
 * every call, then defers to resolveColor, which picks the first threshold whose percent is at or
 * above the level. decodeThresholds sorts by percent, and that ascending order is what makes the
 * first match the tightest band.
 */
package se.alvolix.statusbartweak.shell.settings;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.BatteryManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Battery bar colour settings: level thresholds and colour resolution for the current battery state.
 */
public final class BatteryBarStyle {

    /**
     * Marker stored in a threshold's charge slot meaning the default charge expression applies; it
     * is kept verbatim instead of being validated as a colour.
     */
    public static final String THRESHOLD_CHARGE_USE_DEFAULT = "@default_charge";

    private BatteryBarStyle() {}

    /**
     * One level band: percent is clamped to 1..100, the discharge colour is a validated expression
     * or empty, and the charge colour is empty, the default marker, or a validated expression.
     */
    public static final class Threshold {
        public final int percent;
        public final String dischargeColor;
        public final String chargeColor;

        public Threshold(int percent, String dischargeColor, String chargeColor) {
            this.percent = clampPercent(percent);
            this.dischargeColor = normalizeColor(dischargeColor);
            this.chargeColor = normalizeThresholdChargeColor(chargeColor);
        }
    }

    public static String normalizeColor(String value) {
        return ColourExpressionSupport.normaliseExpression(value, true);
    }

    /**
     * Evaluates value with fallback serving both as the current colour and as the result for an
     * empty or rejected expression.
     */
    public static int parseColorOrDefault(String value, int fallback) {
        return ColourExpressionSupport.resolveColor(value, fallback, fallback, true);
    }

    /**
     * Null or blank stays empty, which resolveColor reads as no charge colour for this threshold;
     * any other value that fails validation also becomes empty.
     */
    public static String normalizeThresholdChargeColor(String value) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        if (THRESHOLD_CHARGE_USE_DEFAULT.equals(trimmed)) {
            return THRESHOLD_CHARGE_USE_DEFAULT;
        }
        return normalizeColor(trimmed);
    }

    public static boolean isThresholdChargeDefault(String value) {
        return THRESHOLD_CHARGE_USE_DEFAULT.equals(value);
    }

    /**
     * The expression's own parsed value, or white when it cannot be parsed, serves as the current
     * colour here; the three-argument overload parses it again as the fallback.
     */
    public static String resolveCurrentColorHex(Context context, String expression) {
        int parsedExpression = parseColorOrDefault(expression, Color.WHITE);
        return resolveCurrentColorHex(context, parsedExpression, expression);
    }

    /**
     * Here the parsed expression (white on failure) is only the fallback, while currentColor is
     * handed to expressions as the current colour.
     */
    public static String resolveCurrentColorHex(Context context, int currentColor, String expression) {
        int parsedExpression = parseColorOrDefault(expression, Color.WHITE);
        int color = resolveCurrentColor(context, currentColor, parsedExpression);
        // Opaque colours print as six hex digits, others with alpha first: 0xFF112233 gives
        // #112233 and 0x80112233 gives #80112233.
        return Color.alpha(color) >= 255
                ? String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF)
                : String.format(Locale.ROOT, "#%08X", color);
    }

    public static ArrayList<Threshold> decodeThresholds(Collection<String> encoded) {
        ArrayList<Threshold> thresholds = new ArrayList<>();
        if (encoded == null) {
            return thresholds;
        }
        for (String entry : encoded) {
            if (entry == null) {
                continue;
            }
            // The -1 limit keeps trailing empty fields, so an entry ending in '|' still splits
            // into three parts with an empty charge field.
            String[] parts = entry.split("\\|", -1);
            // An entry needs at least a percent and a discharge field; malformed entries,
            // unparsable percents and invalid discharge colours are skipped silently.
            if (parts.length < 2) {
                continue;
            }
            int percent;
            try {
                percent = Integer.parseInt(parts[0].trim());
            } catch (NumberFormatException e) {
                continue;
            }
            String discharge = parts.length > 1 ? Uri.decode(parts[1]) : "";
            String charge = parts.length > 2 ? Uri.decode(parts[2]) : "";
            String normalizedDischarge = normalizeColor(discharge);
            if (normalizedDischarge.isEmpty()) {
                continue;
            }
            thresholds.add(new Threshold(percent, normalizedDischarge, charge));
        }
        // Sorting is required because resolveColor takes the first threshold at or above the
        // level.
        sortThresholds(thresholds);
        return thresholds;
    }

    public static ArrayList<Threshold> loadThresholds(SharedPreferences prefs, String key) {
        if (prefs == null || key == null || key.isEmpty()) {
            return new ArrayList<Threshold>();
        }
        return decodeThresholds(prefs.getStringSet(key, Collections.<String>emptySet()));
    }

    /**
     * Writes each threshold as percent|discharge|charge with both colours URI-encoded, so a
     * literal '|' inside an expression cannot break the split in decodeThresholds.
     */
    public static ArrayList<String> encodeThresholds(List<Threshold> thresholds) {
        ArrayList<String> encoded = new ArrayList<>();
        if (thresholds == null) {
            return encoded;
        }
        for (Threshold threshold : thresholds) {
            if (threshold == null) {
                continue;
            }
            String discharge = normalizeColor(threshold.dischargeColor);
            if (discharge.isEmpty()) {
                continue;
            }
            String charge = normalizeThresholdChargeColor(threshold.chargeColor);
            encoded.add(clampPercent(threshold.percent)
                    + "|"
                    + Uri.encode(discharge)
                    + "|"
                    + Uri.encode(charge));
        }
        // This is a plain string sort, so an entry starting '100|' precedes one starting '20|';
        // decodeThresholds restores numeric order on read.
        Collections.sort(encoded);
        return encoded;
    }

    public static void sortThresholds(List<Threshold> thresholds) {
        if (thresholds == null) {
            return;
        }
        Collections.sort(thresholds, Comparator.comparingInt(a -> a.percent));
    }

    /**
     * With thresholds 20 and 50 sorted ascending and level 35, the 20 band is skipped because 35 >
     * 20 and the 50 band supplies the colours; a level above every threshold keeps the defaults.
     */
    public static int resolveColor(
            int level,
            boolean charging,
            String defaultDischarge,
            String defaultCharge,
            List<Threshold> thresholds,
            int currentColor,
            int fallbackColor) {
        String discharge = normalizeColor(defaultDischarge);
        String charge = normalizeColor(defaultCharge);
        // A negative level means the battery state is unknown, so only the defaults are used.
        if (thresholds != null && level >= 0) {
            for (Threshold threshold : thresholds) {
                if (threshold == null || level > threshold.percent) {
                    continue;
                }
                discharge = normalizeColor(threshold.dischargeColor);
                String thresholdCharge = normalizeThresholdChargeColor(threshold.chargeColor);
                // The default marker borrows the default charge expression, while an empty
                // threshold charge leaves charge empty so charging falls through to this
                // threshold's discharge colour.
                charge = isThresholdChargeDefault(thresholdCharge)
                        ? normalizeColor(defaultCharge)
                        : thresholdCharge;
                break;
            }
        }

        // Charging prefers the charge expression; when neither charge nor discharge expression is
        // available, fallbackColor is returned.
        if (charging && !charge.isEmpty()) {
            return ColourExpressionSupport.resolveColor(charge, currentColor, fallbackColor, true);
        }
        if (!discharge.isEmpty()) {
            return ColourExpressionSupport.resolveColor(discharge, currentColor, fallbackColor, true);
        }
        return fallbackColor;
    }

    public static int resolveCurrentColor(Context context, int currentColor) {
        return resolveCurrentColor(context, currentColor, currentColor);
    }

    /**
     * Without a context neither settings nor battery state can be read, so fallbackColor is
     * returned unchanged.
     */
    public static int resolveCurrentColor(Context context, int currentColor, int fallbackColor) {
        if (context == null) {
            return fallbackColor;
        }
        SbtSettings settings = SbtSettings.from(context);
        BatterySnapshot battery = resolveBatterySnapshot(context);
        return resolveColor(
                battery.level,
                battery.charging,
                settings.batteryBarDefaultDischargeColor,
                settings.batteryBarDefaultChargeColor,
                settings.batteryBarThresholds,
                currentColor,
                fallbackColor);
    }

    /**
     * Reads the sticky battery broadcast first and uses BatteryManager only when no sticky intent
     * comes back or registration throws.
     */
    private static BatterySnapshot resolveBatterySnapshot(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent sticky = null;
        try {
            // A null receiver registers nothing and just returns the last sticky broadcast, or
            // null if there is none.
            sticky = context.registerReceiver(null, filter, Context.RECEIVER_EXPORTED);
        } catch (Throwable ignored) {
        }
        if (sticky != null) {
            int level = sticky.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = sticky.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Raw level is scaled to a percentage: level 45 on scale 50 gives round(90.0) = 90; a
            // missing level or non-positive scale gives -1.
            int percent = level >= 0 && scale > 0 ? Math.round(level * 100f / scale) : -1;
            int status = sticky.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int plugged = sticky.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            // Being plugged in counts as charging whatever the status says, and a full battery
            // also counts as charging.
            boolean charging = plugged != 0
                    || status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;
            return new BatterySnapshot(percent, charging);
        }

        // If the service is missing the level becomes -1, which makes resolveColor ignore
        // thresholds.
        BatteryManager bm = context.getSystemService(BatteryManager.class);
        int percent = bm != null ? bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) : -1;
        boolean charging = bm != null && bm.isCharging();
        return new BatterySnapshot(percent, charging);
    }

    /**
     * 0 becomes 1 and 150 becomes 100, so every stored threshold percent falls in 1..100.
     */
    public static int clampPercent(int value) {
        return Math.max(1, Math.min(100, value));
    }

    private static final class BatterySnapshot {
        final int level;
        final boolean charging;

        BatterySnapshot(int level, boolean charging) {
            this.level = level;
            this.charging = charging;
        }
    }
}
