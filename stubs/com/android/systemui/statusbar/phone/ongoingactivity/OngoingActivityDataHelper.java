/*
 * Stand-in for SystemUI's OngoingActivityDataHelper (SystemUI is not rebuilt here), a Kotlin object
 * there: the ongoing activities and the list of those shown as status chips.
 */
package com.android.systemui.statusbar.phone.ongoingactivity;

import com.android.systemui.StandInSystemUi;
import com.android.systemui.statusbar.NotificationLockscreenUserManager;

import java.util.ArrayList;

public final class OngoingActivityDataHelper {
    public static final OngoingActivityDataHelper INSTANCE = new OngoingActivityDataHelper();
    public static final ArrayList<OngoingActivityData> sOngoingActivities = new ArrayList<>();
    public static final ArrayList<OngoingActivityData> mOngoingActivityLists = new ArrayList<>();

    private OngoingActivityDataHelper() {
    }

    /** Rebuilds the shown list from the ongoing activities that shouldHide keeps. */
    public static void updateOngoingList(NotificationLockscreenUserManager userManager) {
        mOngoingActivityLists.clear();
        for (OngoingActivityData data : sOngoingActivities) {
            if (!(Boolean) StandInSystemUi.call(INSTANCE, "shouldHide", userManager, data)) {
                mOngoingActivityLists.add(data);
            }
        }
    }

    /** SystemUI's own rule here hides nothing. */
    public boolean shouldHide(NotificationLockscreenUserManager userManager, OngoingActivityData data) {
        return false;
    }
}
