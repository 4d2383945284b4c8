/*
 * Carries everything needed to draw one clock: the source text view whose style is copied, a
 * content description, the rows to draw, and the bounds whose left and top the row offsets are
 * added to.
 */
package se.alvolix.statusbartweak.runtime.render;

import android.widget.TextView;

import java.util.ArrayList;

import se.alvolix.statusbartweak.runtime.layoutsolver.StatusBarLayoutSolver;

final class ClockPlacement {
    final TextView source;
    final String contentDescription;
    final ArrayList<ClockRow> rows;
    final StatusBarLayoutSolver.Bounds bounds;
    /**
     * A color whose alpha byte is 0, including the default 0, means no override, and the source
     * view's text color is copied instead.
     */
    final int textColorOverride;
    /**
     * A value of 0 or less means the source view's text size is used.
     */
    final float textSizePx;

    /**
     * The shorter constructors pass 0 for textColorOverride and 0f for textSizePx, meaning neither
     * override is applied.
     */
    ClockPlacement(
            TextView source,
            String contentDescription,
            ArrayList<ClockRow> rows,
            StatusBarLayoutSolver.Bounds bounds) {
        this(source, contentDescription, rows, bounds, 0, 0f);
    }

    ClockPlacement(
            TextView source,
            String contentDescription,
            ArrayList<ClockRow> rows,
            StatusBarLayoutSolver.Bounds bounds,
            int textColorOverride) {
        this(source, contentDescription, rows, bounds, textColorOverride, 0f);
    }

    ClockPlacement(
            TextView source,
            String contentDescription,
            ArrayList<ClockRow> rows,
            StatusBarLayoutSolver.Bounds bounds,
            int textColorOverride,
            float textSizePx) {
        this.source = source;
        this.contentDescription = contentDescription;
        this.rows = rows;
        this.bounds = bounds;
        this.textColorOverride = textColorOverride;
        this.textSizePx = textSizePx;
    }
}
