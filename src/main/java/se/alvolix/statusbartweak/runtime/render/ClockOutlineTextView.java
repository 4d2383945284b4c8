/*
 * Draws its text with an optional outline, by stroking the text once in the outline color and then
 * drawing it normally on top. The caller's padding is stored separately, and the view's real
 * padding is that padding widened on every side by the outline inset, so the stroke is not
 * clipped. setSourcePadding and setOutline each return whether anything changed, which lets a
 * caller decide whether to request layout. During the stroke pass, existing foreground color spans
 * are swapped for a single span in the outline color and then put back.
 */
package se.alvolix.statusbartweak.runtime.render;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;

final class ClockOutlineTextView extends AppCompatTextView {
    /**
     * Padding as copied from the source view; the padding set on the view is these values plus
     * outlineInsetPx on each side.
     */
    private int sourcePaddingLeft;
    private int sourcePaddingTop;
    private int sourcePaddingRight;
    private int sourcePaddingBottom;
    private int outlineColor;
    private float outlineThicknessPx;
    private ForegroundColorSpan outlineSpan;

    ClockOutlineTextView(Context context) {
        super(context);
    }

    /**
     * Returns false without touching the view when all four values are unchanged, so a caller can
     * treat the call as no change.
     */
    boolean setSourcePadding(int left, int top, int right, int bottom) {
        if (sourcePaddingLeft == left
                && sourcePaddingTop == top
                && sourcePaddingRight == right
                && sourcePaddingBottom == bottom) {
            return false;
        }
        sourcePaddingLeft = left;
        sourcePaddingTop = top;
        sourcePaddingRight = right;
        sourcePaddingBottom = bottom;
        applyPaddedInsets();
        return true;
    }

    /**
     * A null spec switches the outline off: color and thickness both become 0, so enabled()
     * returns false. A new span is built on each change because a ForegroundColorSpan's color is
     * fixed when it is created.
     */
    boolean setOutline(ClockOutlineSpec spec) {
        int nextColor = spec != null ? spec.color : 0;
        float nextThickness = spec != null ? spec.thicknessPx : 0f;
        if (outlineColor == nextColor && outlineThicknessPx == nextThickness) {
            return false;
        }
        outlineColor = nextColor;
        outlineThicknessPx = nextThickness;
        outlineSpan = new ForegroundColorSpan(outlineColor);
        applyPaddedInsets();
        return true;
    }

    /**
     * Rounds up, so a thickness of 1.2 gives an inset of 2 px per side; a disabled outline gives
     * 0.
     */
    int outlineInsetPx() {
        return enabled() ? (int) Math.ceil(outlineThicknessPx) : 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!enabled()) {
            super.onDraw(canvas);
            return;
        }

        // The paint's style, width and color are saved so the fill pass that follows gets the
        // paint back in its original state.
        Paint paint = getPaint();
        Paint.Style style = paint.getStyle();
        float strokeWidth = paint.getStrokeWidth();
        int color = paint.getColor();
        ArrayList<SpanState> foregroundSpans = replaceForegroundColors();
        paint.setStyle(Paint.Style.STROKE);
        // A stroke is centred on the glyph edge, so doubling the width leaves thicknessPx visible
        // outside the glyph; for example, a thickness of 1.5 strokes 3 px wide.
        paint.setStrokeWidth(outlineThicknessPx * 2f);
        paint.setColor(outlineColor);
        // The finally block restores the spans and the paint even if the stroke pass throws;
        // without it the text would keep the outline color.
        try {
            super.onDraw(canvas);
        } finally {
            restoreForegroundColors(foregroundSpans);
            paint.setStyle(style);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(color);
        }
        // The second, normal pass fills the glyphs over the stroke and covers its inner half.
        super.onDraw(canvas);
    }

    /**
     * Returns null for text that is not a Spannable or is empty, and then the stroke pass uses
     * only the paint color. Otherwise it records each foreground span's range and flags, removes
     * the span, and covers the whole text with outlineSpan, so colored parts are stroked in the
     * outline color too.
     */
    private ArrayList<SpanState> replaceForegroundColors() {
        CharSequence text = getText();
        if (!(text instanceof Spannable)) {
            return null;
        }
        Spannable spannable = (Spannable) text;
        if (spannable.length() == 0) {
            return null;
        }
        ForegroundColorSpan[] spans =
                spannable.getSpans(0, spannable.length(), ForegroundColorSpan.class);
        ArrayList<SpanState> states = new ArrayList<>(spans.length);
        for (ForegroundColorSpan span : spans) {
            states.add(new SpanState(
                    span,
                    spannable.getSpanStart(span),
                    spannable.getSpanEnd(span),
                    spannable.getSpanFlags(span)));
            spannable.removeSpan(span);
        }
        spannable.setSpan(outlineSpan, 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return states;
    }

    /**
     * Spans are put back with their recorded start, end and flags, so after drawing the text
     * matches its state before.
     */
    private void restoreForegroundColors(ArrayList<SpanState> foregroundSpans) {
        CharSequence text = getText();
        if (!(text instanceof Spannable)) {
            return;
        }
        Spannable spannable = (Spannable) text;
        ForegroundColorSpan replacement = outlineSpan;
        if (replacement == null) {
            return;
        }
        spannable.removeSpan(replacement);
        if (foregroundSpans == null) {
            return;
        }
        for (SpanState state : foregroundSpans) {
            spannable.setSpan(state.span, state.start, state.end, state.flags);
        }
    }

    /**
     * Enabled only when the thickness is positive and the color's alpha byte is non-zero; for
     * example, 0x00FF0000 is fully transparent and counts as off.
     */
    private boolean enabled() {
        return outlineThicknessPx > 0f && ((outlineColor >>> 24) & 0xff) > 0;
    }

    /**
     * Called after both padding changes and outline changes, because the final padding depends on
     * both.
     */
    private void applyPaddedInsets() {
        int inset = outlineInsetPx();
        setPadding(
                sourcePaddingLeft + inset,
                sourcePaddingTop + inset,
                sourcePaddingRight + inset,
                sourcePaddingBottom + inset);
    }

    /**
     * The saved placement of one removed span, used to restore it exactly.
     */
    private record SpanState(ForegroundColorSpan span, int start, int end, int flags) {
    }
}
