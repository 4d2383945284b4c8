/*
 * Draws replacement clock, carrier, chip, status-icon and notification-icon snapshots into five
 * host views laid over a status bar root. Per-root caches are kept in weak maps keyed by the root
 * view, so a root that is no longer referenced elsewhere drops out. These hold the last layout
 * input signature, collected icons, solved plan, clock geometry and clock appearance.
 * renderUnlocked is the main path: it validates the scene and stretches each host over the root.
 * It then either returns on a signature cache hit, updates only the clock, or collects sources,
 * solves a LayoutPlan and renders or clears each host. The refresh methods repaint from the stored
 * plan, so they do nothing until renderUnlocked has stored one for that root. The tint-target flag
 * is instance state shared by every colour helper, and each entry point sets it before colours are
 * derived.
 */
package se.alvolix.statusbartweak.runtime.render;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Objects;
import java.util.WeakHashMap;

import se.alvolix.statusbartweak.platform.SystemUiCapabilities;
import se.alvolix.statusbartweak.runtime.features.clock.ClockColorResolver;
import se.alvolix.statusbartweak.runtime.features.clock.ClockLayoutTextFactory;
import se.alvolix.statusbartweak.runtime.layoutsolver.StatusBarLayoutSolver;
import se.alvolix.statusbartweak.runtime.mode.NotificationDisplayStyle;
import se.alvolix.statusbartweak.runtime.mode.SceneKey;
import se.alvolix.statusbartweak.runtime.settings.RuntimeSettingsCache;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

/**
 * One instance serves any number of roots: the renderers, collector and planner are shared, while
 * everything specific to a root lives in the WeakHashMaps below keyed by that root view.
 */
public final class UnlockedIconSnapshotRenderController {
    private final ClockProxyRenderer clockRenderer;
    private final ClockColorResolver clockColorResolver;
    /**
     * Carrier text uses its own ClockProxyRenderer instance, separate from the clock's, so the two
     * hosts are rendered and cleared through independent calls.
     */
    private final ClockProxyRenderer carrierRenderer;
    private final TextVerticalOffsetScaler textOffsetScaler;
    /**
     * Signature of the inputs behind the last solve for each root; an equal signature on the next
     * call returns a cache hit without rendering.
     */
    private final WeakHashMap<View, LayoutInputSignature> lastLayoutSignatureByRoot;
    /**
     * Icons gathered by the source collector for each root; reused while stock sources are
     * unchanged and read by the colour helpers and debug summary.
     */
    private final WeakHashMap<View, CollectedIcons> lastCollectedIconsByRoot;
    /**
     * Last plan drawn for each root; the refresh methods and cache hits read it instead of solving
     * again.
     */
    private final WeakHashMap<View, LayoutPlan> lastLayoutPlanByRoot;
    /**
     * Hash of the clock placement geometry recorded by the last full solve, stored as 0 when no
     * clock layout was built; compared on the second clock-only tier.
     */
    private final WeakHashMap<View, Integer> lastClockGeometryByRoot;
    /**
     * Hash of the stock clock view's identity and metrics at the last solve; while it matches, the
     * first clock-only tier can drop new text into the cached rows.
     */
    private final WeakHashMap<View, Integer> lastClockSourceGeometryByRoot;
    /**
     * Hash of the clock's reference colour, text and text settings last applied, letting
     * withCurrentClockAppearance skip rebuilding clock text when nothing visible changed.
     */
    private final WeakHashMap<View, Integer> lastClockAppearanceByRoot;
    /**
     * One-shot flag set by forceChipRefresh and removed by the next renderUnlocked call for that
     * root that gets past the scene checks.
     */
    private final WeakHashMap<View, Boolean> forcedChipRefreshByRoot;
    private final UnlockedStockSourceCollector sourceCollector;
    private final SnapshotRenderer statusRenderer;
    private final SnapshotRenderer notificationRenderer;
    private final SnapshotRenderer chipRenderer;
    private final UnlockedChipPlacementController chipPlacementController;
    private final UnlockedLayoutPlanner layoutPlanner;
    /**
     * Shared by every root: whichever entry point ran last decides whether colour helpers use
     * StatusBarTintTarget.color().
     */
    private boolean statusBarTintTargetEnabled;

    /**
     * The three SnapshotRenderer instances take different flag sets per role. The chip renderer is
     * given to both the placement controller and the planner, so all of them draw through that one
     * instance.
     */
    public UnlockedIconSnapshotRenderController() {
        clockRenderer = new ClockProxyRenderer();
        clockColorResolver = new ClockColorResolver();
        carrierRenderer = new ClockProxyRenderer();
        textOffsetScaler = new TextVerticalOffsetScaler();
        lastLayoutSignatureByRoot = new WeakHashMap<>();
        lastCollectedIconsByRoot = new WeakHashMap<>();
        lastLayoutPlanByRoot = new WeakHashMap<>();
        lastClockGeometryByRoot = new WeakHashMap<>();
        lastClockSourceGeometryByRoot = new WeakHashMap<>();
        lastClockAppearanceByRoot = new WeakHashMap<>();
        forcedChipRefreshByRoot = new WeakHashMap<>();
        sourceCollector = new UnlockedStockSourceCollector();
        statusRenderer = new SnapshotRenderer(true, true, false);
        notificationRenderer = new SnapshotRenderer(false, false, false);
        chipRenderer = new SnapshotRenderer(false, false, true);
        chipPlacementController = new UnlockedChipPlacementController(chipRenderer);
        layoutPlanner = new UnlockedLayoutPlanner(
                statusRenderer,
                notificationRenderer,
                chipRenderer,
                chipPlacementController,
                textOffsetScaler);
    }

    /**
     * Returns layoutChanged=true after a full solve and after the clear-and-bail exits, and false
     * for cache hits and clock-only updates. shouldOwnLockscreen is false only on a lockscreen
     * cache hit with no stored plan, or when the lockscreen clock layout could not be built.
     * forceCollection recollects every source but does not bypass the cache-hit return.
     * statusBarRoot is dereferenced without a null check, so it must be a real view.
     */
    public RenderResult renderUnlocked(
            View statusBarRoot,
            ViewGroup clockHost,
            ViewGroup carrierHost,
            ViewGroup chipHost,
            ViewGroup statusHost,
            ViewGroup notificationHost,
            SceneKey scene,
            boolean statusBarTintTargetEnabled,
            boolean forceCollection,
            TextView sourceCarrierView
    ) {
        // Any other scene, or a detached root, wipes the state of every root, not only this one,
        // and reports all flags as changed.
        if (scene == null
                || !(scene.isUnlocked() || scene.isLockscreen() || scene.isAod())
                || !statusBarRoot.isAttachedToWindow()) {
            clearAll();
            return new RenderResult(true, true, true);
        }
        // An unlocked scene while KeyguardManager still reports the keyguard locked is not drawn:
        // all five hosts are emptied and only this root's caches are dropped.
        if (scene.isUnlocked() && isKeyguardLocked(statusBarRoot.getContext())) {
            clearLockscreenHosts(clockHost, carrierHost, chipHost, statusHost, notificationHost);
            clearRoot(statusBarRoot);
            return new RenderResult(true, true, true);
        }
        SbtSettings settings = RuntimeSettingsCache.get(statusBarRoot.getContext());
        // The tint flag has to be set before any colour is derived, because dotColor,
        // clockReferenceColor, the carrier update and clock text rebuilding all read it.
        setStatusBarTintTargetEnabled(statusBarTintTargetEnabled);
        // Placements are computed in root coordinates, so each host is forced to cover the root
        // exactly; otherwise a host with its own offset would shift its content.
        layoutHostToRoot(statusBarRoot, clockHost);
        layoutHostToRoot(statusBarRoot, carrierHost);
        layoutHostToRoot(statusBarRoot, chipHost);
        layoutHostToRoot(statusBarRoot, statusHost);
        layoutHostToRoot(statusBarRoot, notificationHost);
        RootAnchors anchors = sourceCollector.anchorsFor(statusBarRoot);
        // The lockscreen carrier needs a carrier anchor; when the cached anchors have none, the
        // collector is asked to look again before any fallback is used.
        if (scene.isLockscreen()
                && settings.layoutCarrierEnabledLockscreen
                && (anchors == null || anchors.carrierView == null)) {
            anchors = sourceCollector.refreshAnchors(statusBarRoot);
        }
        // If the collector still finds no carrier view, the caller's sourceCarrierView is grafted
        // onto the anchors. In every other case the anchors pass through unchanged, null included.
        RootAnchors effectiveAnchors = scene.isLockscreen()
                && settings.layoutCarrierEnabledLockscreen
                && anchors != null
                && anchors.carrierView == null
                && sourceCarrierView != null
                ? anchors.withCarrierView(sourceCarrierView)
                : anchors;
        CollectedIcons previousIcons = lastCollectedIconsByRoot.get(statusBarRoot);
        LayoutInputSignature layoutSignature = sourceCollector.layoutInputSignature(
                statusBarRoot,
                settings,
                scene,
                EffectiveCutoutSupport.layoutMiddleCutout(statusBarRoot, settings),
                effectiveAnchors,
                previousIcons);
        LayoutInputSignature previousSignature = lastLayoutSignatureByRoot.get(statusBarRoot);
        // Reading with remove consumes the one-shot flag on every call that reaches this point,
        // whichever branch is taken below.
        boolean forcedChipRefresh = Boolean.TRUE.equals(forcedChipRefreshByRoot.remove(statusBarRoot));
        // On the first call for a root there is no previous signature, so sceneChanged is false
        // but both source-change flags are true, which forces a full collection.
        boolean sceneChanged = previousSignature != null && !Objects.equals(layoutSignature.scene, previousSignature.scene);
        boolean stockSourcesChanged = previousSignature == null
                || layoutSignature.stockSurfaceSignature() != previousSignature.stockSurfaceSignature();
        boolean chipSourcesChanged = previousSignature == null
                || layoutSignature.chipSources != previousSignature.chipSources;
        // Inputs are unchanged, so nothing is drawn and the hosts keep what they last showed. On
        // lockscreen, ownership is claimed only if a plan was stored, so a root whose clock layout
        // failed stays with the stock UI.
        if (layoutSignature.equals(previousSignature) && !forcedChipRefresh) {
            LayoutPlan cachedPlan = lastLayoutPlanByRoot.get(statusBarRoot);
            return new RenderResult(
                    false,
                    false,
                    false,
                    !scene.isLockscreen() || lastLayoutPlanByRoot.get(statusBarRoot) != null,
                    lockscreenIconDebugSummary(
                            statusBarRoot,
                            notificationHost,
                            scene,
                            cachedPlan,
                            lastCollectedIconsByRoot.get(statusBarRoot),
                            "cacheHit"));
        }
        // The new signature is stored before solving, so the missing-clock return below also
        // counts these inputs as seen. An identical next call is then a cache hit with no plan,
        // still reporting shouldOwnLockscreen=false on lockscreen.
        lastLayoutSignatureByRoot.put(statusBarRoot, layoutSignature);
        ClockLayout cachedLayout = null;
        Integer cachedClockGeometrySignature = null;
        // Hash of the stock clock view as it is now, or 0 when no anchors or clock view exist;
        // compared with the value stored by the last solve.
        Integer sourceGeometry = clockSourceGeometrySignature(effectiveAnchors != null ? effectiveAnchors.clockView : null);
        // Only the clock changed: try to update the clock alone and keep the rest of the cached plan.
        if (isClockOnlySignatureChange(previousSignature, layoutSignature)
                && !forcedChipRefresh
                && scene.isUnlocked()
                && settings.clockEnabledUnlocked
                && previousIcons != null) {
            // First tier: when the stock clock view's metrics hash equals the one stored with the
            // cached plan, only text can have changed. The cached rows keep their positions and
            // take new text. A null from the text rebuild, such as a row index beyond the new
            // model, falls through to the second tier.
            LayoutPlan cachedPlan = lastLayoutPlanByRoot.get(statusBarRoot);
            if (cachedPlan != null
                    && Objects.equals(lastClockSourceGeometryByRoot.get(statusBarRoot), sourceGeometry)) {
                ClockPlacement cachedClockPlacement = clockPlacementWithTextFromModel(
                        cachedPlan.clockPlacement,
                        effectiveAnchors != null ? effectiveAnchors.clockView : null,
                        settings);
                if (cachedClockPlacement != null) {
                    LayoutPlan updatedPlan = cachedPlan.withClockPlacement(cachedClockPlacement);
                    lastLayoutPlanByRoot.put(statusBarRoot, updatedPlan);
                    lastClockSourceGeometryByRoot.put(statusBarRoot, sourceGeometry);
                    renderClock(clockHost, cachedClockPlacement, settings);
                    return new RenderResult(false, false, false);
                }
            }
            // Second tier: rebuild the clock layout and its geometry hash. Both are kept for the
            // full solve below if reuse fails, so the layout is not measured twice.
            cachedLayout = buildClockLayout(statusBarRoot, effectiveAnchors, settings, scene);
            cachedClockGeometrySignature = clockGeometrySignature(
                    statusBarRoot,
                    cachedLayout,
                    settings,
                    scene,
                    clockCutoutBounds(statusBarRoot, settings));
            // A split placement is recomputed only when the cached clock was split around the
            // cutout; otherwise the unsplit placement is used, so its rows line up with the cached
            // ones by rowIndex and segment.
            ClockPlacement fastClockPlacement = clockTextPlacementForPrevious(
                    statusBarRoot,
                    cachedLayout,
                    settings,
                    scene,
                    clockCutoutBounds(statusBarRoot, settings),
                    cachedPlan != null ? cachedPlan.clockPlacement : null);
            // Text, description, colour and size from the fresh placement are copied onto the
            // cached rows' geometry; a cached row with no counterpart of the same rowIndex and
            // segment yields null.
            ClockPlacement updatedFastClockPlacement = clockPlacementWithUpdatedText(
                    cachedPlan != null ? cachedPlan.clockPlacement : null,
                    fastClockPlacement);
            // Reuse needs a cached plan and a fresh geometry hash equal to the one stored by the
            // last full solve. For example, if that solve stored 0 because no clock layout
            // existed, any non-zero hash now fails and a full solve follows.
            if (canReuseClockFastPath(
                    cachedPlan,
                    lastClockGeometryByRoot.get(statusBarRoot),
                    cachedClockGeometrySignature,
                    updatedFastClockPlacement)) {
                LayoutPlan updatedPlan = cachedPlan.withClockPlacement(updatedFastClockPlacement);
                lastLayoutPlanByRoot.put(statusBarRoot, updatedPlan);
                renderClock(clockHost, updatedFastClockPlacement, settings);
                return new RenderResult(false, false, false);
            }
        }
        CollectedIcons icons;
        // Full collection when forced, when the scene or stock surfaces differ, or when nothing is
        // cached yet. A forced chip refresh or changed chip sources re-collect only the chips,
        // built on previousIcons.
        if (forceCollection || sceneChanged || stockSourcesChanged || previousIcons == null) {
            icons = sourceCollector.collect(statusBarRoot, effectiveAnchors, scene, settings);
            lastCollectedIconsByRoot.put(statusBarRoot, icons);
        } else if (forcedChipRefresh && previousIcons != null) {
            icons = sourceCollector.collectChips(statusBarRoot, effectiveAnchors, previousIcons);
            lastCollectedIconsByRoot.put(statusBarRoot, icons);
        } else if (chipSourcesChanged) {
            icons = sourceCollector.collectChips(statusBarRoot, effectiveAnchors, previousIcons);
            lastCollectedIconsByRoot.put(statusBarRoot, icons);
        } else {
            // Sources are unchanged, so the cached icons are reused; the solve below still runs
            // because some layout input differed.
            icons = previousIcons;
        }
        // The clock layout is built only if the second tier did not already build it and the scene
        // shows a clock. A null layout still goes to the planner unchanged.
        if (cachedLayout == null && clockEnabledForScene(settings, scene)) {
            cachedLayout = buildClockLayout(statusBarRoot, effectiveAnchors, settings, scene);
            cachedClockGeometrySignature = clockGeometrySignature(
                    statusBarRoot,
                    cachedLayout,
                    settings,
                    scene,
                    clockCutoutBounds(statusBarRoot, settings));
        }
        // On lockscreen, a clock that cannot be laid out (no clock view, zero-size bounds or an
        // empty text model) abandons the takeover. The hosts are cleared, the plan is dropped, and
        // shouldOwnLockscreen=false is returned.
        if (scene.isLockscreen()
                && clockEnabledForScene(settings, scene)
                && cachedLayout == null) {
            clearLockscreenHosts(clockHost, carrierHost, chipHost, statusHost, notificationHost);
            lastLayoutPlanByRoot.remove(statusBarRoot);
            return new RenderResult(
                    false,
                    stockSourcesChanged,
                    chipSourcesChanged,
                    false,
                    lockscreenIconDebugSummary(
                            statusBarRoot,
                            notificationHost,
                            scene,
                            null,
                            icons,
                            "missingClock"));
        }
        LayoutPlan plan = layoutPlanner.solve(
                statusBarRoot,
                clockHost,
                carrierHost,
                chipHost,
                statusHost,
                notificationHost,
                effectiveAnchors,
                icons,
                settings,
                cachedLayout,
                scene);
        // Missing geometry is stored as 0, the same value clockGeometrySignature gives when there
        // is no placement, so later tier-two comparisons treat both cases alike.
        lastClockGeometryByRoot.put(statusBarRoot, cachedClockGeometrySignature != null ? cachedClockGeometrySignature : 0);
        lastClockSourceGeometryByRoot.put(statusBarRoot, sourceGeometry);
        // Post-solve passes patch colours into the plan: overflow-dot colour, then clock text,
        // then carrier colour. Each pass returns the same plan object when it changes nothing.
        plan = withCurrentDotColors(plan, icons);
        plan = withCurrentClockAppearance(statusBarRoot, plan, icons, settings);
        plan = withCurrentCarrierAppearance(plan);
        lastLayoutPlanByRoot.put(statusBarRoot, plan);
        // Each host is either rendered or cleared, so content from an earlier scene never lingers.
        // The gates differ per host: chips only when unlocked, carrier only on lockscreen, and the
        // clock on unlocked or lockscreen scenes only.
        if (clockEnabledForScene(settings, scene) && plan.clockPlacement != null) {
            renderClock(clockHost, plan.clockPlacement, settings);
        } else {
            clockRenderer.clear(clockHost);
        }
        if (scene.isLockscreen()
                && settings.layoutCarrierEnabledLockscreen
                && plan.carrierPlacement != null) {
            carrierRenderer.render(carrierHost, plan.carrierPlacement);
        } else {
            carrierRenderer.clear(carrierHost);
        }
        if (scene.isUnlocked()
                && settings.layoutChipEnabledUnlocked
                && plan.chipPlacements != null) {
            chipRenderer.renderPlacements(chipHost, plan.chipPlacements);
        } else {
            chipRenderer.clear(chipHost);
        }
        if (statusEnabledForScene(settings, scene) && plan.statusPlacements != null) {
            statusRenderer.renderPlacements(statusHost, plan.statusPlacements);
        } else {
            statusRenderer.clear(statusHost);
        }
        if (notificationsEnabledForScene(settings, scene) && plan.notificationPlacements != null) {
            notificationRenderer.renderPlacements(notificationHost, plan.notificationPlacements);
        } else {
            notificationRenderer.clear(notificationHost);
        }
        return new RenderResult(
                true,
                stockSourcesChanged,
                chipSourcesChanged,
                true,
                lockscreenIconDebugSummary(
                        statusBarRoot,
                        notificationHost,
                        scene,
                        plan,
                        icons,
                        "solved"));
    }

    /**
     * Repaints colours from the stored plan without collecting or solving, and always turns the
     * tint target on. It returns silently when the scene is not unlocked or no plan exists. Status
     * and notification hosts are redrawn whenever enabled, even if no dot colour changed. Hosts
     * for disabled features are left as they are rather than cleared.
     */
    public void refreshUnlockedAppearance(
            View statusBarRoot,
            ViewGroup clockHost,
            ViewGroup carrierHost,
            ViewGroup chipHost,
            ViewGroup statusHost,
            ViewGroup notificationHost,
            SceneKey scene
    ) {
        if (statusBarRoot == null
                || scene == null
                || !scene.isUnlocked()
                || !statusBarRoot.isAttachedToWindow()) {
            return;
        }
        LayoutPlan plan = lastLayoutPlanByRoot.get(statusBarRoot);
        if (plan == null) {
            return;
        }
        SbtSettings settings = RuntimeSettingsCache.get(statusBarRoot.getContext());
        setStatusBarTintTargetEnabled(true);
        CollectedIcons icons = lastCollectedIconsByRoot.get(statusBarRoot);
        LayoutPlan updatedPlan = withCurrentDotColors(plan, icons);
        // Reference inequality means withCurrentDotColors built a new plan, which must be stored
        // so later refreshes and cache hits see the new dot colour.
        if (updatedPlan != plan) {
            lastLayoutPlanByRoot.put(statusBarRoot, updatedPlan);
            plan = updatedPlan;
        }
        if (settings.layoutStatusEnabledUnlocked && plan.statusPlacements != null) {
            statusRenderer.renderPlacements(statusHost, plan.statusPlacements);
        }
        if (settings.layoutNotifEnabledUnlocked && plan.notificationPlacements != null) {
            notificationRenderer.renderPlacements(notificationHost, plan.notificationPlacements);
        }
        // The clock pass runs after the dot pass on the already-updated plan, so both changes end
        // up in the stored plan.
        LayoutPlan clockPlan = withCurrentClockAppearance(statusBarRoot, plan, icons, settings);
        if (clockPlan != plan) {
            lastLayoutPlanByRoot.put(statusBarRoot, clockPlan);
            plan = clockPlan;
        }
        if (settings.clockEnabledUnlocked && plan.clockPlacement != null) {
            renderClock(clockHost, plan.clockPlacement, settings);
        }
    }

    /**
     * Redraws chip placements from the cached plan with the tint target turned on. Returns true
     * only when it drew; false covers a non-unlocked scene, a missing plan, an empty chip list or
     * chips disabled.
     */
    public boolean refreshUnlockedChipContent(View statusBarRoot, ViewGroup chipHost, SceneKey scene) {
        if (statusBarRoot == null
                || chipHost == null
                || scene == null
                || !scene.isUnlocked()
                || !statusBarRoot.isAttachedToWindow()) {
            return false;
        }
        LayoutPlan plan = lastLayoutPlanByRoot.get(statusBarRoot);
        if (plan == null || plan.chipPlacements == null || plan.chipPlacements.isEmpty()) {
            return false;
        }
        SbtSettings settings = RuntimeSettingsCache.get(statusBarRoot.getContext());
        if (!settings.layoutChipEnabledUnlocked) {
            return false;
        }
        setStatusBarTintTargetEnabled(true);
        chipRenderer.renderPlacements(chipHost, plan.chipPlacements);
        return true;
    }

    /**
     * Refills the cached clock rows with current text without touching layout; works on unlocked
     * and lockscreen scenes but not AOD. Returns false when there is no cached clock, the clock is
     * disabled for the scene, or the text model no longer has a row for some cached rowIndex.
     */
    public boolean refreshUnlockedClockText(
            View statusBarRoot,
            ViewGroup clockHost,
            SceneKey scene,
            boolean statusBarTintTargetEnabled
    ) {
        if (statusBarRoot == null
                || clockHost == null
                || scene == null
                || !(scene.isUnlocked() || scene.isLockscreen())
                || !statusBarRoot.isAttachedToWindow()) {
            return false;
        }
        LayoutPlan plan = lastLayoutPlanByRoot.get(statusBarRoot);
        if (plan == null || plan.clockPlacement == null) {
            return false;
        }
        SbtSettings settings = RuntimeSettingsCache.get(statusBarRoot.getContext());
        setStatusBarTintTargetEnabled(statusBarTintTargetEnabled);
        if (!clockEnabledForScene(settings, scene)) {
            return false;
        }
        CollectedIcons icons = lastCollectedIconsByRoot.get(statusBarRoot);
        // The reference colour follows the same order withCurrentClockAppearance uses, so the hash
        // recorded below matches what that method would compute.
        int referenceColor = clockReferenceColor(plan.clockPlacement, icons);
        ClockPlacement updatedPlacement = clockPlacementWithTextFromModel(
                plan.clockPlacement,
                plan.clockPlacement.source,
                settings,
                referenceColor);
        if (updatedPlacement == null) {
            return false;
        }
        LayoutPlan updatedPlan = plan.withClockPlacement(updatedPlacement);
        lastLayoutPlanByRoot.put(statusBarRoot, updatedPlan);
        // Recording the appearance hash here lets the next withCurrentClockAppearance call see an
        // unchanged clock and skip a second rebuild.
        lastClockAppearanceByRoot.put(
                statusBarRoot,
                clockAppearanceSignature(updatedPlacement, referenceColor, settings));
        renderClock(clockHost, updatedPlacement, settings);
        return true;
    }

    public boolean hasLayoutPlan(View statusBarRoot) {
        return statusBarRoot != null && lastLayoutPlanByRoot.containsKey(statusBarRoot);
    }

    /**
     * Empties all five hosts but leaves every cache in place; used by the keyguard guard and the
     * missing-clock path.
     */
    private void clearLockscreenHosts(
            ViewGroup clockHost,
            ViewGroup carrierHost,
            ViewGroup chipHost,
            ViewGroup statusHost,
            ViewGroup notificationHost
    ) {
        clockRenderer.clear(clockHost);
        carrierRenderer.clear(carrierHost);
        chipRenderer.clear(chipHost);
        statusRenderer.clear(statusHost);
        notificationRenderer.clear(notificationHost);
    }

    /**
     * A null context or a missing KeyguardManager counts as not locked, so rendering goes ahead.
     */
    private boolean isKeyguardLocked(Context context) {
        if (context == null) {
            return false;
        }
        KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
        return keyguardManager != null && keyguardManager.isKeyguardLocked();
    }

    /**
     * Skips roots that are not laid out yet (zero width or height) and hosts that already fill the
     * root with matching measurement. For example, a 1080x126 root with a host at 0,0,1080,126
     * measured 1080x126 is left alone. Any mismatch remeasures the host EXACTLY and lays it out at
     * 0,0.
     */
    private void layoutHostToRoot(View statusBarRoot, ViewGroup host) {
        if (statusBarRoot == null || host == null) {
            return;
        }
        int width = statusBarRoot.getWidth();
        int height = statusBarRoot.getHeight();
        if (width <= 0
                || height <= 0
                || (host.getLeft() == 0
                && host.getTop() == 0
                && host.getRight() == width
                && host.getBottom() == height
                && host.getMeasuredWidth() == width
                && host.getMeasuredHeight() == height)) {
            return;
        }
        host.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        host.layout(0, 0, width, height);
    }

    /**
     * The clock is shown only on unlocked and lockscreen scenes; AOD and any other scene return
     * false.
     */
    private boolean clockEnabledForScene(SbtSettings settings, SceneKey scene) {
        if (settings == null || scene == null) {
            return false;
        }
        if (scene.isUnlocked()) {
            return settings.clockEnabledUnlocked;
        }
        return scene.isLockscreen() && settings.clockEnabledLockscreen;
    }

    /**
     * Any scene that is neither lockscreen nor AOD uses the unlocked setting.
     */
    private boolean statusEnabledForScene(SbtSettings settings, SceneKey scene) {
        if (settings == null || scene == null) {
            return false;
        }
        if (scene.isLockscreen()) {
            return settings.layoutStatusEnabledLockscreen;
        }
        if (scene.isAod()) {
            return settings.layoutStatusEnabledAod;
        }
        return settings.layoutStatusEnabledUnlocked;
    }

    /**
     * On lockscreen every style except NONE and CARDS is allowed. On AOD only ICONS and DOT are
     * allowed, plus UNKNOWN when SystemUiCapabilities says to treat it as icons. Other scenes use
     * the unlocked setting.
     */
    private boolean notificationsEnabledForScene(SbtSettings settings, SceneKey scene) {
        if (settings == null || scene == null) {
            return false;
        }
        if (scene.isLockscreen()) {
            return settings.layoutNotifEnabledLockscreen
                    && scene.notificationDisplayStyle() != NotificationDisplayStyle.NONE
                    && scene.notificationDisplayStyle() != NotificationDisplayStyle.CARDS;
        }
        if (scene.isAod()) {
            NotificationDisplayStyle style = scene.notificationDisplayStyle();
            return settings.layoutNotifEnabledAod
                    && (style == NotificationDisplayStyle.ICONS
                    || style == NotificationDisplayStyle.DOT
                    || (style == NotificationDisplayStyle.UNKNOWN
                    && SystemUiCapabilities.treatsUnknownAodNotificationStyleAsIcons(settings)));
        }
        return settings.layoutNotifEnabledUnlocked;
    }

    /**
     * Returns the same plan object when neither list changed, so callers can detect a no-op by
     * reference comparison.
     */
    private LayoutPlan withCurrentDotColors(LayoutPlan plan, CollectedIcons icons) {
        if (plan == null) {
            return null;
        }
        ArrayList<SnapshotPlacement> statusPlacements = withCurrentDotColors(
                plan.statusPlacements,
                icons != null ? icons.statusIcons : null);
        ArrayList<SnapshotPlacement> notificationPlacements = withCurrentDotColors(
                plan.notificationPlacements,
                icons != null ? icons.notificationIcons : null);
        if (statusPlacements == plan.statusPlacements
                && notificationPlacements == plan.notificationPlacements) {
            return plan;
        }
        return new LayoutPlan(
                plan.clockPlacement,
                plan.chipPlacements,
                statusPlacements,
                notificationPlacements,
                plan.carrierPlacement);
    }

    /**
     * Copy on first change: the list is cloned only when an overflow dot needs a new colour, and a
     * dotColor of 0 leaves all dots alone. For example, three placements whose last is a dot
     * coloured 0xFFFFFFFF, with a resolved colour of 0xFF000000, yield a copy with index 2
     * replaced. Every other field is carried over unchanged.
     */
    private ArrayList<SnapshotPlacement> withCurrentDotColors(
            ArrayList<SnapshotPlacement> placements,
            ArrayList<SnapshotSource> sources
    ) {
        if (placements == null || placements.isEmpty()) {
            return placements;
        }
        int dotColor = dotColor(placements, sources);
        if (dotColor == 0) {
            return placements;
        }
        ArrayList<SnapshotPlacement> updated = null;
        for (int i = 0; i < placements.size(); i++) {
            SnapshotPlacement placement = placements.get(i);
            if (placement.overflowDot && placement.overflowDotColor != dotColor) {
                if (updated == null) {
                    updated = new ArrayList<>(placements);
                }
                updated.set(i, new SnapshotPlacement(
                        placement.source,
                        placement.bounds,
                        placement.key,
                        placement.signal,
                        true,
                        dotColor,
                        placement.heldSignal,
                        placement.contentBounds,
                        placement.sourceOffsetX));
            }
        }
        return updated != null ? updated : placements;
    }

    /**
     * Takes the first non-zero colour from the placements' own sources, then from the raw
     * collected sources, and returns 0 when none has one. With the tint target active, the first
     * placement with a source already returns the tint colour.
     */
    private int dotColor(ArrayList<SnapshotPlacement> placements, ArrayList<SnapshotSource> sources) {
        for (SnapshotPlacement placement : placements) {
            if (placement == null || placement.source == null) {
                continue;
            }
            int color = sourceColor(placement.source);
            if (color != 0) {
                return color;
            }
        }
        if (sources != null) {
            for (SnapshotSource source : sources) {
                int color = sourceColor(source);
                if (color != 0) {
                    return color;
                }
            }
        }
        return 0;
    }

    /**
     * The tint target colour wins whenever it has alpha. Otherwise the view's preferred colour is
     * used, with a fully transparent result mapped to 0, meaning no colour.
     */
    private int sourceColor(SnapshotSource source) {
        int targetColor = statusBarTintTargetColor();
        if (hasAlpha(targetColor)) {
            return targetColor;
        }
        if (source == null || source.view() == null) {
            return 0;
        }
        int color = SnapshotAppearanceSignature.preferredColor(source.view(), 0);
        return Color.alpha(color) != 0 ? color : 0;
    }

    /**
     * The gate reads the unlocked clock setting for every scene. When the appearance hash is
     * unchanged the plan is returned as is. The new hash is stored even when the rebuild returns
     * null, so a failed rebuild is not retried until something in the hash changes.
     */
    private LayoutPlan withCurrentClockAppearance(
            View statusBarRoot,
            LayoutPlan plan,
            CollectedIcons icons,
            SbtSettings settings
    ) {
        if (statusBarRoot == null
                || plan == null
                || plan.clockPlacement == null
                || !settings.clockEnabledUnlocked) {
            return plan;
        }
        ClockPlacement placement = plan.clockPlacement;
        int referenceColor = clockReferenceColor(placement, icons);
        int signature = clockAppearanceSignature(placement, referenceColor, settings);
        Integer previousSignature = lastClockAppearanceByRoot.get(statusBarRoot);
        if (previousSignature != null && previousSignature == signature) {
            return plan;
        }
        ClockPlacement updatedPlacement = clockPlacementWithTextFromModel(
                placement,
                placement.source,
                settings,
                referenceColor);
        lastClockAppearanceByRoot.put(statusBarRoot, signature);
        return updatedPlacement != null ? plan.withClockPlacement(updatedPlacement) : plan;
    }

    /**
     * The carrier colour is overridden only while the tint target is active and differs from the
     * current override; otherwise the planner's colour stays. The source, rows, bounds and text
     * size are kept.
     */
    private LayoutPlan withCurrentCarrierAppearance(LayoutPlan plan) {
        int targetColor = statusBarTintTargetColor();
        if (plan == null
                || plan.carrierPlacement == null
                || !hasAlpha(targetColor)
                || plan.carrierPlacement.textColorOverride == targetColor) {
            return plan;
        }
        ClockPlacement carrierPlacement = plan.carrierPlacement;
        return plan.withCarrierPlacement(new ClockPlacement(
                carrierPlacement.source,
                carrierPlacement.contentDescription,
                carrierPlacement.rows,
                carrierPlacement.bounds,
                targetColor,
                carrierPlacement.textSizePx));
    }

    /**
     * Precedence: tint target colour, then the first status icon colour, then the first
     * notification icon colour, then the stock clock's text colour, then white when there is no
     * source.
     */
    private int clockReferenceColor(ClockPlacement placement, CollectedIcons icons) {
        int targetColor = statusBarTintTargetColor();
        if (hasAlpha(targetColor)) {
            return targetColor;
        }
        if (icons != null && icons.statusIcons != null) {
            for (SnapshotSource source : icons.statusIcons) {
                int color = sourceColor(source);
                if (color != 0) {
                    return color;
                }
            }
        }
        if (icons != null && icons.notificationIcons != null) {
            for (SnapshotSource source : icons.notificationIcons) {
                int color = sourceColor(source);
                if (color != 0) {
                    return color;
                }
            }
        }
        return placement != null && placement.source != null
                ? placement.source.getCurrentTextColor()
                : Color.WHITE;
    }

    /**
     * The chip renderer is always given false, so chips never follow the tint target even when
     * status and notification icons do.
     */
    private void setStatusBarTintTargetEnabled(boolean enabled) {
        statusBarTintTargetEnabled = enabled;
        statusRenderer.setStatusBarTintTargetEnabled(enabled);
        notificationRenderer.setStatusBarTintTargetEnabled(enabled);
        chipRenderer.setStatusBarTintTargetEnabled(false);
    }

    /**
     * A return of 0 has no alpha, so every hasAlpha check treats it as "no tint override".
     */
    private int statusBarTintTargetColor() {
        return statusBarTintTargetEnabled ? StatusBarTintTarget.color() : 0;
    }

    private void renderClock(ViewGroup clockHost, ClockPlacement clockPlacement, SbtSettings settings) {
        clockRenderer.render(clockHost, clockPlacement, clockOutlineSpec(clockHost, clockPlacement, settings));
    }

    /**
     * No outline unless it is enabled with a positive thickness and a non-blank colour string. The
     * colour is resolved relative to the clock's current text colour, and an outline colour
     * without alpha means no outline. Thickness is scaled from dp to px, e.g. 1.5dp at density
     * 2.75 gives 4.125px. An IllegalArgumentException from the resolver yields no outline instead
     * of failing the render.
     */
    private ClockOutlineSpec clockOutlineSpec(
            ViewGroup clockHost,
            ClockPlacement clockPlacement,
            SbtSettings settings) {
        if (clockHost == null
                || clockPlacement == null
                || settings == null
                || !settings.clockOutlineEnabled
                || settings.clockOutlineThicknessDp <= 0
                || settings.clockOutlineColor == null
                || settings.clockOutlineColor.trim().isEmpty()) {
            return ClockOutlineSpec.NONE;
        }
        int textColor = hasAlpha(clockPlacement.textColorOverride)
                ? clockPlacement.textColorOverride
                : clockPlacement.source != null
                ? clockPlacement.source.getCurrentTextColor()
                : Color.WHITE;
        try {
            int color = clockColorResolver.resolveColor(
                    clockHost.getContext(),
                    settings.clockOutlineColor,
                    textColor,
                    0,
                    ClockColorResolver.Options.clock());
            if (!hasAlpha(color)) {
                return ClockOutlineSpec.NONE;
            }
            float density = clockHost.getResources().getDisplayMetrics().density;
            return new ClockOutlineSpec(color, settings.clockOutlineThicknessDp * density);
        } catch (IllegalArgumentException ignored) {
            return ClockOutlineSpec.NONE;
        }
    }

    /**
     * Combines the reference colour, the override colour, the text settings, the source text
     * colour, the row count and each row's index, segment and text. The standard 31-multiplier
     * hash wraps on int overflow. Since row text is included, any change in displayed text changes
     * the hash.
     */
    private int clockAppearanceSignature(ClockPlacement placement, int referenceColor, SbtSettings settings) {
        int signature = 17;
        signature = 31 * signature + referenceColor;
        signature = 31 * signature + (placement != null ? placement.textColorOverride : 0);
        signature = 31 * signature + clockTextSettingsSignature(settings);
        if (placement != null && placement.source != null) {
            signature = 31 * signature + placement.source.getCurrentTextColor();
        }
        if (placement != null && placement.rows != null) {
            signature = 31 * signature + placement.rows.size();
            for (ClockRow row : placement.rows) {
                signature = 31 * signature + row.rowIndex;
                signature = 31 * signature + row.segment.ordinal();
                signature = 31 * signature + (row.text != null ? row.text.toString().hashCode() : 0);
            }
        }
        return signature;
    }

    /**
     * Only the settings that change clock text or its outline are hashed; a null settings object
     * contributes 0.
     */
    private int clockTextSettingsSignature(SbtSettings settings) {
        if (settings == null) {
            return 0;
        }
        return Objects.hash(
                settings.clockShowSeconds,
                settings.clockShowDatePrefix,
                settings.clockCustomFormatEnabled,
                settings.clockCustomFormat,
                settings.clockOutlineEnabled,
                settings.clockOutlineThicknessDp,
                settings.clockOutlineColor);
    }

    /**
     * Drops everything for every root, including the status renderer's held signals and the chip
     * placement controller's state; the invalid-scene path in renderUnlocked calls it.
     */
    public void clearAll() {
        clockRenderer.clearAll();
        carrierRenderer.clearAll();
        statusRenderer.clearAll();
        statusRenderer.clearHeldSignals();
        notificationRenderer.clearAll();
        chipRenderer.clearAll();
        sourceCollector.clear();
        forcedChipRefreshByRoot.clear();
        lastLayoutSignatureByRoot.clear();
        lastCollectedIconsByRoot.clear();
        lastLayoutPlanByRoot.clear();
        lastClockGeometryByRoot.clear();
        lastClockSourceGeometryByRoot.clear();
        lastClockAppearanceByRoot.clear();
        chipPlacementController.clear();
    }

    /**
     * Forgets only this root's caches and the collector's data for it. Host contents and the
     * shared renderers and chip controller are not touched.
     */
    public void clearRoot(View statusBarRoot) {
        if (statusBarRoot == null) {
            return;
        }
        forcedChipRefreshByRoot.remove(statusBarRoot);
        sourceCollector.clearRoot(statusBarRoot);
        lastLayoutSignatureByRoot.remove(statusBarRoot);
        lastCollectedIconsByRoot.remove(statusBarRoot);
        lastLayoutPlanByRoot.remove(statusBarRoot);
        lastClockGeometryByRoot.remove(statusBarRoot);
        lastClockSourceGeometryByRoot.remove(statusBarRoot);
        lastClockAppearanceByRoot.remove(statusBarRoot);
    }

    /**
     * Marks the root so its next renderUnlocked skips the cache hit and the clock-only tiers and
     * re-collects chips at least.
     */
    public void forceChipRefresh(View statusBarRoot) {
        if (statusBarRoot != null) {
            forcedChipRefreshByRoot.put(statusBarRoot, Boolean.TRUE);
        }
    }

    /**
     * Asks the status renderer to hold its current output, then drops the listed per-root caches
     * for every root so the next render collects and solves from scratch.
     */
    public void beginRootTransition() {
        statusRenderer.beginTransitionHold();
        sourceCollector.clear();
        forcedChipRefreshByRoot.clear();
        lastLayoutSignatureByRoot.clear();
        lastCollectedIconsByRoot.clear();
        lastLayoutPlanByRoot.clear();
        lastClockGeometryByRoot.clear();
        lastClockAppearanceByRoot.clear();
    }

    /**
     * Called only after the full signatures differ, so equal non-clock hashes mean the difference
     * lies in the clock inputs.
     */
    private boolean isClockOnlySignatureChange(
            LayoutInputSignature previousSignature,
            LayoutInputSignature nextSignature
    ) {
        return previousSignature != null
                && nextSignature != null
                && nextSignature.nonClockLayoutSignature() == previousSignature.nonClockLayoutSignature();
    }

    /**
     * Takes the clock view and container from the anchors (null when there are none) and the
     * current clock cutout bounds.
     */
    private ClockLayout buildClockLayout(
            View statusBarRoot,
            RootAnchors anchors,
            SbtSettings settings,
            SceneKey scene
    ) {
        return buildClockLayout(
                statusBarRoot,
                anchors != null ? anchors.clockView : null,
                anchors != null ? anchors.clockContainer : null,
                anchors,
                settings,
                scene,
                clockCutoutBounds(statusBarRoot, settings));
    }

    /**
     * Cutout bounds widened by the configured gap, with a gap of 0 when settings are null.
     */
    private StatusBarLayoutSolver.Bounds clockCutoutBounds(View statusBarRoot, SbtSettings settings) {
        return UnlockedLayoutPlanner.cutoutBounds(
                EffectiveCutoutSupport.clockMiddleCutout(statusBarRoot, settings),
                settings != null ? settings.clockMiddleCutoutGapPx : 0);
    }

    /**
     * Returns null for a missing root, clock view or settings, for non-positive clock bounds, or
     * for an empty text model. Otherwise it derives the status bar height, text size and auto gap
     * in steps, and measures with the lockscreen or normal vertical offset. The stock baseline
     * anchors the text vertically.
     */
    private ClockLayout buildClockLayout(
            View statusBarRoot,
            TextView clockView,
            View clockContainer,
            RootAnchors anchors,
            SbtSettings settings,
            SceneKey scene,
            StatusBarLayoutSolver.Bounds cutoutBounds
    ) {
        if (statusBarRoot == null || clockView == null || settings == null) {
            return null;
        }
        StatusBarLayoutSolver.Bounds clockBounds = ViewGeometry.boundsRelativeTo(statusBarRoot, clockView);
        if (clockBounds == null || clockBounds.width <= 0 || clockBounds.height <= 0) {
            return null;
        }
        ClockLayoutTextFactory.Model model = ClockLayoutTextFactory.build(clockView, settings);
        if (model == null || model.isEmpty()) {
            return null;
        }
        int statusbarHeight = statusbarHeightForClock(statusBarRoot, clockBounds, anchors, scene);
        int logicalTextSizeSteps = clockTextSizeSteps(settings, scene);
        float textSizePx = clockTextSizePx(statusbarHeight, logicalTextSizeSteps);
        int autoGapSteps = clockAutoGapSteps(clockView, statusbarHeight, logicalTextSizeSteps);
        return ClockLayout.measure(
                clockView,
                model,
                UnlockedLayoutPlanner.positionFor(UnlockedLayoutPlanner.clockPosition(settings, scene)),
                statusBarRoot.getWidth(),
                cutoutBounds,
                UnlockedLayoutPlanner.clockMiddleAutoNearestSide(settings, scene),
                UnlockedLayoutPlanner.sideFor(UnlockedLayoutPlanner.clockMiddleSide(settings, scene)),
                textSizePx,
                logicalTextSizeSteps,
                autoGapSteps,
                statusbarHeight,
                scene != null && scene.isLockscreen()
                        ? settings.clockLockVerticalOffsetPx
                        : settings.clockVerticalOffsetPx,
                stockClockBaselineY(clockBounds, clockView));
    }

    /**
     * Uses the view's baseline, or a centred baseline when that is not positive, converted to root
     * coordinates. For example, clock top 20 with baseline 38 gives 58. Returns 0 when no baseline
     * can be found.
     */
    private int stockClockBaselineY(StatusBarLayoutSolver.Bounds clockBounds, TextView clockView) {
        if (clockBounds == null || clockView == null) {
            return 0;
        }
        int baseline = clockView.getBaseline();
        if (baseline <= 0) {
            baseline = ClockLayout.centeredTextBaseline(clockView, clockBounds.height);
        }
        return baseline > 0 ? clockBounds.top + baseline : 0;
    }

    /**
     * Expresses the clock's line height as a percentage of the status bar height, at least 1. For
     * example, 42px in a 126px bar gives round(33.33)=33. The fallback steps are used when either
     * value is not positive.
     */
    private int clockAutoGapSteps(TextView clockView, int statusbarHeight, int fallbackSteps) {
        int lineHeight = clockView != null ? clockView.getLineHeight() : 0;
        if (lineHeight <= 0 || statusbarHeight <= 0) {
            return Math.max(1, fallbackSteps);
        }
        return Math.max(1, Math.round(lineHeight * 100f / statusbarHeight));
    }

    /**
     * Steps are percentages of the status bar height; the lockscreen has its own value.
     */
    private int clockTextSizeSteps(SbtSettings settings, SceneKey scene) {
        return scene != null && scene.isLockscreen()
                ? settings.clockLockTextSizeSteps
                : settings.clockTextSizeSteps;
    }

    /**
     * Both inputs are clamped to at least 1 before multiplying. For example, height 126 with 35
     * steps gives 4410/100 = 44.1px, and zero steps gives 1.26px.
     */
    private float clockTextSizePx(int statusbarHeight, int textSizeSteps) {
        return Math.max(1f, Math.max(1, statusbarHeight) * Math.max(1, textSizeSteps) / 100f);
    }

    /**
     * Prefers the height recorded in StatusbarHeightStore, then the bottom edge of the status bar
     * bounds, then the bottom edge of the clock, then the root height. For example, clock bounds
     * with top 30 and height 60 give 90. The result is always at least 1.
     */
    private int statusbarHeightForClock(
            View statusBarRoot,
            StatusBarLayoutSolver.Bounds clockBounds,
            RootAnchors anchors,
            SceneKey scene
    ) {
        int recordedHeight = StatusbarHeightStore.get(statusBarRoot);
        if (recordedHeight > 0) {
            return recordedHeight;
        }
        StatusBarLayoutSolver.Bounds statusbarBounds = StatusbarHeightSource.bounds(statusBarRoot, scene, anchors);
        if (statusbarBounds != null && statusbarBounds.top >= 0 && statusbarBounds.height > 0) {
            return Math.max(1, statusbarBounds.top + statusbarBounds.height);
        }
        if (clockBounds != null && clockBounds.top >= 0 && clockBounds.height > 0) {
            return Math.max(1, clockBounds.top + clockBounds.height);
        }
        return Math.max(1, statusBarRoot != null ? statusBarRoot.getHeight() : 1);
    }

    /**
     * Hashes the placement bounds and each row's position, size, clip, index and segment, but not
     * its text, so text-only changes keep it equal. Returns 0 when no placement can be built.
     */
    private Integer clockGeometrySignature(
            View statusBarRoot,
            ClockLayout layout,
            SbtSettings settings,
            SceneKey scene,
            StatusBarLayoutSolver.Bounds cutoutBounds
    ) {
        ClockPlacement placement = clockTextPlacement(statusBarRoot, layout, settings, scene, cutoutBounds);
        if (placement == null) {
            return 0;
        }
        int signature = 17;
        signature = 31 * signature + boundsGeometrySignature(placement.bounds);
        signature = 31 * signature + placement.rows.size();
        for (ClockRow row : placement.rows) {
            signature = 31 * signature + row.x;
            signature = 31 * signature + row.y;
            signature = 31 * signature + row.width;
            signature = 31 * signature + row.height;
            signature = 31 * signature + row.clipLeft;
            signature = 31 * signature + row.rowIndex;
            signature = 31 * signature + row.segment.ordinal();
        }
        return signature;
    }

    /**
     * Splits the clock around the cutout only when the layout reports it can and the split yields
     * at least two pieces, which are then merged into one placement; otherwise the unsplit
     * placement is used.
     */
    private ClockPlacement clockTextPlacement(
            View statusBarRoot,
            ClockLayout layout,
            SbtSettings settings,
            SceneKey scene,
            StatusBarLayoutSolver.Bounds cutoutBounds
    ) {
        if (layout == null) {
            return null;
        }
        if (settings == null
                || statusBarRoot == null
                || !layout.canSplitAroundCutout(statusBarRoot.getWidth(), cutoutBounds)) {
            return layout.placement();
        }
        ArrayList<ClockPlacement> placements = new ArrayList<>();
        ArrayList<ClockLayout> splits = layout.splitAroundCutout(
                statusBarRoot.getWidth(),
                cutoutBounds,
                UnlockedLayoutPlanner.clockMiddleAutoNearestSide(settings, scene),
                UnlockedLayoutPlanner.sideFor(UnlockedLayoutPlanner.clockMiddleSide(settings, scene)));
        if (splits.size() < 2) {
            return layout.placement();
        }
        for (ClockLayout split : splits) {
            placements.add(split.placement());
        }
        return UnlockedLayoutPlanner.mergeClockPlacements(placements);
    }

    /**
     * Follows the shape of the cached clock: a split cached clock gets a split attempt, while an
     * unsplit one gets the plain placement. With no cached rows, the normal split decision
     * applies.
     */
    private ClockPlacement clockTextPlacementForPrevious(
            View statusBarRoot,
            ClockLayout layout,
            SbtSettings settings,
            SceneKey scene,
            StatusBarLayoutSolver.Bounds cutoutBounds,
            ClockPlacement previousPlacement
    ) {
        if (previousPlacement == null || previousPlacement.rows == null) {
            return clockTextPlacement(statusBarRoot, layout, settings, scene, cutoutBounds);
        }
        return hasSplitClockRows(previousPlacement)
                ? clockTextPlacement(statusBarRoot, layout, settings, scene, cutoutBounds)
                : layout != null ? layout.placement() : null;
    }

    /**
     * True when any row is a LEFT or RIGHT piece rather than FULL.
     */
    private boolean hasSplitClockRows(ClockPlacement placement) {
        if (placement == null || placement.rows == null) {
            return false;
        }
        for (ClockRow row : placement.rows) {
            if (row.segment != ClockRowSegment.FULL) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the stock clock's own text colour as the reference colour.
     */
    private ClockPlacement clockPlacementWithTextFromModel(
            ClockPlacement previousPlacement,
            TextView clockView,
            SbtSettings settings
    ) {
        return clockPlacementWithTextFromModel(
                previousPlacement,
                clockView,
                settings,
                clockView != null ? clockView.getCurrentTextColor() : 0);
    }

    /**
     * Keeps every cached row's geometry and segment and only swaps in text from the model row at
     * the same rowIndex. For example, cached rows with rowIndex 0 and 1 against a one-row model
     * return null. The text colour override becomes the tint target colour, or 0 when the tint
     * target is off.
     */
    private ClockPlacement clockPlacementWithTextFromModel(
            ClockPlacement previousPlacement,
            TextView clockView,
            SbtSettings settings,
            int referenceColor
    ) {
        if (previousPlacement == null
                || previousPlacement.rows == null
                || clockView == null
                || settings == null) {
            return null;
        }
        ClockLayoutTextFactory.Model model = ClockLayoutTextFactory.build(clockView, settings, referenceColor);
        if (model == null || model.isEmpty()) {
            return null;
        }
        ArrayList<ClockRow> rows = new ArrayList<>();
        for (ClockRow previousRow : previousPlacement.rows) {
            if (previousRow.rowIndex < 0 || previousRow.rowIndex >= model.rows.size()) {
                return null;
            }
            ClockLayoutTextFactory.Row modelRow = model.rows.get(previousRow.rowIndex);
            CharSequence text;
            switch (previousRow.segment) {
                case LEFT:
                    text = modelRow.leftText;
                    break;
                case RIGHT:
                    text = modelRow.rightText;
                    break;
                case FULL:
                    text = modelRow.text;
                    break;
                default:
                    // Guards against a segment value with no case above.
                    throw new IllegalStateException("Unhandled clock segment: " + previousRow.segment);
            }
            rows.add(new ClockRow(
                    text,
                    previousRow.x,
                    previousRow.y,
                    previousRow.width,
                    previousRow.height,
                    previousRow.clipLeft,
                    previousRow.rowIndex,
                    previousRow.segment,
                    previousRow.logicalTopSteps,
                    previousRow.logicalHeightSteps));
        }
        return new ClockPlacement(
                clockView,
                model.contentDescription,
                rows,
                previousPlacement.bounds,
                statusBarTintTargetColor(),
                previousPlacement.textSizePx);
    }

    /**
     * Includes the view's identity hash, so a replaced clock view changes the signature even with
     * identical metrics. The typeface is also compared by identity. A null view gives 0.
     */
    private Integer clockSourceGeometrySignature(TextView clockView) {
        if (clockView == null) {
            return 0;
        }
        int signature = 17;
        signature = 31 * signature + System.identityHashCode(clockView);
        signature = 31 * signature + clockView.getWidth();
        signature = 31 * signature + clockView.getHeight();
        signature = 31 * signature + clockView.getMeasuredWidth();
        signature = 31 * signature + clockView.getMeasuredHeight();
        signature = 31 * signature + clockView.getBaseline();
        signature = 31 * signature + clockView.getLineHeight();
        signature = 31 * signature + Float.floatToIntBits(clockView.getTextSize());
        signature = 31 * signature + clockView.getGravity();
        signature = 31 * signature + (clockView.getIncludeFontPadding() ? 1 : 0);
        signature = 31 * signature + (clockView.getTypeface() != null
                ? System.identityHashCode(clockView.getTypeface())
                : 0);
        signature = 31 * signature + clockView.getPaddingLeft();
        signature = 31 * signature + clockView.getPaddingTop();
        signature = 31 * signature + clockView.getPaddingRight();
        signature = 31 * signature + clockView.getPaddingBottom();
        signature = 31 * signature + Float.floatToIntBits(clockView.getLetterSpacing());
        String fontFeatureSettings = clockView.getFontFeatureSettings();
        signature = 31 * signature + (fontFeatureSettings != null ? fontFeatureSettings.hashCode() : 0);
        return signature;
    }

    /**
     * Keeps the cached source, bounds and row geometry. It takes text, description, colour and
     * text size from the updated placement, and returns null if either placement is null or any
     * cached row has no match.
     */
    private ClockPlacement clockPlacementWithUpdatedText(
            ClockPlacement previousPlacement,
            ClockPlacement updatedPlacement
    ) {
        if (previousPlacement == null || updatedPlacement == null) {
            return null;
        }
        ArrayList<ClockRow> rows = new ArrayList<>();
        for (int i = 0; i < previousPlacement.rows.size(); i++) {
            ClockRow previousRow = previousPlacement.rows.get(i);
            ClockRow updatedRow = matchingClockRow(previousRow, updatedPlacement.rows);
            if (updatedRow == null) {
                return null;
            }
            rows.add(new ClockRow(
                    updatedRow.text,
                    previousRow.x,
                    previousRow.y,
                    previousRow.width,
                    previousRow.height,
                    previousRow.clipLeft,
                    previousRow.rowIndex,
                    previousRow.segment,
                    previousRow.logicalTopSteps,
                    previousRow.logicalHeightSteps));
        }
        return new ClockPlacement(
                previousPlacement.source,
                updatedPlacement.contentDescription,
                rows,
                previousPlacement.bounds,
                updatedPlacement.textColorOverride,
                updatedPlacement.textSizePx);
    }

    /**
     * Returns the first updated row with the same rowIndex and segment, or null.
     */
    private ClockRow matchingClockRow(ClockRow previousRow, ArrayList<ClockRow> updatedRows) {
        if (previousRow == null || updatedRows == null) {
            return null;
        }
        for (ClockRow updatedRow : updatedRows) {
            if (updatedRow.rowIndex == previousRow.rowIndex
                    && updatedRow.segment == previousRow.segment) {
                return updatedRow;
            }
        }
        return null;
    }

    /**
     * The second argument is the hash stored by the last full solve and the third is the fresh
     * one. When the cached plan had no clock, a null fast placement is accepted; otherwise it must
     * exist.
     */
    private boolean canReuseClockFastPath(
            LayoutPlan cachedPlan,
            Integer cachedClockGeometrySignature,
            Integer clockGeometrySignature,
            ClockPlacement fastClockPlacement
    ) {
        if (cachedPlan == null) {
            return false;
        }
        if (clockGeometrySignature == null) {
            return false;
        }
        if (!clockGeometrySignature.equals(cachedClockGeometrySignature)) {
            return false;
        }
        return cachedPlan.clockPlacement == null || fastClockPlacement != null;
    }

    /**
     * Position and size hash of the bounds; null bounds give 0.
     */
    private static int boundsGeometrySignature(StatusBarLayoutSolver.Bounds bounds) {
        if (bounds == null) {
            return 0;
        }
        int signature = 17;
        signature = 31 * signature + bounds.left;
        signature = 31 * signature + bounds.top;
        signature = 31 * signature + bounds.width;
        signature = 31 * signature + bounds.height;
        return signature;
    }

    /**
     * Produced only for lockscreen scenes showing ICONS, null otherwise. It reports the phase,
     * root geometry, host child count, source and placement counts, and clock, carrier and
     * notification placements as one line, e.g. "phase=solved root=1080x126+0,0 hostChildren=3
     * ...".
     */
    private String lockscreenIconDebugSummary(
            View statusBarRoot,
            ViewGroup notificationHost,
            SceneKey scene,
            LayoutPlan plan,
            CollectedIcons icons,
            String phase
    ) {
        if (scene == null
                || !scene.isLockscreen()
                || scene.notificationDisplayStyle() != NotificationDisplayStyle.ICONS) {
            return null;
        }
        return "phase=" + phase
                + " root=" + viewBounds(statusBarRoot)
                + " hostChildren=" + (notificationHost != null ? notificationHost.getChildCount() : -1)
                + " sourceNotifs=" + sizeOf(icons != null ? icons.notificationIcons : null)
                + " placementCount=" + sizeOf(plan != null ? plan.notificationPlacements : null)
                + " renderableCount=" + renderablePlacementCount(plan != null ? plan.notificationPlacements : null)
                + " clock=" + boundsText(plan != null && plan.clockPlacement != null ? plan.clockPlacement.bounds : null)
                + " carrier=" + boundsText(plan != null && plan.carrierPlacement != null ? plan.carrierPlacement.bounds : null)
                + " notifs=" + placementSummary(plan != null ? plan.notificationPlacements : null);
    }

    private int sizeOf(ArrayList<?> values) {
        return values != null ? values.size() : 0;
    }

    /**
     * Counts placements that have something to draw, as defined by isRenderablePlacement.
     */
    private int renderablePlacementCount(ArrayList<SnapshotPlacement> placements) {
        if (placements == null) {
            return 0;
        }
        int count = 0;
        for (SnapshotPlacement placement : placements) {
            if (isRenderablePlacement(placement)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Drawable when it has a source view, is an overflow dot, or carries a held signal.
     */
    private boolean isRenderablePlacement(SnapshotPlacement placement) {
        return placement != null
                && (placement.source != null
                || placement.overflowDot
                || placement.heldSignal != null);
    }

    /**
     * Lists at most the first 8 placements. For example, 10 placements print entries 0 to 7
     * followed by ";...".
     */
    private String placementSummary(ArrayList<SnapshotPlacement> placements) {
        if (placements == null || placements.isEmpty()) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        int limit = Math.min(placements.size(), 8);
        for (int i = 0; i < limit; i++) {
            if (i > 0) {
                sb.append(';');
            }
            SnapshotPlacement placement = placements.get(i);
            sb.append(i).append('{');
            if (placement == null) {
                sb.append("null");
            } else {
                sb.append("key=").append(placement.key)
                        .append(",b=").append(boundsText(placement.bounds))
                        .append(",source=").append(placement.source != null)
                        .append(",dot=").append(placement.overflowDot)
                        .append(",held=").append(placement.heldSignal != null)
                        .append(",renderable=").append(isRenderablePlacement(placement));
            }
            sb.append('}');
        }
        if (placements.size() > limit) {
            sb.append(";...");
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Formats as widthxheight+left,top in parent coordinates, e.g. "1080x126+0,0".
     */
    private String viewBounds(View view) {
        if (view == null) {
            return "null";
        }
        return view.getWidth() + "x" + view.getHeight() + "+" + view.getLeft() + "," + view.getTop();
    }

    private String boundsText(StatusBarLayoutSolver.Bounds bounds) {
        if (bounds == null) {
            return "null";
        }
        return bounds.width + "x" + bounds.height + "+" + bounds.left + "," + bounds.top;
    }

    /**
     * The unsigned shift isolates the top byte without sign extension. For example, 0x80FFFFFF
     * gives 0x80, while 0x00FFFFFF gives 0 and counts as no alpha.
     */
    private boolean hasAlpha(int color) {
        return color >>> 24 != 0;
    }

    /**
     * The shorter constructors default shouldOwnLockscreen to true and debugSummary to null.
     */
    public record RenderResult(
            boolean layoutChanged,
            boolean stockSourcesChanged,
            boolean chipSourcesChanged,
            boolean shouldOwnLockscreen,
            String debugSummary
    ) {
        public RenderResult(
                boolean layoutChanged,
                boolean stockSourcesChanged,
                boolean chipSourcesChanged
        ) {
            this(layoutChanged, stockSourcesChanged, chipSourcesChanged, true, null);
        }

        public RenderResult(
                boolean layoutChanged,
                boolean stockSourcesChanged,
                boolean chipSourcesChanged,
                boolean shouldOwnLockscreen
        ) {
            this(layoutChanged, stockSourcesChanged, chipSourcesChanged, shouldOwnLockscreen, null);
        }
    }
}
