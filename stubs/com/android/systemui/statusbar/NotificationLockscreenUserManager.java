/*
 * Stand-in for SystemUI's NotificationLockscreenUserManager (SystemUI is not rebuilt here): the
 * user manager that the ongoing-activity list is rebuilt for; the module only passes it on.
 */
package com.android.systemui.statusbar;

public class NotificationLockscreenUserManager {
}
