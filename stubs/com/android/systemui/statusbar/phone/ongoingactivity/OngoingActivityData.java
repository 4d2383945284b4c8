/*
 * Stand-in for SystemUI's OngoingActivityData (SystemUI is not rebuilt here): one ongoing activity,
 * with the fields that the module reads to tell a chip's kind.
 */
package com.android.systemui.statusbar.phone.ongoingactivity;

public class OngoingActivityData {
    public final boolean mIsMediaOngoingData;
    public final String mPackageName;
    public final String mPrimaryInfo;
    public String mSecondaryInfo;
    public String mDescription;
    public String mExpandedChipText;

    public OngoingActivityData(String packageName, String primaryInfo, boolean media) {
        mPackageName = packageName;
        mPrimaryInfo = primaryInfo;
        mIsMediaOngoingData = media;
    }
}
