/*
 * Stand-in for SystemUI's StatusBarStateControllerImpl (SystemUI is not rebuilt here): it holds the
 * status bar state (0 shade, 1 keyguard, 2 shade locked) and whether the device dozes.
 */
package com.android.systemui.statusbar;

import android.content.Context;

import com.android.systemui.StandInSystemUi;

public class StatusBarStateControllerImpl {
    private final Context mContext;
    private int mState;
    private boolean mIsDozing;
    private float mDozeAmount;

    public StatusBarStateControllerImpl(Context context) {
        mContext = context;
    }

    public boolean setState(int state) {
        if (mState == state) {
            return false;
        }
        mState = state;
        return true;
    }

    /** Entering or leaving doze moves the doze amount to 1 or 0. */
    public boolean setIsDozing(boolean isDozing) {
        if (mIsDozing == isDozing) {
            return false;
        }
        mIsDozing = isDozing;
        StandInSystemUi.call(this, "setDozeAmountInternal", isDozing ? 1f : 0f);
        return true;
    }

    private void setDozeAmountInternal(float dozeAmount) {
        mDozeAmount = dozeAmount;
    }
}
