/*
 * Stand-in for SystemUI's KeyguardStateControllerImpl (SystemUI is not rebuilt here): it is told when
 * the keyguard starts going away.
 */
package com.android.systemui.statusbar.policy;

public class KeyguardStateControllerImpl {
    private boolean mKeyguardGoingAway;

    public void notifyKeyguardGoingAway(boolean keyguardGoingAway) {
        mKeyguardGoingAway = keyguardGoingAway;
    }
}
