/*
 * Stand-in for SystemUI's resource ids: only the view ids whose entry names the module looks for.
 * They lie in a package id of their own (0x7e), apart from the app's ids; StandInSystemUi's context
 * names them.
 */
package com.android.systemui;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int status_bar = 0x7e0b0001;
        public static final int status_bar_contents = 0x7e0b0002;
        public static final int clock = 0x7e0b0003;
        public static final int notification_icon_area = 0x7e0b0004;
        public static final int notificationIcons = 0x7e0b0005;
        public static final int date = 0x7e0b0006;
        public static final int system_icon_area = 0x7e0b0007;
        public static final int statusIcons = 0x7e0b0008;
        public static final int battery = 0x7e0b0009;

        private id() {
        }
    }
}
