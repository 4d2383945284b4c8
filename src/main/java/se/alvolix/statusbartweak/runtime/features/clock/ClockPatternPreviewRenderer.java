/*
 * Renders a clock pattern for preview by parsing it with ClockPatternParser, laying out its rows
 * with ClockTextRenderer for a given time value, and copying each row into a Row record. Row
 * content descriptions are joined with newlines into one description. A null context or empty
 * pattern yields an empty result without parsing.
 */
package se.alvolix.statusbartweak.runtime.features.clock;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import se.alvolix.statusbartweak.runtime.features.clock.ClockTextRenderer.LayoutRowResult;

public final class ClockPatternPreviewRenderer {
    /**
     * Re-exported so callers can recognise a row with no explicit gap without depending on the
     * parser.
     */
    public static final int ROW_GAP_AUTO = ClockPatternParser.ROW_GAP_AUTO;
    /**
     * The parser keeps all parse state in locals, so one shared instance serves every call.
     */
    private static final ClockPatternParser PATTERN_PARSER = new ClockPatternParser();
    private static final ClockTextRenderer TEXT_RENDERER = new ClockTextRenderer();

    private ClockPatternPreviewRenderer() {
    }

    public static Result render(Context context, String pattern, int timeValue) {
        if (context == null || TextUtils.isEmpty(pattern)) {
            return new Result(new ArrayList<>(), "", false);
        }

        ClockParsedPattern parsedPattern = PATTERN_PARSER.parse(pattern);
        ArrayList<LayoutRowResult> layoutRows = TEXT_RENDERER.renderLayoutRows(context, parsedPattern, timeValue);
        ArrayList<Row> rows = new ArrayList<>();
        StringBuilder contentDescription = new StringBuilder();

        // Rows keep the renderer's order; a newline goes only between descriptions, so two rows
        // give first\nsecond.
        for (int i = 0; i < layoutRows.size(); i++) {
            LayoutRowResult layoutRow = layoutRows.get(i);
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

        if (rows.isEmpty()) {
            return new Result(new ArrayList<>(), "", parsedPattern.containsSeconds);
        }
        return new Result(rows, contentDescription.toString(), parsedPattern.containsSeconds);
    }

    /**
     * A value type holding the rows, the joined description and whether the pattern uses seconds.
     * Equality is by value over all three fields. The list is stored as given, not copied, so
     * later changes by the caller show through rows().
     */
    public record Result(ArrayList<Row> rows, String contentDescription, boolean containsSeconds) {
    }

    /**
     * One laid-out row: full text, the parts left and right of the pipes, the pipe count and the
     * gap before it, which may be ROW_GAP_AUTO.
     */
    public record Row(CharSequence text, CharSequence leftText, CharSequence rightText, int pipeCount,
                      int gapBeforePx) {
    }
}
