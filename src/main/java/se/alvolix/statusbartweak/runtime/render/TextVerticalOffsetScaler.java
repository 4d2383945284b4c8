/*
 * Scales a vertical pixel offset by the ratio of the anchor's current text size to the smallest
 * text size this instance has seen. The baseline lives in the instance, so the result depends on
 * earlier calls.
 */
package se.alvolix.statusbartweak.runtime.render;

import android.widget.TextView;

final class TextVerticalOffsetScaler {
    private float baselineTextSizePx;

    int scale(int rawOffsetPx, TextView anchor) {
        // A zero offset, a missing anchor or a non-positive text size returns the offset unchanged
        // and leaves the baseline alone.
        if (rawOffsetPx == 0 || anchor == null || anchor.getTextSize() <= 0f) {
            return rawOffsetPx;
        }
        float currentTextSizePx = anchor.getTextSize();
        // The smallest text size seen so far is used as the baseline.
        if (baselineTextSizePx <= 0f || currentTextSizePx < baselineTextSizePx) {
            baselineTextSizePx = currentTextSizePx;
        }
        // E.g. raw 4 px, baseline 30 px, current 45 px gives round(4 * 45 / 30) = 6; at the
        // baseline size the offset is unchanged.
        return Math.round(rawOffsetPx * currentTextSizePx / baselineTextSizePx);
    }
}
