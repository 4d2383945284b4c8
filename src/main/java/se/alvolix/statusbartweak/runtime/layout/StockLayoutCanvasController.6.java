package se.alvolix.statusbartweak.runtime.layout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import se.alvolix.statusbartweak.runtime.features.RuntimeContext;
import se.alvolix.statusbartweak.runtime.mode.NotificationDisplayStyle;
import se.alvolix.statusbartweak.runtime.mode.SceneKey;
import se.alvolix.statusbartweak.runtime.render.DebugBoundsOverlayController;
import se.alvolix.statusbartweak.runtime.render.OwnedIconHostManager;
import se.alvolix.statusbartweak.runtime.render.UnlockedIconSnapshotRenderController;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

/**
 * Tracks stock SystemUI views this layer hides or reshapes and the hosts it adds; every per-view
 * map is weak so detached views drop out without explicit cleanup.
 */
final class StockLayoutCanvasController {
    private final RuntimeContext runtimeContext;
    private final UnlockedIconSnapshotRenderController unlockedIconRenderController;
    /**
     * Holds the visibility and alpha a view had before it was first hidden, so restoreView can put
     * it back exactly.
     */
    private final Map<View, HiddenViewState> hiddenViewStates = new WeakHashMap<>();
    private final Map<View, Integer> debugOverlaySignatures = new WeakHashMap<>();
    private final Map<View, Integer> aodNotificationWidgetSteadyWidths = new WeakHashMap<>();
    private final Map<View, Integer> aodNotificationIconOnlyAreaSteadyLefts = new WeakHashMap<>();
    private final Map<View, Integer> originalAodNotificationWidgetLayoutWidths = new WeakHashMap<>();
    private final Set<View> confirmedAodPluginViews = Collections.newSetFromMap(new WeakHashMap<>());
    private final Map<View, Float> aodPluginVisualAlphaByView = new WeakHashMap<>();
    private final Set<View> trackedStatusChipSources = Collections.newSetFromMap(new WeakHashMap<>());
    private final Map<View, Integer> aodBeforeDrawSignatureByRoot = new WeakHashMap<>();
    private final Set<View> trackedUnlockedStockSurfaces = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> trackedLockedStatusBarIconSurfaces = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> knownAodNotificationIconOnlyAreas = Collections.newSetFromMap(new WeakHashMap<>());
    private final Map<View, UnlockedHosts> unlockedHostsByRoot = new WeakHashMap<>();
    private final OwnedIconHostManager ownedIconHostManager = new OwnedIconHostManager();
    private final DebugBoundsOverlayController debugBoundsOverlayController =
        new DebugBoundsOverlayController();
    private final LockscreenCardsNotificationRowFilter lockscreenCardsNotificationRowFilter =
        new LockscreenCardsNotificationRowFilter();

    /**
     * Bumped whenever a remembered AOD plugin alpha changes; the per-root before-draw signatures
     * are cleared at the same time so the next draw recomputes.
     */
    private int aodVisualAlphaGeneration;
    /**
     * Nonzero while this class is writing alpha to a hidden view, so those writes are not mistaken
     * for the plugin's own fade and captured.
     */
    private int ownHiddenViewAlphaWriteDepth;

    private static final class HiddenViewState {
        final int visibility;
        final float alpha;

        HiddenViewState(int visibility, float alpha) {
            this.visibility = visibility;
            this.alpha = alpha;
        }
    }

    /**
     * A draw-only pass may skip relayout only for unlocked or lockscreen scenes with no pending
     * layout, no row ownership, an existing direct unlocked host, a layout plan and unchanged root
     * geometry.
     */
    private boolean canSkipStableDrawOnlyApply(View root, SceneKey activeScene, boolean mayOwnRows) {
        if (root == null || activeScene == null) {
            return false;
        }

        if (!activeScene.isUnlocked() && !activeScene.isLockscreen()) {
            return false;
        }

        if (root.isLayoutRequested() || mayOwnRows) {
            return false;
        }

        if (!hasDirectUnlockedLayoutHost(root)) {
            return false;
        }

        if (!unlockedIconRenderController.hasLayoutPlan(root)) {
            return false;
        }

        if (isKnownRootGeometryChanged(root)) {
            return false;
        }

        // On lockscreen the checks above are enough; unlocked additionally needs at least one
        // attached tracked stock surface under this root, otherwise the full pass has to find and
        // hide them first.
        return !activeScene.isUnlocked() || hasTrackedUnlockedStockSurfaces(root);
    }

    private void hideTrackedUnlockedStockSurfaces(View sourceRoot) {
        if (sourceRoot == null || trackedUnlockedStockSurfaces.isEmpty()) {
            return;
        }

        // Stale entries are collected and removed after the loop because removing from a set while
        // iterating it would throw.
        ArrayDeque<View> stale = new ArrayDeque<>();
        for (View tracked : trackedUnlockedStockSurfaces) {
            if (tracked == null || !tracked.isAttachedToWindow()) {
                stale.add(tracked);
                continue;
            }

            // Views under another root stay tracked; they are neither hidden nor dropped here.
            if (!isDescendantOf(tracked, sourceRoot)) {
                continue;
            }

            // A view that has become one of the owned hosts must never be hidden, so it is dropped
            // from tracking.
            if (ownedIconHostManager.isOwnedHost(tracked)) {
                stale.add(tracked);
                continue;
            }

            if (isTrackableStatusChipSurface(tracked)) {
                hideStatusChipSurface(sourceRoot, tracked);
                continue;
            }

            if (shouldHideNonChipView(tracked)) {
                hideView(tracked, true);
            } else {
                // A surface that no longer needs hiding gets its saved state back before it is
                // forgotten, so it does not stay invisible.
                restoreView(tracked);
                stale.add(tracked);
            }
        }
        removeStaleViews(trackedUnlockedStockSurfaces, stale);
    }

    private void applyLayoutOffRoot(
            View root,
            SbtSettings settings,
            boolean debugRevealContentContainers,
            SceneKey activeScene
    ) {
        // The debug overlay is still refreshed while layout is off, so the visualizers keep
        // working without the custom layout.
        if (debugRevealContentContainers) {
            applyDebugOverlayIfNeeded(root, false, settings, false, false, activeScene);
        } else {
            removeDebugOverlay(root);
        }

        // Skips the tree cleanup when nothing was hidden, tracked or added to this root.
        if (isLayoutOffCleanupNoOp(root)) {
            return;
        }

        cleanupLayoutOffRoot(root, activeScene);
    }

    private boolean isLayoutOffCleanupNoOp(View root) {
        return hiddenViewStates.isEmpty()
            && trackedStatusChipSources.isEmpty()
            && trackedUnlockedStockSurfaces.isEmpty()
            && trackedLockedStatusBarIconSurfaces.isEmpty()
            && !lockscreenCardsNotificationRowFilter.hasHiddenRows()
            && !unlockedHostsByRoot.containsKey(root)
            && !hasDirectOwnedLayoutHost(root);
    }

    /**
     * True when any host this layer may add, unlocked, lockscreen or AOD cards, is a direct child
     * of the root.
     */
    private boolean hasDirectOwnedLayoutHost(View root) {
        if (!(root instanceof ViewGroup)) {
            return false;
        }

        ViewGroup group = (ViewGroup) root;
        return findDirectOwnedHost(group, "statusbartweak.unlocked.status.host") != null
            || findDirectOwnedHost(group, "statusbartweak.unlocked.notification.host") != null
            || findDirectOwnedHost(group, "statusbartweak.unlocked.clock.host") != null
            || findDirectOwnedHost(group, "statusbartweak.unlocked.carrier.host") != null
            || findDirectOwnedHost(group, "statusbartweak.unlocked.chip.host") != null
            || findDirectOwnedHost(
            group,
            "statusbartweak.lockscreen.cards.notification.host"
        ) != null
            || findDirectOwnedHost(
            group,
            "statusbartweak.aod.cards.notification.host"
        ) != null;
    }

    /**
     * Only the five unlocked hosts count here; the cards notification hosts do not enable the
     * draw-only shortcut.
     */
    private boolean hasDirectUnlockedLayoutHost(View root) {
        if (!(root instanceof ViewGroup)) {
            return false;
        }

        ViewGroup group = (ViewGroup) root;
        return findDirectOwnedHost(group, "statusbartweak.unlocked.status.host") != null
            || findDirectOwnedHost(group, "statusbartweak.unlocked.notification.host") != null
            || findDirectOwnedHost(group, "statusbartweak.unlocked.clock.host") != null
            || findDirectOwnedHost(group, "statusbartweak.unlocked.carrier.host") != null
            || findDirectOwnedHost(group, "statusbartweak.unlocked.chip.host") != null;
    }

    private boolean hasLockscreenCardsNotificationHost(View root) {
        return root instanceof ViewGroup
            && findDirectOwnedHost(
            (ViewGroup) root,
            "statusbartweak.lockscreen.cards.notification.host"
        ) != null;
    }

    private void applyDebugOverlay(
            View root,
            boolean debugRevealContentContainers,
            SbtSettings settings,
            boolean forceRebuild,
            SceneKey activeScene
    ) {
        if (!debugBoundsOverlayController.hasEnabledVisualizer(
            debugRevealContentContainers,
            settings,
            forceRebuild
        )) {
            debugBoundsOverlayController.remove(root);
            return;
        }

        debugBoundsOverlayController.apply(
            root,
            debugRevealContentContainers,
            settings,
            forceRebuild,
            activeScene
        );
    }

    private void applyDebugOverlayIfNeeded(
            View root,
            boolean cutoutUnavailable,
            SbtSettings settings,
            boolean forceRebuild,
            boolean rootChanged,
            SceneKey activeScene
    ) {
        // The signature folds in scene, root size and visualizer toggles, so the overlay is
        // rebuilt only when one of them changes or a rebuild is forced.
        int signature = debugOverlaySignature(root, cutoutUnavailable, settings, rootChanged, activeScene);
        Integer previousSignature = debugOverlaySignatures.get(root);
        if (!forceRebuild
            && previousSignature != null
            && previousSignature.intValue() == signature) {
            return;
        }

        debugOverlaySignatures.put(root, signature);
        // cutoutUnavailable and rootChanged are passed in the debugRevealContentContainers and
        // forceRebuild slots of applyDebugOverlay.
        applyDebugOverlay(root, cutoutUnavailable, settings, rootChanged, activeScene);
    }

    private int debugOverlaySignature(
            View root,
            boolean cutoutUnavailable,
            SbtSettings settings,
            boolean rootChanged,
            SceneKey activeScene
    ) {
        // Standard 17/31 hash combining; collisions only cost a skipped rebuild until some input
        // changes again.
        int result = 17;
        result = 31 * result + (cutoutUnavailable ? 1 : 0);
        result = 31 * result + (activeScene != null ? activeScene.hashCode() : 0);
        result = 31 * result + (root != null ? root.getWidth() : 0);
        result = 31 * result + (root != null ? root.getHeight() : 0);
        if (settings != null) {
            result = 31 * result + (settings.debugVisualizeCameraCutout ? 1 : 0);
            result = 31 * result + (settings.debugVisualizeNotificationContainer ? 1 : 0);
            result = 31 * result + (settings.debugVisualizeStatusContainer ? 1 : 0);
            result = 31 * result + (settings.debugVisualizeClockContainer ? 1 : 0);
            result = 31 * result + (settings.debugVisualizeChipContainer ? 1 : 0);
            result = 31 * result + (settings.debugVisualizeAodStockContainers ? 1 : 0);
        }
        return 31 * result + debugBoundsOverlayController.sourceSignature(
            root,
            cutoutUnavailable,
            settings,
            rootChanged,
            activeScene
        );
    }

    /**
     * The cached signature goes with the overlay, so the next apply always rebuilds.
     */
    private void removeDebugOverlay(View root) {
        debugOverlaySignatures.remove(root);
        debugBoundsOverlayController.remove(root);
    }

    private void restoreTransientUnlockedSources() {
        if (hiddenViewStates.isEmpty()) {
            return;
        }

        // Iterates over a copy of the keys because restoreView can change hiddenViewStates while
        // the loop runs.
        ArrayDeque<View> pendingRestore = new ArrayDeque<>(hiddenViewStates.keySet());
        while (!pendingRestore.isEmpty()) {
            View source = pendingRestore.removeFirst();
            if (forgetInactiveTrackedStatusChip(source)) {
                continue;
            }

            // Confirmed AOD plugin views and locked status bar icon surfaces stay hidden across
            // this restore; only transient unlocked sources come back.
            if (confirmedAodPluginViews.contains(source)
                || trackedLockedStatusBarIconSurfaces.contains(source)) {
                continue;
            }

            restoreView(source);
        }
    }

    private void hideTrackedStatusChipSources(View sourceRoot) {
        if (trackedStatusChipSources.isEmpty()) {
            return;
        }

        ArrayDeque<View> stale = new ArrayDeque<>();
        for (View tracked : trackedStatusChipSources) {
            if (tracked == null || !tracked.isAttachedToWindow()) {
                stale.add(tracked);
                continue;
            }

            // Unlike the unlocked surface pass, a chip under another root is dropped from tracking
            // here.
            if (!isDescendantOf(tracked, sourceRoot)
                || ownedIconHostManager.isOwnedHost(tracked)) {
                stale.add(tracked);
                continue;
            }

            boolean trackableChip = isTrackableStatusChipSurface(tracked);
            // A view no longer recognised as a chip still stays hidden if it was tracked as a
            // hidden chip source for this root.
            boolean hiddenSource = !trackableChip && isTrackedHiddenStatusChipSource(sourceRoot, tracked);
            if (trackableChip || hiddenSource) {
                hideStatusChipSurface(sourceRoot, tracked);
            } else {
                forgetTrackedStatusChipState(tracked);
                stale.add(tracked);
            }
        }
        removeStaleViews(trackedStatusChipSources, stale);
    }

    private void trackAndHideStatusChipSources(View sourceRoot) {
        walkTree(sourceRoot, view -> {
            if (!isTrackableStatusChipSurface(view)) {
                return;
            }

            trackedStatusChipSources.add(view);
            // Chips are also added to the unlocked stock surface set so
            // hasTrackedUnlockedStockSurfaces lets the draw-only shortcut apply.
            trackedUnlockedStockSurfaces.add(view);
            hideStatusChipSurface(sourceRoot, view);
        });
    }

    private void hideUnlockedShadeShelfIconSurfaces(View root) {
        if (root == null) {
            return;
        }

        // The full tree walk runs only when the tracked pass saw no cards notification icon
        // surface, which keeps repeated passes cheap.
        if (hideTrackedUnlockedShadeShelfIconSurfaces(root)) {
            return;
        }

        walkTree(root, view -> {
            if (!isUnlockedShadeShelfIconSurface(view)) {
                return;
            }

            trackedUnlockedStockSurfaces.add(view);
            hideView(view, false);
        });
    }

    private boolean hideTrackedUnlockedShadeShelfIconSurfaces(View root) {
        if (trackedUnlockedStockSurfaces.isEmpty()) {
            return false;
        }

        ArrayDeque<View> stale = new ArrayDeque<>();
        boolean sawCardsNotificationIconSurface = false;
        for (View tracked : trackedUnlockedStockSurfaces) {
            if (tracked == null || !tracked.isAttachedToWindow()) {
                stale.add(tracked);
                continue;
            }

            if (!isDescendantOf(tracked, root) || !isUnlockedShadeShelfIconSurface(tracked)) {
                continue;
            }

            // Only icon surfaces count; a tracked shelf background alone still forces a full walk.
            sawCardsNotificationIconSurface |= isCardsNotificationIconSurface(tracked);
            hideView(tracked, false);
        }
        removeStaleViews(trackedUnlockedStockSurfaces, stale);
        return sawCardsNotificationIconSurface;
    }

    private boolean isUnlockedShadeShelfIconSurface(View view) {
        return isCardsNotificationIconSurface(view)
            || isCardsNotificationShelfBackgroundSurface(view);
    }

    private boolean hasTrackedUnlockedStockSurfaces(View root) {
        if (trackedUnlockedStockSurfaces.isEmpty()) {
            return false;
        }

        for (View tracked : trackedUnlockedStockSurfaces) {
            if (tracked != null && tracked.isAttachedToWindow() && isDescendantOf(tracked, root)) {
                return true;
            }
        }
        return false;
    }

    private void hideConfirmedAodPluginViews() {
        if (confirmedAodPluginViews.isEmpty()) {
            return;
        }

        ArrayDeque<View> stale = new ArrayDeque<>();
        for (View view : confirmedAodPluginViews) {
            if (view == null || !view.isAttachedToWindow()) {
                stale.add(view);
                continue;
            }

            // Views whose layout must be kept get alpha 0 while staying VISIBLE; the rest are set
            // to GONE.
            hideView(view, keepConfirmedAodPluginViewLaidOut(view));
        }
        removeStaleAodPluginViews(stale);
    }

    private boolean hasVisibleConfirmedAodPluginView() {
        if (confirmedAodPluginViews.isEmpty()) {
            return false;
        }

        for (View view : confirmedAodPluginViews) {
            if (view == null || !view.isAttachedToWindow()) {
                continue;
            }

            int expectedVisibility = keepConfirmedAodPluginViewLaidOut(view)
                ? View.VISIBLE
                : View.GONE;
            // Any drift from the hidden state, in visibility or non-zero alpha, means the plugin
            // showed the view again and it must be hidden once more.
            if (view.getVisibility() != expectedVisibility || view.getAlpha() != 0f) {
                return true;
            }
        }
        return false;
    }

    private boolean shouldCaptureAodVisualAlpha(View view) {
        SceneKey activeScene = runtimeContext.getModeStateRepository().getActiveScene();
        // Captures only outside this class's own alpha writes, in AOD with layout enabled, for
        // views tied to a confirmed plugin view.
        return ownHiddenViewAlphaWriteDepth <= 0
            && activeScene != null
            && activeScene.isAod()
            && runtimeContext.getModeStateRepository().isLayoutEnabled()
            && isRelatedToConfirmedAodPluginView(view);
    }

    private void rememberAodPluginVisualAlpha(View view, float alpha) {
        if (view == null || Float.isNaN(alpha)) {
            return;
        }

        float clamped = clampAlpha(alpha);
        Float previous = aodPluginVisualAlphaByView.put(view, clamped);
        // Only a real change bumps the generation, so setting the same alpha again does not cause
        // extra redraws.
        if (previous == null || previous != clamped) {
            aodVisualAlphaGeneration++;
            aodBeforeDrawSignatureByRoot.clear();
        }
        View root = view.getRootView();
        if (root != null && root.isAttachedToWindow()) {
            root.invalidate();
        }
    }

    private void rememberAodPluginVisualAlphaChain(View view) {
        View current = view;
        while (current != null) {
            // Records the alpha of every ancestor up to the root, so effectiveAodVisualAlpha can
            // use it even where this class forced alpha to 0.
            aodPluginVisualAlphaByView.put(current, currentAodVisualAlpha(current));
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        aodVisualAlphaGeneration++;
        aodBeforeDrawSignatureByRoot.clear();
    }

    private float currentAodVisualAlpha(View view) {
        if (view == null) {
            return 1f;
        }

        HiddenViewState hidden = hiddenViewStates.get(view);
        // When this class zeroed the alpha, the live value is not the plugin's; the remembered
        // visual alpha or the pre-hide alpha is used instead.
        if (hidden != null && view.getAlpha() == 0f) {
            Float visualAlpha = aodPluginVisualAlphaByView.get(view);
            return visualAlpha != null ? visualAlpha : clampAlpha(hidden.alpha);
        }
        return clampAlpha(view.getAlpha());
    }

    private void syncAodOwnedHostVisualState(View root) {
        syncAodOwnedHostVisualState(
            root,
            unlockedHostsByRoot.get(root)
        );
    }

    private void syncAodOwnedHostVisualState(View root, UnlockedHosts hosts) {
        if (root == null || hosts == null) {
            return;
        }

        SceneKey activeScene = runtimeContext.getModeStateRepository().getActiveScene();
        // Outside AOD the owned hosts are always fully opaque.
        float alpha = activeScene != null && activeScene.isAod()
            ? aodVisualAlphaForRoot(root)
            : 1f;
        setHostAlpha(hosts.clockHost, alpha);
        setHostAlpha(hosts.carrierHost, alpha);
        setHostAlpha(hosts.chipHost, alpha);
        setHostAlpha(hosts.statusHost, alpha);
        setHostAlpha(hosts.notificationHost, alpha);
    }

    // Prefers the lowest non-zero alpha among related plugin views, else the lowest overall.
    private float aodVisualAlphaForRoot(View root) {
        ArrayDeque<View> stale = new ArrayDeque<>();
        boolean sawAttachedConfirmedView = false;
        boolean sawVisibleConfirmedView = false;
        float selectedAlpha = 1f;
        float lowestVisibleAlpha = 1f;
        for (View view : confirmedAodPluginViews) {
            if (view == null || !view.isAttachedToWindow()) {
                stale.add(view);
                continue;
            }
            // Counts plugin views on the same branch as the root, whether above or below it.
            if (root != null && !isDescendantOf(view, root) && !isDescendantOf(root, view)) {
                continue;
            }

            sawAttachedConfirmedView = true;
            float alpha = effectiveAodVisualAlpha(view);
            selectedAlpha = Math.min(selectedAlpha, alpha);
            // Near-zero alphas are treated as hidden so a view hidden by this class does not pull
            // the hosts to invisible while another view is still fading. For example, alphas 0,
            // 0.6 and 0.8 give 0.6; all zero gives 0.
            if (alpha > 0.001f) {
                sawVisibleConfirmedView = true;
                lowestVisibleAlpha = Math.min(lowestVisibleAlpha, alpha);
            }
        }
        removeStaleAodPluginViews(stale);
        if (!sawAttachedConfirmedView) {
            return 1f;
        }
        // With no attached related plugin view the hosts stay fully opaque.
        return clampAlpha(sawVisibleConfirmedView ? lowestVisibleAlpha : selectedAlpha);
    }

    private float effectiveAodVisualAlpha(View view) {
        float alpha = 1f;
        View current = view;
        while (current != null) {
            Float visualAlpha = aodPluginVisualAlphaByView.get(current);
            // Multiplies remembered or live alpha up the parent chain; for example 0.5 on the view
            // under a 0.4 parent gives 0.2.
            alpha *= visualAlpha != null ? visualAlpha : current.getAlpha();
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return clampAlpha(alpha);
    }

    private void setHostAlpha(View host, float alpha) {
        // Skips unchanged values so no redundant invalidation is triggered.
        if (host != null && host.getAlpha() != alpha) {
            host.setAlpha(alpha);
        }
    }

    private float clampAlpha(float alpha) {
        // NaN maps to fully opaque; everything else is clamped into 0..1.
        if (Float.isNaN(alpha)) {
            return 1f;
        }
        return Math.max(0f, Math.min(1f, alpha));
    }

    private boolean shouldPrepareCarrierlessAodNotificationTransition(
            SbtSettings settings,
            SceneKey activeScene
    ) {
        // Only lockscreen with icon-style notifications and the carrier turned off needs the
        // widths fixed ahead of the AOD transition.
        return settings != null
            && activeScene != null
            && activeScene.isLockscreen()
            && activeScene.notificationDisplayStyle() == NotificationDisplayStyle.ICONS
            && !settings.layoutCarrierEnabledLockscreen;
    }

    private void cacheAodNotificationWidgetSteadyWidth(View root) {
        ViewGroup container = findKeyguardIconOnlyContainer(root);
        if (container == null || container.getChildCount() <= 0) {
            return;
        }

        View widget = commonNotificationWidgetFor(container);
        if (widget == null || widget.getWidth() <= 0) {
            return;
        }

        // Walks from the icon container up to the shared notification widget, caching each width;
        // the widget itself stores the container's right edge in widget coordinates.
        View current = container;
        while (current != null) {
            cacheAodNotificationSteadyWidth(
                current,
                current == widget ? rightEdgeRelativeTo(widget, container) : current.getWidth()
            );
            if (current == widget) {
                break;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }

        View iconOnlyArea = notificationIconOnlyAreaFor(container);
        cacheAodNotificationIconOnlyAreaSteadyLeft(iconOnlyArea);
    }

    private void cacheAodNotificationSteadyWidth(View view, int width) {
        if (view == null || width <= 0) {
            return;
        }

        Integer previous = aodNotificationWidgetSteadyWidths.get(view);
        // Keeps the smallest width ever seen, so a widened state during a transition never becomes
        // the steady value.
        if (previous == null || width < previous.intValue()) {
            aodNotificationWidgetSteadyWidths.put(view, width);
        }
    }

    private void cacheAodNotificationIconOnlyAreaSteadyLeft(View iconOnlyArea) {
        if (iconOnlyArea == null || iconOnlyArea.getWidth() <= 0) {
            return;
        }

        knownAodNotificationIconOnlyAreas.add(iconOnlyArea);
        int left = iconOnlyArea.getLeft();
        // A left of 0 or less is taken as not yet laid out and is not cached, though the area is
        // still registered as known.
        if (left <= 0) {
            return;
        }

        Integer previous = aodNotificationIconOnlyAreaSteadyLefts.get(iconOnlyArea);
        if (previous == null || left < previous.intValue()) {
            aodNotificationIconOnlyAreaSteadyLefts.put(iconOnlyArea, left);
        }

    }

    private void prepareCarrierlessAodNotificationTransition(View root) {
        View container = findKeyguardIconOnlyContainer(root);
        if (container == null) {
            return;
        }

        View widget = commonNotificationWidgetFor(container);
        if (widget == null) {
            return;
        }

        View current = container;
        while (current != null) {
            // Applies the cached steady widths along the same chain from container up to the
            // widget.
            Integer steadyWidth = aodNotificationWidgetSteadyWidths.get(current);
            if (steadyWidth != null && steadyWidth > 0) {
                applyPreparedAodNotificationWidth(current, steadyWidth);
            }
            if (current == widget) {
                break;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
    }

    private void applyPreparedAodNotificationWidth(View view, int width) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams == null || layoutParams.width == width) {
            return;
        }

        // Only the first original layout width is kept, so repeated preparation cannot overwrite
        // it with a width this class already set.
        originalAodNotificationWidgetLayoutWidths.putIfAbsent(view, layoutParams.width);
        layoutParams.width = width;
        view.setLayoutParams(layoutParams);
    }
}
