/*
 * Checks how ClockPatternParser splits a clock pattern into rows at "\n" breaks and what each row
 * keeps: the gap before it, its markup with reopened tags, and up to three pipe segments. It also
 * checks that a syntax error stays within its own row. In these Java literals "\\n" puts a
 * backslash followed by n into the pattern.
 */
package se.alvolix.statusbartweak.runtime.features.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import se.alvolix.statusbartweak.runtime.features.clock.ClockParsedPattern.ClockParsedRow;

public class ClockPatternParserTest {
    private final ClockPatternParser parser = new ClockPatternParser();

    @Test
    public void rowBreaksCarryGapsAndStyling() {
        // The rows are "<b>HH:mm:ss"; then "EEE" with the automatic gap; then "d" with a 12 px gap
        // and an added i tag; then "MMM" after the reset. containsSeconds is set because of "ss".
        ClockParsedPattern pattern = parser.parse("<b>HH:mm:ss\\nEEE{\\n12 i}d{/\\n}MMM");
        assertEquals(4, pattern.rows.size());
        assertTrue(pattern.containsSeconds);
        assertEquals(ClockPatternParser.ROW_GAP_AUTO, pattern.rows.get(1).gapBeforePx);
        assertEquals(12, pattern.rows.get(2).gapBeforePx);
        // Open tags reopen on the next row, shorthand after a break starts there, "/" resets.
        assertTrue(pattern.rows.get(1).markup.startsWith("<b>EEE"));
        assertTrue(pattern.rows.get(2).markup.startsWith("<b><i>d"));
        assertEquals("MMM", pattern.rows.get(3).markup);
        // The gap may also follow the break after a space.
        ClockParsedRow spaced = parser.parse("HH{\\n 8}mm").rows.get(1);
        assertEquals(8, spaced.gapBeforePx);
        assertEquals("mm", spaced.markup);
        assertFalse(parser.parse("HH:mm").containsSeconds);
    }

    @Test
    public void pipesSplitARowIntoUpToThreeParts() {
        ClockParsedRow one = parser.parse("HH|mm").rows.get(0);
        assertEquals(1, one.pipeCount);
        assertEquals("HH", one.leftSegmentMarkup);
        assertEquals("mm", one.rightSegmentMarkup);
        ClockParsedRow two = parser.parse("HH|:|mm").rows.get(0);
        assertEquals(2, two.pipeCount);
        assertEquals(":", two.middleSegmentMarkup);
        // Three pipes would make four segments, one more than a row can hold, so that row is
        // marked as a syntax error.
        assertTrue(parser.parse("a|b|c|d").rows.get(0).syntaxError);
    }

    @Test
    public void aSyntaxErrorSpoilsOnlyItsOwnRow() {
        // The malformed "{\nx}" does not split its row, so "HH{\nx}mm" stays one broken row. The
        // unclosed "<b" spoils only the last row, which gives three rows with "ss" intact between
        // them.
        ClockParsedPattern pattern = parser.parse("HH{\\nx}mm\\nss\\n<b");
        assertEquals(3, pattern.rows.size());
        assertTrue(pattern.rows.get(0).syntaxError);
        assertEquals("ss", pattern.rows.get(1).markup);
        assertTrue(pattern.rows.get(2).syntaxError);
    }
}
