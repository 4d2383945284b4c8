/*
 * Measures and draws the rows of a clock-pattern preview result as text. Rows with pipes are split
 * into a left part, right-aligned against a shared column edge, and a right part that starts at
 * that edge. Setting the result or the text appearance rebuilds all measurements, which fixes the
 * content width, each row's vertical position and the content height, then requests layout and a
 * redraw. onMeasure reports that content size plus padding, and onDraw paints each row's
 * StaticLayout at the stored offsets. Row spacing is measured from one row's bottom to the next
 * and scaled against the height of a "0".
 */
package se.alvolix.statusbartweak.shell.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;

import se.alvolix.statusbartweak.runtime.features.clock.ClockPatternPreviewRenderer;

/**
 * Preview surface for clock pattern output.
 *
 * <p>The view shows plain text rows; piped rows are aligned into two columns.
 */
public final class ClockPatternPreviewView extends View {
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Rebuilt from scratch by each rebuildMeasurements call; onDraw only reads it.
     */
    private final ArrayList<MeasuredRow> measuredRows = new ArrayList<>();

    private ClockPatternPreviewRenderer.Result result;
    private int contentWidth;
    private int contentHeight;
    private float textSizePx;
    private int textColor;

    public ClockPatternPreviewView(Context context) {
        super(context);
    }

    public ClockPatternPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPreviewTextAppearance(int textColor, float textSizeSp) {
        this.textColor = textColor;
        // The size arrives in sp and is converted to pixels with the display metrics, so it
        // follows the system font scale.
        this.textSizePx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                textSizeSp,
                getResources().getDisplayMetrics());
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSizePx);
        rebuildMeasurements();
    }

    public int getPreviewTextColor() {
        return textColor;
    }

    public void setPreview(ClockPatternPreviewRenderer.Result result) {
        this.result = result;
        rebuildMeasurements();
    }

    private void rebuildMeasurements() {
        measuredRows.clear();
        contentWidth = 0;
        contentHeight = 0;

        ClockPatternPreviewRenderer.Result localResult = this.result;
        if (localResult == null || localResult.rows() == null || localResult.rows().isEmpty()) {
            // With nothing to show, the content size stays 0 by 0, so the view measures to its
            // padding alone.
            requestLayout();
            invalidate();
            return;
        }

        int maxLeftWidth = 0;
        int maxRightWidth = 0;
        // The height of a "0" serves as the default row step and as the scale for explicit gaps in
        // resolveGapPx.
        int sampleHeight = measureText("0").height();
        for (ClockPatternPreviewRenderer.Row row : localResult.rows()) {
            MeasuredRow measured = measureRow(row);
            measuredRows.add(measured);
            if (measured.piped) {
                maxLeftWidth = Math.max(maxLeftWidth, measured.left.width());
                maxRightWidth = Math.max(maxRightWidth, measured.right.width());
            } else {
                contentWidth = Math.max(contentWidth, measured.full.width());
            }
        }

        if (maxLeftWidth > 0 || maxRightWidth > 0) {
            // Piped rows need the widest left part plus the widest right part, because both are
            // laid out against one shared column edge; e.g. lefts 30 and 50 with rights 20 and 40
            // need 90.
            contentWidth = Math.max(contentWidth, maxLeftWidth + maxRightWidth);
            for (MeasuredRow row : measuredRows) {
                // Every row gets the column edge, but only piped rows use it when drawing.
                row.leftColumnWidth = maxLeftWidth;
            }
        }

        positionRows(Math.max(1, sampleHeight));
        requestLayout();
        invalidate();
    }

    private MeasuredRow measureRow(ClockPatternPreviewRenderer.Row row) {
        // Rows with no pipes, and a null row, are measured as one text; a null row becomes an
        // empty text with gap 0.
        if (row == null || row.pipeCount() <= 0) {
            return MeasuredRow.full(
                    measureText(row == null ? "" : row.text()),
                    row == null ? 0 : row.gapBeforePx());
        }
        return MeasuredRow.piped(
                measureText(row.leftText()),
                measureText(row.rightText()),
                row.gapBeforePx());
    }

    private MeasuredText measureText(CharSequence text) {
        CharSequence safeText = text == null ? "" : text;
        if (TextUtils.isEmpty(safeText)) {
            // Empty text is swapped for a space so the layout still has one line with the font's
            // full height.
            safeText = " ";
        }
        // The layout width is the text's own width rounded up, at least 1, so the text stays on
        // one line.
        int width = Math.max(1, (int) Math.ceil(Layout.getDesiredWidth(safeText, textPaint)));
        StaticLayout layout = StaticLayout.Builder.obtain(
                        safeText, 0, safeText.length(), textPaint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false)
                .setLineSpacing(0f, 1f)
                .build();

        // Falls back to the paint's font metrics when the layout has no lines.
        if (layout.getLineCount() <= 0) {
            Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
            int ascent = -metrics.ascent;
            int descent = metrics.descent;
            return new MeasuredText(layout, width, Math.max(1, ascent + descent), ascent, descent);
        }

        int baseline = layout.getLineBaseline(0);
        int lineTop = layout.getLineTop(0);
        int lineBottom = layout.getLineBottom(0);
        // Ascent and descent are the first line's distances from baseline to line top and bottom,
        // clamped at 0.
        int ascent = Math.max(0, baseline - lineTop);
        int descent = Math.max(0, lineBottom - baseline);
        return new MeasuredText(layout, width, Math.max(1, ascent + descent), ascent, descent);
    }

    private void positionRows(int defaultGapPx) {
        if (measuredRows.isEmpty()) {
            return;
        }
        // cursor marks the bottom of the current row: the first row ends at its own height, and
        // each later row ends one gap below the previous bottom.
        int cursor = 0;
        int minTop = Integer.MAX_VALUE;
        int maxBottom = Integer.MIN_VALUE;
        for (int index = 0; index < measuredRows.size(); index++) {
            MeasuredRow row = measuredRows.get(index);
            if (index == 0) {
                cursor = row.height;
            } else {
                cursor += resolveGapPx(row.gapBeforePx, defaultGapPx);
            }
            // Rows can overlap or start above 0 when a gap is smaller than a row's height; e.g.
            // heights 10 then 40 with gap 20 put the second row at -10 to 30.
            row.drawTop = cursor - row.height;
            minTop = Math.min(minTop, row.drawTop);
            maxBottom = Math.max(maxBottom, cursor);
        }
        for (MeasuredRow row : measuredRows) {
            // Shifts every row so the topmost starts at 0; in the example above minTop is -10,
            // every row moves down by 10, and contentHeight becomes 40.
            row.drawTop -= minTop;
        }
        contentHeight = Math.max(1, maxBottom - minTop);
    }

    private int resolveGapPx(int gapPx, int defaultGapPx) {
        // Integer.MIN_VALUE means no gap was given, so the default step is used; a gap of 0 puts
        // the row's bottom level with the previous one.
        if (gapPx == Integer.MIN_VALUE) {
            return Math.max(1, defaultGapPx);
        }
        if (gapPx == 0) {
            return 0;
        }
        // Scale the gap from a 44px reference height to the measured text height.
        int baseHeight = Math.max(1, 44);
        // Nonzero gaps are given against a 44 px reference and scale with the measured height: gap
        // 10 with a 30 px default gives round(300 / 44) = 7, and any result below 1, including
        // from negative gaps, becomes 1.
        return Math.max(1, Math.round((float) (gapPx * Math.max(1, defaultGapPx)) / baseHeight));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = getPaddingLeft() + contentWidth + getPaddingRight();
        int measuredHeight = getPaddingTop() + contentHeight + getPaddingBottom();
        // resolveSize lets the parent's measure spec cap or override the content size.
        setMeasuredDimension(
                resolveSize(measuredWidth, widthMeasureSpec),
                resolveSize(measuredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (MeasuredRow row : measuredRows) {
            int rowTop = getPaddingTop() + row.drawTop;
            if (row.piped) {
                // The left text ends exactly at the column edge, so left parts of different widths
                // line up on their right side.
                int leftOriginX = getPaddingLeft() + row.leftColumnWidth - row.left.width();
                // Both halves share one baseline, placed the row's largest ascent below its top;
                // each layout is drawn from that baseline minus its own ascent, so their baselines
                // match.
                int baseline = rowTop + row.ascent;
                drawText(canvas, row.left, leftOriginX, baseline - row.left.ascent());
                int rightOriginX = getPaddingLeft() + row.leftColumnWidth;
                drawText(canvas, row.right, rightOriginX, baseline - row.right.ascent());
            } else {
                drawText(canvas, row.full, getPaddingLeft(), rowTop);
            }
        }
    }

    private void drawText(Canvas canvas, MeasuredText measuredText, int originX, int originY) {
        if (measuredText == null || measuredText.layout() == null) {
            return;
        }
        // restoreToCount undoes the translation, so each layout draws from its own origin.
        int save = canvas.save();
        canvas.translate(originX, originY);
        measuredText.layout().draw(canvas);
        canvas.restoreToCount(save);
    }

    /**
     * Per-row measurement: for piped rows, ascent and descent are the larger of the two sides, and
     * height is their sum, at least 1. leftColumnWidth and drawTop are filled in after
     * construction.
     */
    private static final class MeasuredRow {
        final boolean piped;
        final MeasuredText full;
        final MeasuredText left;
        final MeasuredText right;
        final int gapBeforePx;
        final int height;
        final int ascent;
        final int descent;
        int leftColumnWidth;
        int drawTop;

        private MeasuredRow(boolean piped, MeasuredText full, MeasuredText left, MeasuredText right,
                            int gapBeforePx) {
            this.piped = piped;
            this.full = full;
            this.left = left;
            this.right = right;
            this.gapBeforePx = gapBeforePx;
            this.ascent = piped
                    ? Math.max(left == null ? 0 : left.ascent(), right == null ? 0 : right.ascent())
                    : (full == null ? 0 : full.ascent());
            this.descent = piped
                    ? Math.max(left == null ? 0 : left.descent(), right == null ? 0 : right.descent())
                    : (full == null ? 0 : full.descent());
            this.height = Math.max(1, ascent + descent);
        }

        static MeasuredRow full(MeasuredText text, int gapBeforePx) {
            return new MeasuredRow(false, text, null, null, gapBeforePx);
        }

        static MeasuredRow piped(MeasuredText left, MeasuredText right, int gapBeforePx) {
            return new MeasuredRow(true, null, left, right, gapBeforePx);
        }
    }

    private record MeasuredText(StaticLayout layout, int width, int height, int ascent, int descent) {
    }
}
