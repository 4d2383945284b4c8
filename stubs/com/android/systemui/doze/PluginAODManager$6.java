/*
 * Stand-in for SystemUI's PluginAODManager$6 (SystemUI is not rebuilt here), an anonymous class
 * there, here a class of that name: the callback through which the AOD plugin hands over its bottom
 * view.
 */
package com.android.systemui.doze;

import android.view.View;
import android.widget.FrameLayout;

public class PluginAODManager$6 {
    final PluginAODManager this$0;

    PluginAODManager$6(PluginAODManager manager) {
        this$0 = manager;
    }

    /** Puts the plugin's view into the doze bottom area, in place of the one before. */
    public void setBottomArea(View view) {
        FrameLayout area = this$0.mPanelViewControllerLazy.get()
                .mKeyguardSecBottomAreaViewController.getView().getBottomDozeArea();
        area.removeAllViews();
        if (view != null) {
            area.addView(view);
        }
    }
}
