/*
 * Builds the rows and accessibility text for a clock TextView from the app's clock settings. build
 * first derives a CacheKey from the locale, the current second or minute, the reference color, the
 * clock settings and, when no custom text is on, the view's own text. While that key is unchanged,
 * build returns the model cached for that view. Otherwise buildUncached takes one of three paths:
 * it mirrors the view's text, formats a locale-best time with an optional date prefix, or parses
 * the custom pattern and renders its rows with the static parser and renderer.
 */
package se.alvolix.statusbartweak.runtime.features.clock;

import android.content.Context;
import android.os.LocaleList;
import android.text.format.DateFormat;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.WeakHashMap;

import se.alvolix.statusbartweak.shell.settings.SbtSettings;

public final class ClockLayoutTextFactory {
    /**
     * Integer.MIN_VALUE lies outside any real pixel gap; Row stores gapBeforePx without clamping,
     * so this value passes through unchanged.
     */
    public static final int ROW_GAP_AUTO = Integer.MIN_VALUE;

    /**
     * One display line: text holds the whole line, and leftText and rightText are copied from the
     * renderer's row. Null texts become empty and a negative pipe count becomes 0, so readers need
     * no null checks.
     */
    public static final class Row {
        public final CharSequence text;
        public final CharSequence leftText;
        public final CharSequence rightText;
        public final int pipeCount;
        public final int gapBeforePx;

        Row(CharSequence text, CharSequence leftText, CharSequence rightText, int pipeCount, int gapBeforePx) {
            this.text = text != null ? text : "";
            this.leftText = leftText != null ? leftText : "";
            this.rightText = rightText != null ? rightText : "";
            this.pipeCount = Math.max(0, pipeCount);
            this.gapBeforePx = gapBeforePx;
        }
    }

    public static final class Model {
        public final ArrayList<Row> rows;
        public final String contentDescription;
        public final boolean containsSeconds;

        Model(ArrayList<Row> rows, String contentDescription, boolean containsSeconds) {
            this.rows = rows != null ? rows : new ArrayList<Row>();
            this.contentDescription = contentDescription != null ? contentDescription : "";
            this.containsSeconds = containsSeconds;
        }

        static Model empty() {
            return new Model(new ArrayList<Row>(), "", false);
        }

        public boolean isEmpty() {
            return rows.isEmpty();
        }
    }

    private static final ClockPatternParser PATTERN_PARSER = new ClockPatternParser();
    private static final ClockTextRenderer TEXT_RENDERER = new ClockTextRenderer();
    /**
     * Holds one model per view, replaced when its key changes; weak keys let a discarded view be
     * collected together with its entry.
     */
    private static final WeakHashMap<TextView, CachedModel> MODEL_CACHE = new WeakHashMap<>();

    private ClockLayoutTextFactory() {
    }

    public static Model build(TextView targetView, SbtSettings settings) {
        // A null view yields reference color 0, but the three-argument build then returns an empty
        // model, so that color is never used.
        return build(targetView, settings, targetView != null ? targetView.getCurrentTextColor() : 0);
    }

    public static Model build(TextView targetView, SbtSettings settings, int referenceColor) {
        Context context = targetView != null ? targetView.getContext() : null;
        if (context == null || settings == null) {
            return Model.empty();
        }
        // The key is built before the lookup because it contains the current time bucket; an entry
        // is reused only within the same second or minute, with equal settings, locale and color.
        CacheKey key = cacheKey(context, targetView, settings, referenceColor);
        CachedModel cached = MODEL_CACHE.get(targetView);
        if (cached != null && cached.key().equals(key)) {
            return cached.model();
        }
        Model model = buildUncached(context, targetView, settings, referenceColor);
        MODEL_CACHE.put(targetView, new CachedModel(key, model));
        return model;
    }

    private static Model buildUncached(Context context, TextView targetView, SbtSettings settings, int referenceColor) {
        // With no seconds, date prefix or custom pattern, the view's own text becomes the single
        // row; its content description is used when present, otherwise the text.
        if (!hasCustomClockTextEnabled(settings)) {
            ArrayList<Row> rows = new ArrayList<Row>();
            CharSequence originalText = targetView.getText();
            rows.add(new Row(originalText, "", "", 0, 0));
            CharSequence originalContentDescription = targetView.getContentDescription();
            return new Model(
                    rows,
                    originalContentDescription != null ? originalContentDescription.toString() : String.valueOf(originalText),
                    false
            );
        }
        // Custom text is on here only through seconds or the date prefix, so a locale-formatted
        // time forms one row and doubles as the content description.
        if (!settings.clockCustomFormatEnabled || settings.clockCustomFormat == null || settings.clockCustomFormat.isEmpty()) {
            CharSequence text = renderFallbackClockText(context, settings);
            ArrayList<Row> rows = new ArrayList<Row>();
            rows.add(new Row(text, "", "", 0, 0));
            return new Model(rows, text != null ? text.toString() : "", settings.clockShowSeconds);
        }
        // Each rendered row becomes a Row, and the row descriptions are joined with newlines, so
        // descriptions A and B give A, a newline, then B.
        ClockParsedPattern parsedPattern = PATTERN_PARSER.parse(settings.clockCustomFormat);
        ArrayList<ClockTextRenderer.LayoutRowResult> renderedRows = TEXT_RENDERER.renderLayoutRows(context, parsedPattern, referenceColor);
        ArrayList<Row> rows = new ArrayList<Row>();
        StringBuilder contentDescription = new StringBuilder();
        for (int index = 0; index < renderedRows.size(); index++) {
            ClockTextRenderer.LayoutRowResult renderedRow = renderedRows.get(index);
            if (index > 0) {
                contentDescription.append('\n');
            }
            contentDescription.append(renderedRow.contentDescription);
            rows.add(new Row(
                    renderedRow.text,
                    renderedRow.leftText,
                    renderedRow.rightText,
                    renderedRow.pipeCount,
                    renderedRow.gapBeforePx
            ));
        }
        return new Model(rows, contentDescription.toString(), parsedPattern.containsSeconds);
    }

    private static CacheKey cacheKey(Context context, TextView targetView, SbtSettings settings, int referenceColor) {
        String pattern = settings.clockCustomFormat == null ? "" : settings.clockCustomFormat;
        boolean customPattern = settings.clockCustomFormatEnabled && !pattern.isEmpty();
        boolean hasCustomClockText = hasCustomClockTextEnabled(settings);
        // The key stores current time divided by this bucket, so it changes every second when
        // seconds can show and every minute otherwise; at 125,300 ms with a minute bucket it is 2
        // and stays 2 until 180,000 ms.
        long timeBucket = settings.clockShowSeconds
                || customPattern && ClockMarkupSupport.containsSecondsPattern(pattern)
                ? 1000L
                : 60000L;
        CharSequence text = targetView.getText();
        CharSequence contentDescription = targetView.getContentDescription();
        // The view's text and description enter the key only when no custom text is on, because
        // only then does the model copy them; otherwise they are empty, so a text change made to
        // the view does not invalidate the entry.
        return new CacheKey(
                localeFor(context).toLanguageTag(),
                System.currentTimeMillis() / timeBucket,
                referenceColor,
                settings.clockShowSeconds,
                settings.clockShowDatePrefix,
                customPattern,
                pattern,
                hasCustomClockText || text == null ? "" : text.toString(),
                hasCustomClockText || contentDescription == null ? "" : contentDescription.toString()
        );
    }

    /**
     * An enabled but empty custom format alone does not count, so it falls back to mirroring the
     * view.
     */
    private static boolean hasCustomClockTextEnabled(SbtSettings settings) {
        if (settings == null) {
            return false;
        }
        String pattern = settings.clockCustomFormat != null ? settings.clockCustomFormat : "";
        return settings.clockShowSeconds
                || settings.clockShowDatePrefix
                || settings.clockCustomFormatEnabled && !pattern.isEmpty();
    }

    private static CharSequence renderFallbackClockText(Context context, SbtSettings settings) {
        Locale locale = localeFor(context);
        Date now = new Date();
        // getBestDateTimePattern orders the skeleton's fields and adds separators for the locale;
        // H asks for a 0-23 hour.
        String timePattern = DateFormat.getBestDateTimePattern(locale, settings.clockShowSeconds ? "Hmss" : "Hm");
        SimpleDateFormat timeFormat = new SimpleDateFormat(timePattern, locale);
        String formattedTime = timeFormat.format(now);
        if (!settings.clockShowDatePrefix) {
            return formattedTime;
        }
        // The date part is built from a weekday, day and month skeleton and placed before the
        // time, joined by one space.
        String datePattern = DateFormat.getBestDateTimePattern(locale, "EEE d MMM");
        SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern, locale);
        return dateFormat.format(now) + " " + formattedTime;
    }

    private static Locale localeFor(Context context) {
        // The first configured locale drives formatting and the cache key; the JVM default covers
        // an empty list.
        LocaleList locales = context.getResources().getConfiguration().getLocales();
        if (locales != null && !locales.isEmpty()) {
            return locales.get(0);
        }
        return Locale.getDefault();
    }

    private static final record CachedModel(
            CacheKey key,
            Model model
    ) {
    }

    /**
     * Record equality compares every field, so a change in any of them forces a rebuild.
     */
    private static final record CacheKey(
            String locale,
            long timeBucket,
            int referenceColor,
            boolean showSeconds,
            boolean showDatePrefix,
            boolean customPattern,
            String pattern,
            String sourceText,
            String sourceDescription
    ) {
    }
}
