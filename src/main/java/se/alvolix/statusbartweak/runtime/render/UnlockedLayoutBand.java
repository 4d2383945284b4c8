/*
 * Models one horizontal band of the unlocked status bar for a layout solver: either a text item
 * (clock or carrier) whose size comes from a ClockLayout, or a row of icon or chip snapshot
 * placements. A band is built by a factory, optionally given solver collision overrides, then
 * reset by prepareForSide before the solver sizes it. Sizing works through applyPackedIconState
 * (icon count plus overflow dot) or applyPackedContinuousWidth and clipContinuous (pixel
 * trimming), and place(startX) then lays the result out left to right. The working placements list
 * and the two clip amounts are the state these steps share, and every width, bound and collision
 * box is derived from them.
 */
package se.alvolix.statusbartweak.runtime.render;

import android.graphics.Color;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import se.alvolix.statusbartweak.runtime.layoutsolver.StatusBarLayoutSolver;

final class UnlockedLayoutBand {
    final StatusBarLayoutSolver.LayoutItemKind kind;
    final StatusBarLayoutSolver.LayoutPosition position;
    final StatusBarLayoutSolver.AnchorSide middleSide;
    final StatusBarLayoutSolver.SplitRegion splitRegion;
    /**
     * Set only by dotIcons; makes applyPackedIconState replace the whole row with a single
     * overflow dot.
     */
    final boolean forceOverflowDotOnly;
    final ViewGroup host;
    final SnapshotRenderer renderer;
    /**
     * Snapshot list as supplied; later steps build new lists and read this one only as a fallback
     * source.
     */
    final ArrayList<SnapshotPlacement> rawPlacements;
    final ClockLayout clockLayout;
    /**
     * Working list; null means activePlacements falls back to rawPlacements. prepareForSide,
     * applyPackedIconState and place each replace it, and place needs it non-null for icon kinds,
     * so prepareForSide must run first.
     */
    ArrayList<SnapshotPlacement> placements;
    boolean reverseForPlacement;
    /**
     * For text kinds this comes from the ClockLayout; for icon kinds it is the union of placed
     * collision boxes, and it is null until place runs.
     */
    StatusBarLayoutSolver.Bounds placedBounds;
    /**
     * Pixels trimmed from the left and right of the natural width; only clipContinuous and
     * applyPackedContinuousWidth change them, and only for chips and text kinds.
     */
    int clipStartPx;
    int clipEndPx;
    /**
     * MIN_VALUE marks that no fixed collision row was given, so solverCollisionBoxes uses the
     * rendered vertical extent.
     */
    private int solverCollisionTop = Integer.MIN_VALUE;
    private int solverCollisionHeight = Integer.MIN_VALUE;
    /**
     * Zero disables the percentage-step conversion in solverCollisionBoxes.
     */
    private int solverVerticalScaleHeight = 0;

    private UnlockedLayoutBand(StatusBarLayoutSolver.LayoutItemKind kind,
                               ViewGroup host,
                               SnapshotRenderer renderer,
                               ArrayList<SnapshotPlacement> rawPlacements,
                               StatusBarLayoutSolver.LayoutPosition position,
                               StatusBarLayoutSolver.AnchorSide middleSide,
                               boolean forceOverflowDotOnly,
                               ClockLayout clockLayout,
                               StatusBarLayoutSolver.SplitRegion splitRegion) {
        this.kind = kind;
        this.position = position;
        this.middleSide = middleSide;
        // A null split region becomes NONE, so readers never see null.
        this.splitRegion = splitRegion == null ? StatusBarLayoutSolver.SplitRegion.NONE : splitRegion;
        this.host = host;
        this.renderer = renderer;
        this.rawPlacements = rawPlacements;
        this.forceOverflowDotOnly = forceOverflowDotOnly;
        this.clockLayout = clockLayout;
    }

    /**
     * Text bands have no renderer or raw placements; their size and position come entirely from
     * the ClockLayout.
     */
    static UnlockedLayoutBand clock(ViewGroup host,
                                    ClockLayout layout,
                                    StatusBarLayoutSolver.LayoutPosition position,
                                    StatusBarLayoutSolver.AnchorSide middleSide) {
        return new UnlockedLayoutBand(StatusBarLayoutSolver.LayoutItemKind.CLOCK, host, null, null,
                position, middleSide, false, layout, StatusBarLayoutSolver.SplitRegion.NONE);
    }

    /**
     * A fixed clock is always put in the MIDDLE position and is the only factory that keeps a
     * caller-given split region.
     */
    static UnlockedLayoutBand fixedClock(ViewGroup host,
                                         ClockLayout layout,
                                         StatusBarLayoutSolver.SplitRegion splitRegion,
                                         StatusBarLayoutSolver.AnchorSide middleSide) {
        return new UnlockedLayoutBand(StatusBarLayoutSolver.LayoutItemKind.CLOCK, host, null, null,
                StatusBarLayoutSolver.LayoutPosition.MIDDLE, middleSide, false, layout, splitRegion);
    }

    static UnlockedLayoutBand carrier(ViewGroup host,
                                      ClockLayout layout,
                                      StatusBarLayoutSolver.LayoutPosition position,
                                      StatusBarLayoutSolver.AnchorSide middleSide) {
        return new UnlockedLayoutBand(StatusBarLayoutSolver.LayoutItemKind.CARRIER, host, null, null,
                position, middleSide, false, layout, StatusBarLayoutSolver.SplitRegion.NONE);
    }

    /**
     * Icon bands keep their snapshot placements and renderer and have no ClockLayout.
     */
    static UnlockedLayoutBand icons(StatusBarLayoutSolver.LayoutItemKind kind,
                                    ViewGroup host,
                                    SnapshotRenderer renderer,
                                    ArrayList<SnapshotPlacement> placements,
                                    StatusBarLayoutSolver.LayoutPosition position,
                                    StatusBarLayoutSolver.AnchorSide middleSide) {
        return new UnlockedLayoutBand(kind, host, renderer, placements, position, middleSide, false, null,
                StatusBarLayoutSolver.SplitRegion.NONE);
    }

    /**
     * Fluent setter; a negative height becomes 0, and a height of 0 leaves the override unused
     * because solverCollisionBoxes requires it to be positive.
     */
    UnlockedLayoutBand withSolverCollision(int top, int height) {
        this.solverCollisionTop = top;
        this.solverCollisionHeight = Math.max(0, height);
        return this;
    }

    /**
     * A positive height here takes precedence over the fixed collision row set by
     * withSolverCollision.
     */
    UnlockedLayoutBand withSolverVerticalScale(int heightPx) {
        this.solverVerticalScaleHeight = Math.max(0, heightPx);
        return this;
    }

    /**
     * Same as icons, but the band later collapses to a lone overflow dot.
     */
    static UnlockedLayoutBand dotIcons(StatusBarLayoutSolver.LayoutItemKind kind,
                                       ViewGroup host,
                                       SnapshotRenderer renderer,
                                       ArrayList<SnapshotPlacement> placements,
                                       StatusBarLayoutSolver.LayoutPosition position,
                                       StatusBarLayoutSolver.AnchorSide middleSide) {
        return new UnlockedLayoutBand(kind, host, renderer, placements, position, middleSide, true, null,
                StatusBarLayoutSolver.SplitRegion.NONE);
    }

    /**
     * Resets per-pass state before the solver works on a side: text bands take the layout's
     * current bounds, and icon bands get a fresh working copy and a reversal decision.
     */
    void prepareForSide(StatusBarLayoutSolver.AnchorSide side, String reverseMode) {
        if (isTextKind()) {
            placements = null;
            placedBounds = clockLayout == null ? null : clockLayout.bounds();
            return;
        }
        // Copying means the reverse in place never touches rawPlacements or the list passed in.
        placements = new ArrayList<>(activePlacements());
        // && binds tighter than ||: "reversed" always reverses, "automatic" reverses only
        // notifications on the left and status icons on the right, and any other string, null
        // included, means no reversal.
        reverseForPlacement = "reversed".equals(reverseMode) || "automatic".equals(reverseMode)
                && (side == StatusBarLayoutSolver.AnchorSide.LEFT
                && kind == StatusBarLayoutSolver.LayoutItemKind.NOTIFICATIONS
                || side == StatusBarLayoutSolver.AnchorSide.RIGHT
                && kind == StatusBarLayoutSolver.LayoutItemKind.STATUS);
        // Icon bands get real bounds only from place.
        placedBounds = null;
    }

    /**
     * Visible width after clipping, e.g. natural 120 with 10 clipped at the start and 30 at the
     * end gives 80; it never goes below 0.
     */
    int width() {
        return Math.max(0, naturalWidth() - clipStartPx - clipEndPx);
    }

    int naturalWidth() {
        if (isTextKind()) {
            return clockLayout == null ? 0 : clockLayout.width();
        }
        // Icons count their content width when they have content bounds, so padding outside the
        // content adds nothing.
        return sumWidths(activePlacements());
    }

    /**
     * Only chips and text can be trimmed pixel by pixel; other icons shrink by count instead. This
     * turns false once the clips use up the whole natural width.
     */
    boolean canClipContinuously() {
        return (kind == StatusBarLayoutSolver.LayoutItemKind.CHIP || isTextKind())
                && naturalWidth() > clipStartPx + clipEndPx;
    }

    /**
     * Adds to one clip, capped at what is still visible. For example, natural 100 with no clip and
     * a request of 150 on RIGHT sets clipEnd to 100 and returns true; later calls then return
     * false. Any side other than RIGHT trims the start.
     */
    boolean clipContinuous(StatusBarLayoutSolver.AnchorSide side, int amountPx) {
        int width = naturalWidth() - clipStartPx - clipEndPx;
        if (amountPx <= 0 || width <= 0 || !canClipContinuously()) return false;
        int amount = Math.min(amountPx, width);
        if (side == StatusBarLayoutSolver.AnchorSide.RIGHT) {
            clipEndPx += amount;
        } else {
            clipStartPx += amount;
        }
        return true;
    }

    /**
     * Sets clipping from scratch so that exactly the excess over the target is hidden: natural 90
     * with target 60 clips 30 from the given side, and a target of 0 or less clips everything.
     */
    void applyPackedContinuousWidth(int targetWidthPx, StatusBarLayoutSolver.AnchorSide side) {
        if (!canClipContinuously()) return;
        clipStartPx = 0;
        clipEndPx = 0;
        int excess = Math.max(0, naturalWidth() - Math.max(0, targetWidthPx));
        if (excess > 0) clipContinuous(side, excess);
    }

    /**
     * Applies the solver's count-based result to notification and status rows; other kinds are
     * left unchanged.
     */
    void applyPackedIconState(int hiddenStart,
                              int visibleCount,
                              boolean showOverflowDot,
                              int targetWidthPx) {
        if (kind != StatusBarLayoutSolver.LayoutItemKind.NOTIFICATIONS
                && kind != StatusBarLayoutSolver.LayoutItemKind.STATUS) return;
        if (forceOverflowDotOnly) {
            // The dot-only band takes the row height from the raw icons and a width of three
            // quarters of it, e.g. height 20 gives a 15 px dot.
            int height = dotHeight(rawPlacements);
            int size = Math.max(1, Math.round(Math.max(1, height) * 0.75f));
            SnapshotPlacement dot = dotPlacement(size, height, rowTop(rawPlacements));
            placements = new ArrayList<>();
            placements.add(dot);
            return;
        }
        int safeVisibleCount = Math.max(0, visibleCount);
        // The slice skips hiddenStart shrinkable icons and keeps up to visibleCount more, leaving
        // out any old dot or placeholder.
        placements = iconSlice(rawPlacements, hiddenStart, safeVisibleCount);
        if (showOverflowDot) {
            // Runs after the slice is stored, so the dot width is computed against the icons that
            // are actually kept.
            replaceOverflowDot(dotWidthForSolvedState(targetWidthPx), dotHeight(placements));
        }
        // An empty row keeps a zero-width placeholder so the container still has a height and a
        // row top.
        if (safeVisibleCount == 0 && !showOverflowDot && placements.isEmpty()) {
            placements.add(emptyIconContainerPlacement());
        }
    }

    /**
     * Tallest collision box; 0 for an empty row.
     */
    int height() {
        if (isTextKind()) return clockLayout == null ? 0 : clockLayout.height();
        int height = 0;
        for (SnapshotPlacement placement : activePlacements()) {
            height = Math.max(height, collisionBounds(placement).height);
        }
        return height;
    }

    /**
     * Highest collision top, or 0 when there are no placements.
     */
    int top() {
        if (isTextKind()) return clockLayout == null ? 0 : clockLayout.top();
        int top = Integer.MAX_VALUE;
        for (SnapshotPlacement placement : activePlacements()) {
            top = Math.min(top, collisionBounds(placement).top);
        }
        return top == Integer.MAX_VALUE ? 0 : top;
    }

    /**
     * Drops every existing dot before adding one, so repeated calls never stack dots. Status rows
     * get the dot first, and other rows get it last.
     */
    private void replaceOverflowDot(int width, int height) {
        if (placements == null) placements = new ArrayList<>();
        ArrayList<SnapshotPlacement> icons = new ArrayList<>();
        for (SnapshotPlacement placement : placements) {
            if (!placement.overflowDot) icons.add(placement);
        }
        SnapshotPlacement dot = dotPlacement(width, height, rowTop(icons));
        if (kind == StatusBarLayoutSolver.LayoutItemKind.STATUS) {
            icons.add(0, dot);
        } else {
            icons.add(dot);
        }
        placements = icons;
    }

    /**
     * Lays the band out from startX and rewrites placements with absolute, clipped coordinates.
     */
    void place(int startX) {
        if (isTextKind()) {
            placedBounds = clockLayout == null
                    ? new StatusBarLayoutSolver.Bounds(startX, top(), width(), height())
                    : clockLayout.place(startX);
            // A clipped text band moves right by clipStartPx and narrows to the visible width.
            if (placedBounds != null && width() != naturalWidth()) {
                placedBounds = new StatusBarLayoutSolver.Bounds(placedBounds.left + clipStartPx,
                        placedBounds.top, width(), placedBounds.height);
            }
            return;
        }
        // Reverses the working copy, so the list order changes but rawPlacements does not.
        if (reverseForPlacement) Collections.reverse(placements);
        // Every placement is lined up on this shared band top, minus its own content offset.
        int top = top();
        // The clip window in absolute x: the natural span starting at startX, less both clips.
        int clipLeft = startX + clipStartPx;
        int clipRight = startX + naturalWidth() - clipEndPx;
        ArrayList<SnapshotPlacement> placed = new ArrayList<>();
        int x = startX;
        Iterator<SnapshotPlacement> iterator = placements.iterator();
        while (iterator.hasNext()) {
            SnapshotPlacement placement = iterator.next();
            StatusBarLayoutSolver.Bounds sourceBounds = placement.bounds;
            StatusBarLayoutSolver.Bounds localBounds = relativeCollisionBounds(placement);
            int collisionRight = x + localBounds.width;
            // Places the box so its content begins at x; for example, x 50 with content left 3
            // puts the box at 47.
            StatusBarLayoutSolver.Bounds collisionBounds = new StatusBarLayoutSolver.Bounds(
                    x - localBounds.left, top - localBounds.top,
                    sourceBounds.width, sourceBounds.height);
            // Each item is cut to where its content span overlaps the clip window; null means
            // nothing of it is visible.
            SnapshotPlacement clipped = clipPlacement(placement, collisionBounds, localBounds,
                    Math.max(x, clipLeft), Math.min(collisionRight, clipRight));
            if (clipped != null) placed.add(clipped);
            // Advances by content width, not box width, so transparent padding outside the content
            // can overlap neighbours.
            x += localBounds.width;
        }
        // A fully clipped chip keeps a 1 px placeholder, so the band still has bounds and height.
        if (placed.isEmpty() && kind == StatusBarLayoutSolver.LayoutItemKind.CHIP && height() > 0) {
            placed.add(emptyClippedPlacement(startX + clipStartPx, top, height()));
        }
        placements = placed;
        placedBounds = bounds();
    }

    /**
     * Icon bounds are the union of the current placements' collision boxes, or null when there are
     * none.
     */
    StatusBarLayoutSolver.Bounds bounds() {
        if (isTextKind()) return placedBounds;
        if (placements == null) return null;
        StatusBarLayoutSolver.Bounds result = null;
        for (SnapshotPlacement placement : placements) {
            StatusBarLayoutSolver.Bounds bounds = collisionBounds(placement);
            result = result == null ? bounds : result.union(bounds);
        }
        return result;
    }

    /**
     * Text boxes are cut to the clip window and shifted so the visible left edge is 0; boxes that
     * end up zero-width are kept. Icons report one box starting at 0 with the band's top, width
     * and height, or nothing if the height is 0.
     */
    ArrayList<StatusBarLayoutSolver.Bounds> collisionBoxes() {
        ArrayList<StatusBarLayoutSolver.Bounds> result = new ArrayList<>();
        if (isTextKind()) {
            if (clockLayout == null) return result;
            int clipLeft = clipStartPx;
            int clipRight = naturalWidth() - clipEndPx;
            for (StatusBarLayoutSolver.Bounds bounds : clockLayout.collisionBoxes()) {
                int left = Math.max(bounds.left, clipLeft);
                int right = Math.min(bounds.left + bounds.width, clipRight);
                if (right >= left) {
                    result.add(new StatusBarLayoutSolver.Bounds(left - clipStartPx,
                            bounds.top, right - left, bounds.height));
                }
            }
        } else {
            StatusBarLayoutSolver.Bounds bounds = new StatusBarLayoutSolver.Bounds(
                    0, top(), width(), height());
            if (bounds.height > 0) result.add(bounds);
        }
        return result;
    }

    /**
     * Picks, in order: logical clock boxes, rendered boxes converted to percentage steps, rendered
     * boxes forced onto the fixed collision row, and finally plain rendered boxes.
     */
    ArrayList<StatusBarLayoutSolver.Bounds> solverCollisionBoxes() {
        ArrayList<StatusBarLayoutSolver.Bounds> logicalBoxes = logicalClockCollisionBoxes();
        if (!logicalBoxes.isEmpty()) return logicalBoxes;
        ArrayList<StatusBarLayoutSolver.Bounds> rendered = collisionBoxes();
        if (solverVerticalScaleHeight > 0 && !rendered.isEmpty()) {
            ArrayList<StatusBarLayoutSolver.Bounds> result = new ArrayList<>();
            for (StatusBarLayoutSolver.Bounds bounds : rendered) {
                // The top rounds down and the bottom rounds up so the step box covers the pixels;
                // e.g. top 6, height 4, scale 24 gives 25 to 42, a height of 17.
                int top = pixelToStepFloor(bounds.top, solverVerticalScaleHeight);
                int bottom = pixelToStepCeil(bounds.top + bounds.height, solverVerticalScaleHeight);
                result.add(new StatusBarLayoutSolver.Bounds(bounds.left, top, bounds.width,
                        Math.max(1, bottom - top)));
            }
            return result;
        }
        // The fixed row is used only when a top was set, its height is positive and there is
        // something to override.
        if (solverCollisionTop == Integer.MIN_VALUE || solverCollisionHeight <= 0
                || rendered.isEmpty()) return rendered;
        ArrayList<StatusBarLayoutSolver.Bounds> result = new ArrayList<>();
        for (StatusBarLayoutSolver.Bounds bounds : rendered) {
            result.add(new StatusBarLayoutSolver.Bounds(bounds.left,
                    solverCollisionTop, bounds.width, solverCollisionHeight));
        }
        return result;
    }

    /**
     * Same clipping and shifting as collisionBoxes, applied to the ClockLayout's logical boxes;
     * empty for icon kinds.
     */
    private ArrayList<StatusBarLayoutSolver.Bounds> logicalClockCollisionBoxes() {
        ArrayList<StatusBarLayoutSolver.Bounds> result = new ArrayList<>();
        if (!isTextKind() || clockLayout == null) return result;
        int clipLeft = clipStartPx;
        int clipRight = naturalWidth() - clipEndPx;
        for (StatusBarLayoutSolver.Bounds bounds : clockLayout.logicalCollisionBoxes()) {
            int left = Math.max(bounds.left, clipLeft);
            int right = Math.min(bounds.left + bounds.width, clipRight);
            if (right >= left) {
                result.add(new StatusBarLayoutSolver.Bounds(left - clipStartPx,
                        bounds.top, right - left, bounds.height));
            }
        }
        return result;
    }

    // Converts a pixel offset into steps of 1/100 of the given height.
    private int pixelToStepFloor(int pixels, int heightPx) {
        // A non-positive height returns the pixels unchanged; solverCollisionBoxes only calls
        // these with a positive height.
        if (heightPx <= 0) return pixels;
        return (int) Math.floor(pixels * 100.0 / heightPx);
    }

    /**
     * Ceiling counterpart, used for bottom edges so the rounding goes outward.
     */
    private int pixelToStepCeil(int pixels, int heightPx) {
        if (heightPx <= 0) return pixels;
        return (int) Math.ceil(pixels * 100.0 / heightPx);
    }

    /**
     * Moves the content box from item-local coordinates into the placement's own coordinate space.
     */
    private StatusBarLayoutSolver.Bounds collisionBounds(SnapshotPlacement placement) {
        StatusBarLayoutSolver.Bounds local = relativeCollisionBounds(placement);
        return new StatusBarLayoutSolver.Bounds(placement.bounds.left + local.left,
                placement.bounds.top + local.top, local.width, local.height);
    }

    /**
     * Content bounds count when their height is positive; a zero width is allowed, so placeholders
     * measure as zero width but keep their height.
     */
    private StatusBarLayoutSolver.Bounds relativeCollisionBounds(SnapshotPlacement placement) {
        if (placement.contentBounds != null
                && placement.contentBounds.width >= 0
                && placement.contentBounds.height > 0) {
            return placement.contentBounds;
        }
        return new StatusBarLayoutSolver.Bounds(0, 0, placement.bounds.width, placement.bounds.height);
    }

    /**
     * Real icons are anything that is neither an overflow dot nor an empty-container placeholder;
     * a null key counts as a real icon.
     */
    private boolean isShrinkableIcon(SnapshotPlacement placement) {
        return placement != null
                && !placement.overflowDot
                && (placement.key == null
                || !placement.key.startsWith("statusbartweak:empty_icon_container"));
    }

    /**
     * For example, [A, dot, B, C] with 1 hidden and 1 visible skips the dot, hides A and returns
     * [B].
     */
    private ArrayList<SnapshotPlacement> iconSlice(ArrayList<SnapshotPlacement> source,
                                                   int hiddenCount,
                                                   int visibleCount) {
        ArrayList<SnapshotPlacement> result = new ArrayList<>();
        if (source == null || visibleCount <= 0) return result;
        int seen = 0;
        int hidden = Math.max(0, hiddenCount);
        for (SnapshotPlacement placement : source) {
            if (!isShrinkableIcon(placement)) continue;
            if (seen < hidden) {
                seen += 1;
                continue;
            }
            result.add(placement);
            if (result.size() >= visibleCount) break;
        }
        return result;
    }

    /**
     * Never returns null, so callers can loop without checking.
     */
    private ArrayList<SnapshotPlacement> activePlacements() {
        if (placements != null) return placements;
        return rawPlacements == null ? new ArrayList<>() : rawPlacements;
    }

    /**
     * Uses the first item's full box width, falling back to the first raw item and then to 0.
     */
    private int dotWidth(ArrayList<SnapshotPlacement> source) {
        if (!source.isEmpty()) return source.get(0).bounds.width;
        return rawPlacements == null || rawPlacements.isEmpty() ? 0 : rawPlacements.get(0).bounds.width;
    }

    /**
     * Fits the dot into what the kept icons leave of the target: target 60 with 48 used leaves 12,
     * so a 16 px source dot becomes 12. The result is never below 1.
     */
    private int dotWidthForSolvedState(int targetWidthPx) {
        int otherWidth = 0;
        for (SnapshotPlacement placement : activePlacements()) {
            if (!placement.overflowDot) {
                otherWidth += collisionBounds(placement).width;
            }
        }
        int available = Math.max(1, targetWidthPx - otherWidth);
        int source = Math.max(1, dotWidth(activePlacements()));
        return Math.min(source, available);
    }

    /**
     * Same fallback order as dotWidth, applied to height.
     */
    private int dotHeight(ArrayList<SnapshotPlacement> source) {
        if (!source.isEmpty()) return source.get(0).bounds.height;
        return rawPlacements == null || rawPlacements.isEmpty() ? 0 : rawPlacements.get(0).bounds.height;
    }

    /**
     * Tries real icons in the given list, then real raw icons, then any item in either list, and
     * last the band's own top.
     */
    private int rowTop(ArrayList<SnapshotPlacement> source) {
        int top = rowTop(source, true);
        if (top != Integer.MAX_VALUE) return top;
        top = rowTop(rawPlacements, true);
        if (top != Integer.MAX_VALUE) return top;
        top = rowTop(source, false);
        if (top != Integer.MAX_VALUE) return top;
        top = rowTop(rawPlacements, false);
        if (top != Integer.MAX_VALUE) return top;
        return top();
    }

    /**
     * Returns MAX_VALUE when nothing matches, which the caller treats as "not found".
     */
    private int rowTop(ArrayList<SnapshotPlacement> source, boolean shrinkableOnly) {
        int top = Integer.MAX_VALUE;
        if (source == null || source.isEmpty()) return top;
        for (SnapshotPlacement placement : source) {
            if (placement == null) continue;
            if (shrinkableOnly && !isShrinkableIcon(placement)) {
                continue;
            }
            top = Math.min(top, collisionBounds(placement).top);
        }
        return top;
    }

    /**
     * Builds a dot whose content box fills its whole box, so its full width counts in collisions;
     * size and height are at least 1.
     */
    private SnapshotPlacement dotPlacement(int size, int height, int top) {
        size = Math.max(1, size);
        int dotHeight = Math.max(1, height);
        return new SnapshotPlacement(null,
                new StatusBarLayoutSolver.Bounds(0, top, size, dotHeight),
                "statusbartweak:overflow_dot:" + kind.name().toLowerCase(Locale.ROOT),
                false, true, dotColor(), null,
                new StatusBarLayoutSolver.Bounds(0, 0, size, dotHeight),
                dotCenterOffsetX(size, dotHeight));
    }

    /**
     * A dot at least as wide as three quarters of its height is not shifted. A narrower one moves
     * toward one edge: height 20 with size 10 gives an inset of 2.5 from a centre of 5, so status
     * dots shift by -2 and other dots by +3 after rounding.
     */
    private int dotCenterOffsetX(int size, int height) {
        int heightSquareWidth = Math.max(1, Math.round(Math.max(1, height) * 0.75f));
        if (size >= heightSquareWidth) {
            return 0;
        }
        float availableWidth = size;
        float centerX = availableWidth / 2f;
        float insetFromEdge = Math.max(1f, Math.min(centerX, height * 0.125f));
        float insetX = kind == StatusBarLayoutSolver.LayoutItemKind.STATUS
                ? insetFromEdge
                : availableWidth - insetFromEdge;
        return Math.round(insetX - centerX);
    }

    /**
     * A renderer tint with nonzero alpha wins straight away through sourceColor; otherwise the
     * first visible view colour found is used, and white is the last resort.
     */
    private int dotColor() {
        for (SnapshotPlacement placement : activePlacements()) {
            int color = sourceColor(placement);
            if (color != 0) return color;
        }
        if (rawPlacements != null) {
            for (SnapshotPlacement placement : rawPlacements) {
                int color = sourceColor(placement);
                if (color != 0) return color;
            }
        }
        return Color.WHITE;
    }

    /**
     * A view colour with zero alpha counts as "no colour" and returns 0.
     */
    private int sourceColor(SnapshotPlacement placement) {
        int rendererColor = renderer == null ? 0 : renderer.statusBarTintColor();
        if (hasAlpha(rendererColor)) return rendererColor;
        if (placement == null || placement.source == null || placement.source.view() == null) return 0;
        int color = SnapshotAppearanceSignature.preferredColor(placement.source.view(), 0);
        return Color.alpha(color) == 0 ? 0 : color;
    }

    /**
     * The placeholder's box is 1 px wide but its content is 0 wide, so it adds height and a row
     * top without taking horizontal space.
     */
    private SnapshotPlacement emptyIconContainerPlacement() {
        int height = Math.max(1, dotHeight(activePlacements()));
        return new SnapshotPlacement(null,
                new StatusBarLayoutSolver.Bounds(0, rowTop(activePlacements()), 1, height),
                "statusbartweak:empty_icon_container:" + kind.name().toLowerCase(Locale.ROOT),
                false, false, null,
                new StatusBarLayoutSolver.Bounds(0, 0, 0, height),
                0);
    }

    /**
     * Cuts a placement to [clipLeft, clipRight]: trimLeft and trimRight are how far its content
     * span reaches past each edge.
     */
    private SnapshotPlacement clipPlacement(SnapshotPlacement source,
                                            StatusBarLayoutSolver.Bounds collisionBounds,
                                            StatusBarLayoutSolver.Bounds localBounds,
                                            int clipLeft,
                                            int clipRight) {
        int clippedWidth = Math.max(0, clipRight - clipLeft);
        int trimLeft = Math.max(0, clipLeft - (collisionBounds.left + localBounds.left));
        int trimRight = Math.max(0,
                (collisionBounds.left + localBounds.left + localBounds.width) - clipRight);
        // Nothing visible: chips keep a 1 px placeholder at the trimmed left edge, and other kinds
        // are dropped.
        if (clippedWidth <= 0) {
            return kind == StatusBarLayoutSolver.LayoutItemKind.CHIP
                    ? emptyClippedPlacement(collisionBounds.left + trimLeft,
                    collisionBounds.top + localBounds.top, localBounds.height)
                    : null;
        }
        // The box is narrowed by both trims but stays at least 1 px wide.
        StatusBarLayoutSolver.Bounds clippedCollisionBounds = new StatusBarLayoutSolver.Bounds(
                collisionBounds.left + trimLeft, collisionBounds.top,
                Math.max(1, collisionBounds.width - trimLeft - trimRight), collisionBounds.height);
        // The content box keeps its offset and takes the visible width.
        StatusBarLayoutSolver.Bounds clippedContentBounds = source.contentBounds == null
                ? null
                : new StatusBarLayoutSolver.Bounds(source.contentBounds.left,
                source.contentBounds.top, clippedWidth, source.contentBounds.height);
        StatusBarLayoutSolver.Bounds clippedSourceBounds = source.sourceRenderBounds;
        // Moving the source offset by trimLeft shifts the rendered image so the part right of the
        // cut stays aligned.
        int clippedSourceOffsetX = source.sourceOffsetX + trimLeft;
        // Chips use render bounds that end at the clipped content edge instead of an offset.
        if (kind == StatusBarLayoutSolver.LayoutItemKind.CHIP
                && clippedSourceBounds != null
                && clippedContentBounds != null) {
            clippedSourceBounds = chipSourceRenderBounds(clippedSourceBounds,
                    clippedContentBounds);
            clippedSourceOffsetX = 0;
        }
        return new SnapshotPlacement(source.source, clippedCollisionBounds, source.key,
                source.signal, source.overflowDot, source.overflowDotColor, source.heldSignal,
                clippedContentBounds, clippedSourceOffsetX, clippedSourceBounds);
    }

    /**
     * The render width runs to the content's right edge, e.g. content left 4 and width 30 give 34;
     * it is at least 1.
     */
    private StatusBarLayoutSolver.Bounds chipSourceRenderBounds(
            StatusBarLayoutSolver.Bounds source,
            StatusBarLayoutSolver.Bounds contentBounds) {
        if (source == null || contentBounds == null) {
            return source;
        }
        return new StatusBarLayoutSolver.Bounds(
                source.left,
                source.top,
                Math.max(1, contentBounds.left + contentBounds.width),
                source.height);
    }

    private int sumWidths(ArrayList<SnapshotPlacement> source) {
        int width = 0;
        if (source != null) {
            for (SnapshotPlacement placement : source) {
                width += collisionBounds(placement).width;
            }
        }
        return width;
    }

    /**
     * A 1 px-wide box with zero-width content of the given height (at least 1).
     */
    private SnapshotPlacement emptyClippedPlacement(int left, int top, int height) {
        return new SnapshotPlacement(null,
                new StatusBarLayoutSolver.Bounds(left, top, 1, Math.max(1, height)),
                "statusbartweak:empty_chip", false, false, null,
                new StatusBarLayoutSolver.Bounds(0, 0, 0, Math.max(1, height)),
                0);
    }

    /**
     * Returns the layout's placement as is when there is no clipping; otherwise each row is cut to
     * the visible window.
     */
    ClockPlacement clockPlacement() {
        if (clockLayout == null) return null;
        ClockPlacement layout = clockLayout.placement();
        if (layout == null || layout.bounds == null || clipStartPx + clipEndPx <= 0) return layout;
        // Example: bounds left 100 and clipStart 10 make the window start at 110, so a row at x 0
        // with width 50 becomes x 0, width 40, and its clipLeft grows by 10.
        int left = layout.bounds.left + clipStartPx;
        int right = layout.bounds.left + naturalWidth() - clipEndPx;
        ArrayList<ClockRow> rows = new ArrayList<>();
        for (ClockRow row : layout.rows) {
            int rowLeft = layout.bounds.left + row.x;
            int rowRight = rowLeft + row.width;
            int visibleLeft = Math.max(rowLeft, left);
            int visibleRight = Math.min(rowRight, right);
            // Rows that lie entirely in the clipped part are dropped.
            if (visibleRight <= visibleLeft) continue;
            rows.add(new ClockRow(row.text, visibleLeft - left, row.y,
                    visibleRight - visibleLeft, row.height,
                    row.clipLeft + visibleLeft - rowLeft,
                    row.rowIndex, row.segment, row.logicalTopSteps,
                    row.logicalHeightSteps));
        }
        return new ClockPlacement(layout.source, layout.contentDescription, rows,
                new StatusBarLayoutSolver.Bounds(left, layout.bounds.top,
                        Math.max(0, right - left), layout.bounds.height),
                layout.textColorOverride, layout.textSizePx);
    }

    private boolean isTextKind() {
        return kind == StatusBarLayoutSolver.LayoutItemKind.CLOCK
                || kind == StatusBarLayoutSolver.LayoutItemKind.CARRIER;
    }

    /**
     * Checks the top byte; the unsigned shift keeps colours with a high alpha bit from going
     * negative.
     */
    private boolean hasAlpha(int color) {
        return color >>> 24 != 0;
    }
}
