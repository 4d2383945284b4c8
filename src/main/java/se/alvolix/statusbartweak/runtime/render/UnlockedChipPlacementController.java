/*
 * Works out where status chips are drawn in the unlocked status bar. It uses the renderer for the
 * raw layout. Each chip source is first widened to the natural width of its content, then the
 * renderer's placements go through a visual-bounds pass. A non-empty result records the union of
 * chip collision boxes and the root size, and stores a stripped copy as the held state. On an
 * empty frame it either reuses that copy once at the same root size or, when unsafe chips are
 * visible, returns a one-pixel placeholder placement in the remembered vertical band. clear()
 * drops all of this state.
 */
package se.alvolix.statusbartweak.runtime.render;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import se.alvolix.statusbartweak.runtime.layoutsolver.StatusBarLayoutSolver.Bounds;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

final class UnlockedChipPlacementController {
    private final SnapshotRenderer renderer;
    /**
     * Stripped copy of the last non-empty result, the root size it was made at, and how many empty
     * frames have reused it.
     */
    private ChipHoldState heldPlacements;
    /**
     * Union of chip collision boxes from the last non-empty result; with the root size below, it
     * gives emptyBounds a vertical band while the root size is unchanged.
     */
    private Bounds lastCollisionBounds;
    private int lastRootWidth;
    private int lastRootHeight;

    UnlockedChipPlacementController(SnapshotRenderer renderer) {
        this.renderer = renderer;
    }

    void clear() {
        resetMissingChipFallback();
    }

    private void resetMissingChipFallback() {
        heldPlacements = null;
        lastCollisionBounds = null;
        lastRootWidth = 0;
        lastRootHeight = 0;
    }

    /**
     * Only safeChips are laid out; allChips just tells whether any chips are visible and supplies
     * metrics for the placeholder.
     */
    ArrayList<SnapshotPlacement> placements(
            View root,
            ArrayList<SnapshotSource> safeChips,
            ArrayList<SnapshotSource> allChips,
            SbtSettings settings) {
        ArrayList<SnapshotPlacement> chips = withVisualChipCollision(
                renderer.rawPlacements(root, withNaturalChipBounds(root, safeChips)));
        if (!chips.isEmpty()) {
            rememberMetrics(root, chips);
            // Every non-empty frame replaces the held state with missingFrames 0, so the one-frame
            // hold starts again.
            heldPlacements = new ChipHoldState(copyAsHeldPlacements(chips), root.getWidth(), root.getHeight(), 0);
            return chips;
        }
        boolean hasVisibleUnsafeChips = allChips != null && !allChips.isEmpty();
        // Held placements are used only when no hiding setting is on and chips are visible;
        // otherwise this step yields an empty list.
        ArrayList<SnapshotPlacement> held = isAnyChipHidingEnabled(settings) || !hasVisibleUnsafeChips
                ? new ArrayList<>()
                : heldPlacements(root);
        // When nothing is held but chips are visible, a placeholder keeps the chip band reserved;
        // with no visible chips the result may be empty.
        return held.isEmpty() && hasVisibleUnsafeChips ? emptyPlacement(root, allChips) : held;
    }

    /**
     * Rebuilds the content bounds of each STATUS_CHIP placement and swaps in a new placement only
     * when they differ by equals; other modes and incomplete placements pass through.
     */
    private ArrayList<SnapshotPlacement> withVisualChipCollision(ArrayList<SnapshotPlacement> placements) {
        if (placements == null || placements.isEmpty()) {
            return placements;
        }
        ArrayList<SnapshotPlacement> adjusted = null;
        for (int i = 0; i < placements.size(); i++) {
            SnapshotPlacement placement = placements.get(i);
            if (placement == null
                    || placement.source == null
                    || placement.source.mode() != SnapshotMode.STATUS_CHIP
                    || placement.contentBounds == null
                    || placement.bounds == null) {
                continue;
            }
            Bounds visualContentBounds = new Bounds(
                    placement.contentBounds.left,
                    placement.contentBounds.top,
                    placement.contentBounds.width,
                    placement.contentBounds.height);
            if (visualContentBounds.equals(placement.contentBounds)) {
                continue;
            }
            if (adjusted == null) {
                // The list is copied lazily, so an input with no replacements comes back as the
                // same instance.
                adjusted = new ArrayList<>(placements);
            }
            adjusted.set(i, new SnapshotPlacement(
                    placement.source,
                    placement.bounds,
                    placement.key,
                    placement.signal,
                    placement.overflowDot,
                    placement.overflowDotColor,
                    placement.heldSignal,
                    visualContentBounds,
                    placement.sourceOffsetX));
        }
        return adjusted == null ? placements : adjusted;
    }

    /**
     * Same copy-on-first-change pattern; the single-source overload returns its argument unchanged
     * when nothing was widened, which the identity check relies on.
     */
    private ArrayList<SnapshotSource> withNaturalChipBounds(View root, ArrayList<SnapshotSource> sources) {
        if (root == null || sources == null || sources.isEmpty()) {
            return sources;
        }
        ArrayList<SnapshotSource> adjusted = null;
        for (int i = 0; i < sources.size(); i++) {
            SnapshotSource source = sources.get(i);
            SnapshotSource natural = withNaturalChipBounds(root, source);
            if (natural != source && adjusted == null) {
                adjusted = new ArrayList<>(sources);
            }
            if (adjusted != null) {
                adjusted.set(i, natural);
            }
        }
        return adjusted == null ? sources : adjusted;
    }

    /**
     * Only STATUS_CHIP sources are widened; left, top and height are kept and only the width
     * grows.
     */
    private SnapshotSource withNaturalChipBounds(View root, SnapshotSource source) {
        if (source == null || source.mode() != SnapshotMode.STATUS_CHIP) {
            return source;
        }
        // A bounds override takes precedence over the view's laid-out geometry.
        Bounds currentBounds = source.boundsOverride() != null
                ? source.boundsOverride()
                : ViewGeometry.boundsRelativeTo(root, source.view());
        if (currentBounds == null || currentBounds.width <= 0 || currentBounds.height <= 0) {
            return source;
        }
        int naturalWidth = naturalChipWidth(source.view(), currentBounds.width, root.getWidth());
        if (naturalWidth <= currentBounds.width) {
            return source;
        }
        return new SnapshotSource(
                source.view(),
                source.mode(),
                source.keyHint(),
                new Bounds(currentBounds.left, currentBounds.top, naturalWidth, currentBounds.height));
    }

    /**
     * The result is never narrower than the current width and, with a known root width, never
     * wider than the root unless the current width already is; e.g. current 120, natural 1500,
     * root 1080 gives 1080.
     */
    private int naturalChipWidth(View source, int currentWidth, int rootWidth) {
        if (source == null) {
            return currentWidth;
        }
        int naturalWidth = naturalContentWidth(source);
        int maxWidth = rootWidth > 0 ? Math.min(naturalWidth, rootWidth) : naturalWidth;
        return Math.max(currentWidth, maxWidth);
    }

    /**
     * Recursive width estimate: the largest of the view's own width, the measured text width for a
     * TextView, and, for a group, the furthest right edge of visible children plus right padding.
     */
    private int naturalContentWidth(View view) {
        if (view == null) {
            return 0;
        }
        int ownWidth = measuredWidth(view);
        if (view instanceof TextView) {
            ownWidth = Math.max(ownWidth, naturalTextWidth((TextView) view));
        }
        if (!(view instanceof ViewGroup)) {
            return ownWidth;
        }
        ViewGroup group = (ViewGroup) view;
        // Starting at the total horizontal padding means an empty group reports at least its left
        // and right padding.
        int childrenRight = group.getPaddingLeft() + group.getPaddingRight();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child == null || child.getVisibility() == View.GONE) {
                continue;
            }
            int childWidth = naturalContentWidth(child);
            int childLeft = child.getLeft();
            int horizontalMargins = 0;
            ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) layoutParams;
                horizontalMargins = margins.leftMargin + margins.rightMargin;
            }
            // E.g. a child at left 10 with margins 4 + 4 and natural width 50 reaches 68.
            childrenRight = Math.max(childrenRight, childLeft + horizontalMargins + childWidth);
        }
        return Math.max(ownWidth, childrenRight + group.getPaddingRight());
    }

    /**
     * Uses the laid-out width, or the measured width before layout, and a fixed positive layout
     * width can raise it; MATCH_PARENT and WRAP_CONTENT are negative constants and are ignored.
     */
    private int measuredWidth(View view) {
        int width = view.getWidth() > 0
                ? view.getWidth()
                : view.getMeasuredWidth();
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams != null && layoutParams.width > 0) {
            width = Math.max(width, layoutParams.width);
        }
        return Math.max(0, width);
    }

    private int naturalTextWidth(TextView textView) {
        CharSequence text = textView.getText();
        int textWidth = 0;
        if (text != null && text.length() > 0) {
            // The float text width is rounded up so the text is not clipped by a fraction of a
            // pixel.
            textWidth = (int) Math.ceil(textView.getPaint().measureText(text, 0, text.length()));
        }
        // Compound padding includes the view padding plus any compound drawables and their
        // padding.
        return textWidth + textView.getCompoundPaddingLeft() + textView.getCompoundPaddingRight();
    }

    // Reuses the last placements for a single missing frame at the same root size.
    private ArrayList<SnapshotPlacement> heldPlacements(View root) {
        if (heldPlacements == null || heldPlacements.placements.isEmpty()) {
            return new ArrayList<>();
        }
        // A change in root size drops back to no hold for this frame without clearing the stored
        // state.
        if (heldPlacements.rootWidth != root.getWidth() || heldPlacements.rootHeight != root.getHeight()) {
            return new ArrayList<>();
        }
        // The first empty frame returns the stored copy and marks missingFrames 1; the next empty
        // frame discards the state and returns nothing.
        if (heldPlacements.missingFrames > 0) {
            heldPlacements = null;
            return new ArrayList<>();
        }
        heldPlacements = new ChipHoldState(
                heldPlacements.placements,
                heldPlacements.rootWidth,
                heldPlacements.rootHeight,
                heldPlacements.missingFrames + 1);
        // A fresh list is returned, so the stored list is not handed out.
        return new ArrayList<>(heldPlacements.placements);
    }

    /**
     * Builds a single placement with no source and the empty-chip key, one pixel wide at x = 0,
     * covering the vertical band from emptyBounds; it returns nothing if no band with positive
     * height is known.
     */
    private ArrayList<SnapshotPlacement> emptyPlacement(View root, ArrayList<SnapshotSource> unsafeChips) {
        ArrayList<SnapshotPlacement> placements = new ArrayList<>();
        Bounds emptyBounds = emptyBounds(root, unsafeChips);
        if (emptyBounds == null || emptyBounds.height <= 0) {
            return placements;
        }
        placements.add(new SnapshotPlacement(
                null,
                new Bounds(0, emptyBounds.top, 1, emptyBounds.height),
                "statusbartweak:empty_chip",
                false,
                false,
                null,
                new Bounds(0, 0, 0, emptyBounds.height),
                0));
        return placements;
    }

    /**
     * Only top and height of the result are used; the remembered collision band wins when the root
     * size is unchanged, and otherwise the band is taken from the current chip sources.
     */
    private Bounds emptyBounds(View root, ArrayList<SnapshotSource> unsafeChips) {
        if (root != null
                && lastCollisionBounds != null
                && lastRootWidth == root.getWidth()
                && lastRootHeight == root.getHeight()) {
            return new Bounds(0, lastCollisionBounds.top, 0, lastCollisionBounds.height);
        }
        Bounds metricBounds = metricBoundsFromSource(root, unsafeChips);
        if (metricBounds != null) {
            return metricBounds;
        }
        return null;
    }

    /**
     * Takes the first source with positive bounds whose rendered content has a height; e.g. bounds
     * top 10 and content top 6, height 40 give a band at top 16, height 40.
     */
    private Bounds metricBoundsFromSource(View root, ArrayList<SnapshotSource> sources) {
        if (root == null || sources == null || sources.isEmpty()) {
            return null;
        }
        for (SnapshotSource source : sources) {
            Bounds bounds = source.boundsOverride() != null
                    ? source.boundsOverride()
                    : ViewGeometry.boundsRelativeTo(root, source.view());
            if (bounds == null || bounds.width <= 0 || bounds.height <= 0) {
                continue;
            }
            Bounds contentBounds = renderer.snapshotContentBounds(source, bounds);
            if (contentBounds != null && contentBounds.height > 0) {
                return new Bounds(0, bounds.top + contentBounds.top, 0, contentBounds.height);
            }
        }
        return null;
    }

    /**
     * A result with no positive-height collision box keeps the previously remembered band.
     */
    private void rememberMetrics(View root, ArrayList<SnapshotPlacement> placements) {
        Bounds collisionBounds = collisionUnion(placements);
        if (root == null || collisionBounds == null || collisionBounds.height <= 0) {
            return;
        }
        lastCollisionBounds = collisionBounds;
        lastRootWidth = root.getWidth();
        lastRootHeight = root.getHeight();
    }

    /**
     * Null when no placement has a positive-height collision box.
     */
    private Bounds collisionUnion(ArrayList<SnapshotPlacement> placements) {
        if (placements == null) {
            return null;
        }
        Bounds union = null;
        for (SnapshotPlacement placement : placements) {
            Bounds collisionBounds = collisionBounds(placement);
            if (collisionBounds == null || collisionBounds.height <= 0) {
                continue;
            }
            union = union == null ? collisionBounds : union.union(collisionBounds);
        }
        return union;
    }

    /**
     * Content bounds are offset into root coordinates; e.g. bounds (100, 5, 200, 40) with content
     * (8, 4, 180, 32) give (108, 9, 180, 32). Missing or invalid content bounds fall back to the
     * whole placement.
     */
    private Bounds collisionBounds(SnapshotPlacement placement) {
        if (placement == null || placement.bounds == null) {
            return null;
        }
        Bounds contentBounds = placement.contentBounds;
        if (contentBounds == null || contentBounds.height <= 0 || contentBounds.width < 0) {
            contentBounds = new Bounds(0, 0, placement.bounds.width, placement.bounds.height);
        }
        return new Bounds(
                placement.bounds.left + contentBounds.left,
                placement.bounds.top + contentBounds.top,
                contentBounds.width,
                contentBounds.height);
    }

    private boolean isAnyChipHidingEnabled(SbtSettings settings) {
        return settings != null
                && (settings.statusChipsHideAll
                || settings.statusChipsHideMediaUnlocked
                || settings.statusChipsHideNavUnlocked
                || settings.statusChipsHideCallUnlocked);
    }

    /**
     * Copies keep geometry, key, dot colour and source offset but drop the source and held signal
     * and set both boolean flags to false.
     */
    private ArrayList<SnapshotPlacement> copyAsHeldPlacements(ArrayList<SnapshotPlacement> placements) {
        ArrayList<SnapshotPlacement> copy = new ArrayList<>();
        if (placements == null) {
            return copy;
        }
        for (SnapshotPlacement placement : placements) {
            copy.add(new SnapshotPlacement(
                    null,
                    placement.bounds,
                    placement.key,
                    false,
                    false,
                    placement.overflowDotColor,
                    null,
                    placement.contentBounds,
                    placement.sourceOffsetX));
        }
        return copy;
    }

    private record ChipHoldState(
            ArrayList<SnapshotPlacement> placements,
            int rootWidth,
            int rootHeight,
            int missingFrames) {}
}
