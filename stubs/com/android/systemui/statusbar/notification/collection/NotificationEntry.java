/*
 * Stand-in for SystemUI's NotificationEntry (SystemUI is not rebuilt here): one posted notification
 * as SystemUI's notification pipeline holds it.
 */
package com.android.systemui.statusbar.notification.collection;

import android.service.notification.StatusBarNotification;

public final class NotificationEntry {
    private StatusBarNotification mSbn;

    public NotificationEntry(StatusBarNotification sbn) {
        mSbn = sbn;
    }

    public String getKey() {
        return mSbn.getKey();
    }

    public StatusBarNotification getSbn() {
        return mSbn;
    }

    void setSbn(StatusBarNotification sbn) {
        mSbn = sbn;
    }
}
