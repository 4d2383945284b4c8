/*
 * Stand-in for SystemUI's PluginAODManager (SystemUI is not rebuilt here): the AOD plugin, the doze
 * flag, the lazy panel controller through which the doze bottom area is reached, and the
 * bottom-area callback.
 */
package com.android.systemui.doze;

import com.android.systemui.shade.NotificationPanelViewController;

import java.util.function.Supplier;

public class PluginAODManager {
    public final Supplier<NotificationPanelViewController> mPanelViewControllerLazy;
    public final PluginAODManager$6 mBottomAreaCallback = new PluginAODManager$6(this);
    public Object mAODPlugin;
    public boolean mIsDozing;

    public PluginAODManager(NotificationPanelViewController panelViewController) {
        mPanelViewControllerLazy = () -> panelViewController;
    }

    public void setAODPlugin(Object plugin) {
        mAODPlugin = plugin;
    }

    public void setIsDozing(boolean dozing) {
        mIsDozing = dozing;
    }
}
