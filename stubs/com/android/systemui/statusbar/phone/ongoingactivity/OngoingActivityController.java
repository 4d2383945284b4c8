/*
 * Stand-in for SystemUI's OngoingActivityController (SystemUI is not rebuilt here): the status chip
 * container, shown while the list of chips has entries.
 */
package com.android.systemui.statusbar.phone.ongoingactivity;

import com.android.systemui.StandInSystemUi;
import com.android.systemui.statusbar.NotificationLockscreenUserManager;

import java.util.ArrayList;

public class OngoingActivityController {
    public final NotificationLockscreenUserManager userManager;
    public boolean mParentVisible;
    public final ArrayList<OngoingActivityData> mAdapterItems = new ArrayList<>();

    public OngoingActivityController(NotificationLockscreenUserManager userManager) {
        this.userManager = userManager;
    }

    public boolean shouldVisible() {
        return !OngoingActivityDataHelper.mOngoingActivityLists.isEmpty();
    }

    public void updateParentViewVisibility(boolean animate) {
        mParentVisible = (Boolean) StandInSystemUi.call(this, "shouldVisible");
    }

    public void updateAdapter() {
        mAdapterItems.clear();
        mAdapterItems.addAll(OngoingActivityDataHelper.mOngoingActivityLists);
    }
}
