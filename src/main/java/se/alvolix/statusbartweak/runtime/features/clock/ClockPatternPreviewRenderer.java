package se.alvolix.statusbartweak.runtime.features.clock;

import android.content.Context;
import android.text.TextUtils;

import com.android.tools.r8.RecordTag;

import java.util.ArrayList;
import java.util.Objects;

import se.alvolix.statusbartweak.runtime.features.clock.ClockTextRenderer.LayoutRowResult;
import se.alvolix.statusbartweak.runtime.render.SnapshotSource$$ExternalSyntheticRecord0;

/**
 * Builds preview rows and a combined accessibility description for a clock pattern, using the same
 * parser and renderer as the live clock.
 */
public final class ClockPatternPreviewRenderer {
    public static final int ROW_GAP_AUTO = ClockPatternParser.ROW_GAP_AUTO;
    /**
     * A single parser and a single renderer are shared by all calls. Both are used without
     * locking.
     */
    private static final ClockPatternParser PATTERN_PARSER = new ClockPatternParser();
    private static final ClockTextRenderer TEXT_RENDERER = new ClockTextRenderer();

    private ClockPatternPreviewRenderer() {
    }

    public static Result render(Context context, String pattern, int timeValue) {
        // A missing context or an empty pattern gives an empty result without parsing.
        // containsSeconds is false in that case.
        if (context == null || TextUtils.isEmpty(pattern)) {
            return new Result(new ArrayList<>(), "", false);
        }

        ClockParsedPattern parsedPattern = PATTERN_PARSER.parse(pattern);
        ArrayList<LayoutRowResult> layoutRows = TEXT_RENDERER.renderLayoutRows(context, parsedPattern, timeValue);
        ArrayList<Row> rows = new ArrayList<>();
        StringBuilder contentDescription = new StringBuilder();

        for (int i = 0; i < layoutRows.size(); i++) {
            LayoutRowResult layoutRow = layoutRows.get(i);
            // Row descriptions are joined with newlines, one line per rendered row.
            if (i > 0) {
                contentDescription.append('\n');
            }
            contentDescription.append(layoutRow.contentDescription);
            rows.add(new Row(
                    layoutRow.text,
                    layoutRow.leftText,
                    layoutRow.rightText,
                    layoutRow.pipeCount,
                    layoutRow.gapBeforePx
            ));
        }

        // If the renderer returns no rows, the description is forced to empty, but containsSeconds
        // still comes from the pattern.
        if (rows.isEmpty()) {
            return new Result(new ArrayList<>(), "", parsedPattern.containsSeconds);
        }
        return new Result(rows, contentDescription.toString(), parsedPattern.containsSeconds);
    }

    /**
     * A value type holding the rows, the joined description and whether the pattern uses seconds.
     * Equality is by value over all three fields.
     */
    public static final class Result extends RecordTag {
        private final ArrayList<Row> rows;
        private final String contentDescription;
        private final boolean containsSeconds;

        /**
         * The list is stored as given, not copied, so later changes by the caller show through
         * rows().
         */
        public Result(ArrayList<Row> rows, String contentDescription, boolean containsSeconds) {
            this.rows = rows;
            this.contentDescription = contentDescription;
            this.containsSeconds = containsSeconds;
        }

        public ArrayList<Row> rows() {
            return rows;
        }

        public String contentDescription() {
            return contentDescription;
        }

        public boolean containsSeconds() {
            return containsSeconds;
        }

        @Override
        public final boolean equals(Object o) {
            if (o instanceof Result) {
                Result other = (Result) o;
                return containsSeconds == other.containsSeconds && Objects.equals(rows, other.rows)
                        && Objects.equals(contentDescription, other.contentDescription);
            }
            return false;
        }

        @Override
        public final int hashCode() {
            return SnapshotSource$$ExternalSyntheticRecord0.m(containsSeconds, rows, contentDescription);
        }

        @Override
        public final String toString() {
            return SnapshotSource$$ExternalSyntheticRecord0.m(fieldsAsObjects(), Result.class,
                    "rows;contentDescription;containsSeconds");
        }

        private Object[] fieldsAsObjects() {
            return new Object[]{rows, contentDescription, containsSeconds};
        }
    }

    /**
     * One rendered row. When pipeCount is 1 or 2, leftText and rightText hold the parts outside
     * the pipes. gapBeforePx may be ROW_GAP_AUTO.
     */
    public static final class Row extends RecordTag {
        private final CharSequence text;
        private final CharSequence leftText;
        private final CharSequence rightText;
        private final int pipeCount;
        private final int gapBeforePx;

        public Row(CharSequence text, CharSequence leftText, CharSequence rightText, int pipeCount,
                   int gapBeforePx) {
            this.text = text;
            this.leftText = leftText;
            this.rightText = rightText;
            this.pipeCount = pipeCount;
            this.gapBeforePx = gapBeforePx;
        }

        public CharSequence text() {
            return text;
        }

        public CharSequence leftText() {
            return leftText;
        }

        public CharSequence rightText() {
            return rightText;
        }

        public int pipeCount() {
            return pipeCount;
        }

        public int gapBeforePx() {
            return gapBeforePx;
        }

        @Override
        public final boolean equals(Object o) {
            if (o instanceof Row) {
                Row other = (Row) o;
                return pipeCount == other.pipeCount && gapBeforePx == other.gapBeforePx
                        && Objects.equals(text, other.text) && Objects.equals(leftText, other.leftText)
                        && Objects.equals(rightText, other.rightText);
            }
            return false;
        }

        @Override
        public final int hashCode() {
            // The hash uses the same fields as equals, so equal rows always hash the same.
            return SnapshotSource$$ExternalSyntheticRecord0.m(pipeCount, gapBeforePx, text, leftText, rightText);
        }

        @Override
        public final String toString() {
            return SnapshotSource$$ExternalSyntheticRecord0.m(fieldsAsObjects(), Row.class,
                    "text;leftText;rightText;pipeCount;gapBeforePx");
        }

        private Object[] fieldsAsObjects() {
            return new Object[]{text, leftText, rightText, pipeCount, gapBeforePx};
        }
    }
}
