/*
 * Stand-in for SystemUI's NotificationShadeWindowView (SystemUI is not rebuilt here): the root of
 * the notification shade window, which holds the drawer's clock and date.
 */
package com.android.systemui.shade;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NotificationShadeWindowView extends FrameLayout {
    public NotificationShadeWindowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
