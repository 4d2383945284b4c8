/*
 * Stand-in for SystemUI's NotifCollection (SystemUI is not rebuilt here): the set of posted
 * notifications, keyed by notification key. A post adds an entry or updates the one of that key.
 */
package com.android.systemui.statusbar.notification.collection;

import android.service.notification.StatusBarNotification;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class NotifCollection {
    private final Map<String, NotificationEntry> mNotificationSet = new LinkedHashMap<>();

    public Collection<NotificationEntry> getAllNotifs() {
        return Collections.unmodifiableCollection(mNotificationSet.values());
    }

    public void postNotification(StatusBarNotification sbn) {
        NotificationEntry entry = mNotificationSet.get(sbn.getKey());
        if (entry == null) {
            mNotificationSet.put(sbn.getKey(), new NotificationEntry(sbn));
        } else {
            entry.setSbn(sbn);
        }
    }
}
