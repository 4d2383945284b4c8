/*
 * Stand-in for SystemUI's NotificationPanelViewController (SystemUI is not rebuilt here): only the
 * link to the keyguard bottom area that the module follows.
 */
package com.android.systemui.shade;

import com.android.systemui.statusbar.phone.KeyguardSecBottomAreaViewController;

public class NotificationPanelViewController {
    public final KeyguardSecBottomAreaViewController mKeyguardSecBottomAreaViewController;

    public NotificationPanelViewController(KeyguardSecBottomAreaViewController bottomAreaViewController) {
        mKeyguardSecBottomAreaViewController = bottomAreaViewController;
    }
}
