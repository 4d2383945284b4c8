/*
 * Stand-in for SystemUI's SecLsScrimControlHelper (SystemUI is not rebuilt here): the switch that
 * blacks out the front scrim.
 */
package com.android.systemui.statusbar.phone;

public class SecLsScrimControlHelper {
    public boolean mFrontScrimBlack;

    public void setFrontScrimToBlack(boolean black) {
        mFrontScrimBlack = black;
    }
}
