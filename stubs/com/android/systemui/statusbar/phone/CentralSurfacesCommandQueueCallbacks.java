/*
 * Stand-in for SystemUI's CentralSurfacesCommandQueueCallbacks (SystemUI is not rebuilt here): the
 * receiver of the suppress-ambient-display request.
 */
package com.android.systemui.statusbar.phone;

public class CentralSurfacesCommandQueueCallbacks {
    public boolean mAmbientDisplaySuppressed;

    public void suppressAmbientDisplay(boolean suppress) {
        mAmbientDisplaySuppressed = suppress;
    }
}
