/*
 * Stand-in for SystemUI's NotificationIconContainer (SystemUI is not rebuilt here): it lays its
 * notification icons out in a row and folds every icon from the first overflowing one on into the
 * overflow (here: hides it). An icon overflows once its index reaches the static icon limit.
 */
package com.android.systemui.statusbar.phone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.android.systemui.StandInSystemUi;

public class NotificationIconContainer extends FrameLayout {
    private int mMaxStaticIcons = 4;
    private boolean mOnKeyguardStatusBar;
    /** Index of the first icon in the overflow, -1 while every icon shows. */
    private int mFirstOverflowIndex = -1;

    public NotificationIconContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = getPaddingStart();
        for (int i = 0; i < getChildCount(); i++) {
            View icon = getChildAt(i);
            icon.layout(x, 0, x + icon.getMeasuredWidth(), icon.getMeasuredHeight());
            x += icon.getMeasuredWidth();
        }
        StandInSystemUi.call(this, "calculateIconXTranslations");
        applyIconStates();
    }

    public void calculateIconXTranslations() {
        mFirstOverflowIndex = -1;
        for (int i = 0; i < getChildCount() && mFirstOverflowIndex == -1; i++) {
            if ((Boolean) StandInSystemUi.call(this, "shouldForceOverflow", i, -1, 1f, mMaxStaticIcons)) {
                mFirstOverflowIndex = i;
            }
        }
    }

    private boolean shouldForceOverflow(int i, int speedBumpIndex, float iconAppearAmount,
            int maxVisibleIcons) {
        return speedBumpIndex != -1 && i >= speedBumpIndex && iconAppearAmount > 0f
                || i >= maxVisibleIcons;
    }

    public void applyIconStates() {
        for (int i = 0; i < getChildCount(); i++) {
            boolean shown = mFirstOverflowIndex == -1 || i < mFirstOverflowIndex;
            getChildAt(i).setVisibility(shown ? VISIBLE : INVISIBLE);
        }
    }
}
