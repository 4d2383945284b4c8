/*
 * Stand-in for SystemUI's IndicationEventType (SystemUI is not rebuilt here): the lockscreen
 * indication kinds that the module adds.
 */
package com.android.systemui.statusbar;

public enum IndicationEventType {
    BATTERY, BATTERY_RESTING
}
