/*
 * Reads and writes the system setting lockscreen_minimizing_notification as a Style, where 0 is
 * cards, 1 is icons, 2 is dot, and anything else or an absent value is unknown. read queries
 * Settings.System and returns both the raw value and the mapped style in a State record. write
 * does not use the resolver; it runs the settings command under su and reports success only when
 * that process exits with 0.
 */
package se.alvolix.statusbartweak.shell.debug;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

public final class NotificationDisplayStyleSettings {
    private static final String KEY_LOCKSCREEN_MINIMIZING_NOTIFICATION = "lockscreen_minimizing_notification";

    public enum Style {
        UNKNOWN,
        CARDS,
        ICONS,
        DOT
    }

    private NotificationDisplayStyleSettings() {
    }

    public static State read(@Nullable Context context) {
        // A null context gives a null resolver, which leads to a null value and Style.UNKNOWN.
        ContentResolver resolver = context != null ? context.getContentResolver() : null;
        Integer value = getSystemInt(resolver, KEY_LOCKSCREEN_MINIMIZING_NOTIFICATION);
        return new State(value, styleFor(value));
    }

    public static boolean write(@Nullable Context context, @Nullable Style style) {
        // UNKNOWN has no system value to map to, so it is rejected instead of written.
        if (context == null || style == null || style == Style.UNKNOWN) {
            return false;
        }
        int value;
        switch (style) {
            case CARDS:
                value = 0;
                break;
            case ICONS:
                value = 1;
                break;
            case DOT:
                value = 2;
                break;
            // No constant reaches this branch today, but it keeps value definitely assigned for
            // the compiler.
            default:
                return false;
        }
        // For example, ICONS runs su -c "settings put system lockscreen_minimizing_notification
        // 1".
        return runRootCommand("settings put system lockscreen_minimizing_notification " + value);
    }

    private static Style styleFor(@Nullable Integer value) {
        if (value == null) {
            return Style.UNKNOWN;
        }
        switch (value) {
            case 0:
                return Style.CARDS;
            case 1:
                return Style.ICONS;
            case 2:
                return Style.DOT;
            default:
                return Style.UNKNOWN;
        }
    }

    @Nullable
    private static Integer getSystemInt(@Nullable ContentResolver resolver, @Nullable String key) {
        if (resolver == null || TextUtils.isEmpty(key)) {
            return null;
        }
        try {
            // This getInt overload has no default and throws when the key is absent; that case
            // maps to null and then UNKNOWN.
            return Settings.System.getInt(resolver, key);
        } catch (Settings.SettingNotFoundException ignored) {
            return null;
        }
    }

    private static boolean runRootCommand(@Nullable String command) {
        if (TextUtils.isEmpty(command)) {
            return false;
        }
        try {
            ProcessBuilder builder = new ProcessBuilder("su", "-c", command);
            // stderr is merged into stdout, so the process has a single output stream.
            builder.redirectErrorStream(true);
            Process process = builder.start();
            // Blocks the calling thread until su exits; if su cannot be started, an IOException is
            // thrown and false is returned.
            return process.waitFor() == 0;
        } catch (InterruptedException e) {
            // Restores the interrupt status that waitFor cleared when it threw.
            Thread.currentThread().interrupt();
            return false;
        } catch (IOException | SecurityException ignored) {
            return false;
        }
    }

    /**
     * Pairs the raw value with its style, so callers can tell an absent setting (null) from an
     * unrecognised number (non-null with UNKNOWN).
     */
    public record State(
            @Nullable Integer minimizingNotification,
            @NonNull Style style
    ) {
    }
}
