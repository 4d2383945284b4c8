/*
 * Immutable key for a scene that pairs a surface mode with a notification display style;
 * ModeStateRepository uses its equality to detect scene changes. The compact constructor requires
 * unlocked keys to use NONE and lock screen and AOD keys to use any other style, so any key that
 * is built successfully is valid.
 */
package se.alvolix.statusbartweak.runtime.mode;

import java.util.Objects;

public record SceneKey(SurfaceMode surfaceMode, NotificationDisplayStyle notificationDisplayStyle) {
    public SceneKey {
        // A null component throws NullPointerException, with the component name as the message.
        surfaceMode = Objects.requireNonNull(surfaceMode, "surfaceMode");
        notificationDisplayStyle = Objects.requireNonNull(notificationDisplayStyle, "notificationDisplayStyle");
        if (surfaceMode == SurfaceMode.UNLOCKED && notificationDisplayStyle != NotificationDisplayStyle.NONE) {
            throw new IllegalArgumentException("Unlocked scenes must use NotificationDisplayStyle.NONE");
        }
        if (surfaceMode != SurfaceMode.UNLOCKED && notificationDisplayStyle == NotificationDisplayStyle.NONE) {
            throw new IllegalArgumentException("Lockscreen/AOD scenes cannot use NotificationDisplayStyle.NONE");
        }
    }

    public static SceneKey unlocked() {
        return new SceneKey(SurfaceMode.UNLOCKED, NotificationDisplayStyle.NONE);
    }

    public static SceneKey lockscreen(NotificationDisplayStyle notificationDisplayStyle) {
        // The style is checked before the constructor runs, so a null style gives
        // IllegalArgumentException rather than NullPointerException.
        return new SceneKey(SurfaceMode.LOCKSCREEN, requireStyle(notificationDisplayStyle));
    }

    public static SceneKey aod(NotificationDisplayStyle notificationDisplayStyle) {
        return new SceneKey(SurfaceMode.AOD, requireStyle(notificationDisplayStyle));
    }

    public boolean isUnlocked() {
        return surfaceMode == SurfaceMode.UNLOCKED;
    }

    public boolean isLockscreen() {
        return surfaceMode == SurfaceMode.LOCKSCREEN;
    }

    public boolean isAod() {
        return surfaceMode == SurfaceMode.AOD;
    }

    private static NotificationDisplayStyle requireStyle(NotificationDisplayStyle style) {
        if (style == null || style == NotificationDisplayStyle.NONE) {
            throw new IllegalArgumentException("A non-NONE notification display style is required");
        }
        return style;
    }
}
