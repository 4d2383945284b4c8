/*
 * Turns a clock pattern string into a list of rows of markup text, one per line break, plus a flag
 * for whether the pattern uses seconds. parse walks the string once, copying plain characters,
 * feeding <tag> literals and {shorthand} blocks through ClockMarkupSupport into a per-row
 * TagState, and cutting a row at each \n or {\n ...} break. Tags still open at a break are
 * reopened on the next row unless the break starts with a slash or the row had an error. A
 * malformed piece marks its whole row as a syntax error instead of failing the parse.
 */
package se.alvolix.statusbartweak.runtime.features.clock;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.alvolix.statusbartweak.runtime.features.clock.ClockParsedPattern.ClockParsedRow;

final class ClockPatternParser {
    /**
     * Sentinel gap for a break that gives no number, as a bare \n does; the first row gets 0
     * instead.
     */
    static final int ROW_GAP_AUTO = Integer.MIN_VALUE;

    ClockParsedPattern parse(String pattern) {
        ArrayList<ClockParsedRow> rows = new ArrayList<>();
        boolean containsSeconds = ClockMarkupSupport.containsSecondsPattern(pattern);
        ClockMarkupSupport.TagState propagatedState = new ClockMarkupSupport.TagState();
        // A separate copy, so tags applied while building the row do not change propagatedState.
        ClockMarkupSupport.TagState currentState = new ClockMarkupSupport.TagState(propagatedState);

        StringBuilder rowBuilder = new StringBuilder();
        // Each row's builder starts with the opening tags of the state it inherits, so the markup
        // of every row stands on its own.
        ClockMarkupSupport.appendOpenTags(rowBuilder, propagatedState);
        int rowGapBeforePx = 0;
        boolean syntaxError = false;

        int index = 0;
        while (index < pattern.length()) {
            LineBreakToken lineBreak;
            // Line breaks are checked before the syntax-error skip below, so a broken row still
            // ends at the next break and later rows parse normally.
            try {
                lineBreak = tryParseLineBreak(pattern, index);
            } catch (IllegalArgumentException e) {
                // tryParseLineBreak tokenizes every {...} block, so unbalanced brackets in any
                // block, or a break with a non-numeric gap such as {\nx}, land here: the current
                // row is marked broken and the block is skipped up to its closing brace.
                syntaxError = true;
                int close = pattern.indexOf('}', index + 1);
                if (close >= 0) {
                    index = close + 1;
                } else {
                    index = pattern.length();
                }
                continue;
            }
            if (lineBreak != null) {
                // The finished row takes the gap of the break that opened it, not of this one.
                rows.add(finalizeRow(rowBuilder, currentState, rowGapBeforePx, syntaxError));

                // After a broken row, or a {/\n} break, the new row starts with no open tags;
                // otherwise it reopens whatever was still open.
                ClockMarkupSupport.TagState inheritedState = lineBreak.resetPropagation || syntaxError
                        ? new ClockMarkupSupport.TagState()
                        : new ClockMarkupSupport.TagState(currentState);
                currentState = new ClockMarkupSupport.TagState(inheritedState);
                rowBuilder = new StringBuilder();
                ClockMarkupSupport.appendOpenTags(rowBuilder, inheritedState);
                syntaxError = false;
                // Shorthand after the break, as in {\n 4 b}, applies to the new row; the flag is
                // set before the call and cleared only on success, so a throw leaves the new row
                // broken.
                if (!isEmpty(lineBreak.trailingShorthand)) {
                    syntaxError = true;
                    try {
                        appendShorthandBlock(rowBuilder, currentState, lineBreak.trailingShorthand);
                        syntaxError = false;
                    } catch (IllegalArgumentException ignored) {
                        syntaxError = true;
                    }
                }

                rowGapBeforePx = lineBreak.gapBeforePx;
                index = lineBreak.endIndex;
                continue;
            }

            // Inside a broken row, characters are dropped one at a time until a line break is
            // found.
            if (syntaxError) {
                index++;
                continue;
            }

            char current = pattern.charAt(index);
            if (current == '{') {
                int close = pattern.indexOf('}', index + 1);
                if (close >= 0) {
                    // The text between the braces goes on without them; a block that is really a
                    // line break was already taken above.
                    String block = pattern.substring(index + 1, close);
                    try {
                        appendShorthandBlock(rowBuilder, currentState, block);
                    } catch (IllegalArgumentException e) {
                        syntaxError = true;
                    }
                    index = close + 1;
                    continue;
                }
                // Unclosed block: the rest of the row is a syntax error.
                syntaxError = true;
                index = pattern.length();
            } else if (current == '<') {
                int close = pattern.indexOf('>', index + 1);
                if (close >= 0) {
                    // The literal passed on includes both angle brackets; a null result counts as
                    // malformed.
                    String literal = pattern.substring(index, close + 1);
                    try {
                        ClockMarkupSupport.ParsedTag parsedTag =
                                ClockMarkupSupport.parseTagLiteral(literal);
                        if (parsedTag == null) {
                            throw new IllegalArgumentException("Malformed tag");
                        }
                        ClockMarkupSupport.applyParsedTag(rowBuilder, currentState, parsedTag);
                    } catch (IllegalArgumentException e) {
                        syntaxError = true;
                    }
                    index = close + 1;
                    continue;
                }
                // Unclosed tag: the rest of the row is a syntax error.
                syntaxError = true;
                index = pattern.length();
            } else {
                rowBuilder.append(current);
                index++;
            }
        }

        // The last row is always added, so a pattern ending in a break still yields one more row
        // after it.
        rows.add(finalizeRow(rowBuilder, currentState, rowGapBeforePx, syntaxError));
        return new ClockParsedPattern(rows, containsSeconds);
    }

    /**
     * Closes tags on copies of the builder and state, so currentState still holds the open tags
     * that parse passes on to the next row.
     */
    private ClockParsedRow finalizeRow(StringBuilder rowBuilder, ClockMarkupSupport.TagState state,
                                       int gapBeforePx, boolean syntaxError) {
        if (syntaxError) {
            return ClockParsedRow.syntaxError(gapBeforePx);
        }
        StringBuilder finalized = new StringBuilder(rowBuilder);
        ClockMarkupSupport.closeAllOpenTags(finalized, new ClockMarkupSupport.TagState(state));
        return buildParsedRow(finalized.toString(), gapBeforePx);
    }

    /**
     * Splits on the pipe positions from findPipePositions: none gives a plain row, one gives left
     * and right with an empty middle, two give left, middle and right, and more than two make the
     * row a syntax error. For example, a|b|c with pipes at 1 and 3 gives a, b and c.
     */
    private ClockParsedRow buildParsedRow(String text, int gapBeforePx) {
        if (isEmpty(text)) {
            return ClockParsedRow.plain("", gapBeforePx);
        }
        List<Integer> pipePositions = ClockMarkupSupport.findPipePositions(text);
        if (pipePositions.size() > 2) {
            return ClockParsedRow.syntaxError(gapBeforePx);
        }
        if (pipePositions.isEmpty()) {
            return ClockParsedRow.plain(text, gapBeforePx);
        }
        if (pipePositions.size() == 1) {
            int pipeIndex = pipePositions.get(0);
            return ClockParsedRow.piped(
                    text,
                    gapBeforePx,
                    1,
                    text.substring(0, pipeIndex),
                    "",
                    text.substring(pipeIndex + 1)
            );
        }
        int firstPipe = pipePositions.get(0);
        int secondPipe = pipePositions.get(1);
        return ClockParsedRow.piped(
                text,
                gapBeforePx,
                2,
                text.substring(0, firstPipe),
                text.substring(firstPipe + 1, secondPipe),
                text.substring(secondPipe + 1)
        );
    }

    private void appendShorthandBlock(StringBuilder builder, ClockMarkupSupport.TagState state,
                                      String block) {
        String trimmed = block.trim();
        if (trimmed.isEmpty()) {
            return;
        }
        List<String> tokens = tokenizeShorthand(trimmed);
        for (String token : tokens) {
            if (isEmpty(token)) {
                continue;
            }
            if ("/font".equalsIgnoreCase(token)) {
                ClockMarkupSupport.closeAllFontTags(builder, state);
                continue;
            }
            if (token.charAt(0) == '/') {
                String tagName = token.substring(1).trim();
                if (tagName.isEmpty()) {
                    throw new IllegalArgumentException("Invalid shorthand closing tag");
                }
                ClockMarkupSupport.applyParsedTag(
                        builder,
                        state,
                        new ClockMarkupSupport.ParsedTag(
                                true,
                                false,
                                tagName.toLowerCase(Locale.ROOT),
                                "</" + tagName + ">",
                                ClockMarkupSupport.TagCategory.OTHER
                        )
                );
                continue;
            }
            if (token.charAt(0) == '#') {
                openClockColorTag(builder, state, token);
                continue;
            }
            if (isColorFunction(token)) {
                // For color(#ff0000) the value passed on is #ff0000, with the prefix and final
                // parenthesis cut off.
                openClockColorTag(builder, state, token.substring("color(".length(), token.length() - 1).trim());
                continue;
            }
            if (token.charAt(0) == '@' && token.length() > 1) {
                // htmlEncode escapes quotes in the face name so it cannot end the single-quoted
                // attribute.
                String literal = "<font face='" + TextUtils.htmlEncode(token.substring(1)) + "'>";
                ClockMarkupSupport.applyParsedTag(
                        builder,
                        state,
                        new ClockMarkupSupport.ParsedTag(
                                false,
                                false,
                                "font",
                                literal,
                                ClockMarkupSupport.TagCategory.FONT_FACE
                        )
                );
                continue;
            }
            String literal = "<" + token + ">";
            ClockMarkupSupport.applyParsedTag(
                    builder,
                    state,
                    new ClockMarkupSupport.ParsedTag(
                            false,
                            false,
                            token.toLowerCase(Locale.ROOT),
                            literal,
                            ClockMarkupSupport.TagCategory.OTHER
                    )
            );
        }
    }

    /**
     * Splits on whitespace only outside parentheses and brackets, so color(rgb(1, 2, 3)) stays one
     * token. Parentheses inside brackets are not counted. A closer with no opener, or an opener
     * still open at the end, throws.
     */
    private ArrayList<String> tokenizeShorthand(String block) {
        ArrayList<String> tokens = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int parenDepth = 0;
        int bracketDepth = 0;

        for (int i = 0; i < block.length(); i++) {
            char ch = block.charAt(i);
            if (Character.isWhitespace(ch) && parenDepth == 0 && bracketDepth == 0) {
                appendToken(tokens, current);
                continue;
            }
            if (ch == '(' && bracketDepth == 0) {
                parenDepth++;
            } else if (ch == ')' && bracketDepth == 0) {
                parenDepth--;
                if (parenDepth < 0) {
                    throw new IllegalArgumentException("Unmatched shorthand parenthesis");
                }
            } else if (ch == '[') {
                bracketDepth++;
            } else if (ch == ']') {
                bracketDepth--;
                if (bracketDepth < 0) {
                    throw new IllegalArgumentException("Unmatched shorthand bracket");
                }
            }
            current.append(ch);
        }

        if (parenDepth != 0 || bracketDepth != 0) {
            throw new IllegalArgumentException("Unclosed shorthand expression");
        }

        appendToken(tokens, current);
        return tokens;
    }

    /**
     * Skips an empty buffer, so runs of whitespace give no empty tokens, and clears it for the
     * next token.
     */
    private void appendToken(ArrayList<String> tokens, StringBuilder current) {
        if (current.length() <= 0) {
            return;
        }
        tokens.add(current.toString());
        current.setLength(0);
    }

    /**
     * The prefix match ignores case, so COLOR(...) also matches; null counts as not a color
     * function.
     */
    private boolean isColorFunction(String token) {
        String normalized = token == null ? "" : token.trim();
        return normalized.regionMatches(true, 0, "color(", 0, "color(".length())
                && normalized.endsWith(")");
    }

    private boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * Wraps the value, HTML-encoded inside the quoted attribute, in an sbt-clock-color tag of the
     * FONT_COLOR category.
     */
    private void openClockColorTag(StringBuilder builder, ClockMarkupSupport.TagState state,
                                   String value) {
        String literal = "<sbt-clock-color value='" + TextUtils.htmlEncode(value) + "'>";
        ClockMarkupSupport.applyParsedTag(
                builder,
                state,
                new ClockMarkupSupport.ParsedTag(
                        false,
                        false,
                        "sbt-clock-color",
                        literal,
                        ClockMarkupSupport.TagCategory.FONT_COLOR
                )
        );
    }

    /**
     * Returns a break token, null when the text at index is not a break, or throws for a block
     * that does not tokenize or has a non-numeric gap. \n here is a backslash followed by n in the
     * pattern, not a newline character. A {...} block is a break only if its first token starts
     * with \n, after an optional leading slash that drops inherited tags.
     */
    private LineBreakToken tryParseLineBreak(String pattern, int index) {
        if (pattern.startsWith("\\n", index)) {
            return new LineBreakToken(index + 2, false, ROW_GAP_AUTO, "");
        }
        if (pattern.charAt(index) != '{') {
            return null;
        }
        int close = pattern.indexOf('}', index + 1);
        if (close < 0) {
            // An unclosed brace is not a break; parse then treats it as an unclosed block.
            return null;
        }

        String block = pattern.substring(index + 1, close).trim();
        boolean resetPropagation = false;
        if (block.startsWith("/")) {
            resetPropagation = true;
            block = block.substring(1).trim();
        }

        List<String> tokens = tokenizeShorthand(block);
        if (tokens.isEmpty() || !tokens.get(0).startsWith("\\n")) {
            return null;
        }

        // The gap can be attached to the token or follow it. For example, both \n12 and \n 12 give
        // 12, because a separate number right after a bare \n is taken as the gap.
        String gapText = tokens.get(0).substring("\\n".length()).trim();
        int firstTrailing = 1;
        // A sign is allowed, so {\n -4} gives -4 and {\n +4} gives 4.
        if (gapText.isEmpty() && tokens.size() > 1 && tokens.get(1).matches("[-+]?\\d+")) {
            gapText = tokens.get(1);
            firstTrailing = 2;
        }
        int gapBeforePx = ROW_GAP_AUTO;
        if (!gapText.isEmpty()) {
            try {
                gapBeforePx = Integer.parseInt(gapText);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid row gap", e);
            }
        }

        // Remaining tokens are rejoined with single spaces; parse applies them to the new row as a
        // shorthand block.
        StringBuilder trailingShorthand = new StringBuilder();
        for (int i = firstTrailing; i < tokens.size(); i++) {
            if (trailingShorthand.length() > 0) {
                trailingShorthand.append(' ');
            }
            trailingShorthand.append(tokens.get(i));
        }
        return new LineBreakToken(close + 1, resetPropagation, gapBeforePx, trailingShorthand.toString());
    }

    /**
     * A recognised break: endIndex is the pattern index just past it, and trailingShorthand is
     * never null.
     */
    private static final class LineBreakToken {
        final int endIndex;
        final boolean resetPropagation;
        final int gapBeforePx;
        final String trailingShorthand;

        LineBreakToken(int endIndex, boolean resetPropagation, int gapBeforePx,
                       String trailingShorthand) {
            this.endIndex = endIndex;
            this.resetPropagation = resetPropagation;
            this.gapBeforePx = gapBeforePx;
            this.trailingShorthand = trailingShorthand == null ? "" : trailingShorthand;
        }
    }
}
