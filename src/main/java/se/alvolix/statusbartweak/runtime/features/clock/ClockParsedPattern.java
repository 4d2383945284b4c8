/*
 * Holds the parser's result: an unmodifiable list of rows and whether the pattern shows seconds.
 * Each row is plain, split by pipes into left, middle and right markup, or a syntax-error
 * placeholder, and each kind has its own factory method.
 */
package se.alvolix.statusbartweak.runtime.features.clock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class ClockParsedPattern {
  final List<ClockParsedRow> rows;
  final boolean containsSeconds;

  ClockParsedPattern(List<ClockParsedRow> rows, boolean containsSeconds) {
    // Copies the list before wrapping it, so later changes to the caller's list do not show; a
    // null list gives an empty one.
    this.rows = rows != null ? Collections.unmodifiableList(new ArrayList<>(rows)) : Collections.emptyList();
    this.containsSeconds = containsSeconds;
  }

  boolean isMultiline() {
    return rows.size() > 1;
  }

  boolean hasPipeRows() {
    for (ClockParsedRow row : rows) {
      // Null rows are skipped rather than failing.
      if (row != null && row.pipeCount > 0) {
        return true;
      }
    }
    return false;
  }

  static final class ClockParsedRow {
    final String markup;
    final int gapBeforePx;
    final boolean syntaxError;
    final int pipeCount;

    /**
     * For piped rows, the markup before the first pipe; the whole markup for plain rows.
     */
    final String leftSegmentMarkup;

    /**
     * The markup between the pipes, if any; empty for plain rows.
     */
    final String middleSegmentMarkup;

    /**
     * For piped rows, the markup after the last pipe; empty for plain rows.
     */
    final String rightSegmentMarkup;

    ClockParsedRow(String markup, int gapBeforePx, boolean syntaxError, int pipeCount,
        String leftSegmentMarkup, String middleSegmentMarkup, String rightSegmentMarkup) {
      this.markup = markup != null ? markup : "";
      this.gapBeforePx = gapBeforePx;
      this.syntaxError = syntaxError;
      // A negative pipe count becomes 0, which makes hasPipeSplit false; null strings become
      // empty.
      this.pipeCount = Math.max(0, pipeCount);
      this.leftSegmentMarkup = leftSegmentMarkup != null ? leftSegmentMarkup : "";
      this.middleSegmentMarkup = middleSegmentMarkup != null ? middleSegmentMarkup : "";
      this.rightSegmentMarkup = rightSegmentMarkup != null ? rightSegmentMarkup : "";
    }

    static ClockParsedRow plain(String markup, int gapBeforePx) {
      String value = markup != null ? markup : "";
      // The left segment is set to the whole markup, and the middle and right segments stay empty.
      return new ClockParsedRow(value, gapBeforePx, false, 0, value, "", "");
    }

    static ClockParsedRow piped(String markup, int gapBeforePx, int pipeCount, String leftSegmentMarkup,
        String middleSegmentMarkup, String rightSegmentMarkup) {
      return new ClockParsedRow(markup, gapBeforePx, false, pipeCount, leftSegmentMarkup, middleSegmentMarkup,
          rightSegmentMarkup);
    }

    static ClockParsedRow syntaxError(int gapBeforePx) {
      // The row's text is replaced by the literal words Syntax error and the flag is set, while
      // the given gap is kept.
      return new ClockParsedRow("Syntax error", gapBeforePx, true, 0, "Syntax error", "", "");
    }

    boolean hasPipeSplit() {
      return pipeCount > 0;
    }
  }
}
