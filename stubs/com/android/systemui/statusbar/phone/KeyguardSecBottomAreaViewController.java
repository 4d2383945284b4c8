/*
 * Stand-in for SystemUI's KeyguardSecBottomAreaViewController (SystemUI is not rebuilt here): the
 * holder of the keyguard bottom area view.
 */
package com.android.systemui.statusbar.phone;

public class KeyguardSecBottomAreaViewController {
    private final KeyguardSecBottomAreaView mView;

    public KeyguardSecBottomAreaViewController(KeyguardSecBottomAreaView view) {
        mView = view;
    }

    public KeyguardSecBottomAreaView getView() {
        return mView;
    }
}
