/*
 * Mirrors a clock placement onto a host by keeping one ClockOutlineTextView per row, reusing the
 * existing views when the row count matches and rebuilding all of them when it does not. For each
 * row it copies the source view's text style, applies the outline, color override and marquee
 * settings, sets the text and description, and positions the view through both margin layout
 * params and a direct layout call. Each step reports whether it changed anything, and the host is
 * asked to lay out and redraw only if some step did. clear and clearAll detach the views and drop
 * the host from the map.
 */
package se.alvolix.statusbartweak.runtime.render;

import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.WeakHashMap;

import se.alvolix.statusbartweak.runtime.ViewIdNames;

/**
 * Draws clock rows as child text views of a host. Views are held weakly, per host in a weak map, so
 * a host that goes away does not stay reachable through them.
 */
final class ClockProxyRenderer {
    /**
     * Values hold the row views in row order, so index i is drawn for row i.
     */
    private final WeakHashMap<ViewGroup, ArrayList<WeakReference<TextView>>> rowsByHost =
            new WeakHashMap<>();

    void render(ViewGroup host, ClockPlacement placement) {
        render(host, placement, ClockOutlineSpec.NONE);
    }

    void render(ViewGroup host, ClockPlacement placement, ClockOutlineSpec outline) {
        // A null host, a null placement or an empty row list removes whatever this renderer had
        // added to the host.
        if (host == null || placement == null || placement.rows.isEmpty()) {
            clear(host);
            return;
        }

        ArrayList<WeakReference<TextView>> refs = rowsByHost.get(host);
        if (refs == null) {
            refs = new ArrayList<>();
            rowsByHost.put(host, refs);
        }
        ArrayList<TextView> views = new ArrayList<>();
        // Views that were garbage-collected are dropped, and the survivors keep their order.
        for (WeakReference<TextView> ref : refs) {
            TextView live = ref.get();
            if (live != null) {
                views.add(live);
            }
        }
        boolean changed = false;
        // When the count differs, all existing views are detached and recreated rather than partly
        // reused. For example, with 2 live views and 3 rows, both views are removed and 3 new ones
        // are added.
        if (!views.isEmpty() && views.size() != placement.rows.size()) {
            for (TextView view : views) {
                detachFromParent(view);
            }
            views.clear();
            changed = true;
        }
        while (views.size() < placement.rows.size()) {
            TextView view = new ClockOutlineTextView(host.getContext());
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            views.add(view);
            host.addView(view);
            changed = true;
        }
        refs.clear();
        for (TextView live : views) {
            refs.add(new WeakReference<>(live));
        }
        for (int i = 0; i < placement.rows.size(); i++) {
            ClockRow row = placement.rows.get(i);
            // The cast holds because refs only ever receive views from this list, and every new
            // view added to it is a ClockOutlineTextView.
            ClockOutlineTextView view = (ClockOutlineTextView) views.get(i);
            // The source color is copied only when the override's alpha is 0; otherwise the
            // override sets the color on the next line, and the two steps do not keep overwriting
            // each other.
            changed |= copyTextStyleIfChanged(placement.source, view, placement.textSizePx,
                    placement.textColorOverride >>> 24 == 0);
            changed |= view.setOutline(outline);
            changed |= applyTextColorOverrideIfNeeded(view, placement.textColorOverride);
            changed |= applyCarrierMarqueeIfNeeded(placement.source, view);
            // Text and color spans are compared by content, so an equal but new CharSequence does
            // not reset the text.
            if (!sameTextAndColorSpans(view.getText(), row.text)) {
                view.setText(row.text, TextView.BufferType.SPANNABLE);
                changed = true;
            }
            if (!Objects.equals(view.getContentDescription(), placement.contentDescription)) {
                view.setContentDescription(placement.contentDescription);
                changed = true;
            }
            if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
                changed = true;
            }
            if (view.getAlpha() != 1f) {
                view.setAlpha(1f);
                changed = true;
            }
            // The view grows by the outline inset on every side and shifts up and left by the same
            // amount, so the text stays at the row position. For example, bounds.left 10, row.x
            // 40, width 50 and inset 2 give a left of 48 and a width of 54.
            int inset = view.outlineInsetPx();
            int destinationX = placement.bounds.left + row.x - inset;
            int destinationY = placement.bounds.top + row.y - inset;
            int width = row.width + (inset * 2);
            int height = row.height + (inset * 2);
            // A negative clipLeft is clamped to 0; a positive value scrolls the content so that
            // its first clipLeft pixels fall off the left edge.
            int scrollX = Math.max(0, row.clipLeft);
            if (view.getScrollX() != scrollX) {
                view.setScrollX(scrollX);
                changed = true;
            }
            changed |= applyTextLayoutParams(host, view, destinationX, destinationY, width, height);
            // The view is also laid out directly, so it takes these bounds now as well as through
            // the params.
            if (view.getLeft() != destinationX
                    || view.getTop() != destinationY
                    || view.getRight() != destinationX + width
                    || view.getBottom() != destinationY + height) {
                view.layout(destinationX, destinationY, destinationX + width, destinationY + height);
                changed = true;
            }
        }
        // At most one requestLayout and one invalidate per render, and none when nothing changed.
        if (changed) {
            host.requestLayout();
            host.invalidate();
        }
    }

    /**
     * A source recognised as carrier text gets an endless marquee and is selected; any other
     * source gets no ellipsize, a repeat limit of 0 and is deselected.
     */
    private static boolean applyCarrierMarqueeIfNeeded(TextView source, TextView target) {
        boolean carrierText = isCarrierTextView(source);
        TextUtils.TruncateAt desiredEllipsize =
                carrierText ? TextUtils.TruncateAt.MARQUEE : null;
        boolean changed = false;
        if (target.getEllipsize() != desiredEllipsize) {
            target.setEllipsize(desiredEllipsize);
            changed = true;
        }
        // -1 repeats the marquee forever.
        int desiredRepeatLimit = carrierText ? -1 : 0;
        if (target.getMarqueeRepeatLimit() != desiredRepeatLimit) {
            target.setMarqueeRepeatLimit(desiredRepeatLimit);
            changed = true;
        }
        if (target.isSelected() != carrierText) {
            // The marquee only scrolls while the view is selected.
            target.setSelected(carrierText);
            changed = true;
        }
        return changed;
    }

    /**
     * Matches "carrier" in either the view's id name or its class name, lowercased with
     * Locale.ROOT so the result does not depend on the device locale.
     */
    private static boolean isCarrierTextView(TextView view) {
        if (view == null) {
            return false;
        }
        String id = ViewIdNames.idName(view).toLowerCase(Locale.ROOT);
        String type = view.getClass().getName().toLowerCase(Locale.ROOT);
        return id.contains("carrier") || type.contains("carrier");
    }

    /**
     * The strings must match first; only then are the color spans compared through their
     * signatures.
     */
    private static boolean sameTextAndColorSpans(CharSequence left, CharSequence right) {
        if (!String.valueOf(left).contentEquals(String.valueOf(right))) {
            return false;
        }
        return colorSpanSignature(left) == colorSpanSignature(right);
    }

    /**
     * Folds the color, start, end and flags of every foreground color span, in getSpans order,
     * into one hash. Text that is not Spanned and text without color spans both give 0, so they
     * compare as equal.
     */
    private static int colorSpanSignature(CharSequence text) {
        if (!(text instanceof Spanned)) {
            return 0;
        }
        Spanned spanned = (Spanned) text;
        ForegroundColorSpan[] spans =
                spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class);
        if (spans == null || spans.length == 0) {
            return 0;
        }
        int signature = 17;
        for (ForegroundColorSpan span : spans) {
            signature = signature * 31 + span.getForegroundColor();
            signature = signature * 31 + spanned.getSpanStart(span);
            signature = signature * 31 + spanned.getSpanEnd(span);
            signature = signature * 31 + spanned.getSpanFlags(span);
        }
        return signature;
    }

    /**
     * The host is removed from the map before its views are detached, so the next render finds no
     * refs and creates fresh views.
     */
    void clear(ViewGroup host) {
        if (host == null) {
            return;
        }
        ArrayList<WeakReference<TextView>> views = rowsByHost.remove(host);
        if (views == null) {
            return;
        }
        for (WeakReference<TextView> view : views) {
            detachFromParent(view.get());
        }
        host.requestLayout();
        host.invalidate();
    }

    void clearAll() {
        // The key set is copied first because clear removes entries from the map being iterated.
        for (ViewGroup host : new ArrayList<>(rowsByHost.keySet())) {
            clear(host);
        }
    }

    /**
     * These overloads always copy the color, and with a textSizePx of 0 they take the source
     * view's size.
     */
    static boolean copyTextStyleIfChanged(TextView source, TextView target) {
        return copyTextStyleIfChanged(source, target, 0f);
    }

    static boolean copyTextStyleIfChanged(TextView source, TextView target, float textSizePx) {
        return copyTextStyleIfChanged(source, target, textSizePx, true);
    }

    /**
     * Each property is set only when it differs, so the return value is true only when something
     * was actually changed.
     */
    private static boolean copyTextStyleIfChanged(
            TextView source, TextView target, float textSizePx, boolean copyColor) {
        boolean changed = false;
        if (copyColor && target.getCurrentTextColor() != source.getCurrentTextColor()) {
            target.setTextColor(source.getCurrentTextColor());
            changed = true;
        }
        // The size is set in pixel units, which is the unit getTextSize returns, so the comparison
        // above matches on the next call.
        float desiredTextSize = textSizePx > 0f ? textSizePx : source.getTextSize();
        if (target.getTextSize() != desiredTextSize) {
            target.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, desiredTextSize);
            changed = true;
        }
        if (!Objects.equals(target.getTypeface(), source.getTypeface())) {
            target.setTypeface(source.getTypeface());
            changed = true;
        }
        if (target.getGravity() != source.getGravity()) {
            target.setGravity(source.getGravity());
            changed = true;
        }
        if (target.getIncludeFontPadding() != source.getIncludeFontPadding()) {
            target.setIncludeFontPadding(source.getIncludeFontPadding());
            changed = true;
        }
        // Forces a single line with horizontal scrolling, so a wide row stays on one line past the
        // view width, and scrollX then shifts it.
        if (target.getMaxLines() != 1) {
            target.setSingleLine(true);
            target.setMaxLines(1);
            changed = true;
        }
        if (!target.isHorizontallyScrollable()) {
            target.setHorizontallyScrolling(true);
            changed = true;
        }
        // For the outline view the padding goes through setSourcePadding, which adds the outline
        // inset; setting it directly would drop the inset.
        if (target instanceof ClockOutlineTextView) {
            changed |= ((ClockOutlineTextView) target).setSourcePadding(
                    source.getPaddingLeft(),
                    source.getPaddingTop(),
                    source.getPaddingRight(),
                    source.getPaddingBottom());
        } else if (target.getPaddingLeft() != source.getPaddingLeft()
                || target.getPaddingTop() != source.getPaddingTop()
                || target.getPaddingRight() != source.getPaddingRight()
                || target.getPaddingBottom() != source.getPaddingBottom()) {
            target.setPadding(
                    source.getPaddingLeft(),
                    source.getPaddingTop(),
                    source.getPaddingRight(),
                    source.getPaddingBottom());
            changed = true;
        }
        if (target.getLetterSpacing() != source.getLetterSpacing()) {
            target.setLetterSpacing(source.getLetterSpacing());
            changed = true;
        }
        if (!Objects.equals(target.getFontFeatureSettings(), source.getFontFeatureSettings())) {
            target.setFontFeatureSettings(source.getFontFeatureSettings());
            changed = true;
        }
        return changed;
    }

    /**
     * The override is skipped when its alpha byte is 0; for example, 0xFF000000 (opaque black) is
     * applied and 0x00000000 is not.
     */
    private static boolean applyTextColorOverrideIfNeeded(TextView target, int textColorOverride) {
        if (target == null || textColorOverride >>> 24 == 0 || target.getCurrentTextColor() == textColorOverride) {
            return false;
        }
        target.setTextColor(textColorOverride);
        return true;
    }

    /**
     * Returns false only when the existing params are already margin params with the same size and
     * margins. A FrameLayout host gets FrameLayout.LayoutParams, and any other host gets plain
     * margin params.
     */
    private static boolean applyTextLayoutParams(
            ViewGroup host,
            TextView target,
            int x,
            int y,
            int width,
            int height) {
        android.view.ViewGroup.LayoutParams params = target.getLayoutParams();
        if (params != null
                && params.width == width
                && params.height == height
                && params instanceof android.view.ViewGroup.MarginLayoutParams) {
            android.view.ViewGroup.MarginLayoutParams marginParams =
                    (android.view.ViewGroup.MarginLayoutParams) params;
            if (marginParams.leftMargin == x && marginParams.topMargin == y) {
                return false;
            }
        }
        android.view.ViewGroup.MarginLayoutParams nextParams;
        if (host instanceof FrameLayout) {
            nextParams = new FrameLayout.LayoutParams(width, height);
        } else {
            nextParams =
                    new android.view.ViewGroup.MarginLayoutParams(width, height);
        }
        nextParams.leftMargin = x;
        nextParams.topMargin = y;
        target.setLayoutParams(nextParams);
        return true;
    }

    /**
     * Null views, such as cleared weak references, and views without a ViewGroup parent are
     * ignored.
     */
    private static void detachFromParent(View view) {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }
}
