/*
 * Holds one clock row's text and its position relative to the placement bounds, together with a
 * size and a left clip, which the renderer applies as a scroll offset. The row also carries an
 * index, a segment and two logical step values.
 */
package se.alvolix.statusbartweak.runtime.render;

final class ClockRow {
    final CharSequence text;
    final int x;
    final int y;
    final int width;
    final int height;
    /**
     * The number of pixels hidden at the row's left edge; the renderer scrolls by max(0,
     * clipLeft).
     */
    final int clipLeft;
    final int rowIndex;
    final ClockRowSegment segment;
    final int logicalTopSteps;
    final int logicalHeightSteps;

    /**
     * This constructor sets logicalTopSteps to Integer.MIN_VALUE and logicalHeightSteps to 0.
     */
    ClockRow(
            CharSequence text,
            int x,
            int y,
            int width,
            int height,
            int clipLeft,
            int rowIndex,
            ClockRowSegment segment) {
        this(
                text,
                x,
                y,
                width,
                height,
                clipLeft,
                rowIndex,
                segment,
                Integer.MIN_VALUE,
                0);
    }

    ClockRow(
            CharSequence text,
            int x,
            int y,
            int width,
            int height,
            int clipLeft,
            int rowIndex,
            ClockRowSegment segment,
            int logicalTopSteps,
            int logicalHeightSteps) {
        this.text = text;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.clipLeft = clipLeft;
        this.rowIndex = rowIndex;
        this.segment = segment;
        this.logicalTopSteps = logicalTopSteps;
        this.logicalHeightSteps = logicalHeightSteps;
    }
}
