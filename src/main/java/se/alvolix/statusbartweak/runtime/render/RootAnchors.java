/*
 * Immutable bundle of the views that rendering anchors to, with a check that the required ones are
 * still attached to a window and a copy method that replaces only the carrier view.
 */
package se.alvolix.statusbartweak.runtime.render;

import android.view.View;
import android.widget.TextView;

final class RootAnchors
{
    final View clockContainer;
    final TextView clockView;
    final View statusRoot;
    final View statusEndContent;
    final View statusIcons;
    final View battery;
    final View notificationRoot;
    final TextView carrierView;

    RootAnchors(View clockContainer, TextView clockView, View statusRoot, View statusEndContent,
            View statusIcons, View battery, View notificationRoot, TextView carrierView) {
        this.clockContainer = clockContainer;
        this.clockView = clockView;
        this.statusRoot = statusRoot;
        this.statusEndContent = statusEndContent;
        this.statusIcons = statusIcons;
        this.battery = battery;
        this.notificationRoot = notificationRoot;
        this.carrierView = carrierView;
    }

    /**
     * statusRoot, battery and notificationRoot must be attached. clockContainer is checked only
     * when present. clockView, statusEndContent, statusIcons and carrierView are not checked at
     * all.
     */
    boolean isUsable() {
        return isAttached(statusRoot)
                && isAttached(battery)
                && isAttached(notificationRoot)
                && (clockContainer == null || isAttached(clockContainer));
    }

    /**
     * Returns a new instance because every field is final; all other anchors are shared by
     * reference with this one.
     */
    RootAnchors withCarrierView(TextView newCarrierView) {
        return new RootAnchors(
                clockContainer,
                clockView,
                statusRoot,
                statusEndContent,
                statusIcons,
                battery,
                notificationRoot,
                newCarrierView);
    }

    private static boolean isAttached(View view) {
        return view != null && view.isAttachedToWindow();
    }
}
