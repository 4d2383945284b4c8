/*
 * Draws lock-screen and AOD notification icons as a centred grid of rows on a host view, used when
 * the scene's notification style is CARDS. render locates an icon container in the SystemUI tree,
 * gathers icon sources, and turns them into snapshot placements. It reports which apps were seen,
 * filters the placements, then lays them out row by row with an overflow dot when they do not all
 * fit. The strip is then drawn onto the host, with a rounded pill behind each row on the lock
 * screen only. Per-host pill views and per-root AOD status bar heights are held in weak maps, so
 * each caller should pass the same host and root on every frame.
 */
package se.alvolix.statusbartweak.runtime.render;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Locale;
import java.util.WeakHashMap;

import se.alvolix.statusbartweak.runtime.ViewIdNames;
import se.alvolix.statusbartweak.runtime.layoutsolver.StatusBarLayoutSolver;
import se.alvolix.statusbartweak.runtime.mode.NotificationDisplayStyle;
import se.alvolix.statusbartweak.runtime.mode.SceneKey;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

/**
 * Renders notification icons in the lock-screen/AOD Cards notification area.
 *
 * <p>The renderer consumes SystemUI notification icon sources and lays them out
 * in rows on a host view, with pill backgrounds behind each row on the lock screen.</p>
 */
public final class LockscreenCardsNotificationStripRenderer {
    /**
     * sourceRoot is the container the icons were found in and can be null on AOD when only stored
     * sources exist; renderedBounds comes from the snapshot renderer. Both are null when nothing
     * was drawn.
     */
    public record RenderResult(View sourceRoot, StatusBarLayoutSolver.Bounds renderedBounds) {
        static RenderResult empty() {
            return new RenderResult(null, null);
        }
    }

    /**
     * placements are the final, positioned icons including any overflow dot; rowBounds holds one
     * rectangle per non-empty row and drives pill placement.
     */
    private record StripLayout(ArrayList<SnapshotPlacement> placements,
                               ArrayList<StatusBarLayoutSolver.Bounds> rowBounds) {}

    /**
     * Used when neither the shelf background nor the source container has a plain colour
     * background with non-zero alpha.
     */
    private static final int DEFAULT_PILL_COLOR = 0xaa202124;
    private static final String PILL_BACKGROUND_TAG = "statusbartweak.cards.notification.pill";

    /**
     * Shared snapshot drawer; it both produces raw placements from sources and draws the laid-out
     * placements onto the host.
     */
    private final SnapshotRenderer renderer = new SnapshotRenderer(false, false, false);
    /**
     * Keyed weakly by host so a detached host and its pill list can be collected; the values are
     * the pills last created for that host, including spares beyond the current row count.
     */
    private final WeakHashMap<ViewGroup, ArrayList<WeakReference<View>>> pillViewsByHost = new WeakHashMap<>();
    /**
     * The first status bar height measured for a root while in AOD, reused for the rest of that
     * AOD session so icon size does not shift as the AOD layout moves.
     */
    private final WeakHashMap<View, Integer> aodInitialStatusbarHeightByRoot = new WeakHashMap<>();
    private final NotificationSeenAppReporter seenAppReporter = new NotificationSeenAppReporter();

    /**
     * Every exit path that draws nothing also clears the host, so stale icons and pills never
     * outlive a scene change.
     */
    public RenderResult render(View root, ViewGroup host, SbtSettings settings, SceneKey scene) {
        // Runs before the null checks so that leaving AOD always drops the cached height, and the
        // next AOD entry measures again.
        if (root != null && (scene == null || !scene.isAod())) {
            aodInitialStatusbarHeightByRoot.remove(root);
        }
        if (root == null || host == null || settings == null || scene == null) {
            clear(host);
            return RenderResult.empty();
        }
        // A row limit of zero or less turns the strip off completely for this scene.
        if (scene.notificationDisplayStyle() != NotificationDisplayStyle.CARDS || (!scene.isLockscreen() && !scene.isAod(
        )) || maxRows(settings, scene) <= 0) {
            clear(host);
            return RenderResult.empty();
        }

        // AOD prefers the container recorded by the source store and falls back to a tree search;
        // the lock screen must find a container in the tree or it draws nothing.
        ViewGroup source = scene.isAod() ? LockscreenCardsNotificationIconSourceStore.sourceContainerForRoot(root) : findSourceRoot(
                root);
        if (source == null && scene.isAod()) {
            source = findSourceRoot(root);
        }
        if (source == null && !scene.isAod()) {
            clear(host);
            return RenderResult.empty();
        }
        // On the lock screen, a shelf ancestor that is hidden or fully transparent means the icons
        // are not on screen, so the strip is hidden too.
        if (!scene.isAod() && hasHiddenShelfAncestor(source, root)) {
            clear(host);
            return RenderResult.empty();
        }
        if (source != null) {
            syncHostAnimation(host, source);
        }
        // Sources are tried in order: stored AOD sources for the root, then stored sources for the
        // container, then a breadth-first scan of the container. The first non-empty list wins.
        ArrayList<SnapshotSource> sources = scene.isAod() ? LockscreenCardsNotificationIconSourceStore.snapshotSourcesForRoot(
                root) : new ArrayList<>();
        if (sources.isEmpty() && source != null) {
            sources = LockscreenCardsNotificationIconSourceStore.snapshotSources(source, root);
        }
        if (sources.isEmpty() && source != null) {
            sources = collectSources(source);
        }
        if (sources.isEmpty()) {
            clear(host);
            return RenderResult.empty();
        }

        ArrayList<SnapshotPlacement> placements = renderer.rawPlacements(root, sources);
        // Reporting runs on the unfiltered placements, so apps hidden by the filter below are
        // still reported as seen.
        seenAppReporter.report(root.getContext(), placements);
        placements = SnapshotIconFilter.notificationPlacements(placements, settings, scene);
        // A stored AOD container rectangle takes priority over measuring the live container
        // against the root.
        StatusBarLayoutSolver.Bounds aodSourceBounds = scene.isAod() ? LockscreenCardsNotificationIconSourceStore.sourceContainerBoundsForRoot(
                root) : null;
        StatusBarLayoutSolver.Bounds sourceBounds = aodSourceBounds != null ? aodSourceBounds : source != null
                ? ViewGeometry.boundsRelativeTo(root, source) : null;
        // The icon size is a percentage of the status bar height; if no height is known, the first
        // filtered placement's own height is used instead.
        StripLayout layout = layoutPlacements(root,
                sourceBounds,
                placements,
                settings,
                scene,
                iconHeightPx(statusbarHeight(root, sourceBounds, scene),
                        cardsIconHeightSteps(settings, scene),
                        representativeHeight(placements)));
        // AOD draws icons with no pills; any pills left from the lock screen are removed.
        if (scene.isAod()) {
            clearPills(host);
        } else {
            renderPills(host, layout.rowBounds, source != null ? resolvePillColor(source) : DEFAULT_PILL_COLOR);
        }
        StatusBarLayoutSolver.Bounds rendered = renderer.renderPlacements(host, layout.placements);
        return new RenderResult(source, rendered);
    }

    /**
     * Removes both the drawn icons and this host's pills; safe to call with a null host for the
     * pill part.
     */
    public void clear(ViewGroup host) {
        renderer.clear(host);
        clearPills(host);
    }

    /**
     * Breadth-first search of the whole tree. A shelf icon container is preferred, and the last
     * one visited wins because each match overwrites. Otherwise the first icon-only container by
     * id is used; null if neither exists or root is not a ViewGroup.
     */
    private ViewGroup findSourceRoot(View root) {
        if (!(root instanceof ViewGroup)) {
            return null;
        }
        ViewGroup bestShelf = null;
        ViewGroup iconOnly = null;
        ArrayDeque<View> queue = new ArrayDeque<>();
        queue.add((ViewGroup) root);
        while (!queue.isEmpty()) {
            View view = queue.removeFirst();
            if (view instanceof ViewGroup group) {
                if (isShelfIconContainer(group)) {
                    bestShelf = group;
                } else if (isIconOnlyContainer(group) && iconOnly == null) {
                    iconOnly = group;
                }
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    if (child != null) {
                        queue.addLast(child);
                    }
                }
            }
        }
        return bestShelf != null ? bestShelf : iconOnly;
    }

    /**
     * Walks up from the source's parent. The first ancestor whose class name contains
     * NotificationShelf decides the result, and reaching root or a non-View parent means not
     * hidden. The source view itself is never tested.
     */
    private boolean hasHiddenShelfAncestor(View source, View root) {
        ViewParent parent = source != null ? source.getParent() : null;
        while (parent instanceof View view) {
            if (view == root) {
                return false;
            }
            if (view.getClass().getName().contains("NotificationShelf")) {
                return view.getVisibility() != View.VISIBLE || view.getAlpha() <= 0f;
            }
            parent = view.getParent();
        }
        return false;
    }

    /**
     * Copies the combined alpha of the source and its ancestors onto the host so the drawn strip
     * fades in step with the real icons. The value is written only when it differs.
     */
    private void syncHostAnimation(ViewGroup host, View source) {
        if (host == null || source == null) {
            return;
        }
        float alpha = ViewGeometry.effectiveAncestorAlpha(source);
        if (host.getAlpha() != alpha) {
            host.setAlpha(alpha);
        }
    }

    /**
     * Breadth-first scan below the container; the container itself is never taken. Once a view
     * qualifies, its children are skipped, so a nested image inside an icon view is not counted
     * twice.
     */
    private ArrayList<SnapshotSource> collectSources(ViewGroup source) {
        ArrayList<SnapshotSource> result = new ArrayList<>();
        ArrayDeque<View> queue = new ArrayDeque<>();
        queue.add(source);
        while (!queue.isEmpty()) {
            View view = queue.removeFirst();
            if (view != source && isNotificationIconCandidate(view)) {
                result.add(new SnapshotSource(view, SnapshotMode.NOTIFICATION_DRAWABLE));
                continue;
            }
            if (view instanceof ViewGroup group) {
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    if (child != null) {
                        queue.addLast(child);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns empty lists when there are no placements or when the per-row or row limits allow
     * zero icons.
     */
    private StripLayout layoutPlacements(View root,
                                         StatusBarLayoutSolver.Bounds sourceBounds,
                                         ArrayList<SnapshotPlacement> placements,
                                         SbtSettings settings,
                                         SceneKey scene,
                                         int iconHeight) {
        ArrayList<SnapshotPlacement> result = new ArrayList<>();
        ArrayList<StatusBarLayoutSolver.Bounds> rows = new ArrayList<>();
        if (placements == null || placements.isEmpty()) {
            return new StripLayout(result, rows);
        }

        // The per-row limit is raised to at least 1, while the row limit may stay 0, which yields
        // no slots.
        int perRow = Math.max(1, maxIconsPerRow(settings, scene));
        int maxRows = Math.max(0, maxRows(settings, scene));
        int maxIcons = perRow * maxRows;
        if (maxIcons <= 0) {
            return new StripLayout(result, rows);
        }

        // When icons don't fit, the last slot is replaced by an overflow dot.
        boolean overflow = placements.size() > maxIcons;
        int renderCount = overflow ? Math.max(0, maxIcons - 1) : Math.min(maxIcons, placements.size());
        int slotCount = renderCount + (overflow ? 1 : 0);
        // Rows start at the container's top and centre on its horizontal middle; without container
        // bounds they use the first placement's top and the root's centre.
        int stripTop = sourceBounds != null ? sourceBounds.top : placements.get(0).bounds.top;
        int stripCenter = sourceBounds != null ? sourceBounds.left + sourceBounds.width / 2 : root.getWidth() / 2;
        // With width limiting on, rows are clamped inside the root; otherwise the MAX_VALUE
        // sentinel skips the clamp below.
        int availableWidth = limitToWidth(settings, scene) ? Math.max(0, root.getWidth()) : Integer.MAX_VALUE;
        // slotCount never exceeds perRow * maxRows, so every slot, the dot included, gets a place
        // in some row.
        int[] rowCounts = rowCounts(slotCount, perRow, maxRows, evenDistribution(settings, scene));
        int dotColor = dotColor(placements);
        int rowGap = dp(root, 8);
        int placedIndex = 0;

        for (int row = 0; row < rowCounts.length && placedIndex < slotCount; row++) {
            int rowIconCount = rowCounts[row];
            if (rowIconCount <= 0) {
                continue;
            }
            // Icons are square and placed with no gaps, so a row is exactly count * iconHeight
            // wide.
            int rowWidth = rowIconCount * iconHeight;
            int rowLeft = stripCenter - rowWidth / 2;
            // Example: centre 540, rowWidth 200 gives rowLeft 440; with a 1080 wide root the clamp
            // range is 0..880, and a row wider than the root is pinned to 0.
            if (availableWidth != Integer.MAX_VALUE) {
                rowLeft = Math.max(0, Math.min(rowLeft, Math.max(0, availableWidth - rowWidth)));
            }
            // Rows stack downward with an 8dp gap; for example, iconHeight 48 and a 22px gap put
            // row 1 at stripTop + 70.
            int rowTop = stripTop + row * (iconHeight + rowGap);
            rows.add(new StatusBarLayoutSolver.Bounds(rowLeft, rowTop, rowWidth, iconHeight));
            for (int column = 0; column < rowIconCount && placedIndex < slotCount; column++, placedIndex++) {
                // Only the very last slot becomes the dot, so placements are consumed in order and
                // the overflow ones are dropped.
                boolean isDot = overflow && placedIndex == slotCount - 1;
                SnapshotPlacement source = isDot
                                           ? dotPlacement(iconHeight, iconHeight, dotColor)
                                           : placements.get(placedIndex);
                StatusBarLayoutSolver.Bounds bounds = new StatusBarLayoutSolver.Bounds(rowLeft + column * iconHeight,
                        rowTop,
                        iconHeight,
                        iconHeight);
                // Each placement is rebuilt with the new grid cell and a square rectangle at the
                // origin, keeping its source, key and signal fields.
                result.add(new SnapshotPlacement(source.source,
                        bounds,
                        source.key,
                        source.signal,
                        source.overflowDot,
                        source.overflowDotColor,
                        source.heldSignal,
                        new StatusBarLayoutSolver.Bounds(0, 0, iconHeight, iconHeight),
                        0));
            }
        }
        return new StripLayout(result, rows);
    }

    private int maxIconsPerRow(SbtSettings settings, SceneKey scene) {
        return scene != null && scene.isAod() ? settings.cardsAodMaxIconsPerRow : settings.cardsLockMaxIconsPerRow;
    }

    private int maxRows(SbtSettings settings, SceneKey scene) {
        return scene != null && scene.isAod() ? settings.cardsAodMaxRows : settings.cardsLockMaxRows;
    }

    private boolean evenDistribution(SbtSettings settings, SceneKey scene) {
        return scene != null && scene.isAod() ? settings.cardsAodEvenDistribution : settings.cardsLockEvenDistribution;
    }

    private boolean limitToWidth(SbtSettings settings, SceneKey scene) {
        return scene != null && scene.isAod() ? settings.cardsAodLimitToWidth : settings.cardsLockLimitToWidth;
    }

    /**
     * Example with total 7, 3 per row, 3 rows: even gives [3,2,2], while fill-first gives [3,3,1].
     * The row count is the ceiling of total / perRow, capped at maxRows.
     */
    private int[] rowCounts(int total, int perRow, int maxRows, boolean even) {
        if (total <= 0 || perRow <= 0 || maxRows <= 0) {
            return new int[0];
        }
        int rows = Math.min(maxRows, (total + perRow - 1) / perRow);
        int[] result = new int[rows];
        // An even split never breaks the per-row limit: when there is a remainder, base is below
        // perRow, so base + 1 still fits.
        if (even && rows > 1) {
            int base = total / rows;
            int extra = total % rows;
            for (int i = 0; i < rows; i++) {
                result[i] = base + (i < extra ? 1 : 0);
            }
            return result;
        }
        int remaining = total;
        for (int row = 0; row < rows; row++) {
            result[row] = Math.min(perRow, remaining);
            remaining -= result[row];
        }
        return result;
    }

    /**
     * A placement with no source view, flagged as the overflow dot, with a fixed key and the given
     * colour; sizes are raised to at least 1.
     */
    private SnapshotPlacement dotPlacement(int width, int height, int color) {
        return new SnapshotPlacement(null,
                new StatusBarLayoutSolver.Bounds(0, 0, Math.max(1, width), Math.max(1, height)),
                "statusbartweak:overflow_dot:cards_notifications",
                false,
                true,
                color,
                null,
                new StatusBarLayoutSolver.Bounds(0, 0, Math.max(1, width), Math.max(1, height)),
                0);
    }

    /**
     * Uses the first placement with a source whose preferred colour has non-zero alpha, so the dot
     * matches the icons; opaque white otherwise.
     */
    private int dotColor(ArrayList<SnapshotPlacement> placements) {
        if (placements == null) {
            return 0xffffffff;
        }
        for (SnapshotPlacement placement : placements) {
            if (placement == null || placement.source == null) {
                continue;
            }
            int color = SnapshotAppearanceSignature.preferredColor(placement.source.view(), 0);
            if (Color.alpha(color) != 0) {
                return color;
            }
        }
        return 0xffffffff;
    }

    /**
     * Pill views are reused per host and grown as needed. Pills beyond the row count are detached
     * and held only weakly, so they may be collected before clearPills runs.
     */
    private void renderPills(ViewGroup host, ArrayList<StatusBarLayoutSolver.Bounds> rows, int color) {
        // With no rows, this removes every pill for the host rather than leaving old ones on
        // screen.
        if (host == null || rows == null || rows.isEmpty()) {
            clearPills(host);
            return;
        }
        ArrayList<WeakReference<View>> refs = pillViewsByHost.get(host);
        if (refs == null) {
            refs = new ArrayList<>();
            pillViewsByHost.put(host, refs);
        }
        // Pills whose weak references were cleared are dropped, and new ones are created until
        // there is one per row.
        ArrayList<View> pills = new ArrayList<>();
        for (WeakReference<View> ref : refs) {
            View live = ref.get();
            if (live != null) {
                pills.add(live);
            }
        }
        while (pills.size() < rows.size()) {
            View pill = new View(host.getContext());
            pill.setTag(PILL_BACKGROUND_TAG);
            pill.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            pills.add(pill);
        }
        // All pills, spares included, are kept in the list so spares can be reused on a later
        // frame with more rows.
        refs.clear();
        for (View live : pills) {
            refs.add(new WeakReference<>(live));
        }
        // Example at density 2: a 200x48 row gets a 232x60 pill with corner radius 30, so the ends
        // are fully rounded.
        int padH = dp(host, 8);
        int padV = dp(host, 3);
        for (int i = 0; i < pills.size(); i++) {
            View pill = pills.get(i);
            if (i >= rows.size()) {
                if (pill.getParent() == host) {
                    host.removeView(pill);
                }
                continue;
            }
            StatusBarLayoutSolver.Bounds bounds = rows.get(i);
            int left = bounds.left - padH;
            int top = bounds.top - padV;
            int width = Math.max(1, bounds.width + padH * 2);
            int height = Math.max(1, bounds.height + padV * 2);
            GradientDrawable background = new GradientDrawable();
            background.setColor(color);
            background.setCornerRadius(height / 2f);
            pill.setBackground(background);
            // Each pill is moved to child index i, or to the end if the host has fewer children,
            // so pills sit ahead of the icons in draw order and appear behind them.
            if (pill.getParent() != host) {
                host.addView(pill, Math.min(i, host.getChildCount()));
            } else {
                host.removeView(pill);
                host.addView(pill, Math.min(i, host.getChildCount()));
            }
            if (applyPillLayoutParamsIfChanged(host, pill, left, top, width, height)) {
                host.requestLayout();
            }
            if (pill.getVisibility() != View.VISIBLE) {
                pill.setVisibility(View.VISIBLE);
            }
            if (pill.getAlpha() != 1f) {
                pill.setAlpha(1f);
            }
            // The pill is also laid out directly, so it shows at the right place on this frame
            // without waiting for the layout pass the new params request.
            if (pill.getLeft() != left
                    || pill.getTop() != top
                    || pill.getRight() != left + width
                    || pill.getBottom() != top + height) {
                pill.layout(left, top, left + width, top + height);
            }
        }
        host.invalidate();
    }

    /**
     * Removing the map entry means the next renderPills call starts with fresh pill views.
     */
    private void clearPills(ViewGroup host) {
        if (host == null) {
            return;
        }
        ArrayList<WeakReference<View>> pills = pillViewsByHost.remove(host);
        if (pills == null) {
            return;
        }
        for (WeakReference<View> ref : pills) {
            View pill = ref.get();
            if (pill != null && pill.getParent() == host) {
                host.removeView(pill);
            }
        }
        host.invalidate();
    }

    /**
     * Prefers the colour of the shelf background view, then the source's own background; a
     * zero-alpha result counts as no colour.
     */
    private int resolvePillColor(View source) {
        View shelfBackground = findShelfBackground(source);
        int color = backgroundColor(shelfBackground);
        if (Color.alpha(color) != 0) {
            return color;
        }
        color = backgroundColor(source);
        if (Color.alpha(color) != 0) {
            return color;
        }
        return DEFAULT_PILL_COLOR;
    }

    /**
     * Breadth-first search that includes the source itself. A view matches if its class name
     * contains NotificationShelfBackground or its id name contains "background" in any letter
     * case.
     */
    private View findShelfBackground(View source) {
        if (!(source instanceof ViewGroup)) {
            return null;
        }
        ArrayDeque<View> queue = new ArrayDeque<>();
        queue.add((ViewGroup) source);
        while (!queue.isEmpty()) {
            View view = queue.removeFirst();
            String className = view.getClass().getName();
            String id = ViewIdNames.idName(view);
            if (className.contains("NotificationShelfBackground") || id.toLowerCase(Locale.ROOT)
                    .contains("background")) {
                return view;
            }
            if (view instanceof ViewGroup group) {
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    if (child != null) {
                        queue.addLast(child);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only a plain ColorDrawable yields a colour; any other background, or none, returns 0, which
     * callers treat as transparent.
     */
    private int backgroundColor(View view) {
        if (view == null) {
            return 0;
        }
        Drawable background = view.getBackground();
        if (background instanceof ColorDrawable colorDrawable) {
            return colorDrawable.getColor();
        }
        return 0;
    }

    /**
     * Rounded and never negative; for example, 8dp at density 2.625 gives 21px.
     */
    private int dp(View view, int dp) {
        return Math.max(0, Math.round(dp * view.getResources().getDisplayMetrics().density));
    }

    /**
     * Returns false only when the current params are margin params that already match in size and
     * position; in every other case new params are set and the caller requests layout.
     */
    private boolean applyPillLayoutParamsIfChanged(ViewGroup host,
                                                   View pill,
                                                   int left,
                                                   int top,
                                                   int width,
                                                   int height) {
        android.view.ViewGroup.LayoutParams params = pill.getLayoutParams();
        if (params != null && params.width == width && params.height == height) {
            if (params instanceof android.view.ViewGroup.MarginLayoutParams) {
                android.view.ViewGroup.MarginLayoutParams m = (android.view.ViewGroup.MarginLayoutParams) params;
                if (m.leftMargin == left && m.topMargin == top) {
                    return false;
                }
            }
        }
        pill.setLayoutParams(layoutParamsFor(host, left, top, width, height));
        return true;
    }

    private android.view.ViewGroup.LayoutParams layoutParamsFor(ViewGroup host,
                                                                int left,
                                                                int top,
                                                                int width,
                                                                int height) {
        // A FrameLayout host gets its own params type, which that layout reads with margins for
        // positioning; any other host gets generic margin params.
        if (host instanceof FrameLayout) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
            lp.leftMargin = left;
            lp.topMargin = top;
            return lp;
        }
        android.view.ViewGroup.MarginLayoutParams lp = new android.view.ViewGroup.MarginLayoutParams(width, height);
        lp.leftMargin = left;
        lp.topMargin = top;
        return lp;
    }

    /**
     * Only a fallback size; it returns 1 when no placement has a positive height, for example
     * after the filter removed everything.
     */
    private int representativeHeight(ArrayList<SnapshotPlacement> placements) {
        for (SnapshotPlacement placement : placements) {
            if (placement != null && placement.bounds != null && placement.bounds.height > 0) {
                return placement.bounds.height;
            }
        }
        return 1;
    }

    private int cardsIconHeightSteps(SbtSettings settings, SceneKey scene) {
        return scene != null && scene.isAod() ? settings.cardsAodIconHeightSteps : settings.cardsLockIconHeightSteps;
    }

    /**
     * The steps value is a percentage of the status bar height; for example, height 120 with 60
     * steps gives 72px. Steps below 1 count as 1.
     */
    private int iconHeightPx(int statusbarHeight, int cardsIconHeightSteps, int fallbackHeight) {
        if (statusbarHeight <= 0) {
            return Math.max(1, fallbackHeight);
        }
        return Math.max(1, Math.round((float) statusbarHeight * Math.max(1, cardsIconHeightSteps) / 100f));
    }

    /**
     * Order of sources: the shared stored height, then the bottom edge of the measured status bar,
     * then the AOD value cached earlier, then the bottom of the container, then the root's height.
     */
    private int statusbarHeight(View root, StatusBarLayoutSolver.Bounds sourceBounds, SceneKey scene) {
        int stored = StatusbarHeightStore.get(root);
        if (stored > 0) {
            return stored;
        }
        StatusBarLayoutSolver.Bounds sbt = StatusbarHeightSource.bounds(root, scene, null);
        if (sbt != null && sbt.top >= 0 && sbt.height > 0) {
            int height = Math.max(1, sbt.top + sbt.height);
            // In AOD the first measured height is cached per root and not written to the shared
            // store, so a moving AOD layout does not resize icons or change lock-screen sizing.
            if (scene != null && scene.isAod() && root != null) {
                Integer initial = aodInitialStatusbarHeightByRoot.get(root);
                if (initial != null && initial > 0) {
                    return initial;
                }
                aodInitialStatusbarHeightByRoot.put(root, height);
                return height;
            }
            StatusbarHeightStore.put(root, height);
            return height;
        }
        if (scene != null && scene.isAod() && root != null) {
            Integer initial = aodInitialStatusbarHeightByRoot.get(root);
            if (initial != null && initial > 0) {
                return initial;
            }
        }
        if (sourceBounds != null && sourceBounds.top >= 0 && sourceBounds.height > 0) {
            return Math.max(1, sourceBounds.top + sourceBounds.height);
        }
        return Math.max(1, root != null ? root.getHeight() : 1);
    }

    private boolean isShelfIconContainer(View view) {
        return view.getClass().getName().contains("SecShelfNotificationIconContainer");
    }

    /**
     * Matches exact resource id names only, so a container with a different id is ignored here.
     */
    private boolean isIconOnlyContainer(View view) {
        String id = ViewIdNames.idName(view);
        return "keyguard_icononly_container_view".equals(id)
                || "notification_icononly_container".equals(id)
                || "notification_icononly_area".equals(id)
                || "common_notification_widget".equals(id);
    }

    /**
     * Views not yet laid out are judged by their measured size, and views with zero area are
     * skipped.
     */
    private boolean isNotificationIconCandidate(View view) {
        if (view == null || view instanceof TextView || view.getVisibility() != View.VISIBLE) {
            return false;
        }
        int width = view.getWidth() > 0 ? view.getWidth() : view.getMeasuredWidth();
        int height = view.getHeight() > 0 ? view.getHeight() : view.getMeasuredHeight();
        if (width <= 0 || height <= 0) {
            return false;
        }
        if (isOverflowDotCandidate(view)) {
            return false;
        }
        String className = view.getClass().getName();
        return className.contains("StatusBarIconView") || className.contains("IconView") || view instanceof ImageView;
    }

    /**
     * Any id or class name containing "overflow" or "dot", in any letter case, is treated as an
     * existing overflow marker and not as an icon, since the strip draws its own dot.
     */
    private boolean isOverflowDotCandidate(View view) {
        String id = ViewIdNames.idName(view).toLowerCase(Locale.ROOT);
        String name = view.getClass().getName().toLowerCase(Locale.ROOT);
        return id.contains("overflow") || id.contains("dot") || name.contains("overflow") || name.contains("dot");
    }
}
