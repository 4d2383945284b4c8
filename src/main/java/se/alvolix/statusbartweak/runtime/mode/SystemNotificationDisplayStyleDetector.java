package se.alvolix.statusbartweak.runtime.mode;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

/**
 * Reads the system's lockscreen notification style, the same setting and mapping as the app's
 * NotificationDisplayStyleSettings: values 0, 1 and 2 of
 * Settings.System.lockscreen_minimizing_notification mean CARDS, ICONS and DOT.
 */
public final class SystemNotificationDisplayStyleDetector {
    private static final String KEY_LOCKSCREEN_MINIMIZING_NOTIFICATION = "lockscreen_minimizing_notification";

    private SystemNotificationDisplayStyleDetector() {
    }

    /**
     * Never returns null or NONE, since callers hand the result to the lockscreen and AOD scene
     * setters, which refuse both. A null context, an absent setting, an unknown value or a failed
     * read gives UNKNOWN.
     */
    public static NotificationDisplayStyle read(Context context) {
        ContentResolver resolver = context != null ? context.getContentResolver() : null;
        if (resolver == null) {
            return NotificationDisplayStyle.UNKNOWN;
        }
        try {
            switch (Settings.System.getInt(resolver, KEY_LOCKSCREEN_MINIMIZING_NOTIFICATION)) {
                case 0:
                    return NotificationDisplayStyle.CARDS;
                case 1:
                    return NotificationDisplayStyle.ICONS;
                case 2:
                    return NotificationDisplayStyle.DOT;
                default:
                    return NotificationDisplayStyle.UNKNOWN;
            }
        } catch (Settings.SettingNotFoundException | SecurityException ignored) {
            return NotificationDisplayStyle.UNKNOWN;
        }
    }
}
