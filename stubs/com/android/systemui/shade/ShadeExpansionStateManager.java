/*
 * Stand-in for SystemUI's ShadeExpansionStateManager (SystemUI is not rebuilt here): it is told how
 * far the notification drawer is pulled down, from 0 (closed) to 1 (open).
 */
package com.android.systemui.shade;

public class ShadeExpansionStateManager {
    private float fraction;
    private boolean expanded;
    private boolean tracking;

    public void onPanelExpansionChanged(float fraction, boolean expanded, boolean tracking) {
        this.fraction = fraction;
        this.expanded = expanded;
        this.tracking = tracking;
    }
}
