package se.alvolix.statusbartweak.runtime.layout;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import se.alvolix.statusbartweak.runtime.ViewIdNames;
import se.alvolix.statusbartweak.runtime.features.RuntimeContext;
import se.alvolix.statusbartweak.runtime.hooks.ReflectionSupport;
import se.alvolix.statusbartweak.runtime.render.AodStatusbarSourceStore;
import se.alvolix.statusbartweak.runtime.render.OwnedIconHostManager;
import se.alvolix.statusbartweak.runtime.render.StatusChipCallSupport;
import se.alvolix.statusbartweak.runtime.render.UnlockedIconSnapshotRenderController;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

/**
 * Tracks, hides and restores the stock status bar layout: detects status chip
 * sources and root geometry changes, and applies always-on-display policies.
 */
final class StockLayoutCanvasController {
    private static final Set<String> TARGET_ID_NAMES = Set.of(
            "clock",
            "left_clock_container",
            "notification_icon_area",
            "notification_icon_area_inner",
            "system_icon_area",
            "statusIcons",
            "battery",
            "notification_icononly_container",
            "notification_icononly_area",
            "keyguard_icononly_container_view",
            "common_notification_widget"
    );

    private static final Set<String> TARGET_CLASS_SUBSTRINGS = Set.of(
            "QSClockIndicatorView",
            "statusbar.policy.Clock",
            "SecShelfNotificationIconContainer"
    );

    private static final class HiddenViewState {
        final int visibility;
        final float alpha;

        HiddenViewState(int visibility, float alpha) {
            this.visibility = visibility;
            this.alpha = alpha;
        }
    }

    private final RuntimeContext runtimeContext;
    private final UnlockedIconSnapshotRenderController unlockedIconRenderController;
    /**
     * All per-view state is held by weak keys, so detached and collected views drop out without
     * explicit cleanup.
     */
    private final Map<View, HiddenViewState> hiddenViewStates = new WeakHashMap<>();
    private final Map<View, RootGeometry> rootGeometries = new WeakHashMap<>();
    private final Map<View, Integer> settingsIdentityByRoot = new WeakHashMap<>();
    private final Map<View, Integer> lockscreenCardsRowFilterSignatures = new WeakHashMap<>();
    private final Map<View, Integer> lockscreenCardsNotificationRenderGenerationByRoot = new WeakHashMap<>();
    private final Set<View> confirmedAodPluginViews = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> trackedStatusChipSources = Collections.newSetFromMap(new WeakHashMap<>());
    private final Map<View, Integer> aodBeforeDrawSignatureByRoot = new WeakHashMap<>();
    private final Set<View> suppressedHiddenStatusBarRoots = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> privacyOverlayHiddenStatusBarRoots = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> pendingUnlockedAppearanceRefreshRoots = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> dirtyUnlockedLayoutRoots = Collections.newSetFromMap(new WeakHashMap<>());
    private final Map<View, UnlockedHosts> unlockedHostsByRoot = new WeakHashMap<>();
    private final OwnedIconHostManager ownedIconHostManager = new OwnedIconHostManager();
    /**
     * Starts with status bars marked as requested visible until the system reports otherwise.
     */
    private int systemBarRequestedVisibleTypes = WindowInsets.Type.statusBars();

    /**
     * Greater than zero while this class writes alpha or visibility itself. The suppress checks
     * skip those writes so they do not intercept their own changes.
     */
    private int ownHiddenViewAlphaWriteDepth;
    private boolean statusBarTransientShown;

    private boolean shouldHideNonChipView(View view) {
        if (view == null) {
            return false;
        }
        if (ownedIconHostManager.isOwnedHost(view)) {
            return false;
        }
        if (confirmedAodPluginViews.contains(view)) {
            return true;
        }
        if (isSamsungBatteryStatusChipSurface(view)) {
            return true;
        }
        String idName = ViewIdNames.idName(view);
        if (TARGET_ID_NAMES.contains(idName)) {
            return true;
        }
        String className = view.getClass().getName();
        if (className.toLowerCase(java.util.Locale.ROOT).contains("carrier")) {
            return true;
        }
        if (className.contains("NotificationShelf")) {
            return true;
        }
        return containsAny(className, TARGET_CLASS_SUBSTRINGS);
    }

    private boolean isSamsungBatteryStatusChipSurface(View view) {
        if (view == null) {
            return false;
        }
        String className = view.getClass().getName();
        return className.contains("SamsungBatteryStatusChip");
    }

    private boolean shouldSuppressSamsungBatteryStatusChipAlpha(View view, float alpha) {
        // A zero or negative alpha is always allowed, so the chip can be hidden. Writes made while
        // ownHiddenViewAlphaWriteDepth is positive come from this class and are never intercepted.
        if (alpha <= 0f || ownHiddenViewAlphaWriteDepth > 0 || !isSamsungBatteryStatusChipSurface(view)) {
            return false;
        }
        if (!shouldSuppressSamsungBatteryStatusChip(view)) {
            return false;
        }
        // Returning true tells the caller to drop the incoming write; the chip is hidden again
        // here instead.
        hideView(view, true);
        return true;
    }

    private boolean shouldSuppressSamsungBatteryStatusChipVisibility(View view, int visibility) {
        // Only a change to VISIBLE is intercepted; INVISIBLE and GONE pass through, and so do
        // writes made by this class.
        if (visibility != View.VISIBLE || ownHiddenViewAlphaWriteDepth > 0 || !isSamsungBatteryStatusChipSurface(view)) {
            return false;
        }
        if (!shouldSuppressSamsungBatteryStatusChip(view)) {
            return false;
        }
        hideView(view, true);
        return true;
    }

    private boolean shouldSuppressSamsungBatteryStatusChip(View view) {
        if (view == null) {
            return false;
        }
        if (!view.isAttachedToWindow()) {
            return false;
        }
        if (!isLayoutEnabled(view.getContext())) {
            return false;
        }
        return true;
    }

    private boolean shouldSuppressHiddenStatusBarRootAlpha(View target, float alpha) {
        boolean privacyOverlayHidden = privacyOverlayHiddenStatusBarRoots.contains(target);
        // Suppress only a fade-in (alpha above zero) of an attached phone status bar root while
        // the layout is enabled and status bars are not requested visible. A transiently shown bar
        // is let through unless the root was recorded as hidden under the privacy overlay.
        boolean suppress = alpha > 0f
                && ownHiddenViewAlphaWriteDepth <= 0
                && isPhoneStatusBarRoot(target)
                && target.isAttachedToWindow()
                && isLayoutEnabled(target.getContext())
                && !statusBarsRequestedVisible()
                && (privacyOverlayHidden || !statusBarTransientShown);
        // Remember every suppressed root so releaseSuppressedHiddenStatusBarRoots can restore its
        // alpha once status bars are requested visible again.
        if (suppress) {
            suppressedHiddenStatusBarRoots.add(target);
        }
        return suppress;
    }
    private void rememberPrivacyOverlayHiddenStatusBarRoot(View root) {
        if (root == null || !isPhoneStatusBarRoot(root)
                || !root.isAttachedToWindow()
                || statusBarsRequestedVisible()
                || !isLayoutEnabled(root.getContext())
                || ongoingPrivacyChipInRoot(root) == null) {
            return;
        }
        privacyOverlayHiddenStatusBarRoots.add(root);
    }
    private void releaseSuppressedHiddenStatusBarRoots() {
        if (suppressedHiddenStatusBarRoots.isEmpty()) {
            return;
        }
        ArrayDeque<View> stale = new ArrayDeque<>();
        for (View root : suppressedHiddenStatusBarRoots) {
            if (root == null || !root.isAttachedToWindow()) {
                stale.add(root);
                continue;
            }
            if (!isLayoutEnabled(root.getContext())) {
                stale.add(root);
                continue;
            }

            // The restore re-checks its conditions when it runs, because a posted runnable may run
            // after the root detached, after status bars were hidden again, or after something
            // else already raised its alpha.
            Runnable restore = () -> {
                if (root.isAttachedToWindow() && statusBarsRequestedVisible() && root.getAlpha() <= 0f) {
                    root.setAlpha(1f);
                }
            };
            // A view with no handler is not attached to a looper, so the restore runs inline
            // instead of being posted.
            if (root.getHandler() != null) {
                root.post(restore);
            } else {
                restore.run();
            }
            // Each root is released once: after its restore is scheduled it leaves the set, even
            // if the restore later does nothing.
            stale.add(root);
        }

        removeStaleViews(suppressedHiddenStatusBarRoots, stale);
    }

    private boolean shouldSuppressPrivacyOverlayStatusBarAlpha(View root, float alpha) {
        // Written with negations: any alpha below 0.99 is suppressed, and a NaN alpha also counts
        // as below. A full hide (alpha at or below zero) is suppressed only while status bars are
        // requested visible, so the bar can still be hidden when the system hides it.
        return !(alpha >= 0.99f)
                && ownHiddenViewAlphaWriteDepth <= 0
                && isPhoneStatusBarRoot(root)
                && isLayoutEnabled(root.getContext())
                && ongoingPrivacyChipInRoot(root) != null
                && (!(alpha <= 0f) || statusBarsRequestedVisible());
    }

    private boolean shouldSuppressPrivacyOverlayStatusBarTranslationX(View root, float translationX) {
        // Suppresses any horizontal shift of half a pixel or more; smaller values count as zero
        // and pass. A NaN translation is also suppressed.
        return !(Math.abs(translationX) < 0.5f)
                && ownHiddenViewAlphaWriteDepth <= 0
                && isPhoneStatusBarRoot(root)
                && isLayoutEnabled(root.getContext())
                && ongoingPrivacyChipInRoot(root) != null;
    }

    private boolean statusBarsRequestedVisible() {
        return (systemBarRequestedVisibleTypes & WindowInsets.Type.statusBars()) != 0;
    }

    private static Integer asInteger(Object value) {
        return value instanceof Integer ? (Integer) value : null;
    }

    private boolean isPhoneStatusBarRoot(View view) {
        return view != null && view.getClass().getName().contains("PhoneStatusBarView");
    }

    private boolean isOngoingPrivacyChip(View view) {
        return view != null
                && view.getClass().getName().contains("OngoingPrivacyChip")
                && "privacy_chip".equals(ViewIdNames.idName(view));
    }

    private View ongoingPrivacyChipInRoot(View root) {
        View rootView = root != null ? root.getRootView() : null;
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }

        ArrayDeque<View> queue = new ArrayDeque<>();
        queue.add((ViewGroup) rootView);
        while (!queue.isEmpty()) {
            View current = queue.removeFirst();
            if (isOngoingPrivacyChip(current)) {
                return current;
            }
            if (current instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) current;
                for (int i = 0; i < group.getChildCount(); i++) {
                    queue.addLast(group.getChildAt(i));
                }
            }
        }
        return null;
    }

    private boolean isStatusChipSource(View view) {
        if (view == null) {
            return false;
        }
        // Rejections come first, ordered from cheap checks to costly ones: visibility, a reflected
        // hidden flag, an inactive call chip, then size.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (ReflectionSupport.getBooleanField(view, "sbtStatusChipForcedHidden", false)) {
            return false;
        }
        if (StatusChipCallSupport.isInactiveCallChip(view)) {
            return false;
        }

        // Before the first layout pass getWidth and getHeight are zero, so the measured size is
        // used instead.
        int width = view.getWidth() > 0 ? view.getWidth() : view.getMeasuredWidth();
        int height = view.getHeight() > 0 ? view.getHeight() : view.getMeasuredHeight();
        if (width <= 0 || height <= 0) {
            return false;
        }
        int screenWidth = view.getResources().getDisplayMetrics().widthPixels;
        // A chip is narrow; a candidate at least half the screen wide is a container, not a chip.
        // With a 1080 px wide screen, anything 540 px or wider is rejected.
        if (screenWidth > 0 && width >= screenWidth / 2) {
            return false;
        }
        if (!isStatusChipCandidate(view)) {
            return false;
        }

        if (view instanceof ViewGroup && !hasVisibleStatusChipContent(view)) {
            return false;
        }

        // Only the outermost candidate counts as the source. A nested candidate is skipped, so the
        // same chip is not tracked twice.
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            View parentView = (View) parent;
            if (isStatusChipCandidate(parentView)) {
                return false;
            }
            parent = parentView.getParent();
        }
        return true;
    }

    private boolean isTrackableStatusChipSurface(View view) {
        return isStatusChipSource(view) || isStatusChipShell(view);
    }

    private boolean isStatusChipShell(View view) {
        if (view == null) {
            return false;
        }
        if (ownedIconHostManager.isOwnedHost(view)) {
            return false;
        }
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (StatusChipCallSupport.isInactiveCallChip(view)) {
            return false;
        }
        if (!"ongoing_activity_capsule".equals(ViewIdNames.idName(view))) {
            return false;
        }
        String className = view.getClass().getName().toLowerCase(java.util.Locale.ROOT);
        return className.contains("touchinterceptframelayout");
    }

    private boolean hideStatusChipSurface(View root, View view) {
        // A chip surface is force-hidden even when hideView would skip it. Its saved state is
        // overwritten with VISIBLE and alpha 1 so a later restore shows the chip, not whatever
        // hidden state it had at capture time.
        boolean forceRerunnable = isStatusChipShell(view)
                || isStatusChipSource(view)
                || isTrackedHiddenStatusChipSource(root, view);
        if (forceRerunnable) {
            hiddenViewStates.put(view, new HiddenViewState(View.VISIBLE, 1f));
        }
        return hideView(view, forceRerunnable);
    }

    private boolean isTrackedHiddenStatusChipSource(View root, View view) {
        return view != null
                && trackedStatusChipSources.contains(view)
                && hiddenViewStates.containsKey(view)
                && view.isAttachedToWindow()
                && root != null
                && isDescendantOf(view, root)
                && isStatusChipCandidate(view)
                && !StatusChipCallSupport.isInactiveCallChip(view)
                && hasVisibleStatusChipContent(view);
    }

    /**
     * Only descendants are searched, never the view itself; a non-group has no content and yields
     * false. Each descendant must be visible, have alpha above zero and have a positive size to
     * count.
     */
    private boolean hasVisibleStatusChipContent(View view) {
        if (!(view instanceof ViewGroup)) {
            return false;
        }
        ViewGroup group = (ViewGroup) view;
        ArrayDeque<View> queue = new ArrayDeque<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            queue.addLast(group.getChildAt(i));
        }

        while (!queue.isEmpty()) {
            View child = queue.removeFirst();
            if (child == null) {
                continue;
            }
            if (child.getVisibility() == View.VISIBLE && child.getAlpha() > 0f) {
                int width = child.getWidth() > 0 ? child.getWidth() : child.getMeasuredWidth();
                int height = child.getHeight() > 0 ? child.getHeight() : child.getMeasuredHeight();
                if (width > 0 && height > 0) {
                    return true;
                }
            }
            if (child instanceof ViewGroup) {
                ViewGroup childGroup = (ViewGroup) child;
                for (int i = 0; i < childGroup.getChildCount(); i++) {
                    queue.addLast(childGroup.getChildAt(i));
                }
            }
        }
        return false;
    }

    private boolean isStatusChipCandidate(View view) {
        String className = view.getClass().getName().toLowerCase(java.util.Locale.ROOT);
        String idName = ViewIdNames.idName(view).toLowerCase(java.util.Locale.ROOT);
        // Privacy views are never chip candidates, even when they match the capsule class or id,
        // so the privacy indicator is left to its own handling.
        if (className.contains("privacy") || idName.contains("privacy")) {
            return false;
        }
        return className.contains("touchinterceptframelayout")
                || className.contains("ongoingactivity")
                || "ongoing_activity_capsule".equals(idName);
    }

    private void markRootGeometryBeforeDraw(View root) {
        if (!isUnlockedStatusBarRoot(root)) {
            return;
        }
        markRootGeometry(root, rootGeometry(root));
    }

    /**
     * Runs only when the root's width, height or rotation differ from the last recorded geometry.
     * It records the new geometry, then discards all per-root hosts, signatures and caches so they
     * are rebuilt for the new size, and forces a fresh layout and draw.
     */
    private boolean resetUnlockedHostsForRootGeometryChange(View root) {
        if (!isKnownRootGeometryChanged(root)) {
            return false;
        }

        markRootGeometryBeforeDraw(root);
        unlockedIconRenderController.clearAll();
        ownedIconHostManager.removeOwnedHosts(root);
        unlockedHostsByRoot.remove(root);
        pendingUnlockedAppearanceRefreshRoots.remove(root);
        dirtyUnlockedLayoutRoots.remove(root);
        settingsIdentityByRoot.remove(root);
        aodBeforeDrawSignatureByRoot.remove(root);
        lockscreenCardsRowFilterSignatures.remove(root);
        lockscreenCardsNotificationRenderGenerationByRoot.remove(root);
        clearUnlockedClockRefreshState(root);
        removeDebugOverlay(root);
        root.requestLayout();
        root.invalidate();
        return true;
    }

    private boolean isKnownRootGeometryChanged(View root) {
        if (!isUnlockedStatusBarRoot(root)) {
            return false;
        }
        RootGeometry previous = rootGeometries.get(root);
        RootGeometry current = rootGeometry(root);
        // A root seen for the first time has no previous geometry and does not count as changed.
        return previous != null && !previous.equals(current);
    }

    private void markRootGeometry(View root, RootGeometry geometry) {
        // A zero-sized geometry, for example before the first layout, is never stored. This keeps
        // one unmeasured pass from registering as a geometry change.
        if (geometry.width <= 0 || geometry.height <= 0) {
            return;
        }
        RootGeometry previous = rootGeometries.put(root, geometry);
        // A root transition begins only when a stored geometry is replaced by a different one, not
        // on the first record.
        if (previous != null && !previous.equals(geometry)) {
            unlockedIconRenderController.beginRootTransition();
        }
    }

    private RootGeometry rootGeometry(View root) {
        // A rotation of -1 marks a root that is null or has no display.
        int rotation = root != null && root.getDisplay() != null ? root.getDisplay().getRotation() : -1;
        return new RootGeometry(
                root != null ? root.getWidth() : 0,
                root != null ? root.getHeight() : 0,
                rotation
        );
    }

    private void enforceDirectAodControllerPolicy(Object controller) {
        if (controller == null) {
            return;
        }
        View container = castView(ReflectionSupport.getFieldValue(controller, "c"));
        View textContainer = castView(ReflectionSupport.getFieldValue(controller, "e"));
        View systemIconContainer = castView(ReflectionSupport.getFieldValue(controller, "d"));
        if (runtimeContext.getModeStateRepository().isLayoutEnabled()
                && shouldApplyLayoutPolicy(systemIconContainer, container, textContainer)) {
            markAodLayoutDirty(container);
            markAodLayoutDirty(textContainer);
            applyConfirmedAodPluginPolicy(systemIconContainer);
            applyConfirmedAodPluginPolicy(container);
            applyConfirmedAodPluginPolicy(textContainer);
        }
    }

    private void discoverAodStatusbarSourceContainers(View root, SbtSettings settings) {
        if (!(root instanceof ViewGroup) || !runtimeContext.getModeStateRepository().isLayoutEnabled()) {
            return;
        }

        ArrayDeque<View> queue = new ArrayDeque<>();
        queue.add(root);
        View systemIcons = null;
        View statusIcons = null;
        View batteryTextAndIcon = null;
        View exactSource = null;
        View bestExactSource = null;
        int bestExactPriority = Integer.MAX_VALUE;
        while (!queue.isEmpty()) {
            View view = queue.removeFirst();
            if (view == null) {
                continue;
            }
            if (ownedIconHostManager.isOwnedHost(view)) {
                continue;
            }
            String idName = ViewIdNames.idName(view);
            String className = view.getClass().getName();
            // The first moving source found in breadth-first order wins, and it replaces the whole
            // container. The named sources gathered below are used only when no moving source
            // exists.
            if (exactSource == null && isMovingAodStatusbarSource(view)) {
                exactSource = view;
            }
            int priority = aodStatusbarSourcePriority(idName, className);
            if ("system_icons".equals(idName)) {
                systemIcons = view;
            } else if ("statusIcons".equals(idName) || className.contains("StatusIconContainer")) {
                statusIcons = view;
            } else if ("battery".equals(idName) || className.contains("BatteryMeterView")) {
                batteryTextAndIcon = view;
            }
            // A lower number means a better fallback. Ties keep the first view found, and views
            // with no known id keep Integer.MAX_VALUE, so they never replace the initial null.
            if (priority < bestExactPriority) {
                bestExactPriority = priority;
                bestExactSource = view;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    queue.addLast(group.getChildAt(i));
                }
            }
        }

        if (exactSource != null) {
            AodStatusbarSourceStore.replaceStatusContainer(exactSource);
            return;
        }
        ArrayList<View> sources = aodStatusbarSources(systemIcons, statusIcons, batteryTextAndIcon, bestExactSource);
        // Named views are stored even when they are detached. The attached-only list goes in only
        // when none of the three named views was found.
        if (statusIcons != null || batteryTextAndIcon != null || systemIcons != null) {
            AodStatusbarSourceStore.replaceStatusSources(systemIcons, statusIcons, batteryTextAndIcon);
        } else if (!sources.isEmpty()) {
            AodStatusbarSourceStore.replaceStatusSources(sources);
        }
    }

    private ArrayList<View> aodStatusbarSources(
            View systemIcons,
            View statusIcons,
            View batteryTextAndIcon,
            View fallback
    ) {
        ArrayList<View> sources = new ArrayList<>();
        addIfAttached(sources, statusIcons);
        addIfAttached(sources, batteryTextAndIcon);
        // The children of system_icons are searched only when neither statusIcons nor the battery
        // view was found directly and attached.
        if (sources.isEmpty() && systemIcons instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) systemIcons;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                String idName = ViewIdNames.idName(child);
                // A null child is given an empty class name so the matching below cannot fail on
                // it.
                String className = child != null ? child.getClass().getName() : "";
                if ("statusIcons".equals(idName)
                        || "battery".equals(idName)
                        || className.contains("StatusIconContainer")
                        || className.contains("BatteryMeterView")) {
                    addIfAttached(sources, child);
                }
            }
        }
        if (sources.isEmpty()) {
            addIfAttached(sources, fallback);
        }
        return sources;
    }

    private void addIfAttached(ArrayList<View> sources, View view) {
        if (sources != null
                && view != null
                && view.isAttachedToWindow()
                && !sources.contains(view)) {
            sources.add(view);
        }
    }

    private int aodStatusbarSourcePriority(String idName, String className) {
        if ("system_icon_area".equals(idName)) {
            return 0;
        }
        if ("status_bar_end_side_content".equals(idName)
                || "system_icons".equals(idName)) {
            return 1;
        }
        if ("statusIcons".equals(idName) || (className != null && className.contains("StatusIconContainer"))) {
            return 2;
        }
        return Integer.MAX_VALUE;
    }

    private void enforceIconsOnlyControllerPolicy(Object controller) {
        if (controller == null) {
            return;
        }
        View notificationContainer = castView(ReflectionSupport.getFieldValue(controller, "mNotificationContainer"));
        installAodNotificationListenerHooks(controller);
        // With the layout disabled, notification packages are still captured, but no layout policy
        // is applied.
        if (!runtimeContext.getModeStateRepository().isLayoutEnabled()) {
            captureAodPackagesFromNotificationCallback(ReflectionSupport.getFieldValue(controller, "notificationCallback"));
            return;
        }
        enforceDirectAodControllerPolicy(ReflectionSupport.getFieldValue(controller, "keyguardNIOStatusBarController"));
        enforceDirectAodControllerPolicy(ReflectionSupport.getFieldValue(controller, "keyguardNioController"));
        if (shouldApplyLayoutPolicy(notificationContainer)) {
            captureAodPackagesFromNotificationCallback(ReflectionSupport.getFieldValue(controller, "notificationCallback"));
            updateAodNotificationPackageSources(notificationContainer);
            applyConfirmedAodPluginPolicy(notificationContainer);
        }
    }

    private void installAodNotificationListenerHooks(Object controller) {
        Object notificationListener = ReflectionSupport.getFieldValue(controller, "mNotificationListener");
        if (notificationListener == null) {
            return;
        }
        Class<?> listenerClass = notificationListener.getClass();
        // Each listener class is hooked once. Set.add returns false for a class that is already
        // recorded, and the identity map compares classes by reference.
        if (!hookedAodNotificationListenerClasses.add(listenerClass)) {
            return;
        }
        hookAodNotificationListenerMethod(listenerClass, "updateNotification");
        hookAodNotificationListenerMethod(listenerClass, "a");
    }

    private final Set<Class<?>> hookedAodNotificationListenerClasses =
            Collections.newSetFromMap(new IdentityHashMap<>());
}
