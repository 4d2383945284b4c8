/*
 * Stand-in for SystemUI's KeyguardSecBottomAreaView (SystemUI is not rebuilt here): the keyguard
 * bottom area with its doze area, a Kotlin lazy property there and here.
 */
package com.android.systemui.statusbar.phone;

import android.content.Context;
import android.widget.FrameLayout;

import kotlin.Lazy;
import kotlin.LazyKt;

public class KeyguardSecBottomAreaView extends FrameLayout {
    /** The doze area, made and added on first use. */
    public final Lazy<FrameLayout> bottomDozeArea$delegate = LazyKt.lazy(() -> {
        FrameLayout area = new FrameLayout(getContext());
        addView(area);
        return area;
    });

    public KeyguardSecBottomAreaView(Context context) {
        super(context);
    }

    public FrameLayout getBottomDozeArea() {
        return bottomDozeArea$delegate.getValue();
    }
}
