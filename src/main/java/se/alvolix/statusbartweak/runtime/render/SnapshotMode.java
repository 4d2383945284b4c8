/*
 * Four kinds of snapshot: plain view, status chip, notification drawable, app icon.
 */
package se.alvolix.statusbartweak.runtime.render;

enum SnapshotMode
{
    VIEW,
    STATUS_CHIP,
    NOTIFICATION_DRAWABLE,
    APP_ICON
}
