/*
 * Notification styles a SceneKey carries: NONE marks unlocked and UNKNOWN an unresolved style.
 */
package se.alvolix.statusbartweak.runtime.mode;

public enum NotificationDisplayStyle {
    UNKNOWN,
    NONE,
    ICONS,
    CARDS,
    DOT
}
