/*
 * Stand-in for SystemUI's CentralSurfacesImpl$5 (SystemUI is not rebuilt here), the status bar's
 * auto-hide element: hide() is called when a transiently shown status bar hides again.
 */
package com.android.systemui.statusbar.phone;

public class CentralSurfacesImpl$5 {
    public void hide() {
    }
}
