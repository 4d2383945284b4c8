/*
 * Turns a parsed clock pattern into styled text, one result per row. All rows use one locale and
 * one instant. Row markup mixes SimpleDateFormat pattern text with HTML-like tags. Runs of plain
 * text are formatted as dates and HTML-encoded, and tags are normalised: internal colour tags
 * become tag names that carry the resolved hex, and font colour values are resolved. HtmlCompat
 * then parses the result with a tag handler that turns those names into colour spans. Rows split
 * by pipes render each segment on its own, threading one TagState through the segments in order,
 * and malformed markup gives the text "Syntax error" instead of an exception.
 */
package se.alvolix.statusbartweak.runtime.features.clock;

import android.content.Context;
import android.graphics.Color;
import android.os.LocaleList;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import androidx.core.text.HtmlCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.XMLReader;

final class ClockTextRenderer {
    /**
     * The resolved tag name carries its colour, so the tag handler can rebuild the colour from the
     * name alone; for example, hex "80ff0000" becomes the tag "sbt-color-80ff0000".
     */
    private static final String RESOLVED_COLOR_TAG_PREFIX = "sbt-color-";
    /**
     * Used with matches(), so the string must be exactly one open tag. Group 1 is the opening
     * quote, which the closing quote must repeat, and group 2 is the raw value.
     */
    private static final Pattern INTERNAL_COLOR_OPEN_TAG_PATTERN = Pattern.compile(
            "(?is)<\\s*sbt-clock-color\\b[^>]*\\bvalue\\s*=\\s*(['\"])(.*?)\\1[^>]*>");
    private static final Pattern INTERNAL_COLOR_CLOSE_TAG_PATTERN = Pattern.compile(
            "(?is)<\\s*/\\s*sbt-clock-color\\s*>");
    /**
     * Run on the normalised html, so it only finds literal #RRGGBB or #AARRGGBB values. Group 1
     * keeps the '#', and find() yields them in document order.
     */
    private static final Pattern FONT_COLOR_TAG_PATTERN = Pattern.compile(
            "(?i)<\\s*font\\b[^>]*\\bcolor\\s*=\\s*['\"](#(?:[0-9a-f]{8}|[0-9a-f]{6}))['\"][^>]*>");
    /**
     * Splits a font tag around its colour value: group 1 runs up to the opening quote, group 2 is
     * the value and group 3 the closing quote. This lets the value be swapped while the rest of
     * the tag stays as written.
     */
    private static final Pattern FONT_COLOR_ATTRIBUTE_PATTERN = Pattern.compile(
            "(?i)(<\\s*font\\b[^>]*\\bcolor\\s*=\\s*['\"])([^'\"]+)(['\"])");

    private final ClockColorResolver colorResolver = new ClockColorResolver();

    /**
     * Returns one RowResult per parsed row, in row order, or an empty list when there are no rows.
     */
    ArrayList<RowResult> renderRows(Context context, ClockParsedPattern parsedPattern, int clockColor) {
        ArrayList<RowResult> rows = new ArrayList<>();
        if (parsedPattern.rows.isEmpty()) {
            return rows;
        }

        Locale locale = localeFor(context);
        // The instant is taken once, so every row shows the same time even if rendering crosses a
        // minute boundary.
        Date now = new Date();
        for (ClockParsedPattern.ClockParsedRow row : parsedPattern.rows) {
            rows.add(renderRow(context, locale, now, row, clockColor));
        }
        return rows;
    }

    /**
     * Same row loop as renderRows, but each result also keeps the left and right segments apart
     * for layouts that place them separately.
     */
    ArrayList<LayoutRowResult> renderLayoutRows(Context context, ClockParsedPattern parsedPattern, int clockColor) {
        ArrayList<LayoutRowResult> rows = new ArrayList<>();
        if (parsedPattern.rows.isEmpty()) {
            return rows;
        }

        Locale locale = localeFor(context);
        Date now = new Date();
        for (ClockParsedPattern.ClockParsedRow row : parsedPattern.rows) {
            rows.add(renderLayoutRow(context, locale, now, row, clockColor));
        }
        return rows;
    }

    private LayoutRowResult renderLayoutRow(Context context, Locale locale, Date now,
                                            ClockParsedPattern.ClockParsedRow row, int clockColor) {
        // A null row or one the parser flagged gives "Syntax error" as text and description with
        // zero pipes. A null row has no gap to keep, so its gap is 0.
        if (row == null || row.syntaxError) {
            return new LayoutRowResult("Syntax error", "", "", "Syntax error", 0,
                    row == null ? 0 : row.gapBeforePx);
        }
        try {
            // With no pipes the whole markup is formatted in one piece, and leftText and rightText
            // stay empty.
            if (row.pipeCount <= 0) {
                CharSequence text = formatMarkup(context, locale, now, row.markup, clockColor);
                return new LayoutRowResult(
                        text,
                        "",
                        "",
                        text == null ? "" : text.toString(),
                        0,
                        row.gapBeforePx);
            }

            // One state goes through left, middle and right in that order. What consumeSegmentTags
            // records for one segment is therefore what the next segment starts from.
            ClockMarkupSupport.TagState state = new ClockMarkupSupport.TagState();
            CharSequence left = renderSegmentWithCarry(context, locale, now, clockColor, row.leftSegmentMarkup, state);
            CharSequence middle = TextUtils.isEmpty(row.middleSegmentMarkup)
                    ? ""
                    : renderSegmentWithCarry(context, locale, now, clockColor, row.middleSegmentMarkup, state);
            CharSequence right = renderSegmentWithCarry(context, locale, now, clockColor, row.rightSegmentMarkup, state);

            // The combined text joins the segments with nothing between them. The content
            // description is its plain string, with the spans dropped.
            SpannableStringBuilder text = new SpannableStringBuilder();
            if (left != null) {
                text.append(left);
            }
            if (middle != null) {
                text.append(middle);
            }
            if (right != null) {
                text.append(right);
            }
            return new LayoutRowResult(
                    text,
                    left,
                    right,
                    text.toString(),
                    row.pipeCount,
                    row.gapBeforePx);
        } catch (IllegalArgumentException ignored) {
            return new LayoutRowResult("Syntax error", "", "", "Syntax error", 0, row.gapBeforePx);
        }
    }

    private RowResult renderRow(Context context, Locale locale, Date now,
                                ClockParsedPattern.ClockParsedRow row, int clockColor) {
        if (row == null || row.syntaxError) {
            return new RowResult("Syntax error", "Syntax error", row == null ? 0 : row.gapBeforePx);
        }
        try {
            CharSequence text;
            // One pipe passes a null middle, so only left and right render. Two or more pipes
            // include the middle segment.
            if (row.pipeCount <= 0) {
                text = formatMarkup(context, locale, now, row.markup, clockColor);
            } else if (row.pipeCount == 1) {
                text = renderSplitDisplay(context, locale, now, clockColor,
                        row.leftSegmentMarkup, null, row.rightSegmentMarkup);
            } else {
                text = renderSplitDisplay(context, locale, now, clockColor,
                        row.leftSegmentMarkup, row.middleSegmentMarkup, row.rightSegmentMarkup);
            }
            return new RowResult(text, text == null ? "" : text.toString(), row.gapBeforePx);
        } catch (IllegalArgumentException ignored) {
            return new RowResult("Syntax error", "Syntax error", row.gapBeforePx);
        }
    }

    private CharSequence renderSplitDisplay(Context context, Locale locale, Date now, int clockColor,
                                            String leftMarkup, String middleMarkup, String rightMarkup) {
        // A fresh state per row, so tags left open in one row never reach the next row.
        ClockMarkupSupport.TagState state = new ClockMarkupSupport.TagState();
        CharSequence left = renderSegmentWithCarry(context, locale, now, clockColor, leftMarkup, state);
        CharSequence middle = TextUtils.isEmpty(middleMarkup)
                ? ""
                : renderSegmentWithCarry(context, locale, now, clockColor, middleMarkup, state);
        CharSequence right = renderSegmentWithCarry(context, locale, now, clockColor, rightMarkup, state);

        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (left != null) {
            builder.append(left);
        }
        if (middle != null) {
            builder.append(middle);
        }
        if (right != null) {
            builder.append(right);
        }
        return builder;
    }

    /**
     * Makes one segment a standalone piece of markup. It reopens what the carried state holds,
     * appends the segment, then closes whatever is open after it. The segment's tags are run
     * against a new state built from the carried one, and closing uses a further new state built
     * from that result.
     */
    private CharSequence renderSegmentWithCarry(Context context, Locale locale, Date now, int clockColor,
                                                String segmentMarkup, ClockMarkupSupport.TagState state) {
        if (TextUtils.isEmpty(segmentMarkup)) {
            consumeSegmentTags(segmentMarkup, state);
            return "";
        }
        StringBuilder wrapped = new StringBuilder();
        ClockMarkupSupport.appendOpenTags(wrapped, state);
        wrapped.append(segmentMarkup);
        ClockMarkupSupport.TagState afterSegment = new ClockMarkupSupport.TagState(state);
        consumeSegmentTags(segmentMarkup, afterSegment);
        ClockMarkupSupport.closeAllOpenTags(wrapped, new ClockMarkupSupport.TagState(afterSegment));

        // The carried state is advanced only after the wrapper is built, so the reopened tags
        // reflect the state before this segment.
        consumeSegmentTags(segmentMarkup, state);
        return formatMarkup(context, locale, now, wrapped.toString(), clockColor);
    }

    /**
     * Feeds each "<...>" in the segment, in order, to consumeTagLiteral and skips the text between
     * tags. A stray '>' with no '<' before it counts as text. A '<' with no later '>' throws,
     * which the row turns into "Syntax error".
     */
    private void consumeSegmentTags(String segmentMarkup, ClockMarkupSupport.TagState state) {
        if (TextUtils.isEmpty(segmentMarkup)) {
            return;
        }
        int index = 0;
        while (index < segmentMarkup.length()) {
            int tagStart = segmentMarkup.indexOf('<', index);
            if (tagStart < 0) {
                return;
            }
            int tagEnd = segmentMarkup.indexOf('>', tagStart + 1);
            if (tagEnd < 0) {
                throw new IllegalArgumentException("Malformed tag");
            }
            ClockMarkupSupport.consumeTagLiteral(state, segmentMarkup.substring(tagStart, tagEnd + 1));
            index = tagEnd + 1;
        }
    }

    private CharSequence formatMarkup(Context context, Locale locale, Date now, String markup, int clockColor) {
        if (TextUtils.isEmpty(markup)) {
            return "";
        }
        // The HTML path is taken only when the first '>' comes after the first '<'. Otherwise the
        // whole markup is one date pattern, for example "HH:mm" giving "09:41". An invalid pattern
        // makes SimpleDateFormat throw IllegalArgumentException.
        if (markup.indexOf('<') >= 0 && markup.indexOf('>') >= markup.indexOf('<')) {
            String html = formatPatternHtml(context, locale, now, markup, clockColor);
            // The body tag keeps a colour tag at the start out of the document root, where the
            // parser ignores its close tag and the colour runs on to the end.
            CharSequence formatted = HtmlCompat.fromHtml(
                    "<body>" + html + "</body>",
                    HtmlCompat.FROM_HTML_MODE_LEGACY,
                    null,
                    this::handleCustomHtmlTag);
            // The alpha pass reads the html before the body wrapper is added, so its font tags
            // match the parsed spans.
            return applyAlphaAwareClockColours(formatted, html);
        }
        return new SimpleDateFormat(markup, locale).format(now);
    }

    /**
     * Walks the markup once, splitting it into tags and the text between them. Each text run is
     * formatted as its own date pattern, so "HH<b>mm" gives "09", "<b>" and "41". openColorTags is
     * a stack, so each internal close tag matches the latest open one. A '<' inside a quoted date
     * literal still starts a tag.
     */
    private String formatPatternHtml(Context context, Locale locale, Date now, String markup, int clockColor) {
        StringBuilder html = new StringBuilder();
        StringBuilder plain = new StringBuilder();
        StringBuilder tag = new StringBuilder();
        ArrayList<String> openColorTags = new ArrayList<>();
        boolean inTag = false;
        for (int i = 0; i < markup.length(); i++) {
            char ch = markup.charAt(i);
            if (inTag) {
                tag.append(ch);
                if (ch == '>') {
                    html.append(normalizeHtmlTag(context, tag.toString(), clockColor, openColorTags));
                    tag.setLength(0);
                    inTag = false;
                }
                continue;
            }
            // Flushes the pending text before the tag, so the date pattern never reaches into tag
            // text.
            if (ch == '<') {
                if (plain.length() > 0) {
                    html.append(encodeHtmlTextPreservingSpaces(new SimpleDateFormat(plain.toString(), locale).format(now)));
                    plain.setLength(0);
                }
                tag.append(ch);
                inTag = true;
            } else {
                plain.append(ch);
            }
        }
        // Markup that ends inside a tag cannot be parsed, so it fails the row.
        if (inTag) {
            throw new IllegalArgumentException("Unterminated tag");
        }
        if (plain.length() > 0) {
            html.append(encodeHtmlTextPreservingSpaces(new SimpleDateFormat(plain.toString(), locale).format(now)));
        }
        return html.toString();
    }

    /**
     * Handles three cases: internal colour open tags, internal colour close tags, and any other
     * tag. Only font colour values are rewritten in other tags, and a tag without one is returned
     * unchanged.
     */
    private String normalizeHtmlTag(Context context, String tag, int clockColor, ArrayList<String> openColorTags) {
        if (TextUtils.isEmpty(tag)) {
            return "";
        }
        Matcher openColorMatcher = INTERNAL_COLOR_OPEN_TAG_PATTERN.matcher(tag);
        if (openColorMatcher.matches()) {
            // The value is entity-decoded before it is resolved, so an escaped quote or ampersand
            // reaches the resolver as the real character.
            String resolvedHex = colorResolver.resolveColorHex(
                    context,
                    decodeHtmlAttribute(openColorMatcher.group(2)),
                    clockColor,
                    -1);
            String resolvedTag = resolvedColorTagName(resolvedHex);
            openColorTags.add(resolvedTag);
            return "<" + resolvedTag + ">";
        }
        if (INTERNAL_COLOR_CLOSE_TAG_PATTERN.matcher(tag).matches()) {
            // A close tag with no open colour tag before it would have nothing to end, so the row
            // fails.
            if (openColorTags.isEmpty()) {
                throw new IllegalArgumentException("Unmatched colour tag");
            }
            String resolvedTag = openColorTags.remove(openColorTags.size() - 1);
            return "</" + resolvedTag + ">";
        }

        Matcher matcher = FONT_COLOR_ATTRIBUTE_PATTERN.matcher(tag);
        StringBuffer normalized = new StringBuffer();
        // Each colour value in the tag is replaced by the resolver's hex. quoteReplacement keeps a
        // '$' or '\' in that hex from being read as a group reference.
        while (matcher.find()) {
            String resolvedHex = colorResolver.resolveColorHex(
                    context,
                    matcher.group(2),
                    clockColor,
                    -1);
            matcher.appendReplacement(
                    normalized,
                    matcher.group(1) + Matcher.quoteReplacement(resolvedHex) + matcher.group(3));
        }
        matcher.appendTail(normalized);
        return normalized.toString();
    }

    /**
     * Trims the hex, strips one leading '#', requires 6 or 8 characters and lowercases it; "
     * #FF8800 " becomes "sbt-color-ff8800". The characters are not checked here. If they do not
     * parse as a colour, colorFromResolvedTag ignores the tag and the text stays uncoloured.
     */
    private String resolvedColorTagName(String rawHex) {
        String normalizedHex = rawHex == null ? "" : rawHex.trim();
        if (normalizedHex.startsWith("#")) {
            normalizedHex = normalizedHex.substring(1);
        }
        if (normalizedHex.length() != 6 && normalizedHex.length() != 8) {
            throw new IllegalArgumentException("Invalid resolved colour");
        }
        return RESOLVED_COLOR_TAG_PREFIX + normalizedHex.toLowerCase(Locale.ROOT);
    }

    /**
     * "&amp;" is replaced last so that a string like "&amp;lt;" decodes to "&lt;" and is not
     * decoded twice into "<".
     */
    private String decodeHtmlAttribute(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        return value
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&apos;", "'")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&amp;", "&");
    }

    /**
     * HtmlCompat calls this for tags it does not handle itself, and only resolved colour tags act.
     * An opening tag leaves a zero-length marker at the current end of the output to record where
     * coloured text starts.
     */
    private void handleCustomHtmlTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        Integer colour = colorFromResolvedTag(tag);
        if (colour == null || output == null) {
            return;
        }
        if (opening) {
            output.setSpan(new ColorMarker(colour), output.length(), output.length(), Spanned.SPAN_MARK_MARK);
        } else {
            endColorSpan(output);
        }
    }

    /**
     * The prefix check is case-insensitive. Any other tag, a hex of the wrong length, or one that
     * Color.parseColor rejects gives null, and the caller ignores it.
     */
    private Integer colorFromResolvedTag(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return null;
        }
        String lower = tag.toLowerCase(Locale.ROOT);
        if (!lower.startsWith(RESOLVED_COLOR_TAG_PREFIX)) {
            return null;
        }
        String hex = lower.substring(RESOLVED_COLOR_TAG_PREFIX.length());
        if ((hex.length() != 6 && hex.length() != 8)) {
            return null;
        }
        try {
            return Color.parseColor("#" + hex);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Closes the marker with the latest start, so nested colours close innermost first. A colour
     * tag that wrapped no text only loses its marker and adds no span.
     */
    private void endColorSpan(Editable output) {
        ColorMarker marker = getLastSpan(output, ColorMarker.class);
        if (marker != null) {
            int start = output.getSpanStart(marker);
            int end = output.length();
            output.removeSpan(marker);
            if (start >= 0 && start < end) {
                // CustomColorSpan keeps the full ARGB value, alpha included. Its type lets the
                // alpha pass tell these spans apart from font spans.
                output.setSpan(new CustomColorSpan(marker.color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Scans every span of the type and keeps the one with the greatest start. Because of the ">="
     * test, a tie goes to the span returned later by getSpans.
     */
    private <T> T getLastSpan(Editable output, Class<T> type) {
        T[] spans = output.getSpans(0, output.length(), type);
        if (spans == null || spans.length == 0) {
            return null;
        }
        T lastSpan = null;
        int lastStart = -1;
        for (T span : spans) {
            int start = output.getSpanStart(span);
            if (start >= lastStart) {
                lastStart = start;
                lastSpan = span;
            }
        }
        return lastSpan;
    }

    /**
     * Legacy HTML font colours come out opaque, so a colour given with alpha is lost. This pairs
     * the n-th #RRGGBB/#AARRGGBB font colour in the html with the n-th ForegroundColorSpan in
     * start order, leaving out the spans of custom colour tags, which keep their alpha already, and
     * puts back only the colours whose alpha is below 255. The pairing works only while spans and
     * font tags line up one for one.
     */
    private CharSequence applyAlphaAwareClockColours(CharSequence formatted, String html) {
        // Only Spanned output has spans to adjust, and html without font colours has nothing to
        // pair.
        if (!(formatted instanceof Spanned) || TextUtils.isEmpty(html)) {
            return formatted;
        }
        ArrayList<Integer> explicitColours = new ArrayList<>();
        Matcher matcher = FONT_COLOR_TAG_PATTERN.matcher(html);
        while (matcher.find()) {
            try {
                explicitColours.add(Color.parseColor(matcher.group(1)));
            } catch (IllegalArgumentException ignored) {
                // Skip malformed colours.
            }
        }
        if (explicitColours.isEmpty()) {
            return formatted;
        }

        SpannableStringBuilder builder = new SpannableStringBuilder(formatted);
        ForegroundColorSpan[] spans = builder.getSpans(0, builder.length(), ForegroundColorSpan.class);
        if (spans == null || spans.length == 0) {
            return formatted;
        }
        // Spans from internal colour tags have no font tag in the html. Leaving them in would
        // shift every later pairing by one.
        spans = Arrays.stream(spans).filter(span -> !(span instanceof CustomColorSpan))
                .toArray(ForegroundColorSpan[]::new);
        Arrays.sort(spans, Comparator
                .comparingInt(span -> builder.getSpanStart((ForegroundColorSpan) span))
                .thenComparingInt(span -> builder.getSpanEnd((ForegroundColorSpan) span)));

        // Pairs by index up to the shorter list. For example, font colours "#80ff0000" then
        // "#00ff00" pair with the first two spans. The first has alpha 128, so its span is
        // replaced, and the second has alpha 255, so its span is left as parsed.
        int spanCount = Math.min(spans.length, explicitColours.size());
        boolean changed = false;
        for (int i = 0; i < spanCount; i++) {
            int explicitColor = explicitColours.get(i);
            if (Color.alpha(explicitColor) >= 255) {
                continue;
            }
            ForegroundColorSpan span = spans[i];
            int start = builder.getSpanStart(span);
            int end = builder.getSpanEnd(span);
            int flags = builder.getSpanFlags(span);
            // A span that is gone or empty has no range to recolour.
            if (start < 0 || end <= start) {
                continue;
            }
            builder.removeSpan(span);
            // The original flags are reused so the new span behaves at its edges as the parsed one
            // did.
            builder.setSpan(new ForegroundColorSpan(explicitColor), start, end, flags);
            changed = true;
        }
        // When nothing changed, the parsed text is returned as is instead of the copy.
        return changed ? builder : formatted;
    }

    /**
     * HTML collapses runs of whitespace, so leading spaces, trailing spaces and runs of two or
     * more become &nbsp;. A single inner space stays as a normal space. For example, "  9 41 "
     * becomes "&nbsp;&nbsp;9 41&nbsp;". Only the space character is handled; tabs and other
     * whitespace pass through.
     */
    private String encodeHtmlTextPreservingSpaces(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        // Encoding comes first, so '<' or '&' in formatted date text never turns into markup.
        // Encoding leaves spaces alone, so the pass below still sees them.
        String encoded = TextUtils.htmlEncode(text);
        StringBuilder display = new StringBuilder(encoded.length());
        int i = 0;
        while (i < encoded.length()) {
            char ch = encoded.charAt(i);
            if (ch != ' ') {
                display.append(ch);
                i++;
                continue;
            }
            int start = i;
            while (i < encoded.length() && encoded.charAt(i) == ' ') {
                i++;
            }
            int runLength = i - start;
            boolean leadingRun = start == 0;
            boolean trailingRun = i == encoded.length();
            // A lone inner space stays a real space so the line can still break there.
            if (leadingRun || trailingRun || runLength > 1) {
                for (int space = 0; space < runLength; space++) {
                    display.append("&nbsp;");
                }
            } else {
                display.append(' ');
            }
        }
        return display.toString();
    }

    /**
     * Takes the first locale in the context's configuration and falls back to the JVM default only
     * when the list is empty.
     */
    private Locale localeFor(Context context) {
        LocaleList locales = context.getResources().getConfiguration().getLocales();
        if (locales != null && !locales.isEmpty()) {
            return locales.get(0);
        }
        return Locale.getDefault();
    }

    /**
     * Null text and description are stored as "", so callers never see null.
     */
    static final class RowResult {
        final CharSequence text;
        final String contentDescription;
        final int gapBeforePx;

        RowResult(CharSequence text, String contentDescription, int gapBeforePx) {
            this.text = text == null ? "" : text;
            this.contentDescription = contentDescription == null ? "" : contentDescription;
            this.gapBeforePx = gapBeforePx;
        }
    }

    /**
     * Null fields become "", and a negative pipe count is stored as 0.
     */
    static final class LayoutRowResult {
        final CharSequence text;
        final CharSequence leftText;
        final CharSequence rightText;
        final String contentDescription;
        final int pipeCount;
        final int gapBeforePx;

        LayoutRowResult(CharSequence text, CharSequence leftText, CharSequence rightText,
                        String contentDescription, int pipeCount, int gapBeforePx) {
            this.text = text == null ? "" : text;
            this.leftText = leftText == null ? "" : leftText;
            this.rightText = rightText == null ? "" : rightText;
            this.contentDescription = contentDescription == null ? "" : contentDescription;
            this.pipeCount = Math.max(0, pipeCount);
            this.gapBeforePx = gapBeforePx;
        }
    }

    /** The span of a custom colour tag; no font tag in the html stands for it. */
    private static final class CustomColorSpan extends ForegroundColorSpan {
        CustomColorSpan(int color) {
            super(color);
        }
    }

    /**
     * A zero-length placeholder that holds a colour from its open tag until the matching close tag
     * turns it into a span.
     */
    private static final class ColorMarker {
        final int color;

        ColorMarker(int color) {
            this.color = color;
        }
    }
}
