/*
 * Stand-in for SystemUI's AODUi (SystemUI is not rebuilt here): its first anonymous class, AODUi$1,
 * is the callback told when always-on display is suppressed.
 */
package com.android.systemui.doze;

public class AODUi {
    public boolean mAlwaysOnSuppressed;

    public final Object mAlwaysOnSuppressedCallback = new Object() {
        public void onAlwaysOnSuppressedChanged(boolean suppressed) {
            mAlwaysOnSuppressed = suppressed;
        }
    };
}
