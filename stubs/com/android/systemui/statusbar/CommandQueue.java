/*
 * Stand-in for SystemUI's CommandQueue (SystemUI is not rebuilt here): the calls system_server makes
 * into SystemUI about the system bars. SystemUI's own callbacks are left out, so they do nothing.
 */
package com.android.systemui.statusbar;

import com.android.internal.statusbar.LetterboxDetails;
import com.android.internal.view.AppearanceRegion;

public class CommandQueue {
    public void onSystemBarAttributesChanged(int displayId, int appearance,
            AppearanceRegion[] appearanceRegions, boolean navbarColorManagedByIme, int behavior,
            int requestedVisibleTypes, String packageName, LetterboxDetails[] letterboxDetails) {
    }

    public void showTransient(int displayId, int types, boolean isGestureOnSystemBar) {
    }

    public void abortTransient(int displayId, int types) {
    }

    public void suppressAmbientDisplay(boolean suppress) {
    }
}
