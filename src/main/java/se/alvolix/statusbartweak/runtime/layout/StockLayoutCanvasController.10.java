package se.alvolix.statusbartweak.runtime.layout;

import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import se.alvolix.statusbartweak.runtime.ViewIdNames;
import se.alvolix.statusbartweak.runtime.features.RuntimeContext;
import se.alvolix.statusbartweak.runtime.layoutsolver.StatusBarLayoutSolver;
import se.alvolix.statusbartweak.runtime.mode.NotificationDisplayStyle;
import se.alvolix.statusbartweak.runtime.mode.SceneKey;
import se.alvolix.statusbartweak.runtime.notifications.NotificationActiveKeyStore;
import se.alvolix.statusbartweak.runtime.render.AodStatusbarSourceStore;
import se.alvolix.statusbartweak.runtime.render.LockscreenCardsNotificationIconSourceStore;
import se.alvolix.statusbartweak.runtime.render.LockscreenCardsNotificationStripRenderer;
import se.alvolix.statusbartweak.runtime.render.OwnedIconHostManager;
import se.alvolix.statusbartweak.runtime.render.UnlockedIconSnapshotRenderController;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

/*
 * Keeps the stock status bar layout in sync with the canvas: it tears down owned hosts,
 * tracks view state, walks view trees and renders or filters the lockscreen and AOD
 * notification cards.
 */
final class StockLayoutCanvasController {
    private int aodNotificationSourceGeneration;

    private final RuntimeContext runtimeContext;
    private final LockscreenCardsNotificationStripRenderer lockscreenCardsNotificationStripRenderer;
    private final UnlockedIconSnapshotRenderController unlockedIconRenderController;

    private final Map<View, HiddenViewState> hiddenViewStates = new WeakHashMap<>();
    private final Map<View, RootGeometry> rootGeometries = new WeakHashMap<>();
    private final Map<View, Integer> settingsIdentityByRoot = new WeakHashMap<>();
    private final Map<View, Integer> lockscreenCardsRowFilterSignatures = new WeakHashMap<>();
    private final Map<View, Integer> lockscreenCardsNotificationRenderGenerationByRoot = new WeakHashMap<>();
    private final Map<View, Integer> aodCardsNotificationRenderGenerationByRoot = new WeakHashMap<>();
    private final Map<View, Integer> aodNotificationWidgetSteadyWidths = new WeakHashMap<>();
    private final Map<View, Integer> aodNotificationIconOnlyAreaSteadyLefts = new WeakHashMap<>();
    private final Map<View, Integer> originalAodNotificationWidgetLayoutWidths = new WeakHashMap<>();
    private final Set<View> confirmedAodPluginViews = Collections.newSetFromMap(new WeakHashMap<>());
    private final Map<View, Float> aodPluginVisualAlphaByView = new WeakHashMap<>();
    private int aodVisualAlphaGeneration;
    private final Set<View> layoutOffCleanedRoots = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> trackedStatusChipSources = Collections.newSetFromMap(new WeakHashMap<>());
    private final Map<View, Integer> statusChipContentSignatureByRoot = new WeakHashMap<>();
    private final Map<View, Integer> statusChipLayoutSignatureByRoot = new WeakHashMap<>();
    private final Map<View, Integer> statusChipLifecycleLayoutSignatureByView = new WeakHashMap<>();
    private final Map<View, Integer> aodBeforeDrawSignatureByRoot = new WeakHashMap<>();
    private final Set<View> trackedUnlockedStockSurfaces = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> trackedLockedStatusBarIconSurfaces = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> lockedStatusBarIconSurfaceReadyRoots = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> pendingUnlockedAppearanceRefreshRoots = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> dirtyUnlockedLayoutRoots = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> pendingDrawerStatusChipRefreshRoots = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<ViewGroup> knownAodNotificationContainers = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> knownAodNotificationIconOnlyAreas = Collections.newSetFromMap(new WeakHashMap<>());
    private ArrayList<ImageView> latestAodIconImageViews = new ArrayList<>();
    private ArrayList<StatusBarNotification> latestAodNotifications = new ArrayList<>();
    private final Map<View, UnlockedHosts> unlockedHostsByRoot = new WeakHashMap<>();
    private final OwnedIconHostManager ownedIconHostManager = new OwnedIconHostManager();
    private final LockscreenCardsNotificationRowFilter lockscreenCardsNotificationRowFilter = new LockscreenCardsNotificationRowFilter();

    @FunctionalInterface
    private interface ViewVisitor {
        void visit(View view);
    }

    private void cleanupLayoutOffRoot(View root, SceneKey sceneKey) {
        // Filtered notification rows are restored before hidden views are, so that no row stays
        // removed from the stack once the custom layout is off.
        lockscreenCardsNotificationRowFilter.restoreAll();
        if (!hiddenViewStates.isEmpty()) {
            restoreAllHiddenViews(root, sceneKey);
        }
        clearTrackedStatusChipState();
        trackedLockedStatusBarIconSurfaces.clear();
        lockedStatusBarIconSurfaceReadyRoots.clear();
        trackedUnlockedStockSurfaces.clear();
        confirmedAodPluginViews.clear();
        aodPluginVisualAlphaByView.clear();
        aodBeforeDrawSignatureByRoot.clear();
        // Bumping the generation instead of resetting it makes any alpha computed before this
        // cleanup compare as stale.
        aodVisualAlphaGeneration++;
        knownAodNotificationContainers.clear();
        knownAodNotificationIconOnlyAreas.clear();
        // The lists are replaced with new ones rather than cleared, so a caller still holding the
        // old list keeps a consistent snapshot.
        latestAodIconImageViews = new ArrayList<>();
        latestAodNotifications = new ArrayList<>();
        AodStatusbarSourceStore.clear();
        LockscreenCardsNotificationIconSourceStore.clearAodSources();
        aodNotificationWidgetSteadyWidths.clear();
        aodNotificationIconOnlyAreaSteadyLefts.clear();
        originalAodNotificationWidgetLayoutWidths.clear();
        // Only per-root state is dropped for this root. The AOD and status chip state above is
        // global and is cleared for every root.
        pendingUnlockedAppearanceRefreshRoots.remove(root);
        dirtyUnlockedLayoutRoots.remove(root);
        settingsIdentityByRoot.remove(root);
        lockscreenCardsRowFilterSignatures.remove(root);
        clearUnlockedClockRefreshState(root);

        // An unlocked status bar root gets the full render cleanup only the first time it is seen here.
        if (!isUnlockedStatusBarRoot(root) || !layoutOffCleanedRoots.add(root)) {
            // Any root that is not an unlocked status bar root, and an unlocked root already
            // cleaned once, lands here. Its cached hosts, geometry and icon snapshots are dropped
            // for this root only, and the lockscreen and AOD card hosts are removed along with the
            // owned hosts.
            unlockedHostsByRoot.remove(root);
            rootGeometries.remove(root);
            unlockedIconRenderController.clearRoot(root);
            removeLockscreenCardsNotificationHost(root);
            removeAodCardsNotificationHost(root);
            ownedIconHostManager.removeOwnedHosts(root);
            return;
        }

        // This is the first cleanup of an unlocked status bar root. Every icon snapshot is
        // cleared, not just this root's. The lockscreen cards host and the cached unlocked hosts
        // are left in place on this pass.
        rootGeometries.remove(root);
        unlockedIconRenderController.clearAll();
        removeAodCardsNotificationHost(root);
        ownedIconHostManager.removeOwnedHosts(root);
    }

    private boolean shouldDeferLayoutOffRestore(View root, SceneKey sceneKey, View view) {
        return shouldKeepUnlockedShadeShelfOwnedByCustomLayout(root, sceneKey, view);
    }

    private void keepViewHidden(View view) {
        hideView(view, false);
    }

    /**
     * This is true only for a shelf icon or shelf background surface that sits both inside the
     * notification shade window and under a NotificationShelf ancestor, and only while the scene
     * is unlocked. Every null argument yields false.
     */
    private boolean shouldKeepUnlockedShadeShelfOwnedByCustomLayout(View root, SceneKey sceneKey, View view) {
        return root != null
                && sceneKey != null
                && sceneKey.isUnlocked()
                && isDescendantOfNotificationShadeWindow(view)
                && (isCardsNotificationIconSurface(view)
                || isCardsNotificationShelfBackgroundSurface(view))
                && hasAncestorClass(view, "NotificationShelf");
    }

    private void clearTrackedStatusChipState() {
        trackedStatusChipSources.clear();
        statusChipContentSignatureByRoot.clear();
        statusChipLayoutSignatureByRoot.clear();
        statusChipLifecycleLayoutSignatureByView.clear();
        pendingDrawerStatusChipRefreshRoots.clear();
    }

    /**
     * This returns false when the value is null or the needle set is null or empty. Otherwise it
     * matches as soon as any needle is a substring of the value.
     */
    private static boolean containsAny(String value, Set<String> needles) {
        if (value == null || needles == null || needles.isEmpty()) {
            return false;
        }
        for (String needle : needles) {
            if (value.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This drops every owned host and all per-root unlocked state. The cached geometry and the row
     * filter signature for the root are kept.
     */
    private void removeSharedLayoutHosts(View root) {
        removeLockscreenCardsNotificationHost(root);
        removeAodCardsNotificationHost(root);
        ownedIconHostManager.removeOwnedHosts(root);
        unlockedHostsByRoot.remove(root);
        pendingUnlockedAppearanceRefreshRoots.remove(root);
        dirtyUnlockedLayoutRoots.remove(root);
        settingsIdentityByRoot.remove(root);
        clearUnlockedClockRefreshState(root);
    }

    /**
     * Only the five unlocked host tags are removed. Lockscreen and AOD card hosts stay attached.
     */
    private void removeUnlockedLayoutHosts(View root) {
        ownedIconHostManager.removeHost(root, "statusbartweak.unlocked.status.host");
        ownedIconHostManager.removeHost(root, "statusbartweak.unlocked.notification.host");
        ownedIconHostManager.removeHost(root, "statusbartweak.unlocked.clock.host");
        ownedIconHostManager.removeHost(root, "statusbartweak.unlocked.carrier.host");
        ownedIconHostManager.removeHost(root, "statusbartweak.unlocked.chip.host");
        unlockedHostsByRoot.remove(root);
        pendingUnlockedAppearanceRefreshRoots.remove(root);
        dirtyUnlockedLayoutRoots.remove(root);
        settingsIdentityByRoot.remove(root);
        clearUnlockedClockRefreshState(root);
    }

    /**
     * Each ancestor is matched by a class-name substring, so subclasses and renamed packages still
     * count. The walk stops at the first parent that is not a View.
     */
    private boolean isDescendantOfNotificationShadeWindow(View view) {
        View current = view;
        while (current != null) {
            if (current.getClass().getName().contains("NotificationShadeWindowView")) {
                return true;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * A view counts as its own descendant.
     */
    private boolean isDescendantOf(View view, View ancestor) {
        if (view == null || ancestor == null) {
            return false;
        }
        View current = view;
        while (current != null) {
            if (current == ancestor) {
                return true;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * This is a breadth-first walk that visits the root first and skips null children. The visitor
     * must not add or remove children of a group that is still queued.
     */
    private void walkTree(View root, ViewVisitor visitor) {
        if (root == null || visitor == null) {
            return;
        }
        ArrayDeque<View> queue = new ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            View view = queue.removeFirst();
            visitor.visit(view);
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    if (child != null) {
                        queue.addLast(child);
                    }
                }
            }
        }
    }

    /**
     * The strip is drawn only on a CARDS lockscreen that is rooted at the notification shade
     * window. Whenever it should not show, the host and its render generation are both dropped, so
     * the next eligible pass always renders fresh.
     */
    private void renderLockscreenCardsNotificationStripIfNeeded(View root, SbtSettings settings, SceneKey sceneKey) {
        if (root == null
                || settings == null
                || sceneKey == null
                || !sceneKey.isLockscreen()
                || sceneKey.notificationDisplayStyle() != NotificationDisplayStyle.CARDS
                || !isNotificationShadeWindowRoot(root)) {
            removeLockscreenCardsNotificationHost(root);
            lockscreenCardsNotificationRenderGenerationByRoot.remove(root);
            return;
        }
        // A locked shade, meaning the pulled-down keyguard, or a visible quick settings header
        // would overlap the strip.
        if (runtimeContext.getModeStateRepository().isSystemUiShadeLocked()
                || hasVisibleLockscreenShadeHeader(root)) {
            removeLockscreenCardsNotificationHost(root);
            lockscreenCardsNotificationRenderGenerationByRoot.remove(root);
            return;
        }
        if (findVisibleBouncerSurface(root) != null) {
            removeLockscreenCardsNotificationHost(root);
            lockscreenCardsNotificationRenderGenerationByRoot.remove(root);
            return;
        }
        View hostView = ownedIconHostManager.ensureLockscreenCardsNotificationHost(root);
        if (!(hostView instanceof ViewGroup)) {
            return;
        }
        ViewGroup host = (ViewGroup) hostView;
        // The host may have been made invisible by hideLockscreenCardsNotificationHost, so it is
        // shown again before rendering.
        if (hostView.getVisibility() != View.VISIBLE) {
            hostView.setVisibility(View.VISIBLE);
        }
        setHostAlpha(hostView, 1.0f);
        // The signature mixes the settings object identity, the root size, the active-key
        // generation and the source signature with factor 31. Any change in one of them forces a
        // re-render. The int is allowed to overflow.
        int generation = System.identityHashCode(settings);
        generation = generation * 31 + root.getWidth();
        generation = generation * 31 + root.getHeight();
        generation = generation * 31 + NotificationActiveKeyStore.generation();
        generation = generation * 31 + LockscreenCardsNotificationIconSourceStore.lightweightSourceSignatureForRoot(root);
        Integer previousGeneration = lockscreenCardsNotificationRenderGenerationByRoot.get(root);
        // An empty host is re-rendered even when the signature matches, because its children may
        // have been cleared elsewhere.
        if (previousGeneration == null
                || previousGeneration != generation
                || host.getChildCount() <= 0) {
            lockscreenCardsNotificationRenderGenerationByRoot.put(root, generation);
            lockscreenCardsNotificationStripRenderer.render(root, host, settings, sceneKey);
        }
        // The host must stay the top child, or stock views drawn later would cover it.
        bringToFrontIfNeeded(hostView);
    }

    private boolean hasVisibleLockscreenShadeHeader(View root) {
        if (root == null || !isNotificationShadeWindowRoot(root)) {
            return false;
        }
        // A one-element array lets the lambda record the result. Once the flag is set, the
        // remaining views are skipped.
        final boolean[] visible = new boolean[] {false};
        walkTree(root, view -> {
            if (visible[0] || !(view instanceof TextView)) {
                return;
            }
            TextView textView = (TextView) view;
            // A header that is laid out but fully transparent or not shown does not count as
            // visible.
            if (!textView.isShown() || textView.getAlpha() <= 0.0f) {
                return;
            }
            String idName = ViewIdNames.idName(textView);
            String className = textView.getClass().getName();
            if ("header_clock".equals(idName) || className.contains("QSClockHeaderView")) {
                visible[0] = true;
            }
        });
        return visible[0];
    }

    /**
     * Unlike the lockscreen path, the AOD strip is not limited to the notification shade window
     * root.
     */
    private void renderAodCardsNotificationStripIfNeeded(View root, SbtSettings settings, SceneKey sceneKey) {
        if (root == null
                || settings == null
                || sceneKey == null
                || !sceneKey.isAod()
                || sceneKey.notificationDisplayStyle() != NotificationDisplayStyle.CARDS) {
            removeAodCardsNotificationHost(root);
            return;
        }
        FrameLayout hostView = ownedIconHostManager.ensureAodCardsNotificationHost(root);
        if (!(hostView instanceof ViewGroup)) {
            return;
        }
        ViewGroup host = (ViewGroup) hostView;
        int signature = System.identityHashCode(settings);
        signature = signature * 31 + root.getWidth();
        signature = signature * 31 + root.getHeight();
        // Only the sizes of the latest AOD lists enter the signature. A change in their contents
        // alone is caught by aodNotificationSourceGeneration or by the source bounds.
        signature = signature * 31 + aodNotificationSourceGeneration;
        signature = signature * 31 + latestAodIconImageViews.size();
        signature = signature * 31 + latestAodNotifications.size();
        StatusBarLayoutSolver.Bounds sourceBounds = LockscreenCardsNotificationIconSourceStore.sourceContainerBoundsForRoot(root);
        // While the source container has a hidden ancestor, the host is made transparent rather
        // than removed, and the signature is left unstored, so the next visible pass still
        // compares against the last render.
        if (LockscreenCardsNotificationIconSourceStore.sourceContainerHasHiddenAncestorForRoot(root)) {
            setHostAlpha(hostView, 0.0f);
            return;
        }
        signature = signature * 31 + (sourceBounds != null ? sourceBounds.signature() : 0);
        Integer previousGeneration = aodCardsNotificationRenderGenerationByRoot.get(root);
        // A dirty unlocked layout forces a re-render even when the signature is unchanged.
        boolean unlockedLayoutDirty = dirtyUnlockedLayoutRoots.contains(root);
        if (previousGeneration == null
                || previousGeneration != signature
                || unlockedLayoutDirty
                || host.getChildCount() <= 0) {
            aodCardsNotificationRenderGenerationByRoot.put(root, signature);
            lockscreenCardsNotificationStripRenderer.render(root, host, settings, sceneKey);
        }
        // The alpha is applied on every pass, even when nothing is re-rendered, so the host
        // follows AOD fade changes.
        setHostAlpha(hostView, aodVisualAlphaForRoot(root));
        bringToFrontIfNeeded(hostView);
    }

    private void bringToFrontIfNeeded(View view) {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        if (!(parent instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) parent;
        int childCount = group.getChildCount();
        // bringToFront is skipped when the view is already last, which avoids a needless relayout
        // request.
        if (childCount > 0 && group.getChildAt(childCount - 1) != view) {
            view.bringToFront();
        }
    }

    private void applyLockscreenCardsNotificationRowFilter(ViewGroup stack, boolean enabled) {
        if (stack == null) {
            return;
        }
        // While the shade is locked, no row is filtered: every removed row is put back.
        if (runtimeContext.getModeStateRepository().isSystemUiShadeLocked()) {
            lockscreenCardsNotificationRowFilter.restoreAll();
            return;
        }
        lockscreenCardsNotificationRowFilter.apply(stack, enabled);
    }

    private void applyLockscreenCardsNotificationRowFilterRow(View row, boolean enabled) {
        if (row == null) {
            return;
        }
        if (runtimeContext.getModeStateRepository().isSystemUiShadeLocked()) {
            lockscreenCardsNotificationRowFilter.restoreRemovedRow(row);
            return;
        }
        lockscreenCardsNotificationRowFilter.applyRow(row, enabled);
    }


    private boolean applyLockscreenCardsNotificationRowFilterInTreeIfNeeded(View root,
                                                                            SbtSettings settings,
                                                                            SceneKey sceneKey,
                                                                            boolean bouncerVisible) {
        int signature = lockscreenCardsRowFilterSignature(root, settings, sceneKey);
        // put stores the new signature and returns the old one in a single lookup. An equal
        // signature means the filter already ran for this state, so the walk is skipped.
        Integer previous = lockscreenCardsRowFilterSignatures.put(root, signature);
        if (previous != null && previous == signature) {
            return false;
        }
        applyLockscreenCardsNotificationRowFilterInTree(root, bouncerVisible);
        return true;
    }

    /**
     * The settings identity, the scene hash, the shade-locked flag and the root size are mixed
     * with factor 31, starting from 17, and overflow is allowed.
     */
    private int lockscreenCardsRowFilterSignature(View root, SbtSettings settings, SceneKey sceneKey) {
        int signature = 17;
        signature = signature * 31 + System.identityHashCode(settings);
        signature = signature * 31 + (sceneKey != null ? sceneKey.hashCode() : 0);
        signature = signature * 31
                + (runtimeContext.getModeStateRepository().isSystemUiShadeLocked() ? 1 : 0);
        signature = signature * 31 + root.getWidth();
        signature = signature * 31 + root.getHeight();
        return signature;
    }

    /**
     * The search is breadth-first and stops at the first NotificationStackScrollLayout found. A
     * deeper or second stack is never filtered.
     */
    private void applyLockscreenCardsNotificationRowFilterInTree(View root, boolean appliesEffects) {
        if (!(root instanceof ViewGroup)) {
            return;
        }
        ArrayDeque<View> queue = new ArrayDeque<>();
        queue.add((ViewGroup) root);
        while (!queue.isEmpty()) {
            View view = queue.removeFirst();
            if (!(view instanceof ViewGroup)) {
                continue;
            }
            ViewGroup stack = (ViewGroup) view;
            if (stack.getClass().getName().contains("NotificationStackScrollLayout")) {
                applyLockscreenCardsNotificationRowFilter(stack, appliesEffects);
                return;
            }
            for (int i = 0; i < stack.getChildCount(); i++) {
                View child = stack.getChildAt(i);
                if (child != null) {
                    queue.addLast(child);
                }
            }
        }
    }

    private View findVisibleBouncerSurface(View root) {
        if (root == null) {
            return null;
        }
        ArrayDeque<View> queue = new ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            View view = queue.removeFirst();
            // The root itself is never reported, only its descendants.
            if (view != root && isVisibleBouncerSurface(view)) {
                return view;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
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

    private boolean isVisibleBouncerSurface(View view) {
        // A surface must be visible, not fully transparent and of non-zero size. The id and class
        // names are then matched case-insensitively against bouncer and keyguard security words.
        if (view == null || view.getVisibility() != View.VISIBLE || view.getAlpha() <= 0.0f
                || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return false;
        }
        String idName = ViewIdNames.idName(view).toLowerCase(Locale.ROOT);
        String className = view.getClass().getName().toLowerCase(Locale.ROOT);
        return idName.contains("bouncer")
                || idName.contains("keyguard_security")
                || idName.contains("keyguard_pin")
                || idName.contains("keyguard_password")
                || idName.contains("keyguard_pattern")
                || className.contains("bouncer")
                || className.contains("keyguardsecurity")
                || className.contains("keyguardpin")
                || className.contains("keyguardpassword")
                || className.contains("keyguardpattern");
    }

    /**
     * The host is only hidden here, not removed, so its rendered children and render generation
     * survive for a later show.
     */
    private void hideLockscreenCardsNotificationHost(View root) {
        View hostView = root instanceof ViewGroup
                ? findDirectOwnedHost((ViewGroup) root, "statusbartweak.lockscreen.cards.notification.host")
                : null;
        if (hostView == null) {
            return;
        }
        if (hostView.getVisibility() != View.INVISIBLE) {
            hostView.setVisibility(View.INVISIBLE);
        }
        setHostAlpha(hostView, 0.0f);
    }

    private void removeLockscreenCardsNotificationHost(View root) {
        View hostView = root instanceof ViewGroup
                ? findDirectOwnedHost((ViewGroup) root, "statusbartweak.lockscreen.cards.notification.host")
                : null;
        if (hostView == null) {
            return;
        }
        // The render generation is dropped only when a host exists. The renderer is cleared before
        // the host is detached.
        lockscreenCardsNotificationRenderGenerationByRoot.remove(root);
        if (hostView instanceof ViewGroup) {
            lockscreenCardsNotificationStripRenderer.clear((ViewGroup) hostView);
        }
        ownedIconHostManager.removeHost(root, "statusbartweak.lockscreen.cards.notification.host");
    }

    private void removeAodCardsNotificationHost(View root) {
        View hostView = root instanceof ViewGroup
                ? findDirectOwnedHost((ViewGroup) root, "statusbartweak.aod.cards.notification.host")
                : null;
        if (hostView instanceof ViewGroup) {
            lockscreenCardsNotificationStripRenderer.clear((ViewGroup) hostView);
        }
        // Unlike the lockscreen variant, removeHost runs and the generation is dropped even when
        // no host is found.
        aodCardsNotificationRenderGenerationByRoot.remove(root);
        ownedIconHostManager.removeHost(root, "statusbartweak.aod.cards.notification.host");
    }

    /**
     * Only direct children are checked, matched by tag equality, and the first match wins. A null
     * child here would throw.
     */
    private View findDirectOwnedHost(ViewGroup root, String tag) {
        if (root == null || tag == null) {
            return null;
        }
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (tag.equals(child.getTag())) {
                return child;
            }
        }
        return null;
    }

}
