package se.alvolix.statusbartweak.runtime.layout;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import se.alvolix.statusbartweak.runtime.features.RuntimeContext;
import se.alvolix.statusbartweak.runtime.mode.NotificationDisplayStyle;
import se.alvolix.statusbartweak.runtime.mode.SceneKey;
import se.alvolix.statusbartweak.runtime.render.DebugBoundsOverlayController;
import se.alvolix.statusbartweak.runtime.render.OwnedIconHostManager;
import se.alvolix.statusbartweak.runtime.render.UnlockedIconSnapshotRenderController;
import se.alvolix.statusbartweak.runtime.settings.RuntimeSettingsCache;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

final class StockLayoutCanvasController {
    private boolean statusBarTransientShown;
    private int systemBarAppearance;
    private final RuntimeContext runtimeContext;
    private final StatusIconModelTracker statusIconModelTracker;
    private final DarkIconDispatcherGuard darkIconDispatcherGuard;
    private final Map<View, RootGeometry> rootGeometries = new WeakHashMap<>();
    private final Set<View> layoutOffCleanedRoots = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> trackedStatusChipSources =
            Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> trackedUnlockedStockSurfaces =
            Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> trackedLockedStatusBarIconSurfaces =
            Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> lockedStatusBarIconSurfaceReadyRoots =
            Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> pendingUnlockedAppearanceRefreshRoots =
            Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> pendingUnlockedClockTextRefreshRoots =
            Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> pendingDrawerAppearanceRefreshRoots =
            Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> dirtyUnlockedLayoutRoots =
            Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> pendingDrawerStatusChipRefreshRoots =
            Collections.newSetFromMap(new WeakHashMap<>());
    private final Map<View, UnlockedHosts> unlockedHostsByRoot = new WeakHashMap<>();
    private final UnlockedIconSnapshotRenderController unlockedIconRenderController;
    private final OwnedIconHostManager ownedIconHostManager = new OwnedIconHostManager();
    private final DebugBoundsOverlayController debugBoundsOverlayController =
            new DebugBoundsOverlayController();
    private WeakReference<TextView> lockedCarrierTextSource =
            new WeakReference<>(null);

    private void requestUnlockedLayoutRefreshForAllRoots() {
        final List<View> roots = new ArrayList<>(rootGeometries.keySet());
        for (View root : new ArrayList<>(unlockedHostsByRoot.keySet())) if (!roots.contains(root)) roots.add(root);
        for (View root : roots) requestUnlockedLayoutRefresh(root);
    }

    private void scheduleUnlockedAppearanceRefreshForAllRoots(boolean immediate) {
        for (View root : new ArrayList<>(unlockedHostsByRoot.keySet())) scheduleUnlockedAppearanceRefreshForRoot(root, immediate);
    }

    private void scheduleSceneRefresh(SceneKey oldScene, SceneKey newScene) {
        // A null scene on either side, or no change of scene, does nothing. This includes skipping
        // the forced dark-icon state restore.
        if (oldScene == null || newScene == null || oldScene.equals(newScene)) return;
        // Leaving any locked scene for unlocked drops the locked icon surface tracking without
        // restoring those surfaces. Lockscreen to AOD hides them, and lockscreen to anything else
        // restores them.
        if (newScene.isUnlocked() && !oldScene.isUnlocked()) {
            darkIconDispatcherGuard.restoreForcedStates();
            trackedLockedStatusBarIconSurfaces.clear();
            lockedStatusBarIconSurfaceReadyRoots.clear();
        } else if (oldScene.isLockscreen() && newScene.isAod()) {
            darkIconDispatcherGuard.restoreForcedStates();
            hideTrackedLockedStatusBarIconSurfaces(null);
            lockedStatusBarIconSurfaceReadyRoots.clear();
        } else if (oldScene.isLockscreen() && !newScene.isLockscreen()) {
            darkIconDispatcherGuard.restoreForcedStates();
            restoreTrackedLockedStatusBarIconSurfaces(null);
            lockedStatusBarIconSurfaceReadyRoots.clear();
        }
        final boolean lockScene = newScene.isLockscreen();
        // The light state is forced only after any restore above, so a lockscreen-to-lockscreen
        // style change still ends in the forced light state.
        if (lockScene) darkIconDispatcherGuard.forceLightStateForAll();
        // Roots known only through their hosts are included too, without duplicates, so every root
        // gets exactly one refresh.
        final List<View> scenesRoots = new ArrayList<>(rootGeometries.keySet());
        for (View root : new ArrayList<>(unlockedHostsByRoot.keySet())) if (!scenesRoots.contains(root)) scenesRoots.add(root);
        for (final View sceneRoot : scenesRoots) {
            if (sceneRoot != null && sceneRoot.isAttachedToWindow()) {
                final Runnable apply = () -> refreshSceneRoot(sceneRoot);
                // Run directly on the root's own thread, otherwise hand it to the root's handler.
                if (isViewThread(sceneRoot)) apply.run();
                else if (sceneRoot.getHandler() != null) sceneRoot.getHandler().post(apply);
                if (lockScene) {
                    // On the lock screen the root is refreshed again at 80 ms and 180 ms after the
                    // immediate pass, so a root that settles late still gets a fresh layout.
                    sceneRoot.postDelayed(() -> refreshSceneRoot(sceneRoot), 80L);
                    sceneRoot.postDelayed(() -> refreshSceneRoot(sceneRoot), 180L);
                }
            } else {
                // Detached or null roots are dropped from every per-root map here, instead of
                // being refreshed.
                rootGeometries.remove(sceneRoot);
                unlockedHostsByRoot.remove(sceneRoot);
                clearUnlockedClockRefreshState(sceneRoot);
            }
        }
    }

    private void refreshSceneRoot(View sceneRoot) {
        if (sceneRoot == null || !sceneRoot.isAttachedToWindow()) {
            rootGeometries.remove(sceneRoot);
            unlockedHostsByRoot.remove(sceneRoot);
            clearUnlockedClockRefreshState(sceneRoot);
            return;
        }
        // The cached plan is cleared and the root is marked dirty, so the next apply builds a
        // fresh plan for the new scene.
        unlockedIconRenderController.clearRoot(sceneRoot);
        dirtyUnlockedLayoutRoots.add(sceneRoot);
        lockedStatusBarIconSurfaceReadyRoots.remove(sceneRoot);
        if (isViewThread(sceneRoot)) applyToRoot(sceneRoot);
        else {
            // Off the view's thread, only a layout pass is requested. The apply then happens later
            // through the normal layout path on the owning thread.
            sceneRoot.requestLayout();
            sceneRoot.invalidate();
        }
    }

    private boolean isLockscreenScene() {
        SceneKey scene = runtimeContext.getModeStateRepository().getActiveScene();
        return scene != null && scene.isLockscreen();
    }

    private boolean statusBarTintTargetEnabledForScene(SceneKey activeScene) {
        if (activeScene == null) return false;
        if (activeScene.isUnlocked()) return true;
        return shouldUseDarkLockscreenStatusbarTint();
    }

    private boolean shouldUseDarkLockscreenStatusbarTint() {
        // Bit value 8 of the stored system bar appearance selects dark tint, and only while the
        // lock screen is the active scene.
        return isLockscreenScene() && (systemBarAppearance & 8) != 0;
    }


    private void scheduleUnlockedAppearanceRefreshForRoot(View statusBarRoot) {
        scheduleUnlockedAppearanceRefreshForRoot(statusBarRoot, false);
    }

    private void scheduleUnlockedAppearanceRefreshForRoot(View statusBarRoot, boolean immediate) {
        if (statusBarRoot == null || !statusBarRoot.isAttachedToWindow()) return;
        if (!isUnlockedStatusBarRoot(statusBarRoot)) return;
        // While the drawer asks for a deferral, the root is only remembered in the drawer set. It
        // is not queued, so it does not enter the pending set either.
        if (!immediate && shouldDeferUnlockedAppearanceForDrawer(statusBarRoot)) {
            pendingDrawerAppearanceRefreshRoots.add(statusBarRoot);
            return;
        }
        // The set doubles as a dedupe flag: a root that already has a refresh queued is not posted
        // again unless the call is immediate, which posts a second runnable anyway.
        if (!pendingUnlockedAppearanceRefreshRoots.add(statusBarRoot) && !immediate) return;
        Runnable refresh = () -> {
            // Only the first runnable to remove the root does the work, so a duplicate immediate
            // post and a normal post for the same root run the refresh at most once.
            if (!pendingUnlockedAppearanceRefreshRoots.remove(statusBarRoot)) return;
            refreshUnlockedAppearanceNow(statusBarRoot);
        };
        // An immediate refresh goes to the front of the handler queue. Without a handler it falls
        // back to an ordinary post at the back of the queue.
        if (immediate && statusBarRoot.getHandler() != null) statusBarRoot.getHandler().postAtFrontOfQueue(refresh);
        else statusBarRoot.post(refresh);
    }

    private boolean clockTextRefreshEnabledForScene(SbtSettings s, SceneKey scene) {
        if (s == null || scene == null) return false;
        if (scene.isUnlocked()) return s.clockEnabledUnlocked;
        if (scene.isLockscreen()) return s.clockEnabledLockscreen;
        return false;
    }

    private void scheduleUnlockedClockTextRefreshForRoot(View statusBarRoot) {
        if (statusBarRoot == null || !statusBarRoot.isAttachedToWindow()) return;
        if (!isUnlockedStatusBarRoot(statusBarRoot)) return;
        // A clock text refresh is posted at most once per root until the posted runnable clears
        // the flag.
        if (!pendingUnlockedClockTextRefreshRoots.add(statusBarRoot)) return;
        statusBarRoot.post(() -> {
            // The flag is cleared before the refresh runs, so a refresh requested during it can
            // queue again.
            pendingUnlockedClockTextRefreshRoots.remove(statusBarRoot);
            refreshUnlockedClockTextNow(statusBarRoot);
        });
    }

    private void refreshUnlockedAppearanceNow(View statusBarRoot) {
        if (statusBarRoot == null || !statusBarRoot.isAttachedToWindow()) return;
        if (shouldDeferUnlockedAppearanceForDrawer(statusBarRoot)) {
            pendingDrawerAppearanceRefreshRoots.add(statusBarRoot);
            return;
        }
        Context context = statusBarRoot.getContext();
        SbtSettings settings = RuntimeSettingsCache.get(context);
        if (!settings.clockEnabled) return;
        SceneKey activeScene = runtimeContext.getModeStateRepository().getActiveScene();
        if (activeScene == null || !activeScene.isUnlocked()) return;
        UnlockedHosts hosts = unlockedHostsByRoot.get(statusBarRoot);
        if (hosts == null || !areUnlockedHostsAttached(statusBarRoot, hosts)) return;
        unlockedIconRenderController.refreshUnlockedAppearance(
                statusBarRoot,
                hosts.clockHost,
                hosts.carrierHost,
                hosts.chipHost,
                hosts.statusHost,
                hosts.notificationHost,
                activeScene);
        bringUnlockedHostsAndDebugOverlayToFront(statusBarRoot);
    }

    private View unlockedStatusBarRootFor(View target) {
        View current = target;
        while (current != null) {
            // This returns the nearest ancestor, including the target itself, that is an unlocked
            // root and already has hosts registered in the map.
            if (isUnlockedStatusBarRoot(current) && unlockedHostsByRoot.containsKey(current)) return current;
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    private void applyToRoot(View statusBarRoot) {
        // Only the thread that owns the root may apply layout to it.
        if (!isViewThread(statusBarRoot)) return;
        applyToRootInternal(statusBarRoot);
    }

    private void refreshUnlockedClockTextNow(View statusBarRoot) {
        if (statusBarRoot == null || !statusBarRoot.isAttachedToWindow()) return;
        Context context = statusBarRoot.getContext();
        SbtSettings settings = RuntimeSettingsCache.get(context);
        if (!settings.clockEnabled) return;
        SceneKey activeScene = runtimeContext.getModeStateRepository().getActiveScene();
        if (!clockTextRefreshEnabledForScene(settings, activeScene)) return;
        UnlockedHosts hosts = unlockedHostsByRoot.get(statusBarRoot);
        if (hosts == null || !areUnlockedHostsAttached(statusBarRoot, hosts)) return;
        boolean changed = unlockedIconRenderController.refreshUnlockedClockText(
                statusBarRoot,
                hosts.clockHost,
                activeScene,
                statusBarTintTargetEnabledForScene(activeScene));
        if (changed) bringUnlockedHostsAndDebugOverlayToFront(statusBarRoot);
    }

    private void bringUnlockedHostsAndDebugOverlayToFront(View phoneRoot) {
        ownedIconHostManager.bringUnlockedHostsToFront(phoneRoot);
        debugBoundsOverlayController.bringToFront(phoneRoot);
    }

    private void syncUnlockedHostsFromStockStatusBar(View source) {
        if (!isPhoneStatusBarRoot(source)) return;
        View phoneRoot = unlockedStatusBarRootWithUnlockedHostsFor(source);
        if (phoneRoot == null) return;
        syncUnlockedHostsToStockStatusBar(phoneRoot, runtimeContext.getModeStateRepository().getActiveScene());
    }

    private void syncUnlockedHostsToStockStatusBar(View phoneRoot, SceneKey activeScene) {
        if (phoneRoot == null || !hasDirectUnlockedLayoutHost(phoneRoot)) return;
        // When status bars are neither requested visible nor transiently shown, the hosts are kept
        // fully transparent.
        if (!statusBarsRequestedVisible() && !statusBarTransientShown) {
            ownedIconHostManager.setUnlockedHostsTransform(phoneRoot, 0f, 0f, 0f);
            return;
        }
        // Outside the unlocked scene, or when no separate stock root is found, the hosts stay
        // opaque at the origin.
        if (activeScene == null || !activeScene.isUnlocked()) {
            ownedIconHostManager.setUnlockedHostsTransform(phoneRoot, 1f, 0f, 0f);
            return;
        }
        View stockRoot = phoneStatusBarRootIn(phoneRoot);
        if (stockRoot == null || stockRoot == phoneRoot) {
            ownedIconHostManager.setUnlockedHostsTransform(phoneRoot, 1f, 0f, 0f);
            return;
        }
        // Hosts follow the stock bar's layout position plus its translation. Alpha is 0 whenever
        // the stock bar is not VISIBLE, whatever its alpha value. For example, left 0, top 24 and
        // translationY -24 give a transform of (alpha, 0, 0).
        float alpha = stockRoot.getVisibility() == View.VISIBLE ? clampAlpha(stockRoot.getAlpha()) : 0f;
        float translationX = stockRoot.getLeft() + stockRoot.getTranslationX();
        float translationY = stockRoot.getTop() + stockRoot.getTranslationY();
        ownedIconHostManager.setUnlockedHostsTransform(phoneRoot, alpha, translationX, translationY);
    }

    private View unlockedStatusBarRootWithUnlockedHostsFor(View source) {
        View node = source;
        while (node != null) {
            if (isUnlockedStatusBarRoot(node) && hasDirectUnlockedLayoutHost(node)) return node;
            ViewParent parent = node.getParent();
            node = parent instanceof View ? (View) parent : null;
        }
        // If no ancestor qualifies, the window's root view is tried as a last resort.
        View sourceRoot = source.getRootView();
        return isUnlockedStatusBarRoot(sourceRoot) && hasDirectUnlockedLayoutHost(sourceRoot) ? sourceRoot : null;
    }

    private View phoneStatusBarRootIn(View editRoot) {
        if (editRoot == null) return null;
        if (isPhoneStatusBarRoot(editRoot)) return editRoot;
        if (!(editRoot instanceof ViewGroup)) return null;
        // This is a breadth-first search, so the shallowest matching descendant wins. The edit
        // root itself was already checked above.
        ArrayDeque<View> queue = new ArrayDeque<>();
        queue.add((ViewGroup) editRoot);
        while (!queue.isEmpty()) {
            View node = queue.removeFirst();
            if (node != editRoot && isPhoneStatusBarRoot(node)) return node;
            if (!(node instanceof ViewGroup)) continue;
            ViewGroup viewGroup = (ViewGroup) node;
            for (int i = 0; i < viewGroup.getChildCount(); i++) queue.addLast(viewGroup.getChildAt(i));
        }
        return null;
    }

    private void applyToRootInternal(View statusBarRoot) {
        if (statusBarRoot == null) return;
        Context context = statusBarRoot.getContext();
        SbtSettings settings = RuntimeSettingsCache.get(context);
        boolean settingsEnabled = settings.clockEnabled;
        // The layout-enabled flag and the active scene are updated before anything reads the
        // scene, so all later checks see the current state.
        runtimeContext.getModeStateRepository().setLayoutEnabled(settingsEnabled);
        updateActiveScene(statusBarRoot, context);
        SceneKey activeScene = runtimeContext.getModeStateRepository().getActiveScene();
        boolean statusBarLayoutRoot = isStatusBarLayoutRoot(statusBarRoot, activeScene);
        markDirtyIfSettingsChanged(statusBarRoot, settings, statusBarLayoutRoot);
        markDirtyIfClockTimeChanged(statusBarRoot, settings, statusBarLayoutRoot);
        // With the feature off, the root is cleaned up by the layout-off path and nothing below
        // runs.
        if (!settingsEnabled) {
            statusIconModelTracker.updateActiveSlots(false, activeScene);
            applyLayoutOffRoot(statusBarRoot, settings, statusBarLayoutRoot, activeScene);
            return;
        }
        installPendingPluginClassLoaderHooks();
        // Removing the root here lets the layout-off cleanup run again on this root if the feature
        // is later turned off.
        layoutOffCleanedRoots.remove(statusBarRoot);
        if (statusIconModelTracker.updateActiveSlots(true, activeScene)) {
            // The active icon slots changed: drop the render plan and force a fresh one.
            unlockedIconRenderController.clearRoot(statusBarRoot);
            dirtyUnlockedLayoutRoots.add(statusBarRoot);
        }
        boolean unlocked = activeScene != null && activeScene.isUnlocked();
        boolean aod = activeScene != null && activeScene.isAod();
        // Removing the dirty flag consumes it. A plan forced here is requested only once.
        boolean freshPlanRequired = dirtyUnlockedLayoutRoots.remove(statusBarRoot);
        if (canSkipStableDrawOnlyApply(statusBarRoot, activeScene, freshPlanRequired)) {
            if (unlocked) {
                syncUnlockedHostsToStockStatusBar(statusBarRoot, activeScene);
                hideTrackedUnlockedStockSurfaces(statusBarRoot);
                hideTrackedStatusChipSources(statusBarRoot);
            } else {
                bringUnlockedHostsAndDebugOverlayToFront(statusBarRoot);
            }
            return;
        }
        boolean aodStatusbarLayoutRoot =
                aod && isAodLayoutRoot(statusBarRoot, activeScene);
        boolean aodRenderPlanReady = aod &&
                unlockedIconRenderController.hasLayoutPlan(statusBarRoot);
        boolean gateOwnerRoot = aod ? aodStatusbarLayoutRoot : statusBarLayoutRoot;
        // An AOD owner root with a ready plan and unchanged geometry needs no further work.
        if (aod && aodStatusbarLayoutRoot && aodRenderPlanReady &&
                !freshPlanRequired && !isKnownRootGeometryChanged(statusBarRoot)) {
            return;
        }
        if (isNotificationShadeWindowRoot(statusBarRoot)) {
            if (aod) cacheAodNotificationWidgetSteadyWidth(statusBarRoot);
            else if (shouldPrepareCarrierlessAodNotificationTransition(settings, activeScene)) {
                prepareCarrierlessAodNotificationTransition(statusBarRoot);
            } else {
                restorePreparedAodNotificationWidgetWidths(statusBarRoot);
            }
        }
        if (aod && statusBarLayoutRoot) {
            discoverAodStatusbarSourceContainers(statusBarRoot, settings);
        }
        // An AOD root that is a status bar layout root but not the AOD owner has all its hosts,
        // plan and overlay torn down.
        if (aod && statusBarLayoutRoot && !aodStatusbarLayoutRoot) {
            removeSharedLayoutHosts(statusBarRoot);
            unlockedIconRenderController.clearRoot(statusBarRoot);
            removeLockscreenCardsNotificationHost(statusBarRoot);
            removeAodCardsNotificationHost(statusBarRoot);
            removeDebugOverlay(statusBarRoot);
            return;
        }
        // A non-owner root never renders. Depending on scene it only hides stock surfaces or
        // removes hosts, and it always drops its debug overlay.
        if (!gateOwnerRoot) {
            if (activeScene != null && activeScene.isUnlocked() &&
                    isNotificationShadeWindowRoot(statusBarRoot)) {
                hideUnlockedShadeShelfIconSurfaces(statusBarRoot);
                removeSharedLayoutHosts(statusBarRoot);
            } else if (activeScene != null && activeScene.isLockscreen() &&
                    canContainLockedStatusBarIconSurfaces(statusBarRoot)) {
                removeUnlockedLayoutHosts(statusBarRoot);
                removeAodCardsNotificationHost(statusBarRoot);
                if (activeScene.notificationDisplayStyle() != NotificationDisplayStyle.CARDS &&
                        hasLockscreenCardsNotificationHost(statusBarRoot)) {
                    removeLockscreenCardsNotificationHost(statusBarRoot);
                }
                hideOrDiscoverLockedStatusBarIconSurfaces(statusBarRoot);
            } else {
                removeSharedLayoutHosts(statusBarRoot);
            }
            removeDebugOverlay(statusBarRoot);
            return;
        }

        if (activeScene != null && (activeScene.isUnlocked() || activeScene.isLockscreen() || aod)) {
            // A geometry change resets the hosts and ends this pass. A later apply renders against
            // the new geometry.
            if (resetUnlockedHostsForRootGeometryChange(statusBarRoot)) return;
        }
        UnlockedHosts hosts = updateUnlockedOwnedHosts(statusBarRoot, activeScene);
        UnlockedIconSnapshotRenderController.RenderResult renderResult =
                new UnlockedIconSnapshotRenderController.RenderResult(false, false, false);
        if (hosts != null && (unlocked || (activeScene != null && activeScene.isLockscreen()) || aod)) {
            boolean shouldRender = !unlockedIconRenderController.hasLayoutPlan(statusBarRoot)
                    || freshPlanRequired;
            // A render deferred for the drawer is recorded, so a chip refresh can pick it up
            // later.
            if (shouldRender && shouldDeferUnlockedRenderForDrawer(statusBarRoot)) {
                pendingDrawerStatusChipRefreshRoots.add(statusBarRoot);
                shouldRender = false;
            }
            if (shouldRender) {
                // Geometry is recorded before drawing, so the change check on the next pass
                // compares against what was rendered.
                markRootGeometryBeforeDraw(statusBarRoot);
                renderResult = unlockedIconRenderController.renderUnlocked(
                        statusBarRoot,
                        hosts.clockHost,
                        hosts.carrierHost,
                        hosts.chipHost,
                        hosts.statusHost,
                        hosts.notificationHost,
                        activeScene,
                        statusBarTintTargetEnabledForScene(activeScene),
                        freshPlanRequired,
                        lockedCarrierTextSource());
                // On the lock screen the hosts become visible only when the render result says it
                // owns the lock screen.
                boolean hostVisible = unlocked || aod || renderResult.shouldOwnLockscreen();
                ownedIconHostManager.setUnlockedHostsVisible(statusBarRoot, hostVisible);
                if (hostVisible) bringUnlockedHostsAndDebugOverlayToFront(statusBarRoot);
                syncUnlockedHostsToStockStatusBar(statusBarRoot, activeScene);
                syncAodOwnedHostVisualState(statusBarRoot, hosts);
            }
        }
        // Outside the unlocked scene, the unlocked stock tracking is dropped and transient sources
        // are restored. Locked surfaces are handled instead, except on AOD.
        if (!unlocked) {
            trackedUnlockedStockSurfaces.clear();
            restoreTransientUnlockedSources();
            if (!aod && renderResult.shouldOwnLockscreen()) hideOrDiscoverLockedStatusBarIconSurfaces(statusBarRoot);
            if (aod || renderResult.shouldOwnLockscreen()) {
                applyDebugOverlayIfNeeded(statusBarRoot, true, settings,
                        renderResult.layoutChanged(), aod, activeScene);
            } else removeDebugOverlay(statusBarRoot);
            return;
        }
        // Stock surfaces are rediscovered when the render reports new sources, or when this root
        // has none tracked yet.
        boolean rediscoverHiddenStockSurfaces = renderResult.stockSourcesChanged() ||
                !hasTrackedUnlockedStockSurfaces(statusBarRoot);
        applyDebugOverlayIfNeeded(statusBarRoot, true, settings, renderResult.layoutChanged(), false, activeScene);
        hideTrackedUnlockedStockSurfaces(statusBarRoot);
        hideTrackedStatusChipSources(statusBarRoot);
        // When only the chip sources changed and no full rediscovery is due, the chip sources
        // alone are tracked and hidden.
        if (renderResult.chipSourcesChanged() && !rediscoverHiddenStockSurfaces &&
                !hasTrackedStatusChipSources(statusBarRoot)) {
            trackAndHideStatusChipSources(statusBarRoot);
        }
        if (rediscoverHiddenStockSurfaces) {
            // Re-walk the root: hide chip sources and other stock surfaces, restore everything else.
            walkTree(statusBarRoot, node -> {
                boolean knownChipSource = isTrackableStatusChipSurface(node);
                if (knownChipSource) trackedStatusChipSources.add(node);
                if (knownChipSource || shouldHideNonChipView(node)) {
                    trackedUnlockedStockSurfaces.add(node);
                    if (knownChipSource) hideStatusChipSurface(statusBarRoot, node);
                    else hideView(node, true);
                } else {
                    trackedUnlockedStockSurfaces.remove(node);
                    restoreView(node);
                }
            });
        }
    }

}
