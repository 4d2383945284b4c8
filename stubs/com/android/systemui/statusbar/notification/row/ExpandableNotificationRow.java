/*
 * Stand-in for SystemUI's ExpandableNotificationRow (SystemUI is not rebuilt here): the view of one
 * notification in the notification stack, bound to its entry.
 */
package com.android.systemui.statusbar.notification.row;

import android.content.Context;
import android.widget.FrameLayout;

import com.android.systemui.statusbar.notification.collection.NotificationEntry;

public class ExpandableNotificationRow extends FrameLayout {
    private final NotificationEntry mEntry;

    public ExpandableNotificationRow(Context context, NotificationEntry entry) {
        super(context);
        mEntry = entry;
    }

    public NotificationEntry getEntry() {
        return mEntry;
    }
}
