/*
 * Stand-in for SystemUI's Clock view (SystemUI is not rebuilt here): a TextView showing the time,
 * updated when attached and on each update call.
 */
package com.android.systemui.statusbar.policy;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import com.android.systemui.StandInSystemUi;

public class Clock extends TextView {
    public Clock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        StandInSystemUi.call(this, "updateClock");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    final void updateClock() {
        setText(DateFormat.getTimeFormat(getContext()).format(System.currentTimeMillis()));
    }
}
