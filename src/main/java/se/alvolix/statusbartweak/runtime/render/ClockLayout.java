package se.alvolix.statusbartweak.runtime.render;

import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import se.alvolix.statusbartweak.runtime.features.clock.ClockLayoutTextFactory;
import se.alvolix.statusbartweak.runtime.layoutsolver.StatusBarLayoutSolver.AnchorSide;
import se.alvolix.statusbartweak.runtime.layoutsolver.StatusBarLayoutSolver.Bounds;
import se.alvolix.statusbartweak.runtime.layoutsolver.StatusBarLayoutSolver.LayoutPosition;

/**
 * The measured rows of a clock (or of the carrier text) in root coordinates. Rows are measured
 * with the text view's own paint and padding, so each row box is the size of the text view that
 * ClockProxyRenderer draws it in. The vertical layout is fixed at measure time; the left edge
 * starts at the item's natural position and moves with place().
 *
 * <p>Rows stack bottom-up as in StockClockController: the last row sits on the stock clock's
 * baseline, and each row's gap is the distance from the bottom of the row above to its own
 * bottom. Gaps and the vertical offset are in steps of 1% of the status bar height, and a
 * positive offset moves the clock up. Piped rows are shifted so their pipe points line up in one
 * column; rows without a pipe start at the left edge.
 */
final class ClockLayout {
    private final TextView source;
    private final String contentDescription;
    private final float textSizePx;
    private final LayoutPosition position;
    /**
     * Per model row measurements, kept for splitting; null for carrier text and split parts.
     */
    private final ArrayList<MeasuredRow> measuredRows;
    private final ArrayList<Part> parts;
    private final int top;
    private final int width;
    private final int height;
    private int left;

    /**
     * One drawn row: x is relative to the layout's left edge, top is in root coordinates.
     */
    private static final class Part {
        final CharSequence text;
        final int x;
        final int top;
        final int width;
        final int height;
        final int rowIndex;
        final ClockRowSegment segment;
        final int logicalTopSteps;
        final int logicalHeightSteps;

        Part(CharSequence text, int x, int top, int width, int height, int rowIndex,
             ClockRowSegment segment, int logicalTopSteps, int logicalHeightSteps) {
            this.text = text;
            this.x = x;
            this.top = top;
            this.width = width;
            this.height = height;
            this.rowIndex = rowIndex;
            this.segment = segment;
            this.logicalTopSteps = logicalTopSteps;
            this.logicalHeightSteps = logicalHeightSteps;
        }

        Part at(int nextX) {
            return new Part(text, nextX, top, width, height, rowIndex, segment, logicalTopSteps,
                    logicalHeightSteps);
        }
    }

    /**
     * Widths include the view's horizontal padding; pipeX is measured within the text.
     */
    private static final class MeasuredRow {
        final ClockLayoutTextFactory.Row row;
        final int fullWidth;
        final int leftWidth;
        final int rightWidth;
        final int pipeX;

        MeasuredRow(ClockLayoutTextFactory.Row row, int fullWidth, int leftWidth, int rightWidth, int pipeX) {
            this.row = row;
            this.fullWidth = fullWidth;
            this.leftWidth = leftWidth;
            this.rightWidth = rightWidth;
            this.pipeX = pipeX;
        }

        boolean piped() {
            return row.pipeCount > 0;
        }
    }

    private ClockLayout(TextView source, String contentDescription, float textSizePx,
                        LayoutPosition position, ArrayList<MeasuredRow> measuredRows,
                        ArrayList<Part> parts, int left) {
        this.source = source;
        this.contentDescription = contentDescription;
        this.textSizePx = textSizePx;
        this.position = position;
        this.measuredRows = measuredRows;
        this.parts = parts;
        int minTop = Integer.MAX_VALUE;
        int maxBottom = Integer.MIN_VALUE;
        int maxRight = 0;
        for (Part part : parts) {
            minTop = Math.min(minTop, part.top);
            maxBottom = Math.max(maxBottom, part.top + part.height);
            maxRight = Math.max(maxRight, part.x + part.width);
        }
        this.top = parts.isEmpty() ? 0 : minTop;
        this.height = parts.isEmpty() ? 0 : maxBottom - minTop;
        this.width = maxRight;
        this.left = left;
    }

    /**
     * Returns null without a view or rows. textSizePx of 0 or less keeps the view's text size. A
     * stockBaselineY of 0 or less means no stock baseline is known, and the last row is then
     * centred in the status bar.
     */
    static ClockLayout measure(
            TextView clockView,
            ClockLayoutTextFactory.Model model,
            LayoutPosition position,
            int rootWidth,
            Bounds cutout,
            boolean autoNearestSide,
            AnchorSide middleSide,
            float textSizePx,
            int logicalTextSizeSteps,
            int autoGapSteps,
            int statusbarHeight,
            int verticalOffsetSteps,
            int stockBaselineY) {
        if (clockView == null || model == null || model.isEmpty()) {
            return null;
        }
        TextPaint paint = new TextPaint(clockView.getPaint());
        if (textSizePx > 0f) {
            paint.setTextSize(textSizePx);
        }
        int barHeight = Math.max(1, statusbarHeight);
        int paddingX = clockView.getPaddingLeft() + clockView.getPaddingRight();
        int rowHeight = rowHeight(clockView, paint);
        int rowBaseline = rowBaseline(clockView, paint);

        ArrayList<MeasuredRow> measured = new ArrayList<>();
        int maxPipeX = 0;
        for (ClockLayoutTextFactory.Row row : model.rows) {
            int full = textWidth(row.text, paint);
            int leftText = textWidth(row.leftText, paint);
            int rightText = textWidth(row.rightText, paint);
            // With two pipes the pipe point is the middle of the centre part, as in
            // StockClockController.
            int pipeX = row.pipeCount > 1
                    ? Math.round((leftText + (full - rightText)) / 2f)
                    : leftText;
            if (row.pipeCount > 0) {
                maxPipeX = Math.max(maxPipeX, pipeX);
            }
            measured.add(new MeasuredRow(row, full + paddingX, leftText + paddingX, rightText + paddingX, pipeX));
        }

        int offsetPx = stepsToPx(verticalOffsetSteps, barHeight);
        int logicalHeight = Math.max(1, logicalTextSizeSteps);
        int last = measured.size() - 1;
        int rowTop = (stockBaselineY > 0 ? stockBaselineY - rowBaseline : (barHeight - rowHeight) / 2) - offsetPx;
        int logicalTop = 100 - logicalHeight - verticalOffsetSteps;
        Part[] stacked = new Part[measured.size()];
        for (int i = last; i >= 0; i--) {
            if (i < last) {
                int gapSteps = gapSteps(measured.get(i + 1).row, autoGapSteps);
                rowTop -= stepsToPx(gapSteps, barHeight);
                logicalTop -= gapSteps;
            }
            MeasuredRow row = measured.get(i);
            int x = row.piped() ? maxPipeX - row.pipeX : 0;
            stacked[i] = new Part(row.row.text, x, rowTop, row.fullWidth, rowHeight, i,
                    ClockRowSegment.FULL, logicalTop, logicalHeight);
        }
        ArrayList<Part> parts = new ArrayList<>();
        for (Part part : stacked) {
            parts.add(part);
        }
        ClockLayout layout = new ClockLayout(clockView, model.contentDescription, textSizePx, position,
                measured, parts, 0);
        layout.left = naturalLeft(position, rootWidth, layout.width, cutout, autoNearestSide, middleSide);
        return layout;
    }

    /**
     * The baseline, within a box of the given height, that centres one line of the view's text
     * between its top and bottom padding.
     */
    static int centeredTextBaseline(TextView view, int height) {
        if (view == null) {
            return 0;
        }
        TextPaint paint = view.getPaint();
        int inner = height - view.getPaddingTop() - view.getPaddingBottom();
        int lineHeight = rowHeight(view, paint) - view.getPaddingTop() - view.getPaddingBottom();
        return rowBaseline(view, paint) + (inner - lineHeight) / 2;
    }

    /**
     * One row of the view's current text with its baseline at baselineY, at most maxWidth wide.
     * Its rows carry no logical steps, so the solver scales its pixel boxes instead.
     */
    static ClockLayout simpleText(TextView view, LayoutPosition position, int baselineY, int maxWidth) {
        if (view == null) {
            return null;
        }
        TextPaint paint = view.getPaint();
        CharSequence text = view.getText() != null ? view.getText() : "";
        int width = Math.min(textWidth(text, paint) + view.getPaddingLeft() + view.getPaddingRight(),
                Math.max(0, maxWidth));
        ArrayList<Part> parts = new ArrayList<>();
        parts.add(new Part(text, 0, baselineY - rowBaseline(view, paint), width, rowHeight(view, paint),
                0, ClockRowSegment.FULL, Integer.MIN_VALUE, 0));
        CharSequence description = view.getContentDescription();
        ClockLayout layout = new ClockLayout(view, description != null ? description.toString() : text.toString(),
                0f, position, null, parts, 0);
        View root = view.getRootView();
        layout.left = naturalLeft(position, root != null ? root.getWidth() : 0, width, null, true, AnchorSide.LEFT);
        return layout;
    }

    int width() {
        return width;
    }

    int height() {
        return height;
    }

    int top() {
        return top;
    }

    Bounds bounds() {
        return new Bounds(left, top, width, height);
    }

    Bounds place(int startX) {
        left = startX;
        return bounds();
    }

    /**
     * One box per row: x relative to the layout's left edge, y and height in root pixels.
     */
    ArrayList<Bounds> collisionBoxes() {
        ArrayList<Bounds> boxes = new ArrayList<>();
        for (Part part : parts) {
            boxes.add(new Bounds(part.x, part.top, part.width, part.height));
        }
        return boxes;
    }

    /**
     * Like collisionBoxes, but y and height are steps of the status bar height, as for the icon
     * rows. Empty for carrier text.
     */
    ArrayList<Bounds> logicalCollisionBoxes() {
        ArrayList<Bounds> boxes = new ArrayList<>();
        for (Part part : parts) {
            if (part.logicalTopSteps != Integer.MIN_VALUE) {
                boxes.add(new Bounds(part.x, part.logicalTopSteps, part.width, part.logicalHeightSteps));
            }
        }
        return boxes;
    }

    ClockPlacement placement() {
        ArrayList<ClockRow> rows = new ArrayList<>();
        for (Part part : parts) {
            rows.add(new ClockRow(part.text, part.x, part.top - top, part.width, part.height, 0,
                    part.rowIndex, part.segment, part.logicalTopSteps, part.logicalHeightSteps));
        }
        return new ClockPlacement(source, contentDescription, rows, bounds(), 0, textSizePx);
    }

    /**
     * A middle clock with at least one piped row can split when the cutout lies inside the root
     * and every piped row's left part fits left of it and its right part right of it.
     */
    boolean canSplitAroundCutout(int rootWidth, Bounds cutout) {
        if (measuredRows == null
                || position != LayoutPosition.MIDDLE
                || !isInside(rootWidth, cutout)) {
            return false;
        }
        boolean piped = false;
        for (MeasuredRow row : measuredRows) {
            if (!row.piped()) {
                continue;
            }
            piped = true;
            if (row.leftWidth > cutout.left || row.rightWidth > rootWidth - cutout.left - cutout.width) {
                return false;
            }
        }
        return piped;
    }

    /**
     * Returns the LEFT part, ending at the cutout, and the RIGHT part, starting after it. Piped
     * rows give their left text to one and their right text to the other, and rows without a pipe
     * go whole to the middle side: the given side, or with autoNearestSide the side nearer the
     * clock's centred position. Rows keep their vertical place. A part that gets no text is left
     * out, so fewer than two parts means the clock stays whole; none when it cannot split.
     */
    ArrayList<ClockLayout> splitAroundCutout(int rootWidth, Bounds cutout, boolean autoNearestSide, AnchorSide side) {
        ArrayList<ClockLayout> result = new ArrayList<>();
        if (!canSplitAroundCutout(rootWidth, cutout)) {
            return result;
        }
        AnchorSide plainSide = autoNearestSide ? nearestSide(rootWidth, cutout, side) : side;
        ArrayList<Part> leftParts = new ArrayList<>();
        ArrayList<Part> rightParts = new ArrayList<>();
        for (Part part : parts) {
            MeasuredRow row = measuredRows.get(part.rowIndex);
            if (!row.piped()) {
                (plainSide == AnchorSide.RIGHT ? rightParts : leftParts).add(part);
                continue;
            }
            if (row.row.leftText.length() > 0) {
                leftParts.add(new Part(row.row.leftText, 0, part.top, row.leftWidth, part.height,
                        part.rowIndex, ClockRowSegment.LEFT, part.logicalTopSteps, part.logicalHeightSteps));
            }
            if (row.row.rightText.length() > 0) {
                rightParts.add(new Part(row.row.rightText, 0, part.top, row.rightWidth, part.height,
                        part.rowIndex, ClockRowSegment.RIGHT, part.logicalTopSteps, part.logicalHeightSteps));
            }
        }
        if (!leftParts.isEmpty()) {
            // The left part is right-aligned, so every row ends at the cutout.
            int partWidth = 0;
            for (Part part : leftParts) {
                partWidth = Math.max(partWidth, part.width);
            }
            ArrayList<Part> aligned = new ArrayList<>();
            for (Part part : leftParts) {
                aligned.add(part.at(partWidth - part.width));
            }
            result.add(new ClockLayout(source, contentDescription, textSizePx, position, null, aligned,
                    cutout.left - partWidth));
        }
        if (!rightParts.isEmpty()) {
            ArrayList<Part> aligned = new ArrayList<>();
            for (Part part : rightParts) {
                aligned.add(part.at(0));
            }
            result.add(new ClockLayout(source, contentDescription, textSizePx, position, null, aligned,
                    cutout.left + cutout.width));
        }
        return result;
    }

    /**
     * LEFT starts at 0 and RIGHT ends at the root's right edge. MIDDLE is centred; with a cutout
     * in the way it attaches to the middle side of the cutout, which autoNearestSide picks as the
     * nearer one, and without autoNearestSide it always attaches.
     */
    private static int naturalLeft(LayoutPosition position, int rootWidth, int width, Bounds cutout,
                                   boolean autoNearestSide, AnchorSide middleSide) {
        if (position == LayoutPosition.LEFT) {
            return 0;
        }
        if (position == LayoutPosition.RIGHT) {
            return Math.max(0, rootWidth - width);
        }
        int centred = (rootWidth - width) / 2;
        if (!isInside(rootWidth, cutout)
                || autoNearestSide && (centred + width <= cutout.left || centred >= cutout.left + cutout.width)) {
            return centred;
        }
        AnchorSide side = autoNearestSide ? nearestSide(rootWidth, cutout, middleSide) : middleSide;
        return side == AnchorSide.RIGHT ? cutout.left + cutout.width : cutout.left - width;
    }

    /**
     * The side of the cutout on which the root's centre lies; the fallback when it is centred.
     */
    private static AnchorSide nearestSide(int rootWidth, Bounds cutout, AnchorSide fallback) {
        int rootCentre2 = rootWidth;
        int cutoutCentre2 = cutout.left * 2 + cutout.width;
        if (rootCentre2 < cutoutCentre2) {
            return AnchorSide.LEFT;
        }
        if (rootCentre2 > cutoutCentre2) {
            return AnchorSide.RIGHT;
        }
        return fallback != null ? fallback : AnchorSide.LEFT;
    }

    private static boolean isInside(int rootWidth, Bounds cutout) {
        return cutout != null
                && cutout.width > 0
                && cutout.left > 0
                && cutout.left + cutout.width < rootWidth;
    }

    private static int gapSteps(ClockLayoutTextFactory.Row row, int autoGapSteps) {
        return row.gapBeforePx == ClockLayoutTextFactory.ROW_GAP_AUTO ? autoGapSteps : row.gapBeforePx;
    }

    private static int stepsToPx(int steps, int statusbarHeight) {
        return Math.round(steps * (float) statusbarHeight / 100f);
    }

    private static int textWidth(CharSequence text, TextPaint paint) {
        if (text == null || text.length() == 0) {
            return 0;
        }
        return (int) Math.ceil(Layout.getDesiredWidth(text, paint));
    }

    /**
     * One line with the view's vertical padding; the font's extra top and bottom room counts only
     * when the view includes font padding.
     */
    private static int rowHeight(TextView view, TextPaint paint) {
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        int line = view.getIncludeFontPadding()
                ? metrics.bottom - metrics.top
                : metrics.descent - metrics.ascent;
        return Math.max(1, line + view.getPaddingTop() + view.getPaddingBottom());
    }

    private static int rowBaseline(TextView view, TextPaint paint) {
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        return view.getPaddingTop() - (view.getIncludeFontPadding() ? metrics.top : metrics.ascent);
    }
}
