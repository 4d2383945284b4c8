package se.alvolix.statusbartweak.runtime.layout;
import android.graphics.drawable.Drawable;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import se.alvolix.statusbartweak.runtime.features.RuntimeContext;
import se.alvolix.statusbartweak.runtime.hooks.ReflectionSupport;
import se.alvolix.statusbartweak.runtime.hooks.XposedHookSupport;
import se.alvolix.statusbartweak.runtime.mode.SceneKey;
import se.alvolix.statusbartweak.runtime.notifications.NotificationUnreadTracker;
import se.alvolix.statusbartweak.runtime.render.DebugBoundsOverlayController;
import se.alvolix.statusbartweak.runtime.render.LockscreenCardsNotificationStripRenderer;
import se.alvolix.statusbartweak.runtime.render.OwnedIconHostManager;
import se.alvolix.statusbartweak.runtime.render.UnlockedIconSnapshotRenderController;

final class StockLayoutCanvasController {
    private static final String CLASS_AOD_DIRECT_CONTROLLER = "aod.QI";
    private static final String CLASS_AOD_ICONS_CONTROLLER = "aod.T4";
    private static final String CLASS_AOD_ICONS_ONLY_CONTAINER =
            "com.samsung.android.uniform.widget.notification.NotificationIconsOnlyContainer";
    private static final String CLASS_LEGACY_NOTIFICATION_ICON_AREA_CONTROLLER =
            "com.android.systemui.statusbar.phone.LegacyNotificationIconAreaControllerImpl";
    private static final String CLASS_PLUGIN_AOD_MANAGER =
            "com.android.systemui.doze.PluginAODManager";
    /**
     * Bit 3 of the system bar appearance value.
     */
    private static final int APPEARANCE_LIGHT_STATUS_BARS = 1 << 3;
    /**
     * SystemUI status bar state value treated as the locked notification shade.
     */
    private static final int STATUS_BAR_STATE_SHADE_LOCKED = 2;
    private static final String[] NOTIF_COLLECTION_METHOD_NAMES = {
            "getAllNotifs",
            "getAllNotifications"
    };
    private static final String[] NOTIF_COLLECTION_FIELD_NAMES = {
            "mReadOnlyNotificationSet",
            "mNotificationSet",
            "mEntryMap",
            "mEntries",
            "entries"
    };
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
            "common_notification_widget");
    private static final Set<String> TARGET_CLASS_SUBSTRINGS = Set.of(
            "QSClockIndicatorView",
            "statusbar.policy.Clock",
            "SecShelfNotificationIconContainer");
    private final RuntimeContext runtimeContext;
    private final StatusIconModelTracker statusIconModelTracker;
    private final DarkIconDispatcherGuard darkIconDispatcherGuard;
    private boolean hooksInstalled;
    private int aodNotificationSourceGeneration;
    private int aodVisualAlphaGeneration;
    private int systemBarAppearance;
    private int notificationDrawerCloseGeneration;
    private boolean notificationDrawerClosePending;
    private boolean notificationDrawerWasOpen;
    /**
     * Depth counter for this controller's own alpha writes to hidden views.
     */
    private int ownHiddenViewAlphaWriteDepth;
    private boolean statusBarTransientShown;

    /**
     * Keyed weakly so detached views can be collected; holds the visibility and alpha to restore
     * on a hidden view.
     */
    private final Map<View, HiddenViewState> hiddenViewStates = new WeakHashMap<>();
    private final Map<View, RootGeometry> rootGeometries = new WeakHashMap<>();
    private final Map<View, Integer> debugOverlaySignatures = new WeakHashMap<>();
    private final Map<View, Integer> settingsIdentityByRoot = new WeakHashMap<>();
    private final Map<View, Integer> lockscreenCardsRowFilterSignatures = new WeakHashMap<>();
    private final Map<View, Integer> lockscreenCardsNotificationRenderGenerationByRoot = new WeakHashMap<>();
    private final Map<View, Long> clockTimeBucketByRoot = new WeakHashMap<>();
    private final Map<View, Integer> aodCardsNotificationRenderGenerationByRoot = new WeakHashMap<>();
    private final Map<View, AodSourceGeometry> aodSourceGeometryByView = new WeakHashMap<>();
    private final Map<View, Integer> aodNotificationWidgetSteadyWidths = new WeakHashMap<>();
    private final Map<View, Integer> aodNotificationIconOnlyAreaSteadyLefts = new WeakHashMap<>();
    private final Map<View, Integer> originalAodNotificationWidgetLayoutWidths = new WeakHashMap<>();
    private final Map<Class<?>, ArrayList<NotifCollectionAccessor>> notifCollectionAccessorsByClass =
            new WeakHashMap<>();
    private final Map<String, IconFingerprint> notificationFingerprintByCacheKey = new HashMap<>();
    private final Map<ImageView, DrawableFingerprintCache> viewFingerprintCacheByImageView = new WeakHashMap<>();
    private final Set<View> confirmedAodPluginViews =
            java.util.Collections.newSetFromMap(new WeakHashMap<>());
    private final Map<View, Float> aodPluginVisualAlphaByView = new WeakHashMap<>();
    private final Set<View> layoutOffCleanedRoots =
            java.util.Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> trackedStatusChipSources =
            java.util.Collections.newSetFromMap(new WeakHashMap<>());
    private final Map<View, Integer> statusChipContentSignatureByRoot = new WeakHashMap<>();
    private final Map<View, Integer> statusChipLayoutSignatureByRoot = new WeakHashMap<>();
    private final Map<View, Integer> statusChipLifecycleLayoutSignatureByView = new WeakHashMap<>();
    private final Map<View, Integer> aodBeforeDrawSignatureByRoot = new WeakHashMap<>();
    private final Set<View> trackedUnlockedStockSurfaces =
            java.util.Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> suppressedHiddenStatusBarRoots =
            java.util.Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> privacyOverlayHiddenStatusBarRoots =
            java.util.Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> trackedLockedStatusBarIconSurfaces =
            java.util.Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> lockedStatusBarIconSurfaceReadyRoots =
            java.util.Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> pendingUnlockedAppearanceRefreshRoots =
            java.util.Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> pendingUnlockedClockTextRefreshRoots =
            java.util.Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> pendingDrawerAppearanceRefreshRoots =
            java.util.Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> dirtyUnlockedLayoutRoots =
            java.util.Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> pendingDrawerStatusChipRefreshRoots =
            java.util.Collections.newSetFromMap(new WeakHashMap<>());
    private final Map<View, Runnable> unlockedClockTickersByRoot = new WeakHashMap<>();
    /**
     * Identity sets compare class loaders and classes by reference, not equals.
     */
    private final Set<ClassLoader> hookedPluginClassLoaders =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private final Set<ClassLoader> pendingPluginClassLoaders =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private final Set<Class<?>> hookedAodNotificationListenerClasses =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private final Map<View, Boolean> splitShadeStatusBarCandidateByView = new WeakHashMap<>();
    private final Set<Object> capturingAodWrapperPackages =
            java.util.Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<ViewGroup> knownAodNotificationContainers =
            java.util.Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> knownAodNotificationIconOnlyAreas =
            java.util.Collections.newSetFromMap(new WeakHashMap<>());
    private ArrayList<ImageView> latestAodIconImageViews = new ArrayList<>();
    private ArrayList<StatusBarNotification> latestAodNotifications = new ArrayList<>();
    private final Map<ImageView, Drawable> stockPreparedAodIconDrawableByView = new WeakHashMap<>();
    private final Map<View, UnlockedHosts> unlockedHostsByRoot = new WeakHashMap<>();
    private final OwnedIconHostManager ownedIconHostManager = new OwnedIconHostManager();
    private final DebugBoundsOverlayController debugBoundsOverlayController =
            new DebugBoundsOverlayController();
    private final LockscreenCardsNotificationRowFilter lockscreenCardsNotificationRowFilter =
            new LockscreenCardsNotificationRowFilter();
    private final LockscreenCardsNotificationStripRenderer lockscreenCardsNotificationStripRenderer;
    private final UnlockedIconSnapshotRenderController unlockedIconRenderController;
    private WeakReference<TextView> lockedCarrierTextSource = new WeakReference<>(null);
    /**
     * Starts with status bars requested visible until the first attributes callback reports
     * otherwise.
     */
    private int systemBarRequestedVisibleTypes = WindowInsets.Type.statusBars();

    @FunctionalInterface
    private interface NotifCollectionAccessor {
        Object get(Object notifCollection);
    }

    /**
     * Ids of views that are adjusted only on unlocked roots when layout is off.
     */
    private static final Set<String> LAYOUT_OFF_UNLOCKED_ONLY_IDS = Set.of(
            "clock",
            "left_clock_container",
            "notification_icon_area",
            "notification_icon_area_inner",
            "notificationIcons");

    private static final class HiddenViewState {
        final int visibility;
        final float alpha;

        HiddenViewState(int visibility, float alpha) {
            this.visibility = visibility;
            this.alpha = alpha;
        }
    }

    /**
     * Registers scene and status bar state listeners at construction, so callbacks may arrive
     * before install is called.
     */
    StockLayoutCanvasController(RuntimeContext runtimeContext) {
        this.runtimeContext = runtimeContext;
        this.statusIconModelTracker = new StatusIconModelTracker(runtimeContext);
        this.darkIconDispatcherGuard = new DarkIconDispatcherGuard(
                runtimeContext,
                this::isLockscreenScene,
                this::shouldUseDarkLockscreenStatusbarTint,
                this::scheduleUnlockedAppearanceRefreshForAllRoots);
        this.lockscreenCardsNotificationStripRenderer = new LockscreenCardsNotificationStripRenderer();
        this.unlockedIconRenderController = new UnlockedIconSnapshotRenderController();
        runtimeContext.getModeStateRepository().addSceneListener(this::scheduleSceneRefresh);
        runtimeContext.getModeStateRepository().addSystemUiStatusBarStateListener(
                this::handleSystemUiStatusBarStateChanged);
    }

    /**
     * Hooks install once per controller; a null class loader is ignored and does not mark the
     * hooks installed.
     */
    void install(ClassLoader classLoader) {
        if (hooksInstalled || classLoader == null) {
            return;
        }
        installPluginManagerHooks(classLoader);
        installCardsNotificationIconSourceHook(classLoader);
        installLockscreenCardsNotificationRowFilterHook(classLoader);
        installUnlockedAppearanceInvalidationHooks(classLoader);
        installNotificationCollectionHooks(classLoader);
        statusIconModelTracker.installHooks(classLoader);
        installShadeExpansionHooks(classLoader);
        installShadeHeaderAnimationGuardHook(classLoader);
        installSystemBarAttributeListener(classLoader);
        installTransientBarListener(classLoader);
        installViewRootHook(classLoader);
        hooksInstalled = true;
    }

    private void installSystemBarAttributeListener(ClassLoader classLoader) {
        Class<?> commandQueueClass = ReflectionSupport.findClassIfExists(
                "com.android.systemui.statusbar.CommandQueue",
                classLoader);
        if (commandQueueClass == null) {
            return;
        }
        XposedHookSupport.hookAllMethodsIfExists(
                runtimeContext.getFramework(),
                commandQueueClass,
                "onSystemBarAttributesChanged",
                chain -> {
                    // Proceeds first so SystemUI applies the attributes before this controller
                    // reads them.
                    Object result = chain.proceed();
                    updateSystemBarAttributes(chain.getArgs());
                    return result;
                });
    }

    private void updateSystemBarAttributes(List<Object> args) {
        if (args == null || args.size() < 2) {
            return;
        }
        Integer displayId = asInteger(args.get(0));
        Integer appearance = asInteger(args.get(1));
        // The requested visible insets types are read only when a sixth argument exists; shorter
        // argument lists leave the stored value unchanged.
        Integer requestedVisibleTypes = args.size() > 5 ? asInteger(args.get(5)) : null;
        // Only the default display (id 0) is tracked; other displays and calls without an
        // appearance are ignored.
        if (displayId == null || displayId != 0 || appearance == null) {
            return;
        }
        boolean appearanceChanged = systemBarAppearance != appearance;
        systemBarAppearance = appearance;
        // When the requested types change and status bars are requested visible again, roots
        // hidden for suppression or the privacy overlay are released.
        if (requestedVisibleTypes != null && systemBarRequestedVisibleTypes != requestedVisibleTypes) {
            systemBarRequestedVisibleTypes = requestedVisibleTypes;
            if (statusBarsRequestedVisible()) {
                releaseSuppressedHiddenStatusBarRoots();
                privacyOverlayHiddenStatusBarRoots.clear();
            }
        }
        // An appearance change forces the light state and a full relayout; with no change, visible
        // status bars still release any suppressed roots.
        if (appearanceChanged) {
            darkIconDispatcherGuard.forceLightStateForAll();
            requestUnlockedLayoutRefreshForAllRoots();
        } else if (statusBarsRequestedVisible()) {
            releaseSuppressedHiddenStatusBarRoots();
            privacyOverlayHiddenStatusBarRoots.clear();
        }
    }

    private void installTransientBarListener(ClassLoader classLoader) {
        Class<?> commandQueueClass = ReflectionSupport.findClassIfExists(
                "com.android.systemui.statusbar.CommandQueue",
                classLoader);
        if (commandQueueClass != null) {
            XposedHookSupport.hookAllMethodsIfExists(
                    runtimeContext.getFramework(),
                    commandQueueClass,
                    "showTransient",
                    chain -> {
                        Object result = chain.proceed();
                        updateTransientBarState(chain.getArgs(), true);
                        return result;
                    });
            XposedHookSupport.hookAllMethodsIfExists(
                    runtimeContext.getFramework(),
                    commandQueueClass,
                    "abortTransient",
                    chain -> {
                        Object result = chain.proceed();
                        updateTransientBarState(chain.getArgs(), false);
                        return result;
                    });
        }
        installStatusBarAutoHideElementListener(classLoader);
    }

    private void installStatusBarAutoHideElementListener(ClassLoader classLoader) {
        Class<?> autoHideElementClass = ReflectionSupport.findClassIfExists(
                "com.android.systemui.statusbar.phone.CentralSurfacesImpl$5",
                classLoader);
        if (autoHideElementClass == null) {
            return;
        }
        XposedHookSupport.hookAllMethodsIfExists(
                runtimeContext.getFramework(),
                autoHideElementClass,
                "hide",
                chain -> {
                    // The auto-hide element's hide always clears the transient flag, regardless of
                    // arguments.
                    Object result = chain.proceed();
                    updateStatusBarTransientShown(false);
                    return result;
                });
    }

    private void updateTransientBarState(List<Object> args, boolean transientShown) {
        Integer displayId = args != null && !args.isEmpty() ? asInteger(args.get(0)) : null;
        boolean includesStatusBars = transientArgsIncludeStatusBars(args);
        // Transient changes for other displays or for non-status-bar types do not touch the status
        // bar transient flag.
        if (displayId == null || displayId != 0 || !includesStatusBars) {
            return;
        }
        updateStatusBarTransientShown(transientShown);
    }

    private void updateStatusBarTransientShown(boolean transientShown) {
        statusBarTransientShown = transientShown;
    }

    /**
     * Missing or unexpected arguments count as including status bars, so an unknown signature
     * still updates the transient flag.
     */
    private boolean transientArgsIncludeStatusBars(List<Object> args) {
        if (args == null || args.size() < 2) {
            return true;
        }
        Object types = args.get(1);
        if (!(types instanceof int[] typeArray)) {
            return true;
        }
        int statusBars = WindowInsets.Type.statusBars();
        for (int value : typeArray) {
            // Any entry with the status bars bit set is enough; only an array that lacks it
            // everywhere excludes the call.
            if ((value & statusBars) != 0) {
                return true;
            }
        }
        return false;
    }

    private void installNotificationCollectionHooks(ClassLoader classLoader) {
        for (String className : List.of(
                "com.android.systemui.statusbar.notification.collection.NotifCollection",
                "com.android.systemui.statusbar.notification.NotificationEntryManager")) {
            Class<?> collectionClass = ReflectionSupport.findClassIfExists(className, classLoader);
            if (collectionClass != null) {
                for (Method method : collectionClass.getDeclaredMethods()) {
                    String methodName = method.getName().toLowerCase(Locale.ROOT);
                    if (!isNotificationCollectionMutationMethod(methodName)) {
                        continue;
                    }
                    method.setAccessible(true);
                    // Runs after the original mutation so the collection already holds the new
                    // state when active keys are re-read.
                    runtimeContext.getFramework().hook(method).intercept(chain -> {
                        Object result = chain.proceed();
                        refreshActiveNotificationKeysFromCollection(chain.getThisObject());
                        return result;
                    });
                }
            }
        }
    }

    /**
     * The name is already lower-cased. It must name a notification, notif or entry and contain a
     * mutation verb, and listener, lifetime and interceptor methods are excluded. For example,
     * "addnotification" matches while "addnotiflistener" does not.
     */
    private boolean isNotificationCollectionMutationMethod(String methodName) {
        boolean notificationScoped = methodName.contains("notification")
                || methodName.contains("notif")
                || methodName.contains("entry");
        boolean mutation = methodName.contains("add")
                || methodName.contains("post")
                || methodName.contains("update")
                || methodName.contains("remove")
                || methodName.contains("dismiss")
                || methodName.contains("cancel")
                || methodName.contains("cleanup")
                || methodName.contains("clean")
                || methodName.contains("clear");
        boolean collectionMethod = notificationScoped && mutation;
        return collectionMethod
                && !methodName.contains("listener")
                && !methodName.contains("lifetime")
                && !methodName.contains("interceptor");
    }

    private void installShadeExpansionHooks(ClassLoader classLoader) {
        for (String className : List.of(
                "com.android.systemui.shade.ShadeExpansionStateManager",
                "com.android.systemui.shade.NotificationPanelViewController",
                "com.android.systemui.statusbar.phone.NotificationPanelViewController")) {
            Class<?> targetClass = ReflectionSupport.findClassIfExists(className, classLoader);
            if (targetClass == null) {
                continue;
            }
            for (Method method : targetClass.getDeclaredMethods()) {
                String methodName = method.getName().toLowerCase(Locale.ROOT);
                // Any declared method whose lower-cased name mentions expansion or expanded height
                // is hooked; the fraction is then extracted from its arguments or target.
                if (!methodName.contains("expansion") && !methodName.contains("expandedheight")) {
                    continue;
                }
                method.setAccessible(true);
                runtimeContext.getFramework().hook(method).intercept(chain -> {
                    Object result = chain.proceed();
                    handleShadeExpansionHookCall(chain.getThisObject(), chain.getArgs());
                    return result;
                });
            }
        }
    }

    private void handleShadeExpansionHookCall(Object target, List<Object> args) {
        SceneKey currentScene = runtimeContext.getModeStateRepository().getActiveScene();
        // Drawer open and close tracking applies only in unlocked scenes.
        if (currentScene == null || !currentScene.isUnlocked()) {
            return;
        }
        Float expanded = firstExpansionFraction(args);
        // Falls back to reading the fraction from the hooked object when no argument yields one.
        if (expanded == null) {
            expanded = reflectedExpansion(target);
        }
        if (expanded == null) {
            return;
        }
        // At or below 0.01 counts as closed; 0.01 to 0.05 is a dead band that neither closes nor
        // marks the drawer as seen, so jitter near zero cannot toggle the state.
        if (expanded <= 0.01f) {
            scheduleNotificationDrawerClosed(rootForShadeTarget(target));
        } else if (!(expanded <= 0.05f)) {
            // Small non-zero progress is ignored; only a clear opening marks the drawer as seen.
            markNotificationDrawerSeen();
        }
    }

    private Float firstExpansionFraction(List<Object> args) {
        if (args == null || args.isEmpty()) {
            return null;
        }
        // The first argument that yields a fraction wins, whether read directly or by reflection
        // on that argument.
        for (Object arg : args) {
            Float expansion = fractionValue(arg);
            if (expansion == null) {
                expansion = reflectedFraction(arg);
            }
            if (expansion != null) {
                return expansion;
            }
        }
        return null;
    }

    /**
     * Bumping the generation cancels any pending posted close. NotificationUnreadTracker.markSeen
     * runs only on the closed-to-open transition, and appearance is refreshed only when it reports
     * a change.
     */
    private void markNotificationDrawerSeen() {
        notificationDrawerCloseGeneration++;
        notificationDrawerClosePending = false;
        if (!notificationDrawerWasOpen) {
            notificationDrawerWasOpen = true;
            if (NotificationUnreadTracker.markSeen()) {
                scheduleUnlockedAppearanceRefreshForAllRoots();
            }
        }
    }

    private void handleSystemUiStatusBarStateChanged(
            int previousState,
            int newState,
            boolean dozing) {
        // State changes while dozing leave the drawer state untouched.
        if (dozing) {
            return;
        }
        // Entering shade-locked counts as the drawer opening and leaving it as an immediate close,
        // with no posted delay or generation check.
        if (newState == STATUS_BAR_STATE_SHADE_LOCKED
                && previousState != STATUS_BAR_STATE_SHADE_LOCKED) {
            markNotificationDrawerSeen();
        } else if (previousState == STATUS_BAR_STATE_SHADE_LOCKED
                && newState != STATUS_BAR_STATE_SHADE_LOCKED) {
            closeNotificationDrawerNow();
        }
    }

    private void scheduleNotificationDrawerClosed(View fallbackRoot) {
        // Nothing to flush if the drawer was never marked open and no refreshes were deferred, so
        // no close is scheduled at all.
        if (!notificationDrawerWasOpen
                && pendingDrawerAppearanceRefreshRoots.isEmpty()
                && pendingDrawerStatusChipRefreshRoots.isEmpty()) {
            return;
        }
        final View drawerRoot = fallbackRoot != null ? fallbackRoot : firstAttachedUnlockedRoot();
        // Only one close may be in flight; further near-zero expansion calls while one is queued
        // are ignored.
        if (notificationDrawerClosePending) {
            return;
        }
        notificationDrawerClosePending = true;
        // Captured so a close posted before a later reopen is dropped: markNotificationDrawerSeen
        // bumps the generation, and the runnable then sees a mismatch and does nothing.
        final int generation = notificationDrawerCloseGeneration;
        Runnable close = () -> {
            if (!notificationDrawerClosePending || generation != notificationDrawerCloseGeneration) {
                return;
            }
            notificationDrawerClosePending = false;
            closeNotificationDrawerNow();
        };
        // Posting defers the close until the current expansion callbacks finish on the view's
        // thread; with no attached handler the close runs inline instead.
        if (drawerRoot != null && drawerRoot.getHandler() != null) {
            drawerRoot.post(close);
        } else {
            close.run();
        }
    }

    /**
     * The open flag is cleared before flushing, so deferred appearance and chip refreshes see the
     * drawer as closed.
     */
    private void closeNotificationDrawerNow() {
        notificationDrawerWasOpen = false;
        flushDeferredDrawerAppearanceRefreshes();
        flushDeferredDrawerStatusChipRefreshes();
    }

    private View firstAttachedUnlockedRoot() {
        // Copies of the key sets are iterated because the maps are weak and may drop entries.
        // Roots with unlocked hosts are preferred, and any attached unlocked status bar root with
        // geometry is the fallback.
        for (View root : new ArrayList<>(unlockedHostsByRoot.keySet())) {
            if (root != null && root.isAttachedToWindow()) {
                return root;
            }
        }
        for (View root : new ArrayList<>(rootGeometries.keySet())) {
            if (root != null && root.isAttachedToWindow() && isUnlockedStatusBarRoot(root)) {
                return root;
            }
        }
        return null;
    }
}
