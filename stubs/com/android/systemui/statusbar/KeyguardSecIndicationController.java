/*
 * Stand-in for SystemUI's KeyguardSecIndicationController (SystemUI is not rebuilt here): the
 * lockscreen indications by kind, with the fields and methods that the module's hooks read and
 * call.
 */
package com.android.systemui.statusbar;

import android.content.Context;
import android.content.res.ColorStateList;

import java.util.EnumMap;
import java.util.Map;

public class KeyguardSecIndicationController {
    public final Context mContext;
    public boolean mDozing;
    public ColorStateList mInitialTextColorState;
    public final Map<IndicationEventType, CharSequence> mIndications = new EnumMap<>(IndicationEventType.class);

    public KeyguardSecIndicationController(Context context) {
        mContext = context;
    }

    /** Starts the indication set over; SystemUI's own initial indications are not played here. */
    public void addInitialIndication() {
        mIndications.clear();
    }

    public void addIndicationTimeout(IndicationEventType type, CharSequence text, ColorStateList color, boolean animate) {
        mIndications.put(type, text);
    }

    public void addIndication(IndicationEventType type, CharSequence text) {
        mIndications.put(type, text);
    }

    /** Told of each battery change. */
    public class SecKeyguardCallback {
        public void onRefreshBatteryInfo() {
        }
    }
}
