/*
 * Lays out status-bar items in a row across the screen width, which an optional display cutout
 * splits into two regions, and shrinks items when a row runs past its region's right wall. solve
 * runs a fixed sequence: it resets icon groups, sorts items into regions, builds a collision graph
 * of vertically overlapping boxes per region, turns overflowing left-to-right paths through that
 * graph into width constraints, truncates items in the configured shrink order to meet them, and
 * finally stacks each region from its walls and centre. Items and boxes are changed in place; a
 * box's position is read through its item's x and y, so moving an item moves all its boxes. Icon
 * items with the same group share one list of icon widths, handed out front to back across the
 * group's members.
 */
package se.alvolix.statusbartweak.runtime.layoutsolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * No instances: all behaviour lives in static methods and nested types.
 */
public final class PackedStatusBarLayoutSolver {
    private PackedStatusBarLayoutSolver() {
    }

    /**
     * Input geometry for one solve call. Screen width, cutout width and padding are clamped to
     * zero or more, but cutoutLeft is stored as given; a null shrinkOrder becomes an empty list,
     * which leaves no item eligible for truncation.
     */
    public static final class Spec {
        public final int screenWidth;
        public final int cutoutLeft;
        public final int cutoutWidth;
        public final int itemPadding;
        /**
         * Kinds in the order they give up width: items of a kind listed earlier absorb overflow
         * first, and items of unlisted kinds are never passed to the truncation step.
         */
        public final ArrayList<String> shrinkOrder;

        public Spec(int screenWidth, int cutoutLeft, int cutoutWidth, ArrayList<String> shrinkOrder) {
            this(screenWidth, cutoutLeft, cutoutWidth, 0, shrinkOrder);
        }

        public Spec(
                int screenWidth,
                int cutoutLeft,
                int cutoutWidth,
                int itemPadding,
                ArrayList<String> shrinkOrder
        ) {
            this.screenWidth = Math.max(0, screenWidth);
            this.cutoutLeft = cutoutLeft;
            this.cutoutWidth = Math.max(0, cutoutWidth);
            this.itemPadding = Math.max(0, itemPadding);
            this.shrinkOrder = shrinkOrder == null ? new ArrayList<>() : shrinkOrder;
        }

        /**
         * A zero cutout width, including a negative one clamped in the constructor, means a single
         * full-width region.
         */
        boolean hasCutout() {
            return cutoutWidth > 0;
        }
    }

    /**
     * Which wall an item stacks against in finalStack; MIDDLE items are centred on the screen
     * middle instead.
     */
    public enum Position {
        LEFT,
        MIDDLE,
        RIGHT
    }

    /**
     * Read only for MIDDLE items: picks the outer region used when the centre spot is unavailable,
     * and whether the item is inserted at the front (LEFT) or appended at the back (RIGHT) of its
     * region's list.
     */
    public enum Fallback {
        LEFT,
        RIGHT
    }

    /**
     * Side on which an icon item's overflow dot sits; when an item's direction is null, dotSide
     * derives the side from its position.
     */
    public enum Direction {
        LEFT,
        RIGHT
    }

    /**
     * Runs the whole pipeline and returns the list it was given, with x, widths and icon state
     * updated in place. A null spec or an empty list returns the input untouched, and a null list
     * returns a new empty list. The steps depend on each other in this order: the collision graph
     * needs region membership, constraints need the graph and a left-packed layout, and final
     * stacking needs the truncated widths.
     */
    public static ArrayList<LayoutItem> solve(Spec spec, ArrayList<LayoutItem> items) {
        if (spec == null || items == null || items.isEmpty()) {
            return items == null ? new ArrayList<>() : items;
        }
        // Resets each icon item's pool, dot and limits so that state left by an earlier solve on
        // the same items does not carry into this one.
        configureIconGroups(items);
        ArrayList<Region> regions = makeRegions(spec);
        placeIntoRegions(spec, regions, items);
        // Links are rebuilt per region, so a box is never linked to a box of an item in another
        // region.
        for (Region region : regions) {
            collisionTree(region.items);
        }

        // Holds only the items whose kind is in shrinkOrder, grouped in that order; this list
        // decides both which items may shrink and their priority.
        ArrayList<LayoutItem> ordered = shrinkPriority(items, spec.shrinkOrder);
        ArrayList<FinalConstraint> finalConstraints = new ArrayList<>();
        for (Region region : regions) {
            // Keeps the shrink-order sequence but limits it to this region, so each constraint
            // names only shrinkable items that share the region.
            ArrayList<LayoutItem> regionItems = new ArrayList<>();
            for (LayoutItem item : ordered) {
                if (region.items.contains(item)) {
                    regionItems.add(item);
                }
            }
            finalConstraints.addAll(collectConstraints(region, regionItems, spec.itemPadding));
        }
        // When no path overflows anywhere, truncation is skipped and icon groups are dealt out
        // only by normalizeUnassignedIconGroups.
        if (!finalConstraints.isEmpty()) {
            truncate(finalConstraints, ordered, items);
        }
        // Handles groups that truncate never touched, for example when none of their members has a
        // listed kind.
        normalizeUnassignedIconGroups(items);
        // Final positions are set last, once all widths are settled; the stackLeft calls inside
        // collectConstraints only measure overflow.
        for (Region region : regions) {
            finalStack(spec, region);
        }
        return items;
    }

    /**
     * One status-bar element made of one or more boxes placed relative to x and y. A plain item
     * keeps its width unless its kind is "Chip", which may shrink to zero. An icon item (non-null
     * iconGroup) changes width by showing a prefix of its pool of icon widths plus an optional
     * dot.
     */
    public static final class LayoutItem {
        public final String name;
        public final String kind;
        public final Position position;
        public final Fallback fallback;
        /**
         * The constructor points each box's item field at this item, and box coordinates are read
         * through that reference.
         */
        public final ArrayList<Box> boxes;

        /**
         * Horizontal origin added to every box's relX; the solver moves an item only by changing
         * x.
         */
        public double x;
        public double y;

        /**
         * A non-null value marks an icon item; items with equal group strings share one icon list
         * and get no padding between each other.
         */
        public String iconGroup;
        public int iconCount;
        /**
         * Default width for icons past the end of iconWidths, or for all icons when iconWidths is
         * null.
         */
        public int iconWidth = 40;
        /**
         * Full width of the overflow dot; dotWidth(int) may take a third off for each free side.
         */
        public int dotWidth = 40;
        public int compactDotWidth = 30;
        public ArrayList<Integer> iconWidths;
        /**
         * allowZero lets bestIconState pick zero icons without a dot, and allowDot makes it show a
         * dot whenever icons are hidden. configureIconGroups sets these so only a group's first
         * member allows a dot and only the other members may drop to zero.
         */
        public boolean allowZero;
        public boolean allowDot;
        /**
         * Upper bound on the strip width for the next recompute; null means the current width is
         * used.
         */
        public Double widthLimit;
        public int visibleIcons;
        public boolean dot;
        public Direction direction;
        /**
         * How many of the group's icons earlier members already show, which is the index in the
         * group list of this item's first icon.
         */
        public int firstVisibleIconIndex;
        /**
         * Icons still available to this item; zero makes bestIconState return an empty state and
         * minWidth return zero.
         */
        public int poolRemaining;

        public ArrayList<Integer> visibleIconWidths = new ArrayList<>();
        public ArrayList<Integer> poolIconWidths = new ArrayList<>();
        /**
         * Set once setPoolIcons gives the item a slice of its group list. It stops
         * recomputeIconState from refilling the pool, and it tells normalizeUnassignedIconGroups
         * that the group was already dealt out.
         */
        private boolean iconPoolAssigned;
        private double regionLeftWall = Double.NaN;
        private double regionRightWall = Double.NaN;

        public LayoutItem(String name, String kind, Position position, Fallback fallback, ArrayList<Box> boxes) {
            this.name = name;
            this.kind = kind;
            this.position = position;
            this.fallback = fallback;
            this.boxes = boxes == null ? new ArrayList<>() : boxes;
            for (Box box : this.boxes) {
                box.item = this;
            }
        }

        /**
         * Builds a single-box item whose box starts at the item origin, so width() equals the
         * given width clamped to zero or more.
         */
        public static LayoutItem fixed(
                String name,
                String kind,
                Position position,
                Fallback fallback,
                double width,
                double height,
                double y
        ) {
            LayoutItem item = new LayoutItem(name, kind, position, fallback, boxes(new Box(0, 0, width, height)));
            item.y = y;
            return item;
        }

        /**
         * Builds an icon item whose single box is as wide as all its icons. iconWidths is still
         * null when iconWidths() runs, so every icon gets iconWidth: 3 icons give [40, 40, 40] and
         * a width of 120. A negative count becomes zero.
         */
        public static LayoutItem iconStrip(
                String name,
                String kind,
                Position position,
                Fallback fallback,
                String iconGroup,
                int iconCount,
                double height,
                double y
        ) {
            LayoutItem item = fixed(name, kind, position, fallback, 0, height, y);
            item.iconGroup = iconGroup;
            item.iconCount = Math.max(0, iconCount);
            item.visibleIcons = item.iconCount;
            item.poolRemaining = item.iconCount;
            // Stores the computed list, so later calls to iconWidths() read these entries and a
            // later change to iconWidth no longer affects them.
            item.iconWidths = item.iconWidths();
            item.visibleIconWidths = new ArrayList<>(item.iconWidths);
            item.poolIconWidths = new ArrayList<>(item.iconWidths);
            item.widthLimit = sum(item.iconWidths);
            item.setPrimaryWidth(item.widthLimit);
            return item;
        }

        public static ArrayList<Box> boxes(Box ... values) {
            ArrayList<Box> result = new ArrayList<>();
            if (values != null) {
                for (Box value : values) {
                    result.add(value);
                }
            }
            return result;
        }

        public boolean isIconItem() {
            return iconGroup != null;
        }

        /**
         * Span from the leftmost box edge to the rightmost, so gaps between boxes count; an item
         * without boxes has width zero.
         */
        public double width() {
            return right() - left();
        }

        public double left() {
            double result = Double.MAX_VALUE;
            for (Box box : boxes) {
                result = Math.min(result, box.left());
            }
            // With no boxes, the item collapses to a point at x.
            return result == Double.MAX_VALUE ? x : result;
        }

        public double right() {
            double result = -Double.MAX_VALUE;
            for (Box box : boxes) {
                result = Math.max(result, box.right());
            }
            return result == -Double.MAX_VALUE ? x : result;
        }

        public double top() {
            double result = Double.MAX_VALUE;
            for (Box box : boxes) {
                result = Math.min(result, box.top());
            }
            return result == Double.MAX_VALUE ? y : result;
        }

        public double bottom() {
            double result = -Double.MAX_VALUE;
            for (Box box : boxes) {
                result = Math.max(result, box.bottom());
            }
            return result == -Double.MAX_VALUE ? y : result;
        }

        /**
         * Moves the item so its leftmost box edge lands on value: boxes spanning 10..50 with x 0
         * and value 100 give x 90.
         */
        public void setLeft(double value) {
            x += value - left();
        }

        public void setRight(double value) {
            x += value - right();
        }

        public void shiftX(double delta) {
            x += delta;
        }

        /**
         * Returns how far the item must move right to clear every item linked on its left, with
         * padding. A null allowedItems counts all links; a list restricts both the direct
         * neighbours and the chain walked through zero-width items. Example: a blocker's right
         * edge at 100, padding 8 and this box's left at 90 give 18. The result is never negative.
         */
        public double collisionAmountLeft(ArrayList<LayoutItem> allowedItems, int itemPadding) {
            double result = 0.0;
            HashSet<Box> allowedBoxes = boxesForItems(allowedItems);
            for (Box box : boxes) {
                for (Box other : box.collisionLeft) {
                    if (allowedBoxes != null && !allowedBoxes.contains(other)) {
                        continue;
                    }
                    for (VisibleBlocker blocker : visibleBlockers(other, true, allowedBoxes)) {
                        result = Math.max(result, blocker.edge() + blocker.item().spacingTo(this, itemPadding) - box.left());
                    }
                }
            }
            return result;
        }

        /**
         * Mirror of collisionAmountLeft: how far the item must move left so that its right edge
         * plus padding stays before each blocker's left edge.
         */
        public double collisionAmountRight(ArrayList<LayoutItem> allowedItems, int itemPadding) {
            double result = 0.0;
            HashSet<Box> allowedBoxes = boxesForItems(allowedItems);
            for (Box box : boxes) {
                for (Box other : box.collisionRight) {
                    if (allowedBoxes != null && !allowedBoxes.contains(other)) {
                        continue;
                    }
                    for (VisibleBlocker blocker : visibleBlockers(other, false, allowedBoxes)) {
                        result = Math.max(result, box.right() + spacingTo(blocker.item(), itemPadding) - blocker.edge());
                    }
                }
            }
            return result;
        }

        /**
         * Padding is skipped when either item is collapsed to zero width or both belong to the
         * same icon group, so a group's members sit flush.
         */
        private double spacingTo(LayoutItem other, int itemPadding) {
            if (width() <= 0.0 || other.width() <= 0.0) {
                return 0.0;
            }
            if (iconGroup != null && iconGroup.equals(other.iconGroup)) {
                return 0.0;
            }
            return Math.max(0, itemPadding);
        }

        /**
         * A blocking edge together with the item whose padding applies to it.
         */
        private record VisibleBlocker(double edge, LayoutItem item) {
        }

        public ArrayList<LayoutItem> collisionLeftItems() {
            return collisionItems(true);
        }

        public ArrayList<LayoutItem> collisionRightItems() {
            return collisionItems(false);
        }

        /**
         * Smallest width truncation may reach. Non-icon items other than "Chip" cannot shrink at
         * all, and an icon item keeps room for the dot alone unless allowZero is set; dotWidth(0)
         * is the narrow variant that assumes no icons remain.
         */
        public double minWidth() {
            if (!isIconItem()) {
                return "Chip".equals(kind) ? 0.0 : width();
            }
            if (iconCount <= 0 || poolRemaining <= 0) {
                return 0.0;
            }
            return allowZero ? 0.0 : dotWidth(0);
        }

        public double canShrinkBy() {
            return Math.max(0.0, width() - minWidth());
        }

        /**
         * Shrinks by the requested amount, clipped to canShrinkBy, and returns the width actually
         * lost. Icon items drop whole icons, so the loss can exceed the request: with icons [40,
         * 40, 40], no dot and a request of 30, the limit becomes 90, two icons (80) remain and 40
         * is returned. Non-icon items resize only their first box, so a multi-box item may lose
         * less than requested.
         */
        public double truncateAtLeast(double amount) {
            double request = Math.max(0.0, Math.min(amount, canShrinkBy()));
            if (request <= 0.0) {
                return 0.0;
            }
            double before = width();
            if (isIconItem()) {
                widthLimit = Math.max(0.0, currentWidthLimit() - request);
                recomputeIconState();
                // Pins the limit to the width reached so a later recompute cannot grow the strip
                // back toward the older limit.
                widthLimit = width();
            } else {
                setPrimaryWidth(before - request);
            }
            return before - width();
        }

        /**
         * Replaces the item's icons with a copy of a slice of its group's list;
         * firstVisibleIconIndex says how many group icons come before it. The limit never rises
         * above the current width, so taking a new slice can only keep or reduce the width.
         */
        public void setPoolIcons(ArrayList<Integer> widths, int firstVisibleIconIndex) {
            widthLimit = Math.min(currentWidthLimit(), width());
            poolIconWidths = widths == null ? new ArrayList<>() : new ArrayList<>(widths);
            this.firstVisibleIconIndex = Math.max(0, firstVisibleIconIndex);
            poolRemaining = poolIconWidths.size();
            iconPoolAssigned = true;
            recomputeIconState();
            widthLimit = width();
        }

        /**
         * Picks the widest icon state that fits min(widthLimit, total pool width) and writes the
         * visible icons, the dot and the box width from it.
         */
        public void recomputeIconState() {
            if (!isIconItem()) {
                return;
            }
            // If the pool is empty while icons exist and no pool was assigned, it is refilled from
            // the item's own widths.
            if (!iconPoolAssigned && poolIconWidths.isEmpty() && iconCount > 0) {
                poolIconWidths = iconWidths();
                poolRemaining = poolIconWidths.size();
            }
            double target = Math.min(currentWidthLimit(), sum(poolIconWidths));
            IconState state = bestIconState(target);
            visibleIcons = state.visibleIcons();
            visibleIconWidths = firstN(poolIconWidths, visibleIcons);
            dot = state.dot();
            setPrimaryWidth(state.width());
        }

        private double currentWidthLimit() {
            return widthLimit == null ? width() : widthLimit;
        }

        /**
         * Tries each visible-icon count from the whole pool down to zero and keeps the widest
         * total not above target; on a tie the larger count, found first, wins. A dot is forced
         * whenever icons are hidden and allowDot is set, and zero icons without a dot are only
         * allowed with allowZero. dotWidth() reads visibleIcons, which still holds the count from
         * before this call. When nothing fits, the state is empty with width 0.
         */
        private IconState bestIconState(double target) {
            if (poolRemaining <= 0) {
                return new IconState(0, 0, false);
            }
            // prefix.get(k) is the total width of the first k pool icons, with null or negative
            // entries counted as 0.
            ArrayList<Double> prefix = new ArrayList<>();
            prefix.add(0.0);
            for (Integer width : poolIconWidths) {
                prefix.add(prefix.get(prefix.size() - 1) + Math.max(0, width != null ? width : 0));
            }
            IconState best = null;
            for (int visible = poolIconWidths.size(); visible >= 0; visible--) {
                int hidden = poolRemaining - visible;
                boolean dot = allowDot && hidden > 0;
                if (visible == 0 && !dot && !allowZero) {
                    continue;
                }
                double width;
                if (visible == 0 && dot && allowZero) {
                    width = dotWidth();
                } else if (visible > 0 || dot) {
                    width = prefix.get(visible) + (dot ? dotWidth() : 0.0);
                } else {
                    width = 0.0;
                }
                if (width <= target && (best == null || width > best.width())) {
                    best = new IconState(width, visible, dot);
                }
            }
            return best == null ? new IconState(0, 0, false) : best;
        }

        private double dotWidth() {
            return dotWidth(visibleIcons);
        }

        /**
         * Starts from the dotWidth field and takes off a third when nothing is linked on the dot's
         * side, and, when no icons remain, another third for a free opposite side. With dotWidth
         * 40 and no links on the dot side this gives about 26.67; with zero icons and no links on
         * either side it gives about 13.33.
         */
        private double dotWidth(int remainingVisibleIcons) {
            Direction side = dotSide();
            double collisionPenalty = 0.0;
            if (side == Direction.LEFT && noCollisionsOnSide(true)) {
                collisionPenalty += dotWidth / 3.0;
            }
            if (side == Direction.RIGHT && noCollisionsOnSide(false)) {
                collisionPenalty += dotWidth / 3.0;
            }
            if (remainingVisibleIcons == 0) {
                if (side != Direction.LEFT && noCollisionsOnSide(true)) {
                    collisionPenalty += dotWidth / 3.0;
                }
                if (side != Direction.RIGHT && noCollisionsOnSide(false)) {
                    collisionPenalty += dotWidth / 3.0;
                }
            }
            return Math.max(0.0, dotWidth - collisionPenalty);
        }

        /**
         * True only when no box of this item has a link on that side, which puts the item at the
         * outer end of its row on that side.
         */
        private boolean noCollisionsOnSide(boolean left) {
            for (Box box : boxes) {
                if (left ? !box.collisionLeft.isEmpty() : !box.collisionRight.isEmpty()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * An explicit direction wins; otherwise RIGHT-positioned items put the dot on their left
         * and all others on their right.
         */
        private Direction dotSide() {
            if (direction != null) {
                return direction;
            }
            return position == Position.RIGHT ? Direction.LEFT : Direction.RIGHT;
        }

        /**
         * Only the first box is resized; iconStrip items have exactly one box, so for them this
         * sets the item width.
         */
        private void setPrimaryWidth(double value) {
            if (!boxes.isEmpty()) {
                boxes.get(0).width = Math.max(0.0, value);
            }
        }

        /**
         * One entry per icon, each clamped to zero or more; when iconWidths is shorter than
         * iconCount, the remaining icons fall back to iconWidth.
         */
        private ArrayList<Integer> iconWidths() {
            ArrayList<Integer> result = new ArrayList<>();
            for (int i = 0; i < iconCount; i++) {
                int width = iconWidths != null && i < iconWidths.size()
                        ? Math.max(0, iconWidths.get(i))
                        : Math.max(0, iconWidth);
                result.add(width);
            }
            return result;
        }

        /**
         * A null result means no filter, which the collision methods treat as every link counting.
         */
        private HashSet<Box> boxesForItems(ArrayList<LayoutItem> allowedItems) {
            if (allowedItems == null) {
                return null;
            }
            HashSet<Box> result = new HashSet<>();
            for (LayoutItem item : allowedItems) {
                result.addAll(item.boxes);
            }
            return result;
        }

        /**
         * Walks from box in the given direction past zero-width items and collects the first item
         * with positive width on each branch; a branch that ends in zero-width items yields its
         * last box instead. The edge is the box's right side when looking left and its left side
         * when looking right, and visited keeps shared boxes from being reported twice.
         */
        private ArrayList<VisibleBlocker> visibleBlockers(Box box, boolean left, HashSet<Box> allowedBoxes) {
            ArrayList<VisibleBlocker> result = new ArrayList<>();
            visibleBlockers(box, left, allowedBoxes, new HashSet<>(), result);
            return result;
        }

        private void visibleBlockers(
                Box box,
                boolean left,
                HashSet<Box> allowedBoxes,
                HashSet<Box> visited,
                ArrayList<VisibleBlocker> result
        ) {
            if (!visited.add(box)) {
                return;
            }
            if (allowedBoxes != null && !allowedBoxes.contains(box)) {
                return;
            }
            if (box.item.width() > 0.0) {
                result.add(new VisibleBlocker(left ? box.right() : box.left(), box.item));
                return;
            }
            ArrayList<Box> next = left ? box.collisionLeft : box.collisionRight;
            if (next.isEmpty()) {
                result.add(new VisibleBlocker(left ? box.right() : box.left(), box.item));
                return;
            }
            for (Box nested : next) {
                visibleBlockers(nested, left, allowedBoxes, visited, result);
            }
        }

        /**
         * Every item reachable through links on that side, without repeats and regardless of
         * width, in depth-first order; finalStack moves these together with this item.
         */
        private ArrayList<LayoutItem> collisionItems(boolean left) {
            ArrayList<LayoutItem> result = new ArrayList<>();
            HashSet<LayoutItem> seen = new HashSet<>();
            for (Box box : boxes) {
                for (Box other : left ? box.collisionLeft : box.collisionRight) {
                    collectCollisionItems(other, left, seen, result);
                }
            }
            return result;
        }

        private void collectCollisionItems(
                Box box,
                boolean left,
                HashSet<LayoutItem> seen,
                ArrayList<LayoutItem> result
        ) {
            // seen only filters the result; the walk still continues through boxes already
            // reached. Links follow the region list order, one direction per side, so the graph
            // has no cycles and the recursion ends.
            if (seen.add(box.item)) {
                result.add(box.item);
            }
            for (Box next : left ? box.collisionLeft : box.collisionRight) {
                collectCollisionItems(next, left, seen, result);
            }
        }

        private ArrayList<Integer> firstN(ArrayList<Integer> source, int count) {
            ArrayList<Integer> result = new ArrayList<>();
            if (source == null) {
                return result;
            }
            for (int i = 0; i < Math.min(Math.max(0, count), source.size()); i++) {
                result.add(source.get(i));
            }
            return result;
        }
    }

    /**
     * A candidate icon layout: its total width, how many pool icons show, and whether a dot
     * follows them.
     */
    private record IconState(double width, int visibleIcons, boolean dot) {
    }

    /**
     * A rectangle positioned relative to its item. collisionLeft and collisionRight hold the
     * nearest vertically overlapping boxes of earlier and later items in the same region, forming
     * the graph the solver walks.
     */
    public static final class Box {
        public double relX;
        public double relY;
        public double width;
        public double height;

        public final ArrayList<Box> collisionLeft = new ArrayList<>();
        public final ArrayList<Box> collisionRight = new ArrayList<>();

        public LayoutItem item;

        public Box(double relX, double relY, double width, double height) {
            this.relX = relX;
            this.relY = relY;
            this.width = Math.max(0.0, width);
            this.height = Math.max(0.0, height);
        }

        public double left() {
            return item.x + relX;
        }

        public double right() {
            return left() + width;
        }

        public double top() {
            return item.y + relY;
        }

        public double bottom() {
            return top() + height;
        }

        /**
         * True when target can be reached from this box by following left links any number of
         * steps; collisionTree uses this to skip links that a chain already implies.
         */
        public boolean isInCollisionLeftTree(Box target) {
            if (collisionLeft.contains(target)) {
                return true;
            }
            for (Box box : collisionLeft) {
                if (box.isInCollisionLeftTree(target)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * A horizontal band between two walls and the items packed into it, kept in left-to-right
     * order. The constructor raises rightWall to leftWall when given a smaller value, so a band
     * never has negative width.
     */
    private static final class Region {
        final ArrayList<LayoutItem> items = new ArrayList<>();
        final int leftWall;
        final int rightWall;

        Region(int leftWall, int rightWall) {
            this.leftWall = leftWall;
            this.rightWall = Math.max(leftWall, rightWall);
        }
    }

    /**
     * Without a cutout there is one region spanning the screen; with one, there is a region on
     * each side of it. Width 1080, cutoutLeft 500 and cutoutWidth 80 give [0, 500] and [580,
     * 1080].
     */
    private static ArrayList<Region> makeRegions(Spec spec) {
        ArrayList<Region> regions = new ArrayList<>();
        if (!spec.hasCutout()) {
            regions.add(new Region(0, spec.screenWidth));
            return regions;
        }
        int leftWall = spec.cutoutLeft;
        int rightWall = spec.cutoutLeft + spec.cutoutWidth;
        regions.add(new Region(0, leftWall));
        regions.add(new Region(rightWall, spec.screenWidth));
        return regions;
    }

    /**
     * Decides which region each item joins and builds each region's list in left-to-right order.
     * The centre region is the one containing the screen middle. If the middle lies inside or on
     * the edge of the cutout, or the screen width is 0, leftFull and rightFull both start true, so
     * every MIDDLE item goes to an outer region.
     */
    private static void placeIntoRegions(Spec spec, ArrayList<Region> regions, ArrayList<LayoutItem> items) {
        int lastRegion = regions.size() - 1;
        double center = spec.screenWidth / 2.0;
        int centerRegion = -1;
        boolean leftFull = false;
        boolean rightFull = false;

        if (center < regions.get(0).rightWall) {
            centerRegion = 0;
        } else if (regions.get(lastRegion).leftWall < center) {
            centerRegion = lastRegion;
        } else {
            leftFull = true;
            rightFull = true;
        }

        for (LayoutItem item : items) {
            // LEFT-fallback MIDDLE items are inserted at the front, so several of them end up in
            // reverse input order. Once one falls back to the first region, leftFull sends every
            // later one there too. A MIDDLE item whose fallback is null matches neither branch and
            // joins no region.
            if (item.position == Position.MIDDLE && item.fallback == Fallback.LEFT) {
                if (!leftFull && !overlapsCutout(item, center, regions) && centerRegion >= 0) {
                    addToRegion(regions.get(centerRegion), item, 0);
                } else {
                    addToRegion(regions.get(0), item, 0);
                    leftFull = true;
                }
            } else if (item.position == Position.MIDDLE && item.fallback == Fallback.RIGHT) {
                if (!rightFull && !overlapsCutout(item, center, regions) && centerRegion >= 0) {
                    addToRegion(regions.get(centerRegion), item);
                } else {
                    addToRegion(regions.get(lastRegion), item);
                    rightFull = true;
                }
            }
        }

        // Walking backwards and inserting LEFT items at index 0 keeps them in input order, ahead
        // of everything already placed. RIGHT items are appended after the middle items in reverse
        // input order.
        for (int i = items.size() - 1; i >= 0; i--) {
            LayoutItem item = items.get(i);
            if (item.position == Position.LEFT) {
                addToRegion(regions.get(0), item, 0);
            } else if (item.position == Position.RIGHT) {
                addToRegion(regions.get(lastRegion), item);
            }
        }
    }

    private static void addToRegion(Region region, LayoutItem item) {
        item.regionLeftWall = region.leftWall;
        item.regionRightWall = region.rightWall;
        region.items.add(item);
    }

    private static void addToRegion(Region region, LayoutItem item, int index) {
        item.regionLeftWall = region.leftWall;
        item.regionRightWall = region.rightWall;
        region.items.add(index, item);
    }

    /**
     * Tests whether the item, centred on the screen middle, would intersect the gap between the
     * two regions. A width of 200 centred at 540 spans 440..640, which intersects a gap of
     * 500..580.
     */
    private static boolean overlapsCutout(LayoutItem item, double center, ArrayList<Region> regions) {
        if (regions.size() < 2) {
            return false;
        }
        double left = center - item.width() / 2.0;
        double right = center + item.width() / 2.0;
        double cutoutLeft = Math.max(left, regions.get(0).rightWall);
        double cutoutRight = Math.min(right, regions.get(1).leftWall);
        return cutoutLeft < cutoutRight;
    }

    /**
     * Groups items by kind in shrinkOrder sequence, each kind keeping input order; a null kind
     * entry matches nothing, and items of unlisted kinds are left out.
     */
    private static ArrayList<LayoutItem> shrinkPriority(ArrayList<LayoutItem> items, ArrayList<String> shrinkOrder) {
        ArrayList<LayoutItem> result = new ArrayList<>();
        if (shrinkOrder == null) {
            return result;
        }
        for (String kind : shrinkOrder) {
            for (LayoutItem item : items) {
                if (kind != null && kind.equals(item.kind)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * An immutable path of boxes through the collision graph, starting at a box with nothing on
     * its left. gaps adds up, for each step between different items, how far the next box sits
     * beyond what its predecessor on this path alone would force.
     */
    private static final class PathState {
        final ArrayList<Box> boxes = new ArrayList<>();
        final double gaps;

        PathState(Box first) {
            boxes.add(first);
            gaps = 0.0;
        }

        private PathState(ArrayList<Box> boxes, double gaps) {
            this.boxes.addAll(boxes);
            this.gaps = gaps;
        }

        PathState added(Box next, int itemPadding) {
            double nextGaps = gaps;
            Box previous = last();
            if (previous.item != next.item) {
                // Steps within one item add no gap. With a previous right edge of 100, padding 8
                // and a next left edge of 120, the gap is 12; a next left edge of 105 would give a
                // negative value, clipped to 0.
                nextGaps += Math.max(0.0, next.left() - previous.right() - previous.item.spacingTo(next.item, itemPadding));
            }
            ArrayList<Box> nextBoxes = new ArrayList<>(boxes);
            nextBoxes.add(next);
            return new PathState(nextBoxes, nextGaps);
        }

        Box last() {
            return boxes.get(boxes.size() - 1);
        }

        double right() {
            return last().right();
        }

        ArrayList<LayoutItem> items() {
            ArrayList<LayoutItem> result = new ArrayList<>();
            for (Box box : boxes) {
                result.add(box.item);
            }
            return result;
        }
    }

    /**
     * Identity of a path for de-duplication: the same end box and the same ordered lists of
     * shrinkable and on-path items. LayoutItem does not override equals, so the lists compare
     * items by identity.
     */
    private static final class PathConstraintKey {
        final Box endBox;
        final ArrayList<LayoutItem> shrinkables;
        final ArrayList<LayoutItem> itemsOnPath;

        PathConstraintKey(Box endBox, ArrayList<LayoutItem> shrinkables, ArrayList<LayoutItem> itemsOnPath) {
            this.endBox = endBox;
            this.shrinkables = new ArrayList<>(shrinkables);
            this.itemsOnPath = new ArrayList<>(itemsOnPath);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof PathConstraintKey)) {
                return false;
            }
            PathConstraintKey other = (PathConstraintKey) o;
            return endBox == other.endBox
                    && shrinkables.equals(other.shrinkables)
                    && itemsOnPath.equals(other.itemsOnPath);
        }

        @Override
        public int hashCode() {
            // The end box is compared by identity, so it is hashed by identity too.
            return (System.identityHashCode(endBox) * 31 + shrinkables.hashCode()) * 31 + itemsOnPath.hashCode();
        }
    }

    private static final class PathConstraint {
        final Box endBox;
        final ArrayList<LayoutItem> shrinkables;
        /**
         * The end box's right edge if only this path's items pushed it; merging duplicates keeps
         * the largest value.
         */
        double effectiveRight;
        final ArrayList<LayoutItem> itemsOnPath;

        PathConstraint(Box endBox, ArrayList<LayoutItem> shrinkables, double effectiveRight, ArrayList<LayoutItem> itemsOnPath) {
            this.endBox = endBox;
            this.shrinkables = shrinkables;
            this.effectiveRight = effectiveRight;
            this.itemsOnPath = itemsOnPath;
        }
    }

    /**
     * An overflow that truncation must remove. required starts as the overflow past the right wall
     * and falls as items on the path narrow; a negative value is slack that finishIconGroup may
     * spend on a dot.
     */
    private static final class FinalConstraint {
        final ArrayList<LayoutItem> shrinkables;
        double required;
        final double effectiveRight;
        final ArrayList<LayoutItem> itemsOnPath;

        FinalConstraint(ArrayList<LayoutItem> shrinkables, double required, double effectiveRight, ArrayList<LayoutItem> itemsOnPath) {
            this.shrinkables = shrinkables;
            this.required = required;
            this.effectiveRight = effectiveRight;
            this.itemsOnPath = itemsOnPath;
        }
    }

    /**
     * Packs the region against its left wall, lists every path whose end overruns the right wall,
     * and turns each distinct path into a demand that its items give up effectiveRight minus
     * rightWall.
     */
    private static ArrayList<FinalConstraint> collectConstraints(Region region, ArrayList<LayoutItem> regionItems, int itemPadding) {
        // These positions only measure overflow; finalStack replaces them later.
        stackLeft(region.items, region.leftWall, itemPadding);
        ArrayList<PathState> paths = paths(region.items, region.rightWall, itemPadding);
        if (paths.isEmpty()) {
            return new ArrayList<>();
        }

        ArrayList<PathConstraint> pathConstraints = uniquePathConstraints(paths, regionItems);
        ArrayList<FinalConstraint> finalConstraints = new ArrayList<>();
        HashMap<Box, ArrayList<FinalConstraint>> finalByEnd = new HashMap<>();
        HashMap<Box, Double> requiredLocal = new HashMap<>();
        for (PathConstraint pathConstraint : pathConstraints) {
            double maxShrink = 0.0;
            for (LayoutItem item : pathConstraint.shrinkables) {
                maxShrink += truncationPhaseShrinkCapacity(item);
            }
            // The right edge if every shrinkable on the path gave up its full capacity for this
            // phase; when that is still past the wall, this end box overflows whatever happens.
            double localRequired = pathConstraint.effectiveRight - maxShrink;
            if (localRequired > region.rightWall) {
                Double existing = requiredLocal.get(pathConstraint.endBox);
                if (existing == null || localRequired > existing) {
                    requiredLocal.put(pathConstraint.endBox, localRequired);
                }
            }
            double amount = pathConstraint.effectiveRight - region.rightWall;
            if (amount > 0.0) {
                FinalConstraint constraint = new FinalConstraint(
                        pathConstraint.shrinkables,
                        amount,
                        pathConstraint.effectiveRight,
                        pathConstraint.itemsOnPath
                );
                finalConstraints.add(constraint);
                finalByEnd.computeIfAbsent(pathConstraint.endBox, ignored -> new ArrayList<>()).add(constraint);
            }
        }

        // For an end box that overflows regardless, each constraint ending there only asks for
        // effectiveRight minus the highest unavoidable edge, so items do not shrink for overflow
        // that cannot be removed. Example: effectiveRight 500, wall 400 and capacity 60 give an
        // unavoidable edge of 440, so required drops from 100 to 60; another path to the same box
        // with effectiveRight 480 then asks for 40.
        for (Map.Entry<Box, Double> entry : requiredLocal.entrySet()) {
            ArrayList<FinalConstraint> coupled = finalByEnd.get(entry.getKey());
            if (coupled == null) {
                continue;
            }
            for (FinalConstraint constraint : coupled) {
                constraint.required = constraint.effectiveRight - entry.getValue();
            }
        }

        ArrayList<FinalConstraint> result = new ArrayList<>();
        // Constraints already met, such as those lowered to zero or below by the coupling above,
        // are dropped.
        for (FinalConstraint constraint : finalConstraints) {
            if (constraint.required > 0.0) {
                result.add(constraint);
            }
        }
        return result;
    }

    /**
     * Merges paths with equal keys into one constraint that keeps the largest effectiveRight, in
     * first-seen order.
     */
    private static ArrayList<PathConstraint> uniquePathConstraints(ArrayList<PathState> paths, ArrayList<LayoutItem> regionItems) {
        ArrayList<PathConstraint> result = new ArrayList<>();
        HashMap<PathConstraintKey, Integer> indexByKey = new HashMap<>();
        for (PathState path : paths) {
            ArrayList<LayoutItem> shrinkables = uniqueItemsOnPath(path, regionItems);
            ArrayList<LayoutItem> onPath = uniqueItems(path.items());
            // Subtracting gaps measures how far right this chain alone pushes its end box, leaving
            // out pushes that come from other chains.
            double effectiveRight = path.right() - path.gaps;
            PathConstraintKey key = new PathConstraintKey(path.last(), shrinkables, onPath);
            Integer existingIndex = indexByKey.get(key);
            if (existingIndex == null) {
                indexByKey.put(key, result.size());
                result.add(new PathConstraint(path.last(), shrinkables, effectiveRight, onPath));
            } else {
                PathConstraint constraint = result.get(existingIndex);
                if (effectiveRight > constraint.effectiveRight) {
                    constraint.effectiveRight = effectiveRight;
                }
            }
        }
        return result;
    }

    /**
     * Shrinks items one at a time in execution order until each constraint's required amount is
     * covered. An item gives up only the part of a constraint that unprocessed items allowed to
     * absorb for it cannot cover, so preferred items take the overflow first, and each width
     * change lowers the required amount of every constraint whose path holds the item. Icon items
     * then take their slice of the group's shared list, and a group is finished, possibly with a
     * dot, where the execution run of its kind ends.
     */
    private static void truncate(ArrayList<FinalConstraint> constraints, ArrayList<LayoutItem> orderedItems, ArrayList<LayoutItem> allItems) {
        HashSet<LayoutItem> processed = new HashSet<>();
        ArrayList<LayoutItem> execution = truncationExecutionOrder(orderedItems);
        ArrayList<LayoutItem> absorption = truncationAbsorptionOrder(orderedItems);
        HashMap<LayoutItem, Integer> absorptionRank = new HashMap<>();
        for (int i = 0; i < absorption.size(); i++) {
            absorptionRank.put(absorption.get(i), i);
        }
        HashMap<String, Integer> kindRank = kindOrderIndex(orderedItems);
        // Each group's shared list starts as its first member's icon widths, and
        // groupVisibleBefore counts the icons already shown by processed members.
        LinkedHashMap<String, ArrayList<LayoutItem>> iconGroups = groupedIconItems(allItems);
        HashMap<String, ArrayList<Integer>> groupPools = new HashMap<>();
        HashMap<String, Integer> groupVisibleBefore = new HashMap<>();
        for (Map.Entry<String, ArrayList<LayoutItem>> entry : iconGroups.entrySet()) {
            groupPools.put(entry.getKey(), new ArrayList<>(entry.getValue().get(0).iconWidths()));
            groupVisibleBefore.put(entry.getKey(), 0);
        }

        for (int i = 0; i < execution.size(); i++) {
            LayoutItem item = execution.get(i);
            double missing = 0.0;
            // missing is the worst shortfall across this item's constraints: required 50, with
            // unprocessed absorbers able to give 30, leaves 20 for this item.
            for (FinalConstraint constraint : constraints) {
                if (constraint.required <= 0.0 || !constraint.shrinkables.contains(item)) {
                    continue;
                }
                double available = 0.0;
                for (LayoutItem candidate : constraint.shrinkables) {
                    if (!processed.contains(candidate)
                            && candidate != item
                            && canAbsorbFor(item, candidate, kindRank, absorptionRank)) {
                        available += contextualShrinkCapacity(item, candidate);
                    }
                }
                missing = Math.max(missing, constraint.required - available);
            }

            ArrayList<LayoutItem> group = item.isIconItem() ? iconGroups.get(item.iconGroup) : null;
            // An icon item may give up its whole width here, because its icons can move to other
            // members of its group.
            double target = Math.min(Math.max(0.0, missing), contextualShrinkCapacity(item, item));
            // In a group of more than one member, the dot is held back during truncation and
            // placed later by finishIconGroup.
            double actualShrink = item.isIconItem()
                    ? truncateIconItemWithoutDot(item, target, group != null && group.size() > 1)
                    : item.truncateAtLeast(target);
            if (actualShrink != 0.0) {
                adjustConstraintsForItemWidthDelta(constraints, item, actualShrink);
            }

            if (item.isIconItem()) {
                ArrayList<Integer> pool = groupPools.get(item.iconGroup);
                int visibleBefore = groupVisibleBefore.getOrDefault(item.iconGroup, 0);
                pool = allocateCurrentIconItem(item, group, pool, visibleBefore, constraints);
                groupPools.put(item.iconGroup, pool);
                groupVisibleBefore.put(item.iconGroup, visibleBefore + item.visibleIcons);
            }

            processed.add(item);
            // A run of one kind ends at the next item of another kind or at the end of the list,
            // and the current icon item's group is finished there.
            LayoutItem next = i + 1 < execution.size() ? execution.get(i + 1) : null;
            if (item.isIconItem() && (next == null || !next.kind.equals(item.kind))) {
                finishIconGroup(item.iconGroup, iconGroups.get(item.iconGroup), groupPools.get(item.iconGroup), constraints);
            }
        }
    }

    /**
     * Whether candidate should shrink before target: a kind earlier in shrinkOrder always should,
     * a later kind never should, and within one kind the candidate must come later in the input
     * (lower absorption rank). A kind without a rank returns false.
     */
    private static boolean canAbsorbFor(
            LayoutItem target,
            LayoutItem candidate,
            HashMap<String, Integer> kindRank,
            HashMap<LayoutItem, Integer> absorptionRank
    ) {
        Integer targetKind = kindRank.get(target.kind);
        Integer candidateKind = kindRank.get(candidate.kind);
        if (targetKind == null || candidateKind == null) {
            return false;
        }
        if (candidateKind < targetKind) {
            return true;
        }
        if (candidateKind > targetKind) {
            return false;
        }
        Integer targetRank = absorptionRank.get(target);
        Integer candidateRank = absorptionRank.get(candidate);
        return targetRank != null && candidateRank != null && candidateRank < targetRank;
    }

    /**
     * Members of the target's own icon group count with their full width, since icons can move
     * between them; other candidates count with canShrinkBy.
     */
    private static double contextualShrinkCapacity(LayoutItem target, LayoutItem candidate) {
        if (target.iconGroup != null && target.iconGroup.equals(candidate.iconGroup)) {
            return candidate.width();
        }
        return candidate.canShrinkBy();
    }

    /**
     * Icon items count with their full width, matching contextualShrinkCapacity within a group, as
     * the most this phase can take from them.
     */
    private static double truncationPhaseShrinkCapacity(LayoutItem item) {
        return item.isIconItem() ? item.width() : item.canShrinkBy();
    }

    /**
     * With hideDot the item may drop to zero icons and never reserves a dot; the original flags
     * are restored even if truncation throws.
     */
    private static double truncateIconItemWithoutDot(LayoutItem item, double amount, boolean hideDot) {
        if (!hideDot) {
            return item.truncateAtLeast(amount);
        }
        boolean oldAllowZero = item.allowZero;
        boolean oldAllowDot = item.allowDot;
        item.allowZero = true;
        item.allowDot = false;
        try {
            return item.truncateAtLeast(amount);
        } finally {
            item.allowZero = oldAllowZero;
            item.allowDot = oldAllowDot;
        }
    }

    /**
     * Kinds in reverse shrinkOrder, and items of one kind in input order: shrinkOrder [A, B] with
     * items a1, b1, a2 gives b1, a1, a2. Processing the least preferred kind first lets it take
     * only what preferred kinds cannot cover.
     */
    private static ArrayList<LayoutItem> truncationExecutionOrder(ArrayList<LayoutItem> orderedItems) {
        LinkedHashMap<String, ArrayList<LayoutItem>> byKind = itemsByKind(orderedItems);
        ArrayList<String> kinds = new ArrayList<>(byKind.keySet());
        ArrayList<LayoutItem> result = new ArrayList<>();
        for (int k = kinds.size() - 1; k >= 0; k--) {
            result.addAll(byKind.get(kinds.get(k)));
        }
        return result;
    }

    /**
     * Kinds in shrinkOrder, and items of one kind in reverse input order; the example above gives
     * a2, a1, b1. A lower index means a stronger duty to absorb.
     */
    private static ArrayList<LayoutItem> truncationAbsorptionOrder(ArrayList<LayoutItem> orderedItems) {
        LinkedHashMap<String, ArrayList<LayoutItem>> byKind = itemsByKind(orderedItems);
        ArrayList<LayoutItem> result = new ArrayList<>();
        for (ArrayList<LayoutItem> kindItems : byKind.values()) {
            for (int i = kindItems.size() - 1; i >= 0; i--) {
                result.add(kindItems.get(i));
            }
        }
        return result;
    }

    private static LinkedHashMap<String, ArrayList<LayoutItem>> itemsByKind(ArrayList<LayoutItem> items) {
        LinkedHashMap<String, ArrayList<LayoutItem>> result = new LinkedHashMap<>();
        for (LayoutItem item : items) {
            result.computeIfAbsent(item.kind, ignored -> new ArrayList<>()).add(item);
        }
        return result;
    }

    /**
     * Groups in order of first appearance, members in list order; this order decides which member
     * takes icons from the shared list first.
     */
    private static LinkedHashMap<String, ArrayList<LayoutItem>> groupedIconItems(ArrayList<LayoutItem> items) {
        LinkedHashMap<String, ArrayList<LayoutItem>> result = new LinkedHashMap<>();
        for (LayoutItem item : items) {
            if (item.iconGroup != null) {
                result.computeIfAbsent(item.iconGroup, ignored -> new ArrayList<>()).add(item);
            }
        }
        return result;
    }

    /**
     * Deals icons to groups that truncate left untouched: members in list order each take as many
     * icons from the front of the group list as fit their current width, and the rest pass to the
     * next member. Groups with more than one member get no dot here.
     */
    private static void normalizeUnassignedIconGroups(ArrayList<LayoutItem> items) {
        LinkedHashMap<String, ArrayList<LayoutItem>> groups = groupedIconItems(items);
        for (ArrayList<LayoutItem> group : groups.values()) {
            boolean assigned = false;
            for (LayoutItem item : group) {
                if (item.iconPoolAssigned) {
                    assigned = true;
                    break;
                }
            }
            if (assigned || group.isEmpty()) {
                continue;
            }
            // The first member's widths stand for the whole group's icon list, and firstVisible
            // counts the icons earlier members already show.
            ArrayList<Integer> pool = new ArrayList<>(group.get(0).iconWidths());
            int firstVisible = 0;
            boolean hideDot = group.size() > 1;
            for (LayoutItem item : group) {
                setIconItemPool(item, pool, firstVisible, hideDot);
                firstVisible += item.visibleIcons;
                pool = sliceFrom(pool, item.visibleIcons);
            }
        }
    }

    /**
     * Gives the item the front of the remaining list, re-deals what is left to each later group
     * member with dots off, and applies all resulting width changes to the constraints. Returns
     * the list without the item's icons; later members take their share again when they are
     * processed.
     */
    private static ArrayList<Integer> allocateCurrentIconItem(
            LayoutItem item,
            ArrayList<LayoutItem> group,
            ArrayList<Integer> pool,
            int visibleBefore,
            ArrayList<FinalConstraint> constraints
    ) {
        HashMap<LayoutItem, Double> before = widthsByItem(group);
        boolean hideDot = group != null && group.size() > 1;
        setIconItemPool(item, pool, visibleBefore, hideDot);
        pool = sliceFrom(pool, item.visibleIcons);
        int nextVisibleBefore = visibleBefore + item.visibleIcons;
        int dotStart = group.indexOf(item) + 1;
        for (int i = dotStart; i < group.size(); i++) {
            setIconItemPool(group.get(i), pool, nextVisibleBefore, true);
        }
        adjustGroupConstraintDeltas(group, before, constraints);
        return pool;
    }

    /**
     * When undealt icons remain, a dot is placed with each member's slack on its constraints as
     * extra room, and the resulting width changes are then applied to the constraints.
     */
    private static void finishIconGroup(
            String iconGroup,
            ArrayList<LayoutItem> group,
            ArrayList<Integer> leftover,
            ArrayList<FinalConstraint> constraints
    ) {
        if (iconGroup == null || group == null || group.isEmpty()) {
            return;
        }
        HashMap<LayoutItem, Double> before = widthsByItem(group);
        // With no undealt icons, every icon is shown and no dot is needed.
        if (leftover != null && !leftover.isEmpty()) {
            HashMap<LayoutItem, Double> limits = new HashMap<>();
            for (LayoutItem item : group) {
                limits.put(item, expansionRoomForConstraints(item, constraints));
            }
            placeFinalDot(group, limits);
        }
        adjustGroupConstraintDeltas(group, before, constraints);
    }

    /**
     * Both branches cap widthLimit at the current width, so dealing a new slice never widens the
     * item; with hideDot the item may also show zero icons and no dot while it is dealt.
     */
    private static void setIconItemPool(LayoutItem item, ArrayList<Integer> pool, int firstVisibleIconIndex, boolean hideDot) {
        if (!hideDot) {
            item.widthLimit = Math.min(item.currentWidthLimit(), item.width());
            item.setPoolIcons(pool, firstVisibleIconIndex);
            return;
        }
        boolean oldAllowZero = item.allowZero;
        boolean oldAllowDot = item.allowDot;
        item.allowZero = true;
        item.allowDot = false;
        try {
            item.widthLimit = item.width();
            item.setPoolIcons(pool, firstVisibleIconIndex);
        } finally {
            item.allowZero = oldAllowZero;
            item.allowDot = oldAllowDot;
        }
    }

    /**
     * Each member's limit is its width plus its slack. Starting at the last member that shows
     * icons, the dot goes to the first member from there onward where icons plus dot fit within
     * the limit; when none fits, that last showing member loses one icon and the search repeats.
     */
    private static void placeFinalDot(ArrayList<LayoutItem> group, HashMap<LayoutItem, Double> expansionLimits) {
        HashMap<LayoutItem, Double> limits = new HashMap<>();
        for (LayoutItem item : group) {
            Double capped = expansionLimits.get(item);
            limits.put(item, item.width() + (capped == null ? 0.0 : capped));
        }
        // Drop icons from the last visible item until the dot fits somewhere.
        while (true) {
            int lastVisible = lastItemWithIcons(group);
            // -1 means no member shows icons, so the search starts at the first member.
            if (lastVisible < 0) {
                lastVisible = 0;
            }
            for (int i = lastVisible; i < group.size(); i++) {
                LayoutItem item = group.get(i);
                double dotW = dotWidthForFinalPlacement(group, item);
                double iconW = sum(item.visibleIconWidths);
                Double limit = limits.get(item);
                if (limit != null && iconW + dotW <= limit) {
                    item.dot = true;
                    item.setPrimaryWidth(iconW + dotW);
                    item.widthLimit = item.width();
                    return;
                }
            }
            // Each pass removes one icon, so the loop ends after at most as many passes as icons
            // shown. A member with no icons left still gets a bare dot, whatever its limit, when
            // it allows a dot and its pool is not empty.
            LayoutItem item = group.get(lastVisible);
            if (item.visibleIconWidths.isEmpty()) {
                if (item.allowDot && item.poolRemaining > 0) {
                    item.dot = true;
                    item.visibleIcons = 0;
                    item.setPrimaryWidth(dotWidthForFinalPlacement(group, item));
                    item.widthLimit = item.width();
                }
                return;
            }
            item.visibleIconWidths.remove(item.visibleIconWidths.size() - 1);
            item.visibleIcons = item.visibleIconWidths.size();
            item.setPrimaryWidth(sum(item.visibleIconWidths));
            item.widthLimit = item.width();
        }
    }

    /**
     * The dot gets at most two thirds of dotWidth when it would sit at the outer end of the whole
     * group: no member beyond it on the dot side has width, and the item has no links on that
     * side. A dotWidth of 40 is capped at about 26.67.
     */
    private static double dotWidthForFinalPlacement(ArrayList<LayoutItem> group, LayoutItem item) {
        double width = item.dotWidth();
        int index = group.indexOf(item);
        boolean outerSide = item.dotSide() == Direction.RIGHT;
        if (outerSide) {
            for (int j = index + 1; j < group.size(); j++) {
                if (group.get(j).width() > 0.0) {
                    return width;
                }
            }
            if (item.noCollisionsOnSide(false)) {
                width = Math.min(width, item.dotWidth - item.dotWidth / 3.0);
            }
        } else {
            for (int j = 0; j < index; j++) {
                if (group.get(j).width() > 0.0) {
                    return width;
                }
            }
            if (item.noCollisionsOnSide(true)) {
                width = Math.min(width, item.dotWidth - item.dotWidth / 3.0);
            }
        }
        return width;
    }

    private static int lastItemWithIcons(ArrayList<LayoutItem> group) {
        for (int i = group.size() - 1; i >= 0; i--) {
            if (group.get(i).visibleIcons > 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Slack is the smallest negative required among the constraints whose path holds the item, and
     * a positive required gives 0; an item on no constraint has unlimited room. Required values of
     * -12 and -5 give 5.
     */
    private static double expansionRoomForConstraints(LayoutItem item, ArrayList<FinalConstraint> constraints) {
        double room = Double.MAX_VALUE;
        boolean found = false;
        for (FinalConstraint constraint : constraints) {
            if (constraint.itemsOnPath.contains(item)) {
                room = Math.min(room, -constraint.required);
                found = true;
            }
        }
        if (!found) {
            return Double.POSITIVE_INFINITY;
        }
        return Math.max(0.0, room);
    }

    private static HashMap<LayoutItem, Double> widthsByItem(ArrayList<LayoutItem> items) {
        HashMap<LayoutItem, Double> result = new HashMap<>();
        for (LayoutItem item : items) {
            result.put(item, item.width());
        }
        return result;
    }

    /**
     * Applies each member's width change since before to the constraints; a member that grew gives
     * a negative delta, which raises required.
     */
    private static void adjustGroupConstraintDeltas(
            ArrayList<LayoutItem> group,
            HashMap<LayoutItem, Double> before,
            ArrayList<FinalConstraint> constraints
    ) {
        for (LayoutItem item : group) {
            Double beforeWidth = before.get(item);
            if (beforeWidth == null) {
                continue;
            }
            double delta = beforeWidth - item.width();
            if (delta != 0.0) {
                adjustConstraintsForItemWidthDelta(constraints, item, delta);
            }
        }
    }

    /**
     * Matches on itemsOnPath rather than shrinkables, so an item narrowed by icon re-dealing
     * relieves the path even when it is not a shrinkable there.
     */
    private static void adjustConstraintsForItemWidthDelta(
            ArrayList<FinalConstraint> constraints,
            LayoutItem item,
            double shrinkAmount
    ) {
        for (FinalConstraint constraint : constraints) {
            if (constraint.itemsOnPath.contains(item)) {
                constraint.required -= shrinkAmount;
            }
        }
    }

    private static ArrayList<Integer> sliceFrom(ArrayList<Integer> source, int start) {
        ArrayList<Integer> result = new ArrayList<>();
        if (source == null) {
            return result;
        }
        for (int i = Math.max(0, start); i < source.size(); i++) {
            result.add(source.get(i));
        }
        return result;
    }

    /**
     * A null list, null entries and negative widths all count as 0.
     */
    private static double sum(ArrayList<Integer> values) {
        double result = 0.0;
        if (values != null) {
            for (Integer value : values) {
                result += Math.max(0, value != null ? value : 0);
            }
        }
        return result;
    }

    /**
     * Collects every path that starts at a box with nothing on its left and ends at a box past the
     * right wall with nothing on its right; a multi-box item can only be entered at its leftmost
     * box and left from its rightmost.
     */
    private static ArrayList<PathState> paths(ArrayList<LayoutItem> items, int rightWall, int itemPadding) {
        ArrayList<PathState> result = new ArrayList<>();
        ArrayList<Box> allBoxes = new ArrayList<>();
        for (LayoutItem item : items) {
            allBoxes.addAll(item.boxes);
        }
        for (Box start : allBoxes) {
            if (canStart(start)) {
                dfs(new PathState(start), rightWall, itemPadding, result);
            }
        }
        return result;
    }

    /**
     * A finished path is recorded and still extended, since an end box may hop to a sibling box.
     * Boxes already on the path are skipped so hops cannot loop; the number of paths grows with
     * every branch in the graph.
     */
    private static void dfs(PathState state, int rightWall, int itemPadding, ArrayList<PathState> result) {
        if (canEnd(state.last(), rightWall)) {
            result.add(state);
        }
        HashSet<Box> seen = new HashSet<>(state.boxes);
        for (Box next : nextBoxes(state)) {
            if (!seen.contains(next)) {
                dfs(state.added(next, itemPadding), rightWall, itemPadding, result);
            }
        }
    }

    /**
     * The last box's right links plus, when allowed, the other boxes of its item, so a path can
     * cross a multi-box item.
     */
    private static ArrayList<Box> nextBoxes(PathState state) {
        ArrayList<Box> result = new ArrayList<>(state.last().collisionRight);
        if (canItemHop(state, state.last())) {
            for (Box hop : state.last().item.boxes) {
                if (hop != state.last()) {
                    result.add(hop);
                }
            }
        }
        return result;
    }

    private static boolean canStart(Box box) {
        return box.collisionLeft.isEmpty()
                && (box.item.boxes.size() <= 1 || box.left() == box.item.left());
    }

    private static boolean canEnd(Box box, int rightWall) {
        return box.collisionRight.isEmpty()
                && box.right() > rightWall
                && (box.item.boxes.size() <= 1 || box.right() == box.item.right());
    }

    /**
     * Hops happen only right after entering a multi-box item: once the path holds two boxes of it,
     * no further hop within that item is allowed.
     */
    private static boolean canItemHop(PathState state, Box current) {
        if (current.item.boxes.size() <= 1) {
            return false;
        }
        int count = 0;
        for (Box box : state.boxes) {
            if (box.item == current.item) {
                count++;
            }
        }
        return count < 2;
    }

    /**
     * Sets final x positions: LEFT items pack from the left wall, RIGHT items from the right wall,
     * and MIDDLE items are centred on the screen middle, then pushed clear of neighbours and
     * inside the walls.
     */
    private static void finalStack(Spec spec, Region region) {
        stackLeft(itemsWithPosition(region.items, Position.LEFT), region.leftWall, spec.itemPadding);
        stackRight(itemsWithPosition(region.items, Position.RIGHT), region.rightWall, spec.itemPadding);

        ArrayList<LayoutItem> middle = itemsWithPosition(region.items, Position.MIDDLE);
        // This is the screen middle, not the region's, so in a side region middle items start
        // off-centre for that region and rely on the wall clamps below.
        double center = spec.screenWidth / 2.0;
        // Each middle item is first centred alone; if it hits earlier middle items, it and those
        // neighbours shift together so their combined span is centred.
        for (LayoutItem item : middle) {
            item.setLeft(center - item.width() / 2.0);
            double leftShift = item.collisionAmountLeft(middle, spec.itemPadding);
            if (leftShift != 0.0) {
                item.shiftX(leftShift);
                ArrayList<LayoutItem> neighbors = filterItems(item.collisionLeftItems(), middle);
                if (!neighbors.isEmpty()) {
                    // Centers the span from the leftmost neighbor to this item on the screen
                    // middle. The neighbors and the item move together.
                    double newCenter = (minLeft(neighbors) + item.right()) / 2.0;
                    double delta = center - newCenter;
                    for (LayoutItem neighbor : neighbors) {
                        neighbor.shiftX(delta);
                    }
                    item.shiftX(delta);
                }
            }
        }

        // Left-to-right pass: pushes an item right past any blocker, including LEFT items, or back
        // inside the left wall, carrying its right neighbours among the middle items with it.
        for (LayoutItem item : middle) {
            double shift = Math.max(item.collisionAmountLeft(null, spec.itemPadding), region.leftWall - item.left());
            if (shift > 0.0) {
                item.shiftX(shift);
                for (LayoutItem neighbor : filterItems(item.collisionRightItems(), middle)) {
                    neighbor.shiftX(shift);
                }
            }
        }

        // Right-to-left pass does the same leftwards; it runs last, so its result stands when the
        // two passes conflict.
        for (int i = middle.size() - 1; i >= 0; i--) {
            LayoutItem item = middle.get(i);
            double shift = Math.max(item.collisionAmountRight(null, spec.itemPadding), item.right() - region.rightWall);
            if (shift > 0.0) {
                item.shiftX(-shift);
                for (LayoutItem neighbor : filterItems(item.collisionLeftItems(), middle)) {
                    neighbor.shiftX(-shift);
                }
            }
        }
    }

    private static ArrayList<LayoutItem> itemsWithPosition(ArrayList<LayoutItem> items, Position position) {
        ArrayList<LayoutItem> result = new ArrayList<>();
        for (LayoutItem item : items) {
            if (item.position == position) {
                result.add(item);
            }
        }
        return result;
    }

    private static ArrayList<LayoutItem> filterItems(ArrayList<LayoutItem> source, ArrayList<LayoutItem> allowed) {
        ArrayList<LayoutItem> result = new ArrayList<>();
        for (LayoutItem item : source) {
            if (allowed.contains(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * An empty list gives 0.
     */
    private static double minLeft(ArrayList<LayoutItem> items) {
        double result = Double.MAX_VALUE;
        for (LayoutItem item : items) {
            result = Math.min(result, item.left());
        }
        return result == Double.MAX_VALUE ? 0.0 : result;
    }

    /**
     * Each item is first put at the wall, then pushed right by its overlap with items linked on
     * its left; list order places every such blocker before the items it blocks.
     */
    private static void stackLeft(ArrayList<LayoutItem> items, double left, int itemPadding) {
        for (LayoutItem item : items) {
            item.setLeft(left);
            item.shiftX(item.collisionAmountLeft(null, itemPadding));
        }
    }

    /**
     * Walks from the end of the list so the last item touches the wall and earlier ones stack
     * leftward against it.
     */
    private static void stackRight(ArrayList<LayoutItem> items, double right, int itemPadding) {
        for (int i = items.size() - 1; i >= 0; i--) {
            LayoutItem item = items.get(i);
            item.setRight(right);
            item.shiftX(-item.collisionAmountRight(null, itemPadding));
        }
    }

    /**
     * Rebuilds one region's links from its list order: each item is compared with earlier items
     * from nearest to farthest, and a vertically overlapping box pair is linked unless the earlier
     * box is already reachable through left links. This keeps only the nearest blockers: A, B and
     * C on one line link as A-B and B-C, without A-C.
     */
    private static void collisionTree(ArrayList<LayoutItem> items) {
        for (LayoutItem item : items) {
            for (Box box : item.boxes) {
                box.collisionLeft.clear();
                box.collisionRight.clear();
            }
        }
        ArrayList<LayoutItem> previous = new ArrayList<>();
        for (LayoutItem item : items) {
            for (int i = previous.size() - 1; i >= 0; i--) {
                LayoutItem earlier = previous.get(i);
                for (Box current : item.boxes) {
                    for (Box before : earlier.boxes) {
                        if (verticalOverlap(current, before) && !current.isInCollisionLeftTree(before)) {
                            current.collisionLeft.add(before);
                            before.collisionRight.add(current);
                        }
                    }
                }
            }
            previous.add(item);
        }
    }

    /**
     * The comparison is strict, so boxes that only touch at an edge, or have zero height, do not
     * overlap.
     */
    private static boolean verticalOverlap(Box a, Box b) {
        return Math.max(a.top(), b.top()) < Math.min(a.bottom(), b.bottom());
    }

    /**
     * Distinct items on the path that may shrink in this region, in path order.
     */
    private static ArrayList<LayoutItem> uniqueItemsOnPath(PathState path, ArrayList<LayoutItem> regionItems) {
        ArrayList<LayoutItem> result = new ArrayList<>();
        for (Box box : path.boxes) {
            if (regionItems.contains(box.item) && !result.contains(box.item)) {
                result.add(box.item);
            }
        }
        return result;
    }

    private static ArrayList<LayoutItem> uniqueItems(ArrayList<LayoutItem> source) {
        ArrayList<LayoutItem> result = new ArrayList<>();
        for (LayoutItem item : source) {
            if (!result.contains(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Rank of each kind by first appearance; with ordered built from shrinkOrder, this is the
     * kind's place in that list, skipping kinds that have no items.
     */
    private static HashMap<String, Integer> kindOrderIndex(ArrayList<LayoutItem> orderedItems) {
        HashMap<String, Integer> result = new HashMap<>();
        for (LayoutItem item : orderedItems) {
            if (!result.containsKey(item.kind)) {
                result.put(item.kind, result.size());
            }
        }
        return result;
    }

    /**
     * Restores each icon item to its own full icon list with its current width as the limit, then
     * lets only each group's first member show a dot and only the other members drop to zero
     * icons.
     */
    private static void configureIconGroups(ArrayList<LayoutItem> items) {
        LinkedHashMap<String, ArrayList<LayoutItem>> groups = groupedIconItems(items);
        for (ArrayList<LayoutItem> group : groups.values()) {
            if (group.isEmpty()) {
                continue;
            }
            for (LayoutItem item : group) {
                item.poolIconWidths = item.iconWidths();
                item.visibleIconWidths = new ArrayList<>(item.poolIconWidths);
                item.poolRemaining = item.poolIconWidths.size();
                item.visibleIcons = item.poolIconWidths.size();
                item.dot = false;
                item.firstVisibleIconIndex = 0;
                item.iconPoolAssigned = false;
                // The limit comes from the current box width, so a width left by an earlier solve
                // carries over as the limit.
                item.widthLimit = item.width();
            }
            group.get(0).allowZero = false;
            group.get(0).allowDot = true;
            for (int i = 1; i < group.size(); i++) {
                group.get(i).allowZero = true;
                group.get(i).allowDot = false;
            }
        }
    }
}
