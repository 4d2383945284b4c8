package se.alvolix.statusbartweak.runtime.layout;

import android.graphics.drawable.Drawable;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import se.alvolix.statusbartweak.runtime.RuntimeMutationGuard;
import se.alvolix.statusbartweak.runtime.features.RuntimeContext;
import se.alvolix.statusbartweak.runtime.layoutsolver.StatusBarLayoutSolver;
import se.alvolix.statusbartweak.runtime.mode.NotificationDisplayStyle;
import se.alvolix.statusbartweak.runtime.mode.SceneKey;
import se.alvolix.statusbartweak.runtime.render.LockscreenCardsNotificationIconSourceStore;
import se.alvolix.statusbartweak.runtime.render.UnlockedIconSnapshotRenderController;
import se.alvolix.statusbartweak.runtime.settings.RuntimeSettingsCache;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

/**
 * Tracks per-root state for status bar roots. Every per-view map and set is weak-keyed, so a
 * detached root that is collected drops its cached signatures, pending flags and ticker entries
 * without explicit cleanup.
 */
final class StockLayoutCanvasController {
    private final RuntimeContext runtimeContext;
    private final UnlockedIconSnapshotRenderController unlockedIconRenderController;

    private final Map<View, Integer> settingsIdentityByRoot = new WeakHashMap<>();
    private final Map<View, Integer> lockscreenCardsRowFilterSignatures = new WeakHashMap<>();
    private final Map<View, Long> clockTimeBucketByRoot = new WeakHashMap<>();

    private final Set<View> confirmedAodPluginViews = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    private final Map<View, Float> aodPluginVisualAlphaByView = new WeakHashMap<>();
    private final Set<View> trackedStatusChipSources = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    private final Map<View, Integer> statusChipContentSignatureByRoot = new WeakHashMap<>();
    private final Map<View, Integer> statusChipLayoutSignatureByRoot = new WeakHashMap<>();
    private final Map<View, Integer> statusChipLifecycleLayoutSignatureByView = new WeakHashMap<>();
    private final Map<View, Integer> aodBeforeDrawSignatureByRoot = new WeakHashMap<>();

    private final Set<View> pendingUnlockedClockTextRefreshRoots = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    private final Set<View> pendingDrawerAppearanceRefreshRoots = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    private final Set<View> dirtyUnlockedLayoutRoots = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    private final Set<View> pendingDrawerStatusChipRefreshRoots = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    private final Map<View, Runnable> unlockedClockTickersByRoot = new WeakHashMap<>();

    private ArrayList<ImageView> latestAodIconImageViews = new ArrayList<>();
    private ArrayList<StatusBarNotification> latestAodNotifications = new ArrayList<>();

    private final Map<View, UnlockedHosts> unlockedHostsByRoot = new WeakHashMap<>();

    private boolean notificationDrawerWasOpen;
    private int aodVisualAlphaGeneration;
    private int aodNotificationSourceGeneration;

    /**
     * Cheap fingerprint of everything that can change the AOD draw. The identity hash of settings
     * means any new settings instance changes it, even when the values are equal. Any removal of
     * stale plugin views bumps aodVisualAlphaGeneration, so stored signatures stop matching.
     */
    private int aodBeforeDrawSignature(View root, SbtSettings settings, SceneKey activeScene) {
        int signature = 17;
        signature = 31 * signature + System.identityHashCode(settings);
        signature = 31 * signature + (activeScene != null ? activeScene.hashCode() : 0);
        signature = 31 * signature + (root != null ? root.getWidth() : 0);
        signature = 31 * signature + (root != null ? root.getHeight() : 0);
        signature = 31 * signature + aodVisualAlphaGeneration;
        signature = 31 * signature + confirmedAodPluginViews.size();
        signature = 31 * signature + latestAodIconImageViews.size();
        signature = 31 * signature + latestAodNotifications.size();
        signature = 31 * signature + aodNotificationSourceGeneration;
        // floatToIntBits keeps fractional alpha changes such as 0.5 to 0.51 distinct, where
        // casting to int would merge them.
        signature = 31 * signature + Float.floatToIntBits(aodVisualAlphaForRoot(root));
        signature = 31 * signature + aodPluginVisibilitySignature(root);
        // Card source container bounds count only in CARDS style, so moving or hiding the
        // container in other styles does not invalidate the AOD draw.
        if (activeScene != null && activeScene.notificationDisplayStyle() == NotificationDisplayStyle.CARDS) {
            StatusBarLayoutSolver.Bounds sourceContainer =
                    LockscreenCardsNotificationIconSourceStore.sourceContainerBoundsForRoot(root);
            signature = 31 * signature + (sourceContainer != null ? sourceContainer.signature() : 0);
            signature = 31 * signature + (LockscreenCardsNotificationIconSourceStore.sourceContainerHasHiddenAncestorForRoot(root) ? 1 : 0);
        }
        return signature;
    }

    /**
     * Reports visibility and alpha only for plugin views on the same branch as root, either
     * ancestor or descendant. With a null root every live plugin view counts. Detached or null
     * entries are pruned as a side effect.
     */
    private int aodPluginVisibilitySignature(View root) {
        int signature = 17;
        ArrayDeque<View> stale = new ArrayDeque<>();
        for (View pluginView : confirmedAodPluginViews) {
            if (pluginView == null || !pluginView.isAttachedToWindow()) {
                // Stale views are collected and removed after the loop, because removing them
                // during iteration of the backing set would throw ConcurrentModificationException.
                stale.add(pluginView);
                continue;
            }
            if (root != null && !isDescendantOf(pluginView, root) && !isDescendantOf(root, pluginView)) {
                continue;
            }
            signature = 31 * signature + System.identityHashCode(pluginView);
            signature = 31 * signature + pluginView.getVisibility();
            signature = 31 * signature + Float.floatToIntBits(pluginView.getAlpha());
        }
        removeStaleAodPluginViews(stale);
        return signature;
    }

    private void scheduleUnlockedAppearanceRefresh(View source) {
        View root = unlockedStatusBarRootFor(source);
        if (root == null) {
            return;
        }
        scheduleUnlockedAppearanceRefreshForRoot(root);
    }

    private void scheduleUnlockedClockTextRefresh(View source) {
        View root = unlockedStatusBarRootFor(source);
        if (root == null) {
            return;
        }
        scheduleUnlockedClockTextRefreshForRoot(root);
    }

    /**
     * Marks the resolved root and also every ancestor that is itself an unlocked status bar root,
     * so nested roots are all re-laid out. A root reached by both paths is added once, since this
     * is a set.
     */
    private void markUnlockedLayoutDirty(View source) {
        View root = unlockedStatusBarRootFor(source);
        if (root != null) {
            dirtyUnlockedLayoutRoots.add(root);
        }
        while (source != null) {
            if (isUnlockedStatusBarRoot(source)) {
                dirtyUnlockedLayoutRoots.add(source);
            }
            ViewParent parent = source.getParent();
            source = parent instanceof View ? (View) parent : null;
        }
    }

    private void requestUnlockedLayoutRefreshFromSource(View source) {
        View root = unlockedStatusBarRootFor(source);
        if (root != null) {
            requestUnlockedLayoutRefresh(root);
        }
        while (source != null) {
            // The resolved root was already refreshed above. Skipping it here keeps it from
            // getting a second requestLayout.
            if (source != root && isUnlockedStatusBarRoot(source)) {
                requestUnlockedLayoutRefresh(source);
            }
            ViewParent parent = source.getParent();
            source = parent instanceof View ? (View) parent : null;
        }
    }

    /**
     * A child that is not a chip candidate, or a null child, always triggers a refresh of the
     * root, or of the parent when the child is null. A chip child triggers one only when its
     * layout signature differs from the last recorded one. Mutations made by the snapshot renderer
     * itself are ignored so it cannot trigger itself again.
     */
    private void markStatusChipLifecycleDirtyIfNeeded(View child, View parent) {
        if (RuntimeMutationGuard.isSnapshotRenderMutation()) {
            return;
        }
        if (child == null || !isStatusChipCandidate(child)) {
            // When the child is null, the parent is used as given. It is not resolved to a root.
            View target = child != null ? unlockedStatusBarRootFor(child) : parent;
            if (!deferDrawerStatusChipRefresh(target)) {
                requestUnlockedLayoutRefresh(target);
            }
            return;
        }
        View root = unlockedStatusBarRootFor(child);
        if (deferDrawerStatusChipRefresh(root != null ? root : parent)) {
            return;
        }
        int signature = statusChipLayoutSignature(child);
        // The first sighting of a chip child always has no previous value, so it always requests a
        // refresh.
        Integer previous = statusChipLifecycleLayoutSignatureByView.put(child, signature);
        if (previous != null && previous.intValue() == signature) {
            return;
        }
        requestUnlockedLayoutRefresh(root != null ? root : parent);
    }

    /**
     * Content signature first, as a cheap early exit when nothing visible changed. The layout
     * signature then decides between an in-place chip redraw and a forced chip refresh plus
     * relayout. Both maps are updated before any deferral can bail out later, so a deferred root
     * is caught by the pending set instead.
     */
    private void scheduleStatusChipRefreshIfContentChanged(View source) {
        if (source == null || trackedStatusChipSources.isEmpty()) {
            return;
        }
        View chipSource = trackedStatusChipSourceFor(source);
        if (chipSource == null) {
            return;
        }
        View root = unlockedStatusBarRootFor(chipSource);
        if (root == null || !root.isAttachedToWindow()) {
            return;
        }
        if (deferDrawerStatusChipRefresh(root)) {
            return;
        }
        int contentSignature = statusChipContentSignature(chipSource);
        Integer previousContentSignature = statusChipContentSignatureByRoot.put(root, contentSignature);
        if (previousContentSignature != null && previousContentSignature.intValue() == contentSignature) {
            return;
        }
        int layoutSignature = statusChipLayoutSignature(chipSource);
        Integer previousSignature = statusChipLayoutSignatureByRoot.put(root, layoutSignature);
        SceneKey activeScene = runtimeContext.getModeStateRepository().getActiveScene();
        UnlockedHosts hosts = unlockedHostsByRoot.get(root);
        // Only the chip content changed: try an in-place refresh before a full relayout.
        boolean layoutStable = previousContentSignature != null
                && previousSignature != null
                && previousSignature.intValue() == layoutSignature;
        if (layoutStable && activeScene != null && activeScene.isUnlocked()
                && areUnlockedHostsAttached(root, hosts)
                && unlockedIconRenderController.refreshUnlockedChipContent(root, hosts.chipHost, activeScene)) {
            bringUnlockedHostsAndDebugOverlayToFront(root);
            return;
        }
        unlockedIconRenderController.forceChipRefresh(root);
        requestUnlockedLayoutRefresh(root);
    }

    /**
     * While the notification drawer was open on an unlocked scene, chip refreshes are queued per
     * root and report true, so the caller skips the work. flushDeferredDrawerStatusChipRefreshes
     * replays them.
     */
    private boolean deferDrawerStatusChipRefresh(View root) {
        if (!notificationDrawerWasOpen || root == null || !root.isAttachedToWindow()) {
            return false;
        }
        SceneKey activeScene = runtimeContext.getModeStateRepository().getActiveScene();
        if (activeScene == null || !activeScene.isUnlocked()) {
            return false;
        }
        pendingDrawerStatusChipRefreshRoots.add(root);
        return true;
    }

    private boolean shouldDeferUnlockedRenderForDrawer(View root) {
        if (root == null || !root.isAttachedToWindow() || !unlockedIconRenderController.hasLayoutPlan(root)) {
            return false;
        }
        SceneKey activeScene = runtimeContext.getModeStateRepository().getActiveScene();
        // A root with a queued chip refresh keeps deferring even after the drawer flag clears,
        // until the flush empties the queue.
        return activeScene != null
                && activeScene.isUnlocked()
                && (notificationDrawerWasOpen || pendingDrawerStatusChipRefreshRoots.contains(root));
    }

    private boolean shouldDeferUnlockedAppearanceForDrawer(View root) {
        if (root == null || !root.isAttachedToWindow() || !unlockedIconRenderController.hasLayoutPlan(root)) {
            return false;
        }
        SceneKey activeScene = runtimeContext.getModeStateRepository().getActiveScene();
        return activeScene != null && activeScene.isUnlocked() && notificationDrawerWasOpen;
    }

    private void flushDeferredDrawerAppearanceRefreshes() {
        if (pendingDrawerAppearanceRefreshRoots.isEmpty()) {
            return;
        }
        // The pending set is copied and cleared before replaying, because the replay can re-add
        // roots, for example by deferring again, and must not loop or mutate the set while
        // iterating it.
        ArrayDeque<View> roots = new ArrayDeque<>(pendingDrawerAppearanceRefreshRoots);
        pendingDrawerAppearanceRefreshRoots.clear();
        while (!roots.isEmpty()) {
            View root = roots.removeFirst();
            if (root != null && root.isAttachedToWindow()) {
                scheduleUnlockedAppearanceRefreshForRoot(root);
            }
        }
    }

    private void flushDeferredDrawerStatusChipRefreshes() {
        if (pendingDrawerStatusChipRefreshRoots.isEmpty()) {
            return;
        }
        // Copying first matters here: requestStatusChipRefresh can call
        // deferDrawerStatusChipRefresh, which adds the root back to
        // pendingDrawerStatusChipRefreshRoots.
        ArrayDeque<View> roots = new ArrayDeque<>(pendingDrawerStatusChipRefreshRoots);
        pendingDrawerStatusChipRefreshRoots.clear();
        while (!roots.isEmpty()) {
            View root = roots.removeFirst();
            if (root != null && root.isAttachedToWindow()) {
                requestStatusChipRefresh(root);
            }
        }
    }

    private void requestStatusChipRefresh(View root) {
        if (root == null || !root.isAttachedToWindow() || deferDrawerStatusChipRefresh(root)) {
            return;
        }
        unlockedIconRenderController.forceChipRefresh(root);
        requestUnlockedLayoutRefresh(root);
    }

    private void requestUnlockedLayoutRefresh(View root) {
        if (root == null || !root.isAttachedToWindow()) {
            return;
        }
        // The root is marked dirty even when no handler exists to post to, so the next layout pass
        // still sees it.
        dirtyUnlockedLayoutRoots.add(root);
        // Attachment is checked again inside the runnable, because a posted refresh may run after
        // the root has detached.
        Runnable refresh = () -> {
            if (!root.isAttachedToWindow()) {
                return;
            }
            root.requestLayout();
            root.invalidate();
        };
        if (isViewThread(root)) {
            refresh.run();
            return;
        }
        if (root.getHandler() != null) {
            root.getHandler().post(refresh);
        }
    }

    private View rootForShadeTarget(Object target) {
        return target instanceof View ? unlockedStatusBarRootFor((View) target) : null;
    }

    private View trackedStatusChipSourceFor(View source) {
        ArrayDeque<View> stale = new ArrayDeque<>();
        View match = null;
        for (View tracked : trackedStatusChipSources) {
            if (tracked == null || !tracked.isAttachedToWindow()) {
                stale.add(tracked);
                continue;
            }
            if (source == tracked || isDescendantOf(source, tracked)) {
                match = tracked;
                break;
            }
        }
        removeStaleViews(trackedStatusChipSources, stale);
        return match;
    }

    private void removeStaleViews(Collection<View> views, ArrayDeque<View> stale) {
        while (!stale.isEmpty()) {
            views.remove(stale.removeFirst());
        }
    }

    /**
     * Each removed view bumps the generation and clears all cached AOD signatures, so every root
     * recomputes before its next draw.
     */
    private void removeStaleAodPluginViews(ArrayDeque<View> stale) {
        while (!stale.isEmpty()) {
            View pluginView = stale.removeFirst();
            confirmedAodPluginViews.remove(pluginView);
            aodPluginVisualAlphaByView.remove(pluginView);
            aodVisualAlphaGeneration++;
            aodBeforeDrawSignatureByRoot.clear();
        }
    }

    private boolean isStatusChipTreeMutation(View parent, View child) {
        if (parent == null
                || !isLayoutEnabled(parent.getContext())
                || unlockedStatusBarRootFor(parent) == null) {
            return false;
        }
        SceneKey activeScene = runtimeContext.getModeStateRepository().getActiveScene();
        if (activeScene == null || !activeScene.isUnlocked()) {
            return false;
        }
        if (isStatusChipCandidate(parent)) {
            return true;
        }
        if (trackedStatusChipSources.isEmpty()) {
            return false;
        }
        // Returns true when the mutation touches a tracked chip source on either side of the
        // parent/child edge, that is the source itself or anything inside it.
        for (View tracked : trackedStatusChipSources) {
            if (tracked == null || !tracked.isAttachedToWindow()) {
                continue;
            }
            if (parent == tracked
                    || child == tracked
                    || isDescendantOf(parent, tracked)
                    || isDescendantOf(child, tracked)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recursive geometry fingerprint: size, visibility, text size and drawable metrics, but not
     * text or color. Text-only changes therefore leave it equal, which is what permits the
     * in-place content refresh. Recursion depth follows the view tree depth.
     */
    private int statusChipLayoutSignature(View root) {
        if (root == null) {
            return 0;
        }
        int signature = 17;
        signature = 31 * signature + root.getClass().getName().hashCode();
        signature = 31 * signature + root.getId();
        signature = 31 * signature + root.getVisibility();
        signature = 31 * signature + root.getWidth();
        signature = 31 * signature + root.getHeight();
        signature = 31 * signature + root.getMeasuredWidth();
        signature = 31 * signature + root.getMeasuredHeight();
        if (root instanceof TextView) {
            signature = 31 * signature + Float.floatToIntBits(((TextView) root).getTextSize());
        }
        if (root instanceof ImageView) {
            Drawable drawable = ((ImageView) root).getDrawable();
            if (drawable != null) {
                signature = 31 * signature + drawable.getClass().getName().hashCode();
                signature = 31 * signature + drawable.getIntrinsicWidth();
                signature = 31 * signature + drawable.getIntrinsicHeight();
                signature = 31 * signature + drawable.getBounds().hashCode();
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            signature = 31 * signature + group.getChildCount();
            for (int i = 0; i < group.getChildCount(); i++) {
                signature = 31 * signature + statusChipLayoutSignature(group.getChildAt(i));
            }
        }
        return signature;
    }

    /**
     * Unlike the layout signature, this includes text, text color, content description, and
     * drawable alpha and level. String.valueOf maps a null description or text to "null", so null
     * and the literal "null" hash the same.
     */
    private int statusChipContentSignature(View root) {
        if (root == null) {
            return 0;
        }
        int signature = 17;
        signature = 31 * signature + root.getVisibility();
        signature = 31 * signature + root.getWidth();
        signature = 31 * signature + root.getHeight();
        signature = 31 * signature + root.getMeasuredWidth();
        signature = 31 * signature + root.getMeasuredHeight();
        signature = 31 * signature + String.valueOf(root.getContentDescription()).hashCode();
        if (root instanceof TextView) {
            TextView text = (TextView) root;
            signature = 31 * signature + String.valueOf(text.getText()).hashCode();
            signature = 31 * signature + text.getCurrentTextColor();
        }
        if (root instanceof ImageView) {
            Drawable drawable = ((ImageView) root).getDrawable();
            if (drawable != null) {
                signature = 31 * signature + drawable.getClass().getName().hashCode();
                signature = 31 * signature + drawable.getIntrinsicWidth();
                signature = 31 * signature + drawable.getIntrinsicHeight();
                signature = 31 * signature + drawable.getAlpha();
                signature = 31 * signature + drawable.getLevel();
                signature = 31 * signature + drawable.getBounds().hashCode();
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            signature = 31 * signature + group.getChildCount();
            for (int i = 0; i < group.getChildCount(); i++) {
                signature = 31 * signature + statusChipContentSignature(group.getChildAt(i));
            }
        }
        return signature;
    }

    /**
     * Only a change of settings instance marks the root dirty. The first call just records the
     * identity, and a null settings is ignored.
     */
    private void markDirtyIfSettingsChanged(View root, SbtSettings settings, boolean auxiliaryDirty) {
        if (!auxiliaryDirty || root == null || settings == null) {
            return;
        }
        int identityHash = System.identityHashCode(settings);
        Integer previous = settingsIdentityByRoot.put(root, identityHash);
        if (previous != null && previous.intValue() != identityHash) {
            dirtyUnlockedLayoutRoots.add(root);
            lockscreenCardsRowFilterSignatures.remove(root);
        }
    }

    private void markDirtyIfClockTimeChanged(View root, SbtSettings settings, boolean auxiliaryDirty) {
        if (!auxiliaryDirty || root == null || settings == null || !settings.clockEnabled) {
            return;
        }
        SceneKey activeScene = runtimeContext.getModeStateRepository().getActiveScene();
        ensureUnlockedClockTickerState(root, settings, activeScene);
        if (!clockTextRefreshEnabledForScene(settings, activeScene)) {
            return;
        }
        long bucket = clockTimeBucket(settings);
        Long previous = clockTimeBucketByRoot.put(root, bucket);
        if (previous != null && previous.longValue() != bucket) {
            scheduleUnlockedClockTextRefreshForRoot(root);
        }
    }

    /**
     * Returns 0 when the clock shows only hours and minutes, which disables bucket-change
     * refreshes. Otherwise it returns the current whole second or minute since the epoch. For
     * example, 125000 ms gives bucket 125 at second precision, or bucket 2 at minute precision.
     */
    private long clockTimeBucket(SbtSettings settings) {
        if (settings == null
                || (!settings.clockShowSeconds
                && !settings.clockShowDatePrefix
                && !settings.clockCustomFormatEnabled)) {
            return 0L;
        }
        String format = settings.clockCustomFormat != null ? settings.clockCustomFormat : "";
        // Any "s" in the custom format, including an "s" inside literal text, switches to
        // per-second buckets. clockUsesSeconds uses the same rule, so the two must stay in sync.
        boolean secondPrecision = settings.clockShowSeconds
                || (settings.clockCustomFormatEnabled && format.contains("s"));
        long bucketMillis = secondPrecision ? 1000L : 60_000L;
        return System.currentTimeMillis() / bucketMillis;
    }

    /**
     * Starts at most one per-second ticker per root and stops it as soon as seconds are no longer
     * needed. Each tick re-reads cached settings and the active scene instead of the captured
     * values, so later changes are honoured.
     */
    private void ensureUnlockedClockTickerState(View root, SbtSettings settings, SceneKey activeScene) {
        if (!clockNeedsSecondTicker(root, settings, activeScene)) {
            stopUnlockedClockTicker(root);
            return;
        }
        if (unlockedClockTickersByRoot.get(root) != null) {
            return;
        }
        Runnable ticker = new Runnable() {
            @Override
            public void run() {
                if (!clockNeedsSecondTicker(root, RuntimeSettingsCache.get(root.getContext()),
                        runtimeContext.getModeStateRepository().getActiveScene())) {
                    stopUnlockedClockTicker(root);
                    return;
                }
                scheduleUnlockedClockTextRefreshForRoot(root);
                scheduleNextUnlockedClockTick(root, this);
            }
        };
        unlockedClockTickersByRoot.put(root, ticker);
        scheduleNextUnlockedClockTick(root, ticker);
    }

    private boolean clockNeedsSecondTicker(View root, SbtSettings settings, SceneKey activeScene) {
        if (root == null || !root.isAttachedToWindow() || !isUnlockedStatusBarRoot(root)
                || settings == null || !settings.clockEnabled
                || !clockTextRefreshEnabledForScene(settings, activeScene)) {
            return false;
        }
        return clockUsesSeconds(settings);
    }

    private boolean clockUsesSeconds(SbtSettings settings) {
        if (settings == null) {
            return false;
        }
        String format = settings.clockCustomFormat != null ? settings.clockCustomFormat : "";
        return settings.clockShowSeconds || (settings.clockCustomFormatEnabled && format.contains("s"));
    }

    private void scheduleNextUnlockedClockTick(View root, Runnable ticker) {
        if (root == null || ticker == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // Delay until the start of the next whole second.
        long delay = 1000L - (now % 1000L);
        root.postDelayed(ticker, Math.max(1L, delay));
    }

    private void stopUnlockedClockTicker(View root) {
        if (root == null) {
            return;
        }
        // The ticker is removed from the map before its callbacks are cancelled. A tick that is
        // already running then sees the root as absent, and the next ensure call creates a fresh
        // ticker.
        Runnable ticker = unlockedClockTickersByRoot.remove(root);
        if (ticker != null) {
            root.removeCallbacks(ticker);
        }
    }

    private void clearUnlockedClockRefreshState(View root) {
        if (root == null) {
            return;
        }
        stopUnlockedClockTicker(root);
        pendingUnlockedClockTextRefreshRoots.remove(root);
        clockTimeBucketByRoot.remove(root);
    }

    private void scheduleUnlockedAppearanceRefreshForAllRoots() {
        scheduleUnlockedAppearanceRefreshForAllRoots(false);
    }

}
