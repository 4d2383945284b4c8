/*
 * Static helpers that read the current battery state from the sticky ACTION_BATTERY_CHANGED
 * broadcast, plus typed reflective field reads. Each helper returns null or the given default when
 * the value is missing or has the wrong type.
 */
package se.alvolix.statusbartweak.runtime.features.misc;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import se.alvolix.statusbartweak.runtime.hooks.ReflectionSupport;
import se.alvolix.statusbartweak.runtime.settings.BroadcastReceiverSupport;

final class BatteryStatusAccess {
    private BatteryStatusAccess() {
    }

    static BatteryState getCurrentBatteryState(Context context) {
        if (context == null) {
            return null;
        }
        IntentFilter filter = BroadcastReceiverSupport.filter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryIntent = BroadcastReceiverSupport.readExportedSticky(context, filter);
        if (batteryIntent == null) {
            return null;
        }
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // A missing level (default -1) or a non-positive scale yields null rather than a bogus or
        // divide-by-zero percentage.
        if (level < 0 || scale <= 0) {
            return null;
        }
        // Scales the raw level to 0–100 when scale is in range; for example, level 150 with scale
        // 200 gives 75, and level 7 with scale 8 gives 88.
        int percent = Math.round((level * 100.0f) / scale);
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A charging or full status counts as plugged even when EXTRA_PLUGGED reports 0.
        boolean plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
                || status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
        // A 100% reading counts as charged even while unplugged, so callers that skip charged
        // states also hide a full unplugged battery.
        boolean charged = status == BatteryManager.BATTERY_STATUS_FULL || percent >= 100;
        return new BatteryState(percent, plugged, charged);
    }

    static Context getContextField(Object target, String fieldName) {
        Object value = ReflectionSupport.getFieldValue(target, fieldName);
        return value instanceof Context ? (Context) value : null;
    }

    static boolean getBooleanField(Object target, String fieldName, boolean defaultValue) {
        Object value = ReflectionSupport.getFieldValue(target, fieldName);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    static Object getObjectField(Object target, String fieldName) {
        return ReflectionSupport.getFieldValue(target, fieldName);
    }

    /**
     * level holds the rounded percentage computed above, not the raw EXTRA_LEVEL value.
     */
    record BatteryState(int level, boolean plugged, boolean charged) {
    }
}
