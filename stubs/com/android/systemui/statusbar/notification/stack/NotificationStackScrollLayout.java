/*
 * Stand-in for SystemUI's NotificationStackScrollLayout (SystemUI is not rebuilt here): the stack of
 * notification rows in the shade, one row under the other, with the child callbacks SystemUI's
 * view declares.
 */
package com.android.systemui.statusbar.notification.stack;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class NotificationStackScrollLayout extends LinearLayout {
    public NotificationStackScrollLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
    }
}
