/*
 * Plans where the clock, carrier text, status icons, notification icons and chips go in one
 * status-bar root for the current scene (unlocked, lockscreen or AOD). solve turns settings and
 * collected views into UnlockedLayoutBand entries, each sized as a percentage of the statusbar
 * height and aligned vertically. It then sorts them by the configured item order, may split a
 * middle clock around the cutout, and packs them horizontally with PackedStatusBarLayoutSolver
 * before gathering the placed bands into a LayoutPlan. State persists between calls: per-root AOD
 * caches, and recent non-AOD edges keyed by root width, which later AOD and unlocked plans reuse.
 */
package se.alvolix.statusbartweak.runtime.render;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import se.alvolix.statusbartweak.R;
import se.alvolix.statusbartweak.platform.SystemUiCapabilities;
import se.alvolix.statusbartweak.runtime.layoutsolver.PackedStatusBarLayoutSolver;
import se.alvolix.statusbartweak.runtime.layoutsolver.StatusBarLayoutSolver;
import se.alvolix.statusbartweak.runtime.mode.NotificationDisplayStyle;
import se.alvolix.statusbartweak.runtime.mode.SceneKey;
import se.alvolix.statusbartweak.runtime.notifications.NotificationUnreadTracker;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

/**
 * Instances hold caches that survive between solve calls, so the result for a root can depend on
 * earlier calls for the same root or for another root of the same width.
 */
final class UnlockedLayoutPlanner {
    private final SnapshotRenderer statusRenderer;
    private final SnapshotRenderer notificationRenderer;
    private final SnapshotRenderer chipRenderer;
    private final UnlockedChipPlacementController chipPlacementController;
    private final TextVerticalOffsetScaler textOffsetScaler;
    /**
     * Receives the raw, unfiltered notification placements on every solve call whose scene allows
     * at least one notification row.
     */
    private final NotificationSeenAppReporter notificationSeenAppReporter = new NotificationSeenAppReporter();
    /**
     * Weakly keyed by root view, so entries vanish with the view; holds the last measured
     * difference between the stored and live AOD status right edges, recorded only when it is
     * within 8 px.
     */
    private final WeakHashMap<View, Integer> aodStatusRightInsetByRoot = new WeakHashMap<>();
    /**
     * First statusbar height measured for a root while in AOD; later AOD calls for that root
     * return it, so the height stays fixed even if the live source moves. solve clears it as soon
     * as the root is planned outside AOD.
     */
    private final WeakHashMap<View, Integer> aodInitialStatusbarHeightByRoot = new WeakHashMap<>();
    /**
     * Insertion-ordered map of the last non-AOD edges per root width, capped at four entries by
     * rememberNonAodEdges, which evicts the entry inserted first.
     */
    private final Map<Integer, LayoutEdges> recentNonAodEdgesByRootWidth = new LinkedHashMap<>();

    UnlockedLayoutPlanner(
            SnapshotRenderer statusRenderer,
            SnapshotRenderer notificationRenderer,
            SnapshotRenderer chipRenderer,
            UnlockedChipPlacementController chipPlacementController,
            TextVerticalOffsetScaler textOffsetScaler
    ) {
        this.statusRenderer = statusRenderer;
        this.notificationRenderer = notificationRenderer;
        this.chipRenderer = chipRenderer;
        this.chipPlacementController = chipPlacementController;
        this.textOffsetScaler = textOffsetScaler;
    }

    /**
     * Order matters here: edges, cutouts, AOD anchors and the statusbar height are resolved first
     * because every band uses them. Notifications are built before chips because the chip baseline
     * comes from the notification anchor. Splitting happens before sorting so the split clock
     * halves stay in their slot. Only after packing do the bands hold final x positions and
     * widths.
     */
    LayoutPlan solve(
            View view,
            ViewGroup clockContainer,
            ViewGroup carrierContainer,
            ViewGroup chipContainer,
            ViewGroup statusIconsContainer,
            ViewGroup notificationIconsContainer,
            RootAnchors anchors,
            CollectedIcons icons,
            SbtSettings settings,
            ClockLayout clockLayout,
            SceneKey sceneKey
    ) {
        // Tags are cleared up front because updateDebugContainerBounds only writes tags for
        // containers that still own a non-clock band; without this, a container with no band this
        // pass would keep the last pass's bounds.
        clearDebugContainerBounds(
                clockContainer,
                carrierContainer,
                chipContainer,
                statusIconsContainer,
                notificationIconsContainer);

        // The per-root AOD caches are dropped as soon as the root is planned outside AOD.
        if (sceneKey == null || !sceneKey.isAod()) {
            aodStatusRightInsetByRoot.remove(view);
            aodInitialStatusbarHeightByRoot.remove(view);
        }

        ArrayList<UnlockedLayoutBand> inputBands = new ArrayList<>();

        // Two cutout rectangles are widened by different gaps: the layout one limits all packed
        // items, the clock one decides whether a middle clock splits. In AOD the widened cutout is
        // also stretched to start at top 0 and reach at least the root height.
        Rect layoutMiddleRect = EffectiveCutoutSupport.layoutMiddleCutout(view, settings);
        Rect clockMiddleRect = EffectiveCutoutSupport.clockMiddleCutout(view, settings);
        StatusBarLayoutSolver.Bounds layoutMiddleCutout = sceneKey != null && sceneKey.isAod()
                ? aodCutoutBounds(view, layoutMiddleRect, settings.layoutPaddingCutoutPx)
                : cutoutBounds(layoutMiddleRect, settings.layoutPaddingCutoutPx);
        StatusBarLayoutSolver.Bounds clockMiddleCutout = sceneKey != null && sceneKey.isAod()
                ? aodCutoutBounds(view, clockMiddleRect, settings.clockMiddleCutoutGapPx)
                : cutoutBounds(clockMiddleRect, settings.clockMiddleCutoutGapPx);
        // All four AOD anchors stay null outside AOD. The content anchor falls back to the status
        // anchor, and the statusbar bounds combine the notification container with the status
        // anchor.
        StatusBarLayoutSolver.Bounds aodStatusAnchor = sceneKey != null && sceneKey.isAod()
                ? aodStatusAnchorBounds(view, anchors, sceneKey)
                : null;
        StatusBarLayoutSolver.Bounds aodStatusContentAnchor = sceneKey != null && sceneKey.isAod()
                ? aodStatusContentBounds(view, aodStatusAnchor)
                : null;
        StatusBarLayoutSolver.Bounds aodNotificationContainer = sceneKey != null && sceneKey.isAod()
                ? aodNotificationBounds(view, sceneKey)
                : null;
        StatusBarLayoutSolver.Bounds aodStatusbarBounds = sceneKey != null && sceneKey.isAod()
                ? aodStatusbarBounds(view, settings, aodNotificationContainer, aodStatusAnchor)
                : null;
        LayoutEdges layoutEdges = layoutEdges(view, settings, anchors, icons, sceneKey, aodStatusAnchor);
        // This height is the base for every steps-to-pixels conversion below, where steps are
        // hundredths of it.
        int statusbarHeight = statusbarHeight(view, anchors, sceneKey, aodStatusContentAnchor);

        // Clock bands are never added in AOD, since clockEnabledForScene only answers for unlocked
        // and lockscreen scenes; a zero-width layout also yields no band.
        if (clockEnabledForScene(settings, sceneKey) && clockLayout != null && clockLayout.width() > 0) {
            inputBands.add(UnlockedLayoutBand.clock(
                    clockContainer,
                    clockLayout,
                    positionFor(clockPosition(settings, sceneKey)),
                    sideFor(clockMiddleSide(settings, sceneKey))
            ));
        }

        // carrierLayout returns null outside the lockscreen, so the carrier band only appears
        // there; its vertical scale is tied to the statusbar height.
        ClockLayout carrierLayout = carrierLayout(
                view,
                icons,
                settings,
                sceneKey,
                layoutEdges,
                layoutMiddleCutout,
                clockLayout,
                statusbarHeight);
        if (carrierLayout != null && carrierLayout.width() > 0) {
            inputBands.add(UnlockedLayoutBand.carrier(
                    carrierContainer,
                    carrierLayout,
                    positionFor(settings.layoutCarrierPosition),
                    sideFor(settings.layoutCarrierMiddleSide)
            ).withSolverVerticalScale(statusbarHeight));
        }

        int statusCount = statusCountForScene(settings, sceneKey);
        // An AOD scene without a usable status anchor gets no status rows at all, whatever the
        // configured count.
        if (sceneKey != null && sceneKey.isAod() && !isUsableAodAnchor(aodStatusAnchor)) {
            statusCount = 0;
        }
        if (statusCount > 0) {
            // Placements are rendered, filtered by settings and resized once, then shared by every
            // row. Example: statusbar height 80 and 60 steps give icons 48 px tall.
            ArrayList<SnapshotPlacement> statusPlacements = resizePlacementsToHeight(
                    SnapshotIconFilter.statusPlacements(
                            statusRenderer.rawPlacements(view, icons.statusIcons, sceneKey != null && sceneKey.isAod()),
                            settings,
                            sceneKey
                    ),
                    iconHeightPx(statusbarHeight, statusIconHeightSteps(settings, sceneKey))
            );
            String[] statusPositions = statusPositionsForScene(settings, sceneKey);
            String[] statusSides = statusMiddleSidesForScene(settings, sceneKey);
            int[] statusOffsets = statusVerticalOffsetsForScene(settings, sceneKey);
            int statusHeightSteps = statusIconHeightSteps(settings, sceneKey);
            // One band per configured status row; row i reads position, middle side and offset
            // from index i of the per-scene arrays and falls back to the single-value setting when
            // an array is null, too short or holds null.
            for (int i = 0; i < statusCount; i++) {
                int statusOffsetSteps = intAt(statusOffsets, i, settings.layoutStatusVerticalOffsetPx);
                // In AOD icons are bottom-aligned to the live content anchor; outside AOD the
                // statusbar bounds are null, so the list passes through unchanged.
                ArrayList<SnapshotPlacement> iconBounds =
                        bottomAlignAodPlacements(
                                statusPlacements,
                                sceneKey != null && sceneKey.isAod() ? aodStatusContentAnchor : aodStatusbarBounds
                        );
                // A positive offset moves icons up, because offsetPlacements subtracts the pixels
                // from the top.
                iconBounds = offsetPlacements(
                        iconBounds,
                        stepsToPx(statusOffsetSteps, statusbarHeight)
                );
                if (!iconBounds.isEmpty()) {
                    // The collision row is given in the 0..100 logical space from logicalRowTop,
                    // so rows with different heights and offsets can be checked against each other
                    // by the solver.
                    inputBands.add(UnlockedLayoutBand.icons(
                            StatusBarLayoutSolver.LayoutItemKind.STATUS,
                            statusIconsContainer,
                            statusRenderer,
                            iconBounds,
                            positionFor(stringAt(statusPositions, i, settings.layoutStatusPosition)),
                            sideFor(stringAt(statusSides, i, settings.layoutStatusMiddleSide))
                    ).withSolverCollision(logicalRowTop(statusHeightSteps, statusOffsetSteps), statusHeightSteps));
                }
            }
        }

        // Stays null when no notification band is planned; chipBaselineBounds then falls back to
        // the status icon container.
        StatusBarLayoutSolver.Bounds notificationAnchor = null;
        int notificationCount = notificationCountForScene(settings, sceneKey);
        if (notificationCount > 0) {
            ArrayList<SnapshotPlacement> rawNotifications =
                    notificationRenderer.rawPlacements(view, icons.notificationIcons);
            // The reporter sees the rendered notifications before settings filtering and before
            // dot scenes drop read ones; a null view passes a null context.
            notificationSeenAppReporter.report(view != null ? view.getContext() : null, rawNotifications);
            ArrayList<SnapshotPlacement> notificationIcons =
                    SnapshotIconFilter.notificationPlacements(rawNotifications, settings, sceneKey);
            int notificationHeightSteps = notificationIconHeightSteps(settings, sceneKey);
            // In dot scenes only unread notifications survive, so a dot is only drawn when
            // something is unread.
            notificationIcons = resizePlacementsToHeight(
                    isDotNotificationScene(sceneKey)
                            ? unreadNotificationPlacements(notificationIcons)
                            : notificationIcons,
                    iconHeightPx(statusbarHeight, notificationHeightSteps)
            );
            // Union of the resized notification icons before AOD alignment and offsets; it gives
            // chips their vertical span.
            notificationAnchor = placementBounds(notificationIcons);
            // A dot scene with any unread icon is reduced to a single row.
            if (isDotNotificationScene(sceneKey) && !notificationIcons.isEmpty()) {
                notificationCount = 1;
            }
            String[] notificationPositions = notificationPositionsForScene(settings, sceneKey);
            String[] notificationSides = notificationMiddleSidesForScene(settings, sceneKey);
            int[] notificationOffsets = notificationVerticalOffsetsForScene(settings, sceneKey);
            for (int i = 0; i < notificationCount; i++) {
                int notificationOffsetSteps = intAt(notificationOffsets, i, settings.layoutNotifVerticalOffsetPx);
                // Outside AOD both AOD bounds are null and alignment is a no-op, leaving only the
                // step offset.
                ArrayList<SnapshotPlacement> notifBounds = offsetPlacements(
                        alignAodNotificationPlacements(
                                notificationIcons,
                                aodNotificationContainer,
                                aodStatusbarBounds),
                        stepsToPx(notificationOffsetSteps, statusbarHeight)
                );
                if (!notifBounds.isEmpty()) {
                    StatusBarLayoutSolver.LayoutPosition notifPosition =
                            positionFor(stringAt(notificationPositions, i, settings.layoutNotifPosition));
                    StatusBarLayoutSolver.AnchorSide notifSide =
                            sideFor(stringAt(notificationSides, i, settings.layoutNotifMiddleSide));
                    // Dot scenes use a dot band built from the same unread placements; other
                    // scenes use ordinary icon bands.
                    inputBands.add(
                            (isDotNotificationScene(sceneKey)
                                    ? UnlockedLayoutBand.dotIcons(
                                    StatusBarLayoutSolver.LayoutItemKind.NOTIFICATIONS,
                                    notificationIconsContainer,
                                    notificationRenderer,
                                    notifBounds,
                                    notifPosition,
                                    notifSide
                            )
                                    : UnlockedLayoutBand.icons(
                                            StatusBarLayoutSolver.LayoutItemKind.NOTIFICATIONS,
                                            notificationIconsContainer,
                                            notificationRenderer,
                                            notifBounds,
                                            notifPosition,
                                            notifSide
                                    ))
                                    .withSolverCollision(logicalRowTop(notificationHeightSteps, notificationOffsetSteps), notificationHeightSteps)
                    );
                }
            }
        }

        // Chips are only planned for unlocked scenes with chips enabled. Placements are scaled to
        // the chip height, bottom-aligned to the baseline from chipBaselineBounds, then shifted by
        // the chip offset.
        if (sceneKey != null && sceneKey.isUnlocked() && settings.layoutChipEnabledUnlocked) {
            StatusBarLayoutSolver.Bounds chipAnchor =
                    chipBaselineBounds(view, anchors, settings, sceneKey, statusbarHeight, notificationAnchor);
            ArrayList<SnapshotPlacement> chipBounds =
                    chipPlacementController.placements(view, icons.statusChips, icons.statusChipMetrics, settings);
            int chipHeightSteps = settings.layoutChipHeightSteps;
            chipBounds = scaleChipPlacementsToHeight(
                    chipBounds,
                    iconHeightPx(statusbarHeight, chipHeightSteps)
            );
            chipBounds = bottomAlignPlacements(chipBounds, chipAnchor);
            chipBounds = offsetPlacements(
                    chipBounds,
                    stepsToPx(settings.layoutChipVerticalOffsetPx, statusbarHeight)
            );
            if (!chipBounds.isEmpty()) {
                inputBands.add(UnlockedLayoutBand.icons(
                        StatusBarLayoutSolver.LayoutItemKind.CHIP,
                        chipContainer,
                        chipRenderer,
                        chipBounds,
                        positionFor(settings.layoutChipPosition),
                        sideFor(settings.layoutChipMiddleSide)
                ).withSolverCollision(logicalRowTop(chipHeightSteps, settings.layoutChipVerticalOffsetPx), chipHeightSteps));
            }
        }

        // An empty plan has no clock and no carrier and three empty lists, so callers never see
        // null lists.
        if (inputBands.isEmpty()) {
            return new LayoutPlan(null, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), null);
        }

        // orderedKinds always lists all five kinds, so every band gets a rank in the sort below.
        ArrayList<StatusBarLayoutSolver.LayoutItemKind> order = orderedKinds(settings.layoutItemOrder);
        splitClockIfNeeded(view, inputBands, order, clockMiddleCutout, settings, sceneKey);
        sortBandsForItemOrder(inputBands, order);

        // Negative item padding is clamped to zero before it becomes the solver's minimum gap.
        solveWithPackedLayout(view, layoutEdges, inputBands, layoutMiddleCutout, settings, Math.max(0, settings.layoutItemPaddingPx), sceneKey);
        ArrayList<SnapshotPlacement> statusOut = new ArrayList<>();
        ArrayList<SnapshotPlacement> notificationOut = new ArrayList<>();
        ArrayList<SnapshotPlacement> chipOut = new ArrayList<>();
        ArrayList<ClockPlacement> clockOut = new ArrayList<>();
        ClockPlacement carrierOut = null;
        // Split clocks yield two clock bands, merged back into one placement below; if several
        // carrier bands existed, the last one wins.
        for (UnlockedLayoutBand band : inputBands) {
            if (band.kind == StatusBarLayoutSolver.LayoutItemKind.CLOCK && band.clockLayout != null) {
                clockOut.add(band.clockPlacement());
            } else if (band.kind == StatusBarLayoutSolver.LayoutItemKind.CARRIER && band.clockLayout != null) {
                carrierOut = band.clockPlacement();
            } else if (band.kind == StatusBarLayoutSolver.LayoutItemKind.CHIP && band.placements != null) {
                chipOut.addAll(band.placements);
            } else if (band.kind == StatusBarLayoutSolver.LayoutItemKind.STATUS && band.placements != null) {
                statusOut.addAll(band.placements);
            } else if (band.kind == StatusBarLayoutSolver.LayoutItemKind.NOTIFICATIONS && band.placements != null) {
                notificationOut.addAll(band.placements);
            }
        }
        return new LayoutPlan(mergeClockPlacements(clockOut), chipOut, statusOut, notificationOut, carrierOut);
    }

    /**
     * Sorts bands by the rank of their kind in the configured order. Bands whose kind is missing
     * from the order go last, and ties keep their current relative order, so the left and right
     * halves of a split clock stay in that order.
     */
    private void sortBandsForItemOrder(
            ArrayList<UnlockedLayoutBand> bands,
            ArrayList<StatusBarLayoutSolver.LayoutItemKind> order
    ) {
        if (bands == null || bands.size() < 2 || order == null || order.isEmpty()) {
            return;
        }
        // Keyed by reference, so the tie-break never depends on how a band defines equality.
        IdentityHashMap<UnlockedLayoutBand, Integer> originalIndexes = new IdentityHashMap<>();
        for (int i = 0; i < bands.size(); i++) {
            originalIndexes.put(bands.get(i), i);
        }
        bands.sort((first, second) -> {
            int firstIndex = orderIndex(
                    order,
                    first != null ? first.kind : null);
            int secondIndex = orderIndex(
                    order,
                    second != null ? second.kind : null);
            int compare = Integer.compare(firstIndex, secondIndex);
            if (compare != 0) {
                return compare;
            }
            return Integer.compare(
                    originalIndexes.getOrDefault(first, Integer.MAX_VALUE),
                    originalIndexes.getOrDefault(second, Integer.MAX_VALUE));
        });
    }

    /**
     * Kinds absent from the order, and a null order, rank at Integer.MAX_VALUE so they sort after
     * every listed kind.
     */
    private int orderIndex(
            ArrayList<StatusBarLayoutSolver.LayoutItemKind> order,
            StatusBarLayoutSolver.LayoutItemKind kind
    ) {
        int index = order != null ? order.indexOf(kind) : -1;
        return index >= 0 ? index : Integer.MAX_VALUE;
    }

    /**
     * Items and solverBands are built in lockstep, so index i in both lists refers to the same
     * band. The solver works in coordinates relative to the left edge: the cutout is translated
     * into that space, and results are clamped and shifted back. Example: edges 40..1040 give
     * maxWidth 1000, and a solved x of 1200 becomes 1000 + 40 = 1040.
     */
    private void solveWithPackedLayout(
            View view,
            LayoutEdges edges,
            ArrayList<UnlockedLayoutBand> inputBands,
            StatusBarLayoutSolver.Bounds middleCutout,
            SbtSettings settings,
            int minGap,
            SceneKey sceneKey
    ) {
        ArrayList<PackedStatusBarLayoutSolver.LayoutItem> items = new ArrayList<>();
        ArrayList<UnlockedLayoutBand> solverBands = new ArrayList<>();
        for (int i = 0; i < inputBands.size(); i++) {
            UnlockedLayoutBand band = inputBands.get(i);
            StatusBarLayoutSolver.AnchorSide side = packedAnchorSide(band);
            // Each band is prepared for its anchor side before its collision boxes are read,
            // because packedItemForBand takes its boxes and widths from the prepared band.
            band.prepareForSide(side, settings.layoutNotifSortOrder);
            items.add(packedItemForBand(band, i));
            solverBands.add(band);
        }
        // Must run after all items exist, since the dot and zero permissions depend on each item's
        // place within its icon group.
        configurePackedIconGroups(items);
        int originX = edges.left();
        int maxWidth = Math.max(0, edges.right() - edges.left());
        StatusBarLayoutSolver.Bounds relativeMiddle = relativeCutout(middleCutout, edges);
        PackedStatusBarLayoutSolver.Spec spec = new PackedStatusBarLayoutSolver.Spec(
                maxWidth,
                relativeMiddle != null ? relativeMiddle.left : 0,
                relativeMiddle != null ? relativeMiddle.width : 0,
                minGap,
                packedShrinkOrder());
        PackedStatusBarLayoutSolver.solve(spec, items);
        for (PackedStatusBarLayoutSolver.LayoutItem item : items) {
            item.x = Math.max(0, Math.min(maxWidth, item.x)) + originX;
        }

        for (int i = 0; i < solverBands.size(); i++) {
            UnlockedLayoutBand band = solverBands.get(i);
            PackedStatusBarLayoutSolver.LayoutItem packed = items.get(i);
            // Grouped icon bands receive which icons stay visible, whether they collapsed to a
            // dot, and their width; fixed dot bands have no icon group and only get their x
            // position below.
            if ((band.kind == StatusBarLayoutSolver.LayoutItemKind.NOTIFICATIONS
                    || band.kind == StatusBarLayoutSolver.LayoutItemKind.STATUS)
                    && packed.iconGroup != null) {
                band.applyPackedIconState(
                        packed.firstVisibleIconIndex,
                        packed.visibleIcons,
                        packed.dot,
                        Math.round((float) packed.width()));
            } else if (band.kind == StatusBarLayoutSolver.LayoutItemKind.CHIP
                    || band.kind == StatusBarLayoutSolver.LayoutItemKind.CLOCK
                    || band.kind == StatusBarLayoutSolver.LayoutItemKind.CARRIER) {
                // Clock, carrier and chip bands are clipped to the solved width on the side from
                // packedContinuousClipSide.
                band.applyPackedContinuousWidth(
                        Math.round((float) packed.width()),
                        packedContinuousClipSide(band));
            }
            band.place(Math.round((float) packed.x));
        }
        updateDebugContainerBounds(solverBands);
    }

    /**
     * Stores each host container's non-empty placed bounds as a view tag. Clock bands are skipped,
     * and a container whose bands all have empty bounds still gets an empty list.
     */
    private void updateDebugContainerBounds(ArrayList<UnlockedLayoutBand> bands) {
        LinkedHashMap<ViewGroup, ArrayList<StatusBarLayoutSolver.Bounds>> byContainer = new LinkedHashMap<>();
        for (UnlockedLayoutBand band : bands) {
            if (band.host == null || band.kind == StatusBarLayoutSolver.LayoutItemKind.CLOCK) {
                continue;
            }
            ArrayList<StatusBarLayoutSolver.Bounds> bounds = byContainer.computeIfAbsent(
                    band.host,
                    ignored -> new ArrayList<>());
            if (band.placedBounds != null && band.placedBounds.width > 0 && band.placedBounds.height > 0) {
                bounds.add(band.placedBounds);
            }
        }
        for (Map.Entry<ViewGroup, ArrayList<StatusBarLayoutSolver.Bounds>> entry : byContainer.entrySet()) {
            entry.getKey().setTag(R.id.sbt_debug_container_bounds, entry.getValue());
        }
    }

    /**
     * Resets the debug bounds tag on each non-null container given.
     */
    private void clearDebugContainerBounds(ViewGroup... containers) {
        if (containers == null) {
            return;
        }
        for (ViewGroup container : containers) {
            if (container != null) {
                container.setTag(R.id.sbt_debug_container_bounds, null);
            }
        }
    }

    /**
     * Clips the cutout to the edges and makes it relative to the left edge; null when they do not
     * overlap. Example: edges 40..1040 and a cutout at 1000 with width 100 clip to 1000..1040,
     * giving left 960 and width 40.
     */
    private StatusBarLayoutSolver.Bounds relativeCutout(
            StatusBarLayoutSolver.Bounds middleCutout,
            LayoutEdges edges
    ) {
        if (middleCutout == null || edges == null) {
            return null;
        }
        int left = Math.max(edges.left(), middleCutout.left);
        int right = Math.min(edges.right(), middleCutout.left + middleCutout.width);
        if (right <= left) {
            return null;
        }
        return new StatusBarLayoutSolver.Bounds(
                left - edges.left(),
                middleCutout.top,
                right - left,
                middleCutout.height);
    }

    /**
     * Converts a prepared band into a solver item named by kind and index. A band without
     * collision boxes gets one box covering its own size.
     */
    private PackedStatusBarLayoutSolver.LayoutItem packedItemForBand(UnlockedLayoutBand band, int index) {
        ArrayList<PackedStatusBarLayoutSolver.Box> boxes = new ArrayList<>();
        for (StatusBarLayoutSolver.Bounds bounds : band.solverCollisionBoxes()) {
            boxes.add(new PackedStatusBarLayoutSolver.Box(bounds.left, bounds.top, bounds.width, bounds.height));
        }
        if (boxes.isEmpty()) {
            boxes.add(new PackedStatusBarLayoutSolver.Box(0, band.top(), band.width(), band.height()));
        }
        PackedStatusBarLayoutSolver.LayoutItem item = new PackedStatusBarLayoutSolver.LayoutItem(
                packedName(band, index),
                packedKind(band.kind),
                packedPosition(band.position),
                packedFallback(band),
                boxes);
        // Status and notification bands, except a band that is just one fixed overflow dot, become
        // shrinkable icon groups. A band forced to overflow-dot-only counts as one icon with the
        // dot's width. Status icons drop from the left and notifications from the right, and
        // widthLimit is the sum of all icon widths.
        if ((band.kind == StatusBarLayoutSolver.LayoutItemKind.NOTIFICATIONS
                || band.kind == StatusBarLayoutSolver.LayoutItemKind.STATUS)
                && !isFixedDotBand(band)) {
            item.iconGroup = packedKind(band.kind).toLowerCase(Locale.ROOT);
            item.iconCount = band.forceOverflowDotOnly
                    ? 1
                    : band.rawPlacements != null ? band.rawPlacements.size() : 0;
            item.visibleIcons = item.iconCount;
            item.poolRemaining = item.iconCount;
            item.iconWidth = band.forceOverflowDotOnly
                    ? overflowDotCollisionWidth(band)
                    : representativeIconWidth(band);
            item.iconWidths = band.forceOverflowDotOnly
                    ? singleWidth(item.iconWidth)
                    : iconWidths(band);
            item.dotWidth = overflowDotCollisionWidth(band);
            item.compactDotWidth = representativeCompactDotWidth(band);
            item.allowZero = false;
            item.allowDot = true;
            item.direction = band.kind == StatusBarLayoutSolver.LayoutItemKind.STATUS
                    ? PackedStatusBarLayoutSolver.Direction.LEFT
                    : PackedStatusBarLayoutSolver.Direction.RIGHT;
            item.widthLimit = sumIconWidths(item.iconWidths, item.iconCount, item.iconWidth);
        }
        // The solver only places items horizontally; vertical position stays with the bands.
        item.y = 0;
        return item;
    }

    /**
     * A dot's collision width is 75% of the band height, at least 1 px. Example: height 40 gives
     * 30.
     */
    private int overflowDotCollisionWidth(UnlockedLayoutBand band) {
        int height = Math.max(1, band.height());
        return Math.max(1, Math.round(height * 0.75f));
    }

    /**
     * Wraps one width, at least 1, in a list for a dot-only icon group.
     */
    private ArrayList<Integer> singleWidth(int width) {
        ArrayList<Integer> result = new ArrayList<>();
        result.add(Math.max(1, width));
        return result;
    }

    /**
     * Uses the first raw icon's width, or the band width when there are no raw icons, never below
     * 1.
     */
    private int representativeIconWidth(UnlockedLayoutBand band) {
        ArrayList<SnapshotPlacement> placements = band.rawPlacements;
        if (placements == null || placements.isEmpty()) {
            return Math.max(1, band.width());
        }
        return Math.max(1, placements.get(0).bounds.width);
    }

    /**
     * Per-icon widths in raw placement order. Notifications use full bounds; status icons prefer
     * content bounds with a non-negative width. Null placements count as 0.
     */
    private ArrayList<Integer> iconWidths(UnlockedLayoutBand band) {
        ArrayList<Integer> widths = new ArrayList<>();
        ArrayList<SnapshotPlacement> placements = band.rawPlacements;
        if (placements == null) {
            return widths;
        }
        for (SnapshotPlacement placement : placements) {
            StatusBarLayoutSolver.Bounds bounds =
                    band.kind == StatusBarLayoutSolver.LayoutItemKind.NOTIFICATIONS
                            ? (placement != null ? placement.bounds : null)
                            : (placement != null
                                    && placement.contentBounds != null
                                    && placement.contentBounds.width >= 0
                            ? placement.contentBounds
                            : (placement != null ? placement.bounds : null));
            widths.add(Math.max(0, bounds != null ? bounds.width : 0));
        }
        return widths;
    }

    /**
     * Sums the first count widths and uses the fallback for missing entries. Example: widths [20,
     * 30], count 3, fallback 25 give 75.
     */
    private double sumIconWidths(ArrayList<Integer> widths, int count, int fallbackWidth) {
        double total = 0;
        int safeCount = Math.max(0, count);
        for (int i = 0; i < safeCount; i++) {
            int width = widths != null && i < widths.size()
                    ? Math.max(0, widths.get(i))
                    : Math.max(0, fallbackWidth);
            total += width;
        }
        return total;
    }

    /**
     * Width of the compact dot derived from the first icon. Example: a 40x40 icon gives padding
     * round(6.4) = 6, compact width min(40, 14) = 14, overhang (40 - 14) / 2 = 13, and result
     * max(14, 27) = 27.
     */
    private int representativeCompactDotWidth(UnlockedLayoutBand band) {
        ArrayList<SnapshotPlacement> placements = band.rawPlacements;
        if (placements == null || placements.isEmpty()) {
            return Math.max(1, band.width());
        }
        StatusBarLayoutSolver.Bounds bounds = placements.get(0).bounds;
        int baseWidth = Math.max(1, bounds.width);
        int height = Math.max(1, Math.min(baseWidth, bounds.height));
        int horizontalPadding = Math.max(1, Math.round(height * 0.16f));
        int compactWidth = Math.min(baseWidth, horizontalPadding * 2 + 2);
        int overhang = Math.max(0, (baseWidth - compactWidth) / 2);
        return Math.max(compactWidth, baseWidth - overhang);
    }

    /**
     * Returns the configured string for row index, or the fallback when the array is null, too
     * short or holds null at that index.
     */
    private String stringAt(String[] values, int index, String fallback) {
        if (values == null || index < 0 || index >= values.length || values[index] == null) {
            return fallback;
        }
        return values[index];
    }

    /**
     * Same rule for int arrays; no per-element null exists, so only the array and index are
     * checked.
     */
    private int intAt(int[] values, int index, int fallback) {
        if (values == null || index < 0 || index >= values.length) {
            return fallback;
        }
        return values[index];
    }

    /**
     * Within each icon group, in solver item order, the first item may collapse to a dot but never
     * to nothing, while later items may shrink to zero but never to a dot.
     */
    private void configurePackedIconGroups(ArrayList<PackedStatusBarLayoutSolver.LayoutItem> items) {
        LinkedHashMap<String, ArrayList<PackedStatusBarLayoutSolver.LayoutItem>> groups = new LinkedHashMap<>();
        for (PackedStatusBarLayoutSolver.LayoutItem item : items) {
            if (item.iconGroup == null) {
                continue;
            }
            groups.computeIfAbsent(item.iconGroup, ignored -> new ArrayList<>()).add(item);
        }
        for (ArrayList<PackedStatusBarLayoutSolver.LayoutItem> group : groups.values()) {
            for (int i = 0; i < group.size(); i++) {
                group.get(i).allowZero = i > 0;
                group.get(i).allowDot = i == 0;
            }
        }
    }

    /**
     * These names must match the strings from packedKind, because the solver identifies kinds by
     * them.
     */
    private ArrayList<String> packedShrinkOrder() {
        ArrayList<String> order = new ArrayList<>();
        order.add("Notifs");
        order.add("Status");
        order.add("Carrier");
        order.add("Chip");
        order.add("Clock");
        return order;
    }

    /**
     * Appending the band index keeps names unique, for example Status0 and Status1 for two status
     * rows.
     */
    private String packedName(UnlockedLayoutBand band, int index) {
        return packedKind(band.kind) + index;
    }

    /**
     * Any kind not listed, including null, maps to Clock.
     */
    private String packedKind(StatusBarLayoutSolver.LayoutItemKind kind) {
        if (kind == StatusBarLayoutSolver.LayoutItemKind.NOTIFICATIONS) {
            return "Notifs";
        }
        if (kind == StatusBarLayoutSolver.LayoutItemKind.STATUS) {
            return "Status";
        }
        if (kind == StatusBarLayoutSolver.LayoutItemKind.CHIP) {
            return "Chip";
        }
        if (kind == StatusBarLayoutSolver.LayoutItemKind.CARRIER) {
            return "Carrier";
        }
        return "Clock";
    }

    /**
     * Null or unknown positions map to LEFT.
     */
    private PackedStatusBarLayoutSolver.Position packedPosition(StatusBarLayoutSolver.LayoutPosition position) {
        if (position == StatusBarLayoutSolver.LayoutPosition.RIGHT) {
            return PackedStatusBarLayoutSolver.Position.RIGHT;
        }
        if (position == StatusBarLayoutSolver.LayoutPosition.MIDDLE) {
            return PackedStatusBarLayoutSolver.Position.MIDDLE;
        }
        return PackedStatusBarLayoutSolver.Position.LEFT;
    }

    /**
     * Only a RIGHT middle side gives a RIGHT fallback; everything else falls back LEFT.
     */
    private PackedStatusBarLayoutSolver.Fallback packedFallback(UnlockedLayoutBand band) {
        if (band.middleSide == StatusBarLayoutSolver.AnchorSide.RIGHT) {
            return PackedStatusBarLayoutSolver.Fallback.RIGHT;
        }
        return PackedStatusBarLayoutSolver.Fallback.LEFT;
    }

    /**
     * A split clock half anchors on its own region's side. An unsplit left-positioned band uses
     * RIGHT and a right-positioned band uses LEFT. A middle band uses its middle side.
     */
    private StatusBarLayoutSolver.AnchorSide packedAnchorSide(UnlockedLayoutBand band) {
        if (band.splitRegion == StatusBarLayoutSolver.SplitRegion.LEFT) {
            return StatusBarLayoutSolver.AnchorSide.LEFT;
        }
        if (band.splitRegion == StatusBarLayoutSolver.SplitRegion.RIGHT) {
            return StatusBarLayoutSolver.AnchorSide.RIGHT;
        }
        if (band.position == StatusBarLayoutSolver.LayoutPosition.LEFT) {
            return StatusBarLayoutSolver.AnchorSide.RIGHT;
        }
        if (band.position == StatusBarLayoutSolver.LayoutPosition.RIGHT) {
            return StatusBarLayoutSolver.AnchorSide.LEFT;
        }
        return band.middleSide;
    }

    /**
     * For an unsplit middle band the clip side is the opposite of its middle side; every other
     * band clips on its anchor side.
     */
    private StatusBarLayoutSolver.AnchorSide packedContinuousClipSide(UnlockedLayoutBand band) {
        if (band.position == StatusBarLayoutSolver.LayoutPosition.MIDDLE
                && band.splitRegion == StatusBarLayoutSolver.SplitRegion.NONE) {
            return band.middleSide == StatusBarLayoutSolver.AnchorSide.RIGHT
                    ? StatusBarLayoutSolver.AnchorSide.LEFT
                    : StatusBarLayoutSolver.AnchorSide.RIGHT;
        }
        return packedAnchorSide(band);
    }

    /**
     * AOD scenes, null scenes and null settings never show the clock band.
     */
    private boolean clockEnabledForScene(SbtSettings settings, SceneKey sceneKey) {
        if (settings == null || sceneKey == null) {
            return false;
        }
        if (sceneKey.isUnlocked()) {
            return settings.clockEnabledUnlocked;
        }
        if (sceneKey.isLockscreen()) {
            return settings.clockEnabledLockscreen;
        }
        return false;
    }

    /**
     * Builds the carrier text layout for the lockscreen only. The vertical frame falls back from
     * the carrier view to the clock view to the whole root. The baseline comes from the view, or a
     * centered text baseline when none is reported. The scaled offset is subtracted, so a positive
     * offset moves the text up.
     */
    private ClockLayout carrierLayout(
            View root,
            CollectedIcons icons,
            SbtSettings settings,
            SceneKey sceneKey,
            LayoutEdges edges,
            StatusBarLayoutSolver.Bounds middleCutout,
            ClockLayout clockLayout,
            int statusbarHeight
    ) {
        if (root == null
                || icons == null
                || icons.carrierView == null
                || settings == null
                || sceneKey == null
                || !sceneKey.isLockscreen()
                || !settings.layoutCarrierEnabledLockscreen) {
            return null;
        }
        StatusBarLayoutSolver.Bounds relativeBounds =
                ViewGeometry.boundsRelativeTo(root, icons.carrierView);
        if (relativeBounds == null) {
            relativeBounds = ViewGeometry.boundsRelativeTo(root, icons.clockView);
        }
        if (relativeBounds == null || relativeBounds.height <= 0) {
            relativeBounds = new StatusBarLayoutSolver.Bounds(0, 0, Math.max(0, root.getWidth()), Math.max(1, root.getHeight()));
        }
        int carrierHeight = icons.carrierView.getHeight() > 0
                ? icons.carrierView.getHeight()
                : icons.carrierView.getMeasuredHeight();
        int carrierBaseline = icons.carrierView.getBaseline() > 0
                ? icons.carrierView.getBaseline()
                : ClockLayout.centeredTextBaseline(
                icons.carrierView,
                carrierHeight > 0 ? carrierHeight : relativeBounds.height);
        int carrierOffset = textOffsetScaler.scale(settings.layoutCarrierVerticalOffsetPx, icons.carrierView);
        int carrierY = relativeBounds.top + carrierBaseline - carrierOffset;
        StatusBarLayoutSolver.LayoutPosition position =
                positionFor(settings.layoutCarrierPosition);
        StatusBarLayoutSolver.AnchorSide middleSide =
                sideFor(settings.layoutCarrierMiddleSide);
        int maxWidth = carrierMaxWidth(root, settings, edges, middleCutout, sceneKey, position, middleSide, clockLayout, statusbarHeight);
        return ClockLayout.simpleText(icons.carrierView, position, carrierY, maxWidth);
    }

    /**
     * Width the carrier may use on its anchored side. A right-anchored carrier runs from the
     * cutout's right edge, or the left edge, to the right edge. A left-anchored carrier runs from
     * the left edge to the cutout's left edge, or the right edge. Example: edges 40..1040 and a
     * cutout at 490 with width 100 give 450 either way.
     */
    private int carrierMaxWidth(
            View root,
            SbtSettings settings,
            LayoutEdges edges,
            StatusBarLayoutSolver.Bounds middleCutout,
            SceneKey sceneKey,
            StatusBarLayoutSolver.LayoutPosition carrierPosition,
            StatusBarLayoutSolver.AnchorSide carrierSide,
            ClockLayout clockLayout,
            int statusbarHeight
    ) {
        // With no width, no edges or an empty range the carrier is left unlimited.
        int rootWidth = root != null ? root.getWidth() : 0;
        if (rootWidth <= 0 || edges == null) {
            return Integer.MAX_VALUE;
        }
        int left = Math.max(0, edges.left());
        int right = Math.min(rootWidth, edges.right());
        if (right <= left) {
            return Integer.MAX_VALUE;
        }
        boolean rightAnchored = carrierPosition == StatusBarLayoutSolver.LayoutPosition.RIGHT
                || (carrierPosition == StatusBarLayoutSolver.LayoutPosition.MIDDLE
                && carrierSide == StatusBarLayoutSolver.AnchorSide.RIGHT);
        // The cutout only counts when its left edge lies strictly inside the edge range.
        boolean overlapsCutout = middleCutout != null
                && middleCutout.width > 0
                && middleCutout.left > left
                && middleCutout.left < right;
        if (rightAnchored) {
            int available = Math.max(1, right - (overlapsCutout
                    ? Math.min(right, middleCutout.left + middleCutout.width)
                    : left));
            return carrierMaxWidthWithClockReserve(
                    available,
                    settings,
                    sceneKey,
                    carrierPosition,
                    carrierSide,
                    clockLayout,
                    StatusBarLayoutSolver.AnchorSide.RIGHT,
                    statusbarHeight
            );
        }
        int available = Math.max(1, (overlapsCutout ? Math.max(left, middleCutout.left) : right) - left);
        return carrierMaxWidthWithClockReserve(
                available,
                settings,
                sceneKey,
                carrierPosition,
                carrierSide,
                clockLayout,
                StatusBarLayoutSolver.AnchorSide.LEFT,
                statusbarHeight
        );
    }

    /**
     * Subtracts from the available width what shares the carrier's side: a notification dot
     * reserve, plus the clock width and padding when the clock sits on that side. Example: 450
     * available, no dot, clock 120 and padding 8 leave 322. The result is at least 1.
     */
    private int carrierMaxWidthWithClockReserve(
            int availableWidth,
            SbtSettings settings,
            SceneKey sceneKey,
            StatusBarLayoutSolver.LayoutPosition carrierPosition,
            StatusBarLayoutSolver.AnchorSide carrierSide,
            ClockLayout clockLayout,
            StatusBarLayoutSolver.AnchorSide measuredSide,
            int statusbarHeight
    ) {
        if (availableWidth <= 0 || settings == null) {
            return Math.max(1, availableWidth);
        }
        if (!occupiesSide(carrierPosition, carrierSide, measuredSide)) {
            return Math.max(1, availableWidth);
        }
        int reservedWidth = notificationDotReserveForSide(
                settings,
                sceneKey,
                measuredSide,
                statusbarHeight);
        if (clockLayout != null
                && clockLayout.width() > 0
                && occupiesSide(
                positionFor(clockPosition(settings, sceneKey)),
                sideFor(clockMiddleSide(settings, sceneKey)),
                measuredSide)) {
            reservedWidth += clockLayout.width() + Math.max(0, settings.layoutItemPaddingPx);
        }
        return Math.max(1, availableWidth - reservedWidth);
    }

    /**
     * On the lockscreen with notifications shown as icons or a dot, the first notification row on
     * the measured side reserves 75% of the notification icon height plus padding. Example: height
     * 80 and 50 steps give 40 px, 30 px overhang, and 38 with padding 8. Only one row is counted.
     */
    private int notificationDotReserveForSide(
            SbtSettings settings,
            SceneKey sceneKey,
            StatusBarLayoutSolver.AnchorSide measuredSide,
            int statusbarHeight
    ) {
        if (settings == null
                || sceneKey == null
                || !sceneKey.isLockscreen()
                || !settings.layoutNotifEnabledLockscreen
                || (sceneKey.notificationDisplayStyle() != NotificationDisplayStyle.ICONS
                && sceneKey.notificationDisplayStyle() != NotificationDisplayStyle.DOT)) {
            return 0;
        }
        int count = notificationCountForScene(settings, sceneKey);
        if (count <= 0) {
            return 0;
        }
        String[] positions = notificationPositionsForScene(settings, sceneKey);
        String[] sides = notificationMiddleSidesForScene(settings, sceneKey);
        for (int i = 0; i < count; i++) {
            StatusBarLayoutSolver.LayoutPosition position =
                    positionFor(stringAt(positions, i, settings.layoutNotifPosition));
            StatusBarLayoutSolver.AnchorSide side =
                    sideFor(stringAt(sides, i, settings.layoutNotifMiddleSide));
            if (occupiesSide(position, side, measuredSide)) {
                int size = Math.max(1, iconHeightPx(statusbarHeight, notificationIconHeightSteps(settings, sceneKey)));
                int collisionOverhang = Math.max(1, Math.round(size * 0.75f));
                return collisionOverhang + Math.max(0, settings.layoutItemPaddingPx);
            }
        }
        return 0;
    }

    /**
     * Fixed left and right positions occupy their own side; a middle position occupies its middle
     * side.
     */
    private boolean occupiesSide(
            StatusBarLayoutSolver.LayoutPosition position,
            StatusBarLayoutSolver.AnchorSide side,
            StatusBarLayoutSolver.AnchorSide measuredSide
    ) {
        if (position == StatusBarLayoutSolver.LayoutPosition.LEFT) {
            return measuredSide == StatusBarLayoutSolver.AnchorSide.LEFT;
        }
        if (position == StatusBarLayoutSolver.LayoutPosition.RIGHT) {
            return measuredSide == StatusBarLayoutSolver.AnchorSide.RIGHT;
        }
        return side == measuredSide;
    }

    /**
     * Lockscreen is checked before AOD. Any other scene, including null, uses the unlocked count,
     * which has no separate enable flag here.
     */
    private int statusCountForScene(SbtSettings settings, SceneKey sceneKey) {
        if (sceneKey != null && sceneKey.isLockscreen()) {
            return settings.layoutStatusEnabledLockscreen ? settings.layoutStatusLockCount : 0;
        }
        if (sceneKey != null && sceneKey.isAod()) {
            return settings.layoutStatusEnabledAod ? settings.layoutStatusAodCount : 0;
        }
        return settings.layoutStatusUnlockedCount;
    }

    /**
     * On the lockscreen, NONE and CARDS styles show no rows and DOT shows at most one. In AOD, DOT
     * shows one, and ICONS, or UNKNOWN when the capability check allows, uses the AOD count. Any
     * other AOD style shows none. Unlocked and null scenes use the unlocked count.
     */
    private int notificationCountForScene(SbtSettings settings, SceneKey sceneKey) {
        if (sceneKey != null && sceneKey.isLockscreen()) {
            NotificationDisplayStyle style = sceneKey.notificationDisplayStyle();
            if (style == NotificationDisplayStyle.NONE || style == NotificationDisplayStyle.CARDS) {
                return 0;
            }
            if (style == NotificationDisplayStyle.DOT) {
                return settings.layoutNotifEnabledLockscreen ? 1 : 0;
            }
            return settings.layoutNotifEnabledLockscreen ? settings.layoutNotifLockCount : 0;
        }
        if (sceneKey != null && sceneKey.isAod()) {
            NotificationDisplayStyle style = sceneKey.notificationDisplayStyle();
            if (style == NotificationDisplayStyle.DOT) {
                return settings.layoutNotifEnabledAod ? 1 : 0;
            }
            if (style == NotificationDisplayStyle.ICONS
                    || (style == NotificationDisplayStyle.UNKNOWN
                    && SystemUiCapabilities.supportsExperimentalGenericAodStatusbarRoot(settings))) {
                return settings.layoutNotifEnabledAod ? settings.layoutNotifAodCount : 0;
            }
            return 0;
        }
        return settings.layoutNotifUnlockedCount;
    }

    /**
     * True only for lockscreen or AOD scenes whose notification style is DOT.
     */
    private boolean isDotNotificationScene(SceneKey sceneKey) {
        return sceneKey != null
                && (sceneKey.isLockscreen() || sceneKey.isAod())
                && sceneKey.notificationDisplayStyle() == NotificationDisplayStyle.DOT;
    }

    /**
     * Keeps non-null placements whose key the unread tracker reports as unread; an empty input
     * list is returned as is, and null becomes a new empty list.
     */
    private ArrayList<SnapshotPlacement> unreadNotificationPlacements(
            ArrayList<SnapshotPlacement> placements
    ) {
        if (placements == null || placements.isEmpty()) {
            return placements != null ? placements : new ArrayList<>();
        }
        ArrayList<SnapshotPlacement> unread = new ArrayList<>(placements.size());
        for (SnapshotPlacement placement : placements) {
            if (placement != null && NotificationUnreadTracker.isUnread(placement.key)) {
                unread.add(placement);
            }
        }
        return unread;
    }

    /**
     * This and the five selectors below pick per-scene arrays the same way: lockscreen first, then
     * AOD, then the unlocked setting for any other or null scene.
     */
    private String[] statusPositionsForScene(SbtSettings settings, SceneKey sceneKey) {
        if (sceneKey != null && sceneKey.isLockscreen()) {
            return settings.layoutStatusLockPositions;
        }
        if (sceneKey != null && sceneKey.isAod()) {
            return settings.layoutStatusAodPositions;
        }
        return settings.layoutStatusPositions;
    }

    private String[] statusMiddleSidesForScene(SbtSettings settings, SceneKey sceneKey) {
        if (sceneKey != null && sceneKey.isLockscreen()) {
            return settings.layoutStatusLockMiddleSides;
        }
        if (sceneKey != null && sceneKey.isAod()) {
            return settings.layoutStatusAodMiddleSides;
        }
        return settings.layoutStatusMiddleSides;
    }

    private int[] statusVerticalOffsetsForScene(SbtSettings settings, SceneKey sceneKey) {
        if (sceneKey != null && sceneKey.isLockscreen()) {
            return settings.layoutStatusLockVerticalOffsetsPx;
        }
        if (sceneKey != null && sceneKey.isAod()) {
            return settings.layoutStatusAodVerticalOffsetsPx;
        }
        return settings.layoutStatusVerticalOffsetsPx;
    }

    private String[] notificationPositionsForScene(SbtSettings settings, SceneKey sceneKey) {
        if (sceneKey != null && sceneKey.isLockscreen()) {
            return settings.layoutNotifLockPositions;
        }
        if (sceneKey != null && sceneKey.isAod()) {
            return settings.layoutNotifAodPositions;
        }
        return settings.layoutNotifPositions;
    }

    private String[] notificationMiddleSidesForScene(SbtSettings settings, SceneKey sceneKey) {
        if (sceneKey != null && sceneKey.isLockscreen()) {
            return settings.layoutNotifLockMiddleSides;
        }
        if (sceneKey != null && sceneKey.isAod()) {
            return settings.layoutNotifAodMiddleSides;
        }
        return settings.layoutNotifMiddleSides;
    }

    private int[] notificationVerticalOffsetsForScene(SbtSettings settings, SceneKey sceneKey) {
        if (sceneKey != null && sceneKey.isLockscreen()) {
            return settings.layoutNotifLockVerticalOffsetsPx;
        }
        if (sceneKey != null && sceneKey.isAod()) {
            return settings.layoutNotifAodVerticalOffsetsPx;
        }
        return settings.layoutNotifVerticalOffsetsPx;
    }

    /**
     * A band holding exactly one overflow-dot placement is treated as a fixed dot and is not made
     * an icon group.
     */
    private boolean isFixedDotBand(UnlockedLayoutBand band) {
        return band != null
                && band.rawPlacements != null
                && band.rawPlacements.size() == 1
                && band.rawPlacements.get(0).overflowDot;
    }

    /**
     * Only the vertical span matters, so left and width are 0. It prefers the notification icons'
     * span; otherwise it takes the status icon container's top with the notification icon height,
     * not the chip height.
     */
    private StatusBarLayoutSolver.Bounds chipBaselineBounds(
            View root,
            RootAnchors anchors,
            SbtSettings settings,
            SceneKey sceneKey,
            int statusbarHeight,
            StatusBarLayoutSolver.Bounds notificationAnchor
    ) {
        if (sceneKey == null || !sceneKey.isUnlocked() || settings == null) {
            return null;
        }
        if (notificationAnchor != null && notificationAnchor.height > 0) {
            return new StatusBarLayoutSolver.Bounds(
                    0,
                    notificationAnchor.top,
                    0,
                    notificationAnchor.height);
        }
        StatusBarLayoutSolver.Bounds baselineRaw =
                statusIconContainerBounds(root, anchors);
        if (baselineRaw != null && baselineRaw.top >= 0) {
            int chipHeight = iconHeightPx(statusbarHeight,
                    notificationIconHeightSteps(settings, sceneKey));
            return new StatusBarLayoutSolver.Bounds(0, baselineRaw.top, 0, chipHeight);
        }
        return null;
    }

    /**
     * Union of all placements with positive size; null when none qualifies.
     */
    private StatusBarLayoutSolver.Bounds placementBounds(
            ArrayList<SnapshotPlacement> placements
    ) {
        if (placements == null || placements.isEmpty()) {
            return null;
        }
        StatusBarLayoutSolver.Bounds result = null;
        for (SnapshotPlacement placement : placements) {
            StatusBarLayoutSolver.Bounds bounds =
                    placement != null ? placement.bounds : null;
            if (bounds == null || bounds.width <= 0 || bounds.height <= 0) {
                continue;
            }
            result = result == null ? bounds : result.union(bounds);
        }
        return result;
    }

    /**
     * Top of a row in a 0..100 space measured from the top, with the row sitting on the bottom and
     * raised by its offset. Example: 60 height steps and 10 offset steps give 30; negative heights
     * count as 0.
     */
    private int logicalRowTop(int heightSteps, int verticalOffsetSteps) {
        return 100 - Math.max(0, heightSteps) - verticalOffsetSteps;
    }

    /**
     * Returns the same list when there is nothing to shift; otherwise it copies every placement
     * with its top moved up by offsetPx and all other fields kept.
     */
    private ArrayList<SnapshotPlacement> offsetPlacements(
            ArrayList<SnapshotPlacement> placements,
            int offsetPx
    ) {
        if (placements == null || placements.isEmpty() || offsetPx == 0) {
            return placements;
        }
        ArrayList<SnapshotPlacement> result = new ArrayList<>();
        for (SnapshotPlacement placement : placements) {
            StatusBarLayoutSolver.Bounds bounds = placement.bounds;
            result.add(new SnapshotPlacement(
                    placement.source,
                    new StatusBarLayoutSolver.Bounds(
                            bounds.left,
                            bounds.top - offsetPx,
                            bounds.width,
                            bounds.height
                    ),
                    placement.key,
                    placement.signal,
                    placement.overflowDot,
                    placement.overflowDotColor,
                    placement.heldSignal,
                    placement.contentBounds,
                    placement.sourceOffsetX,
                    placement.sourceRenderBounds
            ));
        }
        return result;
    }

    /**
     * Moves each placement so its content bottom lands on the baseline bottom. Example: a baseline
     * at top 10 with height 40 ends at 50, and content at top 4 with height 30 gives top 16, so
     * the content spans 20..50. Placements without bounds or with zero content height are dropped.
     */
    private ArrayList<SnapshotPlacement> bottomAlignPlacements(
            ArrayList<SnapshotPlacement> placements,
            StatusBarLayoutSolver.Bounds baseline
    ) {
        if (placements == null || placements.isEmpty() || baseline == null) {
            return placements;
        }
        int baselineBottom = baseline.top + baseline.height;
        ArrayList<SnapshotPlacement> result = new ArrayList<>();
        for (SnapshotPlacement placement : placements) {
            StatusBarLayoutSolver.Bounds bounds = placement != null ? placement.bounds : null;
            StatusBarLayoutSolver.Bounds collision = relativeCollisionBounds(placement);
            if (bounds == null || collision == null || collision.height <= 0) {
                continue;
            }
            int top = baselineBottom - collision.top - collision.height;
            result.add(new SnapshotPlacement(
                    placement.source,
                    new StatusBarLayoutSolver.Bounds(
                            bounds.left,
                            top,
                            bounds.width,
                            bounds.height
                    ),
                    placement.key,
                    placement.signal,
                    placement.overflowDot,
                    placement.overflowDotColor,
                    placement.heldSignal,
                    placement.contentBounds,
                    placement.sourceOffsetX,
                    placement.sourceRenderBounds
            ));
        }
        return result;
    }

    /**
     * Content bounds relative to the placement when they have positive height, otherwise the whole
     * placement.
     */
    private StatusBarLayoutSolver.Bounds relativeCollisionBounds(SnapshotPlacement placement) {
        if (placement == null || placement.bounds == null) {
            return null;
        }
        StatusBarLayoutSolver.Bounds content = placement.contentBounds;
        if (content != null && content.width >= 0 && content.height > 0) {
            return content;
        }
        return new StatusBarLayoutSolver.Bounds(
                0,
                0,
                placement.bounds.width,
                placement.bounds.height);
    }

    /**
     * Scales each chip so its content height equals height, keeping the content bottom in place.
     * Example: bounds 100x50 at top 0, content top 5 and height 40, target 30: scale 0.75 gives
     * 75x38, scaled content top 4 and height 30 ending at 34, and top 45 - 34 = 11.
     */
    private ArrayList<SnapshotPlacement> scaleChipPlacementsToHeight(
            ArrayList<SnapshotPlacement> placements,
            int height
    ) {
        if (placements == null || placements.isEmpty() || height <= 0) {
            return placements;
        }
        ArrayList<SnapshotPlacement> result = new ArrayList<>();
        for (SnapshotPlacement placement : placements) {
            StatusBarLayoutSolver.Bounds bounds =
                    placement != null ? placement.bounds : null;
            if (bounds == null || bounds.height <= 0) {
                continue;
            }
            // Without content bounds the whole placement is used, so the entire chip is scaled to
            // height.
            StatusBarLayoutSolver.Bounds usable =
                    usableContentBounds(placement);
            float scale = height / (float) usable.height;
            int scaledWidth = Math.max(1, Math.round(bounds.width * scale));
            int scaledHeight = Math.max(1, Math.round(bounds.height * scale));
            StatusBarLayoutSolver.Bounds scaledContent =
                    scaleBounds(placement.contentBounds, scale);
            int contentBottom = bounds.top + usable.top + usable.height;
            int scaledContentBottom = scaledContent != null
                    ? scaledContent.top + scaledContent.height
                    : scaledHeight;
            int top = contentBottom - scaledContentBottom;
            result.add(new SnapshotPlacement(
                    placement.source,
                    new StatusBarLayoutSolver.Bounds(
                            bounds.left,
                            top,
                            scaledWidth,
                            scaledHeight
                    ),
                    placement.key,
                    placement.signal,
                    placement.overflowDot,
                    placement.overflowDotColor,
                    placement.heldSignal,
                    scaledContent,
                    Math.round(placement.sourceOffsetX * scale),
                    bounds
            ));
        }
        return result;
    }

    private StatusBarLayoutSolver.Bounds usableContentBounds(SnapshotPlacement placement) {
        StatusBarLayoutSolver.Bounds raw = placement != null ? placement.bounds : null;
        StatusBarLayoutSolver.Bounds content =
                placement != null ? placement.contentBounds : null;
        if (content != null && content.height > 0 && content.width >= 0) {
            return content;
        }
        return new StatusBarLayoutSolver.Bounds(
                0,
                0,
                Math.max(1, raw != null ? raw.width : 1),
                Math.max(1, raw != null ? raw.height : 1));
    }

    /**
     * Resizes icons to height while keeping their bottom edge; width follows the aspect ratio.
     * Example: 30x40 at top 10 with target 48 gives 36x48 at top 2. Content bounds and the source
     * offset scale by the same ratio.
     */
    private ArrayList<SnapshotPlacement> resizePlacementsToHeight(
            ArrayList<SnapshotPlacement> placements,
            int height
    ) {
        if (placements == null || placements.isEmpty() || height <= 0) {
            return placements;
        }
        ArrayList<SnapshotPlacement> result = new ArrayList<>();
        for (SnapshotPlacement placement : placements) {
            StatusBarLayoutSolver.Bounds bounds =
                    placement != null ? placement.bounds : null;
            if (bounds == null || bounds.height <= 0) {
                continue;
            }
            // The charging battery chip keeps a fixed aspect instead of its measured one.
            int width = isChargingBatteryChipPlacement(placement)
                    ? chargingBatteryChipWidth(height)
                    : Math.max(1, Math.round((float) bounds.width * height / bounds.height));
            int bottom = bounds.top + bounds.height;
            StatusBarLayoutSolver.Bounds resizedBounds = new StatusBarLayoutSolver.Bounds(
                            bounds.left,
                            bottom - height,
                            width,
                            height
                    );
            result.add(new SnapshotPlacement(
                    placement.source,
                    resizedBounds,
                    placement.key,
                    placement.signal,
                    placement.overflowDot,
                    placement.overflowDotColor,
                    placement.heldSignal,
                    scaleBounds(placement.contentBounds, bounds, resizedBounds),
                    Math.round((float) placement.sourceOffsetX * height / bounds.height),
                    sourceRenderBoundsForResize(placement)
            ));
        }
        return result;
    }

    private boolean isChargingBatteryChipPlacement(SnapshotPlacement placement) {
        return placement != null
                && "statusbartweak:charging_battery_chip".equals(placement.key);
    }

    /**
     * Width is 2.7 times the height. Example: height 48 gives round(129.6) = 130.
     */
    private int chargingBatteryChipWidth(int height) {
        int safeHeight = Math.max(1, height);
        return Math.max(1, Math.round(safeHeight * 2.7f));
    }

    /**
     * Keeps existing render bounds. VIEW snapshots otherwise get their pre-resize bounds; other
     * modes get null.
     */
    private StatusBarLayoutSolver.Bounds sourceRenderBoundsForResize(SnapshotPlacement placement) {
        if (placement == null || placement.source == null || placement.bounds == null) {
            return placement != null ? placement.sourceRenderBounds : null;
        }
        if (placement.sourceRenderBounds != null) {
            return placement.sourceRenderBounds;
        }
        return placement.source.mode() == SnapshotMode.VIEW ? placement.bounds : null;
    }

    /**
     * Scales all four values by one factor; width may become 0 but height stays at least 1. A null
     * input or a non-positive scale gives null.
     */
    private StatusBarLayoutSolver.Bounds scaleBounds(
            StatusBarLayoutSolver.Bounds bounds,
            float scale
    ) {
        if (bounds == null || scale <= 0f) {
            return null;
        }
        return new StatusBarLayoutSolver.Bounds(
                Math.round(bounds.left * scale),
                Math.round(bounds.top * scale),
                Math.max(0, Math.round(bounds.width * scale)),
                Math.max(1, Math.round(bounds.height * scale))
        );
    }

    /**
     * Scales by the ratio of two heights; both width and height stay at least 1.
     */
    private StatusBarLayoutSolver.Bounds scaleBounds(
            StatusBarLayoutSolver.Bounds bounds,
            StatusBarLayoutSolver.Bounds from,
            StatusBarLayoutSolver.Bounds to
    ) {
        if (bounds == null || from == null || to == null || from.height <= 0) {
            return null;
        }
        float scale = to.height / (float) from.height;
        return new StatusBarLayoutSolver.Bounds(
                Math.round(bounds.left * scale),
                Math.round(bounds.top * scale),
                Math.max(1, Math.round(bounds.width * scale)),
                Math.max(1, Math.round(bounds.height * scale))
        );
    }

    /**
     * Steps are hundredths of the statusbar height and may be negative. Example: 10 steps at
     * height 80 give 8 px; zero steps or an unknown height give 0.
     */
    private int stepsToPx(int steps, int statusbarHeight) {
        if (steps == 0 || statusbarHeight <= 0) {
            return 0;
        }
        return Math.round(steps * (float) statusbarHeight / 100f);
    }

    /**
     * Both inputs are clamped to at least 1, so 0 steps still gives 1% of the height. Example: 60
     * steps at height 80 give 48.
     */
    private int iconHeightPx(int statusbarHeight, int steps) {
        int safeHeight = Math.max(1, statusbarHeight);
        int safeSteps = Math.max(1, steps);
        return Math.max(1, Math.round(safeHeight * (float) safeSteps / 100f));
    }

    /**
     * Per-scene icon height steps, chosen like the other selectors: lockscreen, then AOD, then
     * unlocked.
     */
    private int statusIconHeightSteps(SbtSettings settings, SceneKey sceneKey) {
        if (sceneKey != null && sceneKey.isLockscreen()) {
            return settings.layoutStatusLockIconHeightSteps;
        }
        if (sceneKey != null && sceneKey.isAod()) {
            return settings.layoutStatusAodIconHeightSteps;
        }
        return settings.layoutStatusIconHeightSteps;
    }

    private int notificationIconHeightSteps(SbtSettings settings, SceneKey sceneKey) {
        if (sceneKey != null && sceneKey.isLockscreen()) {
            return settings.layoutNotifLockIconHeightSteps;
        }
        if (sceneKey != null && sceneKey.isAod()) {
            return settings.layoutNotifAodIconHeightSteps;
        }
        return settings.layoutNotifIconHeightSteps;
    }

    /**
     * Resolves the height in order: stored height, live source bottom, cached AOD height, AOD
     * anchor bottom, root height. In AOD the first live value is cached per root and never written
     * to the shared store; outside AOD live and anchor values are stored for later calls. solve
     * passes the AOD content anchor here.
     */
    private int statusbarHeight(
            View root,
            RootAnchors anchors,
            SceneKey sceneKey,
            StatusBarLayoutSolver.Bounds aodStatusAnchor
    ) {
        int stored = StatusbarHeightStore.get(root);
        if (stored > 0) {
            return stored;
        }
        StatusBarLayoutSolver.Bounds source =
                StatusbarHeightSource.bounds(root, sceneKey, anchors);
        if (source != null && source.top >= 0 && source.height > 0) {
            // The bottom edge, top plus height, is used, so a source starting below the top yields
            // a taller bar.
            int live = Math.max(1, source.top + source.height);
            if (sceneKey != null && sceneKey.isAod() && root != null) {
                Integer cached = aodInitialStatusbarHeightByRoot.get(root);
                if (cached != null && cached > 0) {
                    return cached;
                }
                aodInitialStatusbarHeightByRoot.put(root, live);
                return live;
            }
            StatusbarHeightStore.put(root, live);
            return live;
        }
        if (sceneKey != null && sceneKey.isAod() && root != null) {
            Integer cached = aodInitialStatusbarHeightByRoot.get(root);
            if (cached != null && cached > 0) {
                return cached;
            }
        }
        if (aodStatusAnchor != null
                && aodStatusAnchor.top >= 0
                && aodStatusAnchor.height > 0) {
            int anchorHeight = Math.max(1, aodStatusAnchor.top + aodStatusAnchor.height);
            if (sceneKey != null && sceneKey.isAod()) {
                return anchorHeight;
            }
            StatusbarHeightStore.put(root, anchorHeight);
            return anchorHeight;
        }
        return Math.max(1, root != null ? root.getHeight() : 1);
    }

    /**
     * Uses the status icons view when it has height, otherwise the union of status icons and
     * battery.
     */
    private StatusBarLayoutSolver.Bounds statusIconContainerBounds(View root, RootAnchors anchors) {
        if (root == null || anchors == null) {
            return null;
        }
        StatusBarLayoutSolver.Bounds direct =
                ViewGeometry.boundsRelativeTo(root, anchors.statusIcons);
        if (direct != null && direct.height > 0) {
            return direct;
        }
        return statusUnion(root, anchors);
    }

    /**
     * Aligns each placement's full bounds, not its content, to the baseline bottom; a null
     * baseline leaves the list unchanged.
     */
    private ArrayList<SnapshotPlacement> bottomAlignAodPlacements(
            ArrayList<SnapshotPlacement> placements,
            StatusBarLayoutSolver.Bounds baseline
    ) {
        if (placements == null || placements.isEmpty() || baseline == null) {
            return placements;
        }
        int baselineBottom = baseline.top + baseline.height;
        ArrayList<SnapshotPlacement> result = new ArrayList<>();
        for (SnapshotPlacement placement : placements) {
            StatusBarLayoutSolver.Bounds bounds = placement.bounds;
            if (bounds == null) {
                continue;
            }
            int top = baselineBottom - bounds.height;
            result.add(new SnapshotPlacement(
                    placement.source,
                    new StatusBarLayoutSolver.Bounds(bounds.left, top, bounds.width, bounds.height),
                    placement.key,
                    placement.signal,
                    placement.overflowDot,
                    placement.overflowDotColor,
                    placement.heldSignal,
                    placement.contentBounds,
                    placement.sourceOffsetX,
                    placement.sourceRenderBounds
            ));
        }
        return result;
    }

    /**
     * AOD notifications sit on the notification container's bottom. When it is missing or flat
     * they use the statusbar bounds instead, and with both missing the list is returned unchanged.
     */
    private ArrayList<SnapshotPlacement> alignAodNotificationPlacements(
            ArrayList<SnapshotPlacement> placements,
            StatusBarLayoutSolver.Bounds container,
            StatusBarLayoutSolver.Bounds statusbarBounds
    ) {
        if (placements == null || placements.isEmpty()) {
            return placements;
        }
        if (container == null || container.height <= 0) {
            return bottomAlignAodPlacements(placements, statusbarBounds);
        }
        ArrayList<SnapshotPlacement> result = new ArrayList<>();
        int baselineBottom = container.top + container.height;
        for (SnapshotPlacement placement : placements) {
            StatusBarLayoutSolver.Bounds bounds = placement.bounds;
            if (bounds == null) {
                continue;
            }
            int top = baselineBottom - bounds.height;
            result.add(new SnapshotPlacement(
                    placement.source,
                    new StatusBarLayoutSolver.Bounds(bounds.left, top, bounds.width, bounds.height),
                    placement.key,
                    placement.signal,
                    placement.overflowDot,
                    placement.overflowDotColor,
                    placement.heldSignal,
                    placement.contentBounds,
                    placement.sourceOffsetX,
                    placement.sourceRenderBounds
            ));
        }
        return result;
    }

    /**
     * Only the first middle band in item order is considered. When it is a clock that can split
     * around the cutout into at least two parts, it is replaced in place by fixed LEFT and RIGHT
     * halves. Inserting RIGHT first and then LEFT at the same index leaves LEFT before RIGHT.
     */
    private void splitClockIfNeeded(
            View root,
            ArrayList<UnlockedLayoutBand> bands,
            ArrayList<StatusBarLayoutSolver.LayoutItemKind> order,
            StatusBarLayoutSolver.Bounds middleCutout,
            SbtSettings settings,
            SceneKey sceneKey
    ) {
        if (root == null || middleCutout == null || bands == null || settings == null) {
            return;
        }
        ArrayList<UnlockedLayoutBand> middle = bandsForPosition(
                bands,
                StatusBarLayoutSolver.LayoutPosition.MIDDLE,
                order);
        if (middle.isEmpty()) {
            return;
        }
        UnlockedLayoutBand band = middle.get(0);
        if (band.kind != StatusBarLayoutSolver.LayoutItemKind.CLOCK
                || band.clockLayout == null
                || !band.clockLayout.canSplitAroundCutout(root.getWidth(), middleCutout)) {
            return;
        }
        ArrayList<ClockLayout> parts = band.clockLayout.splitAroundCutout(
                root.getWidth(),
                middleCutout,
                clockMiddleAutoNearestSide(settings, sceneKey),
                band.middleSide);
        if (parts.size() < 2) {
            return;
        }
        int index = bands.indexOf(band);
        if (index >= 0) {
            bands.remove(index);
            bands.add(index, UnlockedLayoutBand.fixedClock(
                    band.host,
                    parts.get(1),
                    StatusBarLayoutSolver.SplitRegion.RIGHT,
                    band.middleSide));
            bands.add(index, UnlockedLayoutBand.fixedClock(
                    band.host,
                    parts.get(0),
                    StatusBarLayoutSolver.SplitRegion.LEFT,
                    band.middleSide));
        }
    }

    /**
     * Collects unsplit bands at a position grouped by kind in the given order; within a kind, list
     * order is kept. Kinds missing from the order are left out.
     */
    private ArrayList<UnlockedLayoutBand> bandsForPosition(
            ArrayList<UnlockedLayoutBand> bands,
            StatusBarLayoutSolver.LayoutPosition position,
            ArrayList<StatusBarLayoutSolver.LayoutItemKind> order
    ) {
        ArrayList<UnlockedLayoutBand> result = new ArrayList<>();
        for (StatusBarLayoutSolver.LayoutItemKind kind : order) {
            for (UnlockedLayoutBand band : bands) {
                if (band.kind == kind
                        && band.position == position
                        && band.splitRegion == StatusBarLayoutSolver.SplitRegion.NONE) {
                    result.add(band);
                }
            }
        }
        return result;
    }

    /**
     * AOD edges come from the AOD statusbar, but a remembered non-AOD left edge for the same root
     * width wins; with neither they collapse to (0, 0). Elsewhere edges are the padding settings,
     * optionally widened by stock insets. Unlocked scenes with chip sources snap the left edge to
     * the remembered one when within 8 px.
     */
    private LayoutEdges layoutEdges(
            View root,
            SbtSettings settings,
            RootAnchors anchors,
            CollectedIcons icons,
            SceneKey sceneKey,
            StatusBarLayoutSolver.Bounds aodStatusAnchor
    ) {
        int width = root != null ? root.getWidth() : 0;
        if (sceneKey != null && sceneKey.isAod()) {
            LayoutEdges aodEdges = aodBurnInEdges(root, settings, sceneKey, width, aodStatusAnchor);
            LayoutEdges rootEdges = stableAodEdges(width, aodEdges);
            if (rootEdges != null) {
                return rootEdges;
            }
            return aodEdges != null ? aodEdges : new LayoutEdges(0, 0);
        }
        StockInsets stockInsets = stockInsets(root, width, anchors);
        int left = settings.layoutPaddingLeftPx;
        int right = width - settings.layoutPaddingRightPx;
        if (settings.layoutPaddingLeftAddStock) {
            left += stockInsets.left;
        }
        if (settings.layoutPaddingRightAddStock) {
            right -= stockInsets.right;
        }
        if (sceneKey != null
                && sceneKey.isUnlocked()
                && hasStatusChipSources(icons)) {
            LayoutEdges recentEdges = recentNonAodEdgesByRootWidth.get(width);
            if (isReusableUnlockedEdge(left, recentEdges)) {
                left = recentEdges.left();
            }
        }
        LayoutEdges edges = new LayoutEdges(left, right);
        // Every non-AOD result is remembered for later AOD and chip-scene calls at this width.
        rememberNonAodEdges(width, sceneKey, edges);
        return edges;
    }

    /**
     * True when either chip views or chip metrics are present and non-empty.
     */
    private boolean hasStatusChipSources(CollectedIcons icons) {
        return icons != null
                && ((icons.statusChips != null && !icons.statusChips.isEmpty())
                || (icons.statusChipMetrics != null && !icons.statusChipMetrics.isEmpty()));
    }

    /**
     * Reuse needs a non-empty remembered range and a left edge within 8 px. Example: resolved 44
     * and remembered 40 reuse 40; 50 does not.
     */
    private boolean isReusableUnlockedEdge(int resolvedLeft, LayoutEdges rootEdges) {
        if (rootEdges == null || rootEdges.right() <= rootEdges.left()) {
            return false;
        }
        return Math.abs(resolvedLeft - rootEdges.left()) <= 8;
    }

    /**
     * Takes the remembered left edge and the AOD right edge, clamped into left+1..width. Example:
     * width 1080, remembered (40, 1040) and AOD (60, 1000) give (40, 1000); without AOD edges the
     * remembered right is used.
     */
    private LayoutEdges stableAodEdges(int width, LayoutEdges edges) {
        if (width <= 0) {
            return edges;
        }
        LayoutEdges recentEdges = recentNonAodEdgesByRootWidth.get(width);
        if (recentEdges == null
                || recentEdges.left() < 0
                || recentEdges.left() >= width) {
            return edges;
        }
        int right = edges != null ? edges.right() : recentEdges.right();
        right = Math.max(recentEdges.left() + 1, Math.min(width, right));
        return new LayoutEdges(recentEdges.left(), right);
    }

    /**
     * Only non-empty edges from known non-AOD scenes are kept; the fifth width added evicts the
     * one inserted first.
     */
    private void rememberNonAodEdges(int width, SceneKey sceneKey, LayoutEdges edges) {
        if (width <= 0
                || sceneKey == null
                || sceneKey.isAod()
                || edges == null
                || edges.right() <= edges.left()) {
            return;
        }
        recentNonAodEdgesByRootWidth.put(width, edges);
        while (recentNonAodEdgesByRootWidth.size() > 4) {
            Integer oldest = recentNonAodEdgesByRootWidth.keySet().iterator().next();
            recentNonAodEdgesByRootWidth.remove(oldest);
        }
    }

    /**
     * Horizontal extent of the padded AOD statusbar; null when it cannot be built.
     */
    private LayoutEdges aodBurnInEdges(
            View root,
            SbtSettings settings,
            SceneKey sceneKey,
            int width,
            StatusBarLayoutSolver.Bounds aodStatusAnchor
    ) {
        if (root == null || settings == null || width <= 0) {
            return null;
        }
        StatusBarLayoutSolver.Bounds aodNotificationContainer = aodNotificationBounds(root, sceneKey);
        StatusBarLayoutSolver.Bounds aodStatusbar = aodStatusbarBounds(
                root,
                settings,
                aodNotificationContainer,
                aodStatusAnchor
        );
        if (aodStatusbar == null) {
            return null;
        }
        return new LayoutEdges(aodStatusbar.left, aodStatusbar.left + aodStatusbar.width);
    }

    /**
     * Spans from the notification container's left, or 0, to the status anchor's right, or the
     * root width, inset by the padding settings. Height is the lower of the two bottoms, and top
     * is 0. Example: container left 60, anchor right 1040, padding 16 and 16 give 76..1024.
     */
    private StatusBarLayoutSolver.Bounds aodStatusbarBounds(
            View root,
            SbtSettings settings,
            StatusBarLayoutSolver.Bounds notificationContainer,
            StatusBarLayoutSolver.Bounds statusAnchor
    ) {
        if (root == null || settings == null || root.getWidth() <= 0) {
            return null;
        }
        boolean hasNotification = isUsableAodAnchor(notificationContainer);
        boolean hasStatus = isUsableAodAnchor(statusAnchor);
        if (!hasNotification && !hasStatus) {
            return null;
        }
        int statusbarLeft = hasNotification ? notificationContainer.left : 0;
        int statusbarRight = hasStatus
                ? statusAnchor.left + statusAnchor.width
                : root.getWidth();
        int left = statusbarLeft + settings.layoutPaddingLeftPx;
        int right = statusbarRight - settings.layoutPaddingRightPx;
        int notificationBottom = hasNotification
                ? notificationContainer.top + notificationContainer.height
                : 0;
        int statusBottom = hasStatus
                ? statusAnchor.top + statusAnchor.height
                : 0;
        int height = Math.max(notificationBottom, statusBottom);
        if (right <= left || height <= 0) {
            return null;
        }
        return new StatusBarLayoutSolver.Bounds(left, 0, right - left, height);
    }

    /**
     * Prefers the live moving status bounds when plausible, adjusted against the stored bounds;
     * otherwise uses the stored bounds when plausible, else null.
     */
    private StatusBarLayoutSolver.Bounds aodStatusAnchorBounds(
            View root,
            RootAnchors anchors,
            SceneKey sceneKey
    ) {
        if (root == null || root.getWidth() <= 0) {
            return null;
        }
        StatusBarLayoutSolver.Bounds notificationContainer = aodNotificationBounds(root, sceneKey);
        StatusBarLayoutSolver.Bounds liveBounds =
                AodLiveStatusbarSource.movingBoundsForRoot(root);
        StatusBarLayoutSolver.Bounds syntheticBounds =
                AodStatusbarSourceStore.statusBoundsForRoot(root,
                        aodNotificationContainer(root, sceneKey));
        if (isPlausibleAodStatusAnchor(root, liveBounds, notificationContainer)) {
            return adjustedAodStatusAnchorBounds(root, liveBounds, syntheticBounds);
        }
        if (isPlausibleAodStatusAnchor(root, syntheticBounds, notificationContainer)) {
            return syntheticBounds;
        }
        return null;
    }

    /**
     * Live icon content bounds when usable, otherwise the given fallback, which may be null.
     */
    private StatusBarLayoutSolver.Bounds aodStatusContentBounds(
            View root,
            StatusBarLayoutSolver.Bounds fallback
    ) {
        StatusBarLayoutSolver.Bounds content =
                AodLiveStatusbarSource.movingIconContentBoundsForRoot(root);
        return isUsableAodAnchor(content) ? content : fallback;
    }

    /**
     * Corrects the live right edge by the inset between stored and live bounds. A fresh inset is
     * kept only within 8 px; otherwise the root's earlier inset is reused. Example: live left 900
     * and width 140 with stored right 1046 give inset 6 and width 146.
     */
    private StatusBarLayoutSolver.Bounds adjustedAodStatusAnchorBounds(
            View root,
            StatusBarLayoutSolver.Bounds bounds,
            StatusBarLayoutSolver.Bounds storedBounds
    ) {
        if (root == null || bounds == null) {
            return bounds;
        }
        Integer inset = aodStatusRightInsetByRoot.get(root);
        if (isUsableAodAnchor(storedBounds)) {
            int rawRight = bounds.left + bounds.width;
            int storedRight = storedBounds.left + storedBounds.width;
            int measuredInset = storedRight - rawRight;
            if (Math.abs(measuredInset) <= 8) {
                inset = measuredInset;
                aodStatusRightInsetByRoot.put(root, inset);
            }
        }
        if (inset == null || inset == 0) {
            return bounds;
        }
        int width = bounds.width + inset;
        if (width <= 0) {
            return bounds;
        }
        return new StatusBarLayoutSolver.Bounds(
                bounds.left,
                bounds.top,
                width,
                bounds.height);
    }

    /**
     * CARDS scenes have no AOD notification container bounds.
     */
    private StatusBarLayoutSolver.Bounds aodNotificationBounds(View root, SceneKey sceneKey) {
        if (sceneKey != null
                && sceneKey.notificationDisplayStyle() == NotificationDisplayStyle.CARDS) {
            return null;
        }
        return LockscreenCardsNotificationIconSourceStore
                .sourceContainerBoundsForAodIconsRoot(root);
    }

    /**
     * CARDS scenes read the lockscreen cards container; other styles read the AOD icons container.
     */
    private ViewGroup aodNotificationContainer(View root, SceneKey sceneKey) {
        if (sceneKey != null
                && sceneKey.notificationDisplayStyle() == NotificationDisplayStyle.CARDS) {
            return LockscreenCardsNotificationIconSourceStore
                    .sourceContainerForRoot(root);
        }
        return LockscreenCardsNotificationIconSourceStore
                .sourceContainerForAodIconsRoot(root);
    }

    /**
     * A status anchor is plausible when it has positive size and lies fully inside the root.
     */
    private boolean isPlausibleAodStatusAnchor(
            View root,
            StatusBarLayoutSolver.Bounds statusAnchor,
            StatusBarLayoutSolver.Bounds notificationContainer
    ) {
        if (root == null || !isUsableAodAnchor(statusAnchor)) {
            return false;
        }
        int right = statusAnchor.left + statusAnchor.width;
        int bottom = statusAnchor.top + statusAnchor.height;
        if (statusAnchor.left < 0
                || right > root.getWidth()
                || statusAnchor.top < 0
                || bottom > root.getHeight()) {
            return false;
        }
        // The status anchor must start to the right of a usable notification container.
        return !isUsableAodAnchor(notificationContainer)
                || statusAnchor.left >= notificationContainer.left + notificationContainer.width;
    }

    private boolean isUsableAodAnchor(StatusBarLayoutSolver.Bounds bounds) {
        return bounds != null && bounds.width > 0 && bounds.height > 0;
    }

    /**
     * Stock insets take the first usable candidate. Left comes from the clock view, clock
     * container, notification root, then root padding. Right comes from the status icons and
     * battery union, end content padding, status root padding, then root padding.
     */
    private StockInsets stockInsets(View root, int width, RootAnchors anchors) {
        int left = firstUsableInset(
                width,
                leftInset(root, anchors != null ? anchors.clockView : null),
                leftInset(root, anchors != null ? anchors.clockContainer : null),
                leftInset(root, anchors != null ? anchors.notificationRoot : null),
                root != null ? root.getPaddingLeft() : 0);
        int right = firstUsableInset(
                width,
                rightInset(width, statusUnion(root, anchors)),
                rightPadding(anchors != null ? anchors.statusEndContent : null),
                rightPadding(anchors != null ? anchors.statusRoot : null),
                root != null ? root.getPaddingRight() : 0);
        return new StockInsets(left, right);
    }

    /**
     * A candidate is usable when positive and at most a quarter of the width. Example: width 1080
     * allows 270, so candidates null, 300 and 24 give 24; none usable gives 0.
     */
    private int firstUsableInset(int width, Integer... values) {
        int maxUseful = Math.max(0, width / 4);
        if (values == null) {
            return 0;
        }
        for (Integer value : values) {
            if (value != null && value > 0 && value <= maxUseful) {
                return value;
            }
        }
        return 0;
    }

    /**
     * Left offset of a view within the root; null when it cannot be measured or has no width.
     */
    private Integer leftInset(View root, View view) {
        StatusBarLayoutSolver.Bounds bounds = ViewGeometry.boundsRelativeTo(root, view);
        return bounds == null || bounds.width <= 0 ? null : bounds.left;
    }

    /**
     * Distance from the bounds' right edge to the root's right edge; null for missing or
     * zero-width bounds.
     */
    private Integer rightInset(int width, StatusBarLayoutSolver.Bounds bounds) {
        return bounds == null || bounds.width <= 0 ? null : width - (bounds.left + bounds.width);
    }

    /**
     * Null for a missing view, so firstUsableInset skips it.
     */
    private Integer rightPadding(View view) {
        return view != null ? view.getPaddingRight() : null;
    }

    /**
     * Union of the status icons and battery bounds, or whichever one exists.
     */
    private StatusBarLayoutSolver.Bounds statusUnion(View root, RootAnchors anchors) {
        if (root == null || anchors == null) {
            return null;
        }
        StatusBarLayoutSolver.Bounds first = ViewGeometry.boundsRelativeTo(root, anchors.statusIcons);
        StatusBarLayoutSolver.Bounds second = ViewGeometry.boundsRelativeTo(root, anchors.battery);
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return first.union(second);
    }

    /**
     * Merges split clock parts into one placement whose bounds are their union. Rows are moved
     * from part space into union space. Example: parts at left 100 and 700 give a union starting
     * at 100, so a row at x 0 in the second part lands at 600. Source, description, color and text
     * size come from the first part.
     */
    static ClockPlacement mergeClockPlacements(ArrayList<ClockPlacement> placements) {
        if (placements == null || placements.isEmpty()) {
            return null;
        }
        ClockPlacement first = placements.get(0);
        StatusBarLayoutSolver.Bounds union = null;
        for (ClockPlacement placement : placements) {
            if (placement == null || placement.bounds == null) {
                continue;
            }
            union = union == null ? placement.bounds : union.union(placement.bounds);
        }
        // With no bounds among the parts the first placement is returned unchanged.
        if (union == null) {
            return first;
        }
        ArrayList<ClockRow> rows = new ArrayList<>();
        for (ClockPlacement placement : placements) {
            if (placement == null || placement.rows == null || placement.bounds == null) {
                continue;
            }
            for (ClockRow row : placement.rows) {
                rows.add(new ClockRow(
                        row.text,
                        placement.bounds.left + row.x - union.left,
                        placement.bounds.top + row.y - union.top,
                        row.width,
                        row.height,
                        row.clipLeft,
                        row.rowIndex,
                        row.segment,
                        row.logicalTopSteps,
                        row.logicalHeightSteps
                ));
            }
        }
        return new ClockPlacement(
                first.source,
                first.contentDescription,
                rows,
                union,
                first.textColorOverride,
                first.textSizePx
        );
    }

    /**
     * Widens the rect by gapPx on both sides, keeping its top and height. Example: 500..580 with
     * gap 10 becomes left 490, width 100. A negative gap narrows it, never below width 0.
     */
    static StatusBarLayoutSolver.Bounds cutoutBounds(Rect rect, int gapPx) {
        if (rect == null) {
            return null;
        }
        int left = rect.left - gapPx;
        int right = rect.right + gapPx;
        return new StatusBarLayoutSolver.Bounds(left, rect.top, Math.max(0, right - left), rect.height());
    }

    /**
     * Same widening, but the band starts at top 0 and is at least as tall as the root.
     */
    private static StatusBarLayoutSolver.Bounds aodCutoutBounds(
            View root,
            Rect rect,
            int gapPx
    ) {
        StatusBarLayoutSolver.Bounds raw = cutoutBounds(rect, gapPx);
        if (raw == null || root == null) {
            return raw;
        }
        return new StatusBarLayoutSolver.Bounds(
                raw.left,
                0,
                raw.width,
                Math.max(root.getHeight(), raw.height));
    }

    /**
     * Null or unknown values fall back to LEFT; matching is exact and case-sensitive.
     */
    static StatusBarLayoutSolver.LayoutPosition positionFor(String value) {
        if ("right".equals(value)) {
            return StatusBarLayoutSolver.LayoutPosition.RIGHT;
        }
        if ("middle".equals(value)) {
            return StatusBarLayoutSolver.LayoutPosition.MIDDLE;
        }
        return StatusBarLayoutSolver.LayoutPosition.LEFT;
    }

    /**
     * Only the exact string right gives RIGHT; anything else, including null, gives LEFT.
     */
    static StatusBarLayoutSolver.AnchorSide sideFor(String value) {
        if ("right".equals(value)) {
            return StatusBarLayoutSolver.AnchorSide.RIGHT;
        }
        return StatusBarLayoutSolver.AnchorSide.LEFT;
    }

    /**
     * Lockscreen uses its own setting; every other scene, AOD included, uses the unlocked one.
     */
    static String clockPosition(SbtSettings settings, SceneKey sceneKey) {
        return sceneKey != null && sceneKey.isLockscreen()
                ? settings.clockLockPosition
                : settings.clockPosition;
    }

    static String clockMiddleSide(SbtSettings settings, SceneKey sceneKey) {
        return sceneKey != null && sceneKey.isLockscreen()
                ? settings.clockLockMiddleSide
                : settings.clockMiddleCutoutSide;
    }

    static boolean clockMiddleAutoNearestSide(SbtSettings settings, SceneKey sceneKey) {
        return sceneKey != null && sceneKey.isLockscreen()
                ? settings.clockLockMiddleAutoNearestSide
                : settings.clockMiddleAutoNearestSide;
    }

    /**
     * Parses the comma-separated order, trimming pieces and dropping unknown or repeated names.
     * CARRIER is put first when missing, and other missing kinds are appended. Example: clock,
     * status,foo,clock gives CARRIER, CLOCK, STATUS, CHIP, NOTIFICATIONS.
     */
    private ArrayList<StatusBarLayoutSolver.LayoutItemKind> orderedKinds(String value) {
        ArrayList<StatusBarLayoutSolver.LayoutItemKind> result = new ArrayList<>();
        if (value != null) {
            String[] pieces = value.split(",");
            for (String piece : pieces) {
                StatusBarLayoutSolver.LayoutItemKind kind =
                        kindFor(piece != null ? piece.trim() : "");
                if (kind != null && !result.contains(kind)) {
                    result.add(kind);
                }
            }
        }
        if (!result.contains(StatusBarLayoutSolver.LayoutItemKind.CARRIER)) {
            result.add(0, StatusBarLayoutSolver.LayoutItemKind.CARRIER);
        }
        addKindIfMissing(result, StatusBarLayoutSolver.LayoutItemKind.CLOCK);
        addKindIfMissing(result, StatusBarLayoutSolver.LayoutItemKind.CHIP);
        addKindIfMissing(result, StatusBarLayoutSolver.LayoutItemKind.STATUS);
        addKindIfMissing(result, StatusBarLayoutSolver.LayoutItemKind.NOTIFICATIONS);
        return result;
    }

    private void addKindIfMissing(
            ArrayList<StatusBarLayoutSolver.LayoutItemKind> result,
            StatusBarLayoutSolver.LayoutItemKind kind
    ) {
        if (!result.contains(kind)) {
            result.add(kind);
        }
    }

    /**
     * Exact lowercase names only; anything else gives null and is skipped by orderedKinds.
     */
    private StatusBarLayoutSolver.LayoutItemKind kindFor(String value) {
        if ("carrier".equals(value)) {
            return StatusBarLayoutSolver.LayoutItemKind.CARRIER;
        }
        if ("clock".equals(value)) {
            return StatusBarLayoutSolver.LayoutItemKind.CLOCK;
        }
        if ("chip".equals(value)) {
            return StatusBarLayoutSolver.LayoutItemKind.CHIP;
        }
        if ("notifications".equals(value)) {
            return StatusBarLayoutSolver.LayoutItemKind.NOTIFICATIONS;
        }
        if ("status".equals(value)) {
            return StatusBarLayoutSolver.LayoutItemKind.STATUS;
        }
        return null;
    }

    /**
     * Left and right x of the usable horizontal range in root coordinates.
     */
    private record LayoutEdges(int left, int right) {
    }

    /**
     * Left and right stock inset widths in pixels, each 0 when no candidate qualified.
     */
    private record StockInsets(int left, int right) {
    }

}
