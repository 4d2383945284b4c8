package se.alvolix.statusbartweak.runtime.layout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import se.alvolix.statusbartweak.runtime.RuntimeMutationGuard;
import se.alvolix.statusbartweak.runtime.ViewIdNames;
import se.alvolix.statusbartweak.runtime.features.RuntimeContext;
import se.alvolix.statusbartweak.runtime.hooks.ReflectionSupport;
import se.alvolix.statusbartweak.runtime.mode.NotificationDisplayStyle;
import se.alvolix.statusbartweak.runtime.mode.SceneKey;
import se.alvolix.statusbartweak.runtime.render.OwnedIconHostManager;
import se.alvolix.statusbartweak.runtime.render.StatusChipCallSupport;
import se.alvolix.statusbartweak.runtime.render.UnlockedIconSnapshotRenderController;
import se.alvolix.statusbartweak.runtime.settings.RuntimeSettingsCache;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

/**
 * Tracks, hides and restores stock status bar, AOD and lockscreen views; every per-view map and
 * set holds its keys weakly, so detached views drop out when collected.
 */
final class StockLayoutCanvasController {

    /**
     * Counts nested alpha writes made by this class; while above zero, the write-target checks
     * return false so its own writes are never suppressed.
     */
    private int ownHiddenViewAlphaWriteDepth;
    private final Map<View, HiddenViewState> hiddenViewStates = new WeakHashMap<>();
    private final Map<View, Integer> aodNotificationIconOnlyAreaSteadyLefts = new WeakHashMap<>();
    private final Map<View, Integer> originalAodNotificationWidgetLayoutWidths = new WeakHashMap<>();
    private final Set<View> confirmedAodPluginViews = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> trackedStatusChipSources =
            Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> trackedUnlockedStockSurfaces =
            Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> trackedLockedStatusBarIconSurfaces =
            Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> lockedStatusBarIconSurfaceReadyRoots =
            Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> dirtyUnlockedLayoutRoots =
            Collections.newSetFromMap(new WeakHashMap<>());
    private final Map<View, Boolean> splitShadeStatusBarCandidateByView = new WeakHashMap<>();
    private final Set<View> knownAodNotificationIconOnlyAreas =
            Collections.newSetFromMap(new WeakHashMap<>());
    private final OwnedIconHostManager ownedIconHostManager = new OwnedIconHostManager();
    private WeakReference<TextView> lockedCarrierTextSource = new WeakReference<>(null);
    private final RuntimeContext runtimeContext;
    private final UnlockedIconSnapshotRenderController unlockedIconRenderController;

    private void restorePreparedAodNotificationWidgetWidths(View root) {
        if (originalAodNotificationWidgetLayoutWidths.isEmpty()) {
            return;
        }
        ArrayDeque<View> staleViews = new ArrayDeque<>();
        for (Map.Entry<View, Integer> entry : originalAodNotificationWidgetLayoutWidths.entrySet()) {
            View view = entry.getKey();
            // Detached views and null keys are collected and removed after the loop; removing them
            // from the map while iterating would break the iteration.
            if (view == null || !view.isAttachedToWindow()) {
                staleViews.add(view);
                continue;
            }
            // Attached views outside the given root keep their saved width for a later restore; a
            // null root restores everything.
            if (root != null && !isDescendantOf(view, root)) {
                continue;
            }
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null && params.width != entry.getValue()) {
                params.width = entry.getValue();
                view.setLayoutParams(params);
            }
            // Each restored view is forgotten, so its width is written back once only.
            staleViews.add(view);
        }
        removeStaleViews(originalAodNotificationWidgetLayoutWidths.keySet(), staleViews);
    }

    private AodLayoutBounds carrierlessAodIconOnlyAreaLayoutOverride(
            View view,
            int left,
            int top,
            int right,
            int bottom
    ) {
        if (view == null) {
            return null;
        }
        // A view is added to the known set once its type and id match, so the id lookup is skipped
        // on later layout passes for that view.
        if (!knownAodNotificationIconOnlyAreas.contains(view)) {
            if (!(view instanceof LinearLayout)
                    || !"notification_icononly_area".equals(ViewIdNames.idName(view))) {
                return null;
            }
            knownAodNotificationIconOnlyAreas.add(view);
        }
        // A known area outside the notification shade window is never shifted, even though it
        // stays cached as known.
        if (!isDescendantOfNotificationShadeWindow(view)) {
            return null;
        }
        SceneKey scene = runtimeContext.getModeStateRepository().getActiveScene();
        SbtSettings settings = RuntimeSettingsCache.get(view.getContext());
        // The override applies only on AOD with icon-style notifications, the clock and AOD
        // notification layout on, and the lockscreen carrier layout off.
        if (scene == null
                || !scene.isAod()
                || scene.notificationDisplayStyle() != NotificationDisplayStyle.ICONS
                || !settings.clockEnabled
                || !settings.layoutNotifEnabledAod
                || settings.layoutCarrierEnabledLockscreen) {
            return null;
        }

        Integer steadyLeft = aodNotificationIconOnlyAreaSteadyLefts.get(view);
        int width = right - left;
        // A missing or non-positive steady left, a non-positive width, or a left already at the
        // steady value means no override. For example, steady 40, left 12, right 112 gives bounds
        // 40..140.
        if (steadyLeft == null || steadyLeft <= 0 || width <= 0 || left == steadyLeft) {
            return null;
        }

        return new AodLayoutBounds(steadyLeft, top, steadyLeft + width, bottom);
    }

    private ViewGroup findKeyguardIconOnlyContainer(View root) {
        if (!(root instanceof ViewGroup)) {
            return null;
        }
        ViewGroup rootGroup = (ViewGroup) root;
        ArrayDeque<View> pendingViews = new ArrayDeque<>();
        pendingViews.add(rootGroup);
        while (!pendingViews.isEmpty()) {
            View view = pendingViews.removeFirst();
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                if ("keyguard_icononly_container_view".equals(ViewIdNames.idName(group))) {
                    return group;
                }
            }
            if (!(view instanceof ViewGroup)) {
                continue;
            }
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child != null) {
                    pendingViews.addLast(child);
                }
            }
        }
        return null;
    }

    private View commonNotificationWidgetFor(View view) {
        View current = view;
        while (current != null) {
            if ("common_notification_widget".equals(ViewIdNames.idName(current))) {
                return current;
            }
            ViewParent parent = current.getParent();
            if (parent instanceof View) {
                current = (View) parent;
            } else {
                current = null;
            }
        }
        return null;
    }

    private View notificationIconOnlyAreaFor(View view) {
        View current = view;
        while (current != null) {
            if ("notification_icononly_area".equals(ViewIdNames.idName(current))) {
                return current;
            }
            ViewParent parent = current.getParent();
            if (parent instanceof View) {
                current = (View) parent;
            } else {
                current = null;
            }
        }
        return null;
    }

    /**
     * Sums left offsets up the parent chain to express the right edge of view in the ancestor's
     * coordinates. Returns 0 when either is null or when ancestor is not on the chain, so 0 cannot
     * be told apart from a real edge at 0.
     */
    private int rightEdgeRelativeTo(View ancestor, View view) {
        if (ancestor == null || view == null) {
            return 0;
        }
        int right = view.getRight();
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            View parentView = (View) parent;
            if (parentView == ancestor) {
                break;
            }
            right += parentView.getLeft();
            parent = parentView.getParent();
        }
        // After the loop, parent is the ancestor only if the walk reached it rather than running
        // off the top of the hierarchy.
        return parent == ancestor ? right : 0;
    }

    private boolean isRelatedToConfirmedAodPluginView(View view) {
        if (view == null || confirmedAodPluginViews.isEmpty()) {
            return false;
        }
        for (View pluginRoot : confirmedAodPluginViews) {
            if (pluginRoot == null || !pluginRoot.isAttachedToWindow()) {
                continue;
            }
            // A view counts as related when it is the plugin root, lies inside it, or contains it.
            if (view == pluginRoot
                    || isDescendantOf(view, pluginRoot)
                    || isDescendantOf(pluginRoot, view)) {
                return true;
            }
        }
        return false;
    }

    private int trackAndHideLockedStatusBarIconSurfaces(View root) {
        // A one-element array lets the lambda increment a counter captured from the enclosing
        // method.
        final int[] foundCount = new int[] {0};
        walkTree(root, view -> {
            if (!isLockedStatusBarIconSurface(view)) {
                return;
            }
            rememberLockedCarrierTextSource(view);
            trackedLockedStatusBarIconSurfaces.add(view);
            hideView(view, isCarrierView(view));
            foundCount[0]++;
        });
        return foundCount[0];
    }

    private void hideOrDiscoverLockedStatusBarIconSurfaces(View root) {
        // Once a root is marked ready, later calls skip both the tracked pass and the tree walk,
        // until restoreTrackedLockedStatusBarIconSurfaces clears the mark.
        if (root != null
                && lockedStatusBarIconSurfaceReadyRoots.contains(root)) {
            return;
        }
        boolean hadTracked = hideTrackedLockedStatusBarIconSurfaces(root);
        // The full tree walk runs only when no tracked surface was found under the root.
        int foundCount = !hadTracked && root != null
                ? trackAndHideLockedStatusBarIconSurfaces(root)
                : 0;
        // A root with nothing found is not marked ready, so it is searched again on the next call.
        if (root != null && (hadTracked || foundCount > 0)) {
            lockedStatusBarIconSurfaceReadyRoots.add(root);
        }
    }

    private boolean hideTrackedLockedStatusBarIconSurfaces(View root) {
        if (trackedLockedStatusBarIconSurfaces.isEmpty()) {
            return false;
        }
        ArrayDeque<View> staleViews = new ArrayDeque<>();
        boolean foundTrackedView = false;
        for (View view : trackedLockedStatusBarIconSurfaces) {
            if (view == null || !view.isAttachedToWindow()) {
                staleViews.add(view);
                continue;
            }
            // Membership in the root is computed before the surface check, because views that no
            // longer qualify are restored wherever they are.
            boolean inRoot = root == null || isDescendantOf(view, root);
            // A tracked view that no longer matches the surface rules is restored and untracked,
            // not left hidden.
            if (!isLockedStatusBarIconSurface(view)) {
                restoreView(view);
                staleViews.add(view);
                continue;
            }
            if (inRoot) {
                if (!isAlreadySuppressedHiddenView(view)) {
                    hideView(view, isCarrierView(view));
                }
                foundTrackedView = true;
            }
        }
        removeStaleViews(trackedLockedStatusBarIconSurfaces, staleViews);
        return foundTrackedView;
    }

    /**
     * Treated as already hidden only while this class holds its saved state and its alpha is still
     * 0, with visibility GONE or VISIBLE; INVISIBLE does not count.
     */
    private boolean isAlreadySuppressedHiddenView(View view) {
        return view != null
                && hiddenViewStates.containsKey(view)
                && view.getAlpha() == 0f
                && (view.getVisibility() == View.GONE || view.getVisibility() == View.VISIBLE);
    }

    private boolean shouldSuppressConflictingShadeHeaderAlpha(View view, float alpha) {
        return view != null
                && alpha != view.getAlpha()
                && isConflictingShadeHeaderAnimatorWrite(view);
    }

    private boolean shouldSuppressStatusChipShellAlpha(View view, float alpha) {
        // Zero or negative alpha writes pass through. A positive write to a shell is blocked, and
        // as a side effect the shell is tracked and hidden.
        if (alpha <= 0f || !isStatusChipShellWriteTarget(view)) {
            return false;
        }
        trackAndHideStatusChipShell(view);
        return true;
    }

    private boolean shouldSuppressTrackedStatusChipAlpha(View view, float alpha) {
        return alpha > 0f && isTrackedStatusChipWriteTarget(view);
    }

    private boolean shouldSuppressTrackedStatusChipVisibility(View view, int visibility) {
        // Blocks hiding a tracked chip that still has visible content, except for call chips; a
        // VISIBLE write always passes.
        return visibility != View.VISIBLE
                && isTrackedStatusChipWriteTarget(view)
                && hasVisibleStatusChipContent(view)
                && !StatusChipCallSupport.isCallChip(view);
    }

    private boolean isTrackedStatusChipWriteTarget(View view) {
        // Checks run cheapest first. Writes made by this class or during snapshot rendering are
        // never treated as targets.
        if (view == null
                || ownHiddenViewAlphaWriteDepth > 0
                || RuntimeMutationGuard.isSnapshotRenderMutation()
                || !trackedStatusChipSources.contains(view)
                || !hiddenViewStates.containsKey(view)
                || !view.isAttachedToWindow()
                || !isLayoutEnabled(view.getContext())
                || !isStatusChipCandidate(view)
                || (!hasVisibleStatusChipContent(view) && !isStatusChipShell(view))) {
            return false;
        }
        SceneKey scene = runtimeContext.getModeStateRepository().getActiveScene();
        if (scene == null || !scene.isUnlocked()) {
            return false;
        }
        // The view must sit under the unlocked status bar root resolved for it; a null root means
        // it is not a target.
        View root = unlockedStatusBarRootFor(view);
        return root != null && isDescendantOf(view, root);
    }

    private boolean isStatusChipShellWriteTarget(View view) {
        if (view == null
                || ownHiddenViewAlphaWriteDepth > 0
                || RuntimeMutationGuard.isSnapshotRenderMutation()
                || !view.isAttachedToWindow()
                || !isLayoutEnabled(view.getContext())
                || !isStatusChipShell(view)) {
            return false;
        }
        SceneKey scene = runtimeContext.getModeStateRepository().getActiveScene();
        if (scene == null || !scene.isUnlocked()) {
            return false;
        }
        View root = unlockedStatusBarRootFor(view);
        return root != null && isDescendantOf(view, root);
    }

    private void trackAndHideStatusChipShell(View view) {
        View root = unlockedStatusBarRootFor(view);
        if (root == null) {
            return;
        }
        // A chip counts as previously tracked only when it is in the source set and its hidden
        // state is saved.
        boolean wasTracked = trackedStatusChipSources.contains(view) && hiddenViewStates.containsKey(view);
        trackedStatusChipSources.add(view);
        trackedUnlockedStockSurfaces.add(view);
        boolean hiddenNow = hideStatusChipSurface(root, view);
        // Refresh, layout and invalidate run only for a newly tracked chip or one hidden by this
        // call, which avoids re-layout on repeated writes.
        if (!wasTracked || hiddenNow) {
            unlockedIconRenderController.forceChipRefresh(root);
            dirtyUnlockedLayoutRoots.add(root);
            root.requestLayout();
            root.invalidate();
        }
    }

    private boolean shouldSuppressConflictingShadeHeaderTranslationY(View view, float translationY) {
        return view != null
                && translationY != view.getTranslationY()
                && isConflictingShadeHeaderAnimatorWrite(view);
    }

    private boolean isConflictingShadeHeaderAnimatorWrite(View view) {
        SceneKey scene = runtimeContext.getModeStateRepository().getActiveScene();
        // Suppression needs a lockscreen scene with card notifications, layout enabled, the
        // split-shade status bar view, an unlocked shade state, and the animator on the stack; the
        // stack check is evaluated last.
        return view != null
                && scene != null
                && scene.isLockscreen()
                && scene.notificationDisplayStyle() == NotificationDisplayStyle.CARDS
                && isLayoutEnabled(view.getContext())
                && isSplitShadeStatusBarCandidate(view)
                && !runtimeContext.getModeStateRepository().isSystemUiShadeLocked()
                && stackContainsConflictingShadeHeaderAnimator();
    }

    private boolean isSplitShadeStatusBarCandidate(View view) {
        // Views without an id are rejected before the cache, so they are never stored in it.
        if (view == null || view.getId() == View.NO_ID) {
            return false;
        }
        Boolean cached = splitShadeStatusBarCandidateByView.get(view);
        if (cached != null) {
            return cached;
        }
        boolean candidate = "split_shade_status_bar".equals(ViewIdNames.idName(view));
        // Both true and false results are cached, so the id name is resolved once per view.
        splitShadeStatusBarCandidateByView.put(view, candidate);
        return candidate;
    }

    // True when the current write comes from the legacy QS expand animator.
    private boolean stackContainsConflictingShadeHeaderAnimator() {
        // Walks the whole stack of the current thread on each call, so it is reached only after
        // the cheaper scene, settings and view-id checks have passed.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (StackTraceElement frame : stack) {
            if (frame == null) {
                continue;
            }
            String className = frame.getClassName();
            String methodName = frame.getMethodName();
            // Matches on a class-name fragment, so any class whose name contains it counts,
            // including nested and synthetic classes.
            if (className != null
                    && className.contains("LegacyQsExpandAnimator")
                    && ("setQsExpansionPosition".equals(methodName)
                    || "clearAnimationState".equals(methodName))) {
                return true;
            }
        }
        return false;
    }

    private void restoreTrackedLockedStatusBarIconSurfaces(View root) {
        if (trackedLockedStatusBarIconSurfaces.isEmpty()) {
            return;
        }
        ArrayDeque<View> staleViews = new ArrayDeque<>();
        for (View view : trackedLockedStatusBarIconSurfaces) {
            if (view == null || !view.isAttachedToWindow()) {
                staleViews.add(view);
                continue;
            }
            if (root != null && !isDescendantOf(view, root)) {
                continue;
            }
            restoreView(view);
            staleViews.add(view);
        }
        removeStaleViews(trackedLockedStatusBarIconSurfaces, staleViews);
        // With a root, only that root's ready mark is cleared; a null root restores every tracked
        // surface and clears all marks.
        if (root != null) {
            lockedStatusBarIconSurfaceReadyRoots.remove(root);
        } else {
            lockedStatusBarIconSurfaceReadyRoots.clear();
        }
    }

    private boolean hasTrackedStatusChipSources(View root) {
        if (trackedStatusChipSources.isEmpty()) {
            return false;
        }
        for (View source : trackedStatusChipSources) {
            if (source == null || !source.isAttachedToWindow()) {
                continue;
            }
            // Sources outside the root, as well as detached ones, are ignored.
            if (!isDescendantOf(source, root)) {
                continue;
            }
            if (isStatusChipSource(source) || isTrackedHiddenStatusChipSource(root, source)) {
                return true;
            }
        }
        return false;
    }

    private boolean isLockedStatusBarIconSurface(View view) {
        if (view == null || ownedIconHostManager.isOwnedHost(view)) {
            return false;
        }
        String idName = ViewIdNames.idName(view);
        String className = view.getClass().getName();
        // Carrier matching is case-insensitive on both the id and the class name, while the other
        // id checks are exact.
        boolean carrierLike = idName.toLowerCase(Locale.ROOT).contains("carrier")
                || className.toLowerCase(Locale.ROOT).contains("carrier");
        boolean cardsNotificationIconSurface = isCardsNotificationIconSurface(view);
        boolean cardsNotificationShelfBackgroundSurface =
                isCardsNotificationShelfBackgroundSurface(view);
        boolean cardsKeyguardIconContainer =
                "keyguard_icononly_container_view".equals(idName);
        boolean clockLike = "clock".equals(idName)
                || "left_clock_container".equals(idName)
                || className.contains("QSClockIndicatorView")
                || className.contains("statusbar.policy.Clock");
        if (!"system_icons".equals(idName)
                && !carrierLike
                && !clockLike
                && !"system_icon_area".equals(idName)
                && !"statusIcons".equals(idName)
                && !"battery".equals(idName)
                && !"notification_icon_area".equals(idName)
                && !"notification_icon_area_inner".equals(idName)
                && !"notificationIcons".equals(idName)
                && !"keyguard_icononly_container_view".equals(idName)
                && !cardsNotificationIconSurface
                && !cardsNotificationShelfBackgroundSurface
        ) {
            return false;
        }
        // Walks up from the view itself. A split-shade status bar ancestor excludes the view even
        // if a status bar class lies further up.
        Object parent = view;
        while (parent instanceof View) {
            View current = (View) parent;
            String parentClassName = current.getClass().getName();
            if ("split_shade_status_bar".equals(ViewIdNames.idName(current))) {
                return false;
            }
            if (parentClassName.contains("KeyguardStatusBarView")
                    || parentClassName.contains("PhoneStatusBarView")
                    || parentClassName.contains("StatusBarWindowView")) {
                return true;
            }
            // Under the notification shade window, only carrier, card icon, shelf background and
            // keyguard icon container surfaces qualify.
            if (carrierLike
                    && parentClassName.contains("NotificationShadeWindowView")) {
                return true;
            }
            if (cardsNotificationIconSurface
                    && parentClassName.contains("NotificationShadeWindowView")) {
                return true;
            }
            if (cardsNotificationShelfBackgroundSurface
                    && parentClassName.contains("NotificationShadeWindowView")) {
                return true;
            }
            if (cardsKeyguardIconContainer
                    && parentClassName.contains("NotificationShadeWindowView")) {
                return true;
            }
            parent = current.getParent();
        }
        return false;
    }

    private boolean isCardsNotificationIconSurface(View view) {
        if (view == null) {
            return false;
        }
        String idName = ViewIdNames.idName(view);
        return view.getClass().getName().contains("SecShelfNotificationIconContainer")
                || "keyguard_icononly_container_view".equals(idName);
    }

    private boolean isCardsNotificationShelfBackgroundSurface(View view) {
        return view != null
                && view.getClass().getName().contains("NotificationShelfBackground")
                && hasAncestorClass(view, "NotificationShelf");
    }

    private boolean hasAncestorClass(View view, String classNameFragment) {
        ViewParent parent = view != null ? view.getParent() : null;
        while (parent instanceof View) {
            View current = (View) parent;
            if (current.getClass().getName().contains(classNameFragment)) {
                return true;
            }
            parent = current.getParent();
        }
        return false;
    }

    private boolean isCardsNotificationIconSourceContainer(View view) {
        return view != null
                && view.getClass().getName().contains("SecShelfNotificationIconContainer");
    }

    private Object fallbackStatusBarIcon(Object sourceView) {
        // Reads a private field path through reflection; if either field is missing it yields
        // null.
        Object icons = ReflectionSupport.getFieldValue(sourceView, "mIcons");
        return icons != null ? ReflectionSupport.getFieldValue(icons, "mStatusBarIcon") : null;
    }

    private boolean isStockOverflowDotView(View view) {
        if (view == null) {
            return false;
        }
        String idName = ViewIdNames.idName(view).toLowerCase(Locale.ROOT);
        String className = view.getClass().getName().toLowerCase(Locale.ROOT);
        // Substring matching is broad: any id or class name containing "dot" or "overflow"
        // matches.
        return idName.contains("overflow")
                || idName.contains("dot")
                || className.contains("overflow")
                || className.contains("dot");
    }

    private boolean isCarrierView(View view) {
        if (view == null) {
            return false;
        }
        String idName = ViewIdNames.idName(view).toLowerCase(Locale.ROOT);
        String className = view.getClass().getName().toLowerCase(Locale.ROOT);
        return idName.contains("carrier") || className.contains("carrier");
    }

    private boolean canContainLockedStatusBarIconSurfaces(View view) {
        if (view == null) {
            return false;
        }
        String className = view.getClass().getName();
        return className.contains("NotificationShadeWindowView")
                || className.contains("KeyguardStatusBarView")
                || className.contains("PhoneStatusBarView")
                || className.contains("StatusBarWindowView");
    }

    private boolean isNotificationShadeWindowRoot(View view) {
        return view != null && view.getClass().getName().contains("NotificationShadeWindowView");
    }

    private void rememberLockedCarrierTextSource(View view) {
        // Only one carrier source is kept. A new one is searched only when the remembered one is
        // gone, detached or has empty text.
        if (lockedCarrierTextSource() != null || view == null || !isCarrierView(view)) {
            return;
        }
        walkTree(view, child -> {
            // walkTree cannot be stopped from here, so this check makes the remaining visits
            // no-ops once a source is found.
            if (lockedCarrierTextSource() != null) {
                return;
            }
            if (!(child instanceof TextView)) {
                return;
            }
            TextView textView = (TextView) child;
            String idName = ViewIdNames.idName(textView);
            String className = textView.getClass().getName();
            if ("keyguard_carrier_text".equals(idName)
                    || className.contains("CarrierText")) {
                lockedCarrierTextSource = new WeakReference<>(textView);
            }
        });
    }

    private TextView lockedCarrierTextSource() {
        TextView textView = lockedCarrierTextSource.get();
        // Detached or collected sources are dropped for good; one with empty text is kept but
        // reported as null.
        if (textView == null || !textView.isAttachedToWindow()) {
            lockedCarrierTextSource.clear();
            return null;
        }
        CharSequence text = textView.getText();
        return text == null || text.length() <= 0 ? null : textView;
    }
}
