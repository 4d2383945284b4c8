/*
 * A DrawerLayout that clips what its children draw to a horizontal band between a left and a right
 * inset. MainActivity sets these from the window's bars and cutout on each layout pass, and
 * drawing is unchanged while both are zero.
 */
package se.alvolix.statusbartweak.shell.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.drawerlayout.widget.DrawerLayout;

public class SafeInsetDrawerLayout extends DrawerLayout {
    private int safeInsetLeft;
    private int safeInsetRight;

    public SafeInsetDrawerLayout(Context context) {
        super(context);
    }

    public SafeInsetDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SafeInsetDrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Negative values are clamped to zero, and unchanged values return early, so repeated calls
     * from layout listeners do not trigger redraws.
     */
    public void setDrawerSafeInsets(int left, int right) {
        int newLeft = Math.max(0, left);
        int newRight = Math.max(0, right);
        if (safeInsetLeft == newLeft && safeInsetRight == newRight) {
            return;
        }

        safeInsetLeft = newLeft;
        safeInsetRight = newRight;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (safeInsetLeft == 0 && safeInsetRight == 0) {
            super.dispatchDraw(canvas);
            return;
        }

        // Keep children from drawing into the unsafe areas at the left and right edges
        int checkpoint = canvas.save();
        // The right edge is never placed left of the left edge: with width 100, left 80 and right
        // 40 the clip spans 80 to 80, so nothing is drawn instead of the clip being inverted.
        canvas.clipRect(
                safeInsetLeft,
                0,
                Math.max(safeInsetLeft, getWidth() - safeInsetRight),
                getHeight()
        );
        super.dispatchDraw(canvas);
        canvas.restoreToCount(checkpoint);
    }
}
