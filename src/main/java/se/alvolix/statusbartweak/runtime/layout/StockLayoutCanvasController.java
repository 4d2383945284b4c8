/*
 * Hides, reshapes and restores stock status bar, lockscreen and always-on-display views so that
 * owned host views, filled by UnlockedIconSnapshotRenderController, can stand in for them while
 * settings.clockEnabled is on. install hooks SystemUI, View and plugin methods; most hooks record
 * notification, scene, alpha or chip state, mark roots dirty or post refreshes. The main passes
 * run on the main thread from ViewRootImpl: applyBeforeTraversal and applyToRoot around
 * performTraversals, and applyBeforeDraw before performDraw. Weak per-view maps, integer
 * signatures and generation counters let these passes return early when nothing changed. hideView
 * and restoreView save and replay prior visibility and alpha, raising ownHiddenViewAlphaWriteDepth
 * so several suppress checks let those writes through.
 */
package se.alvolix.statusbartweak.runtime.layout;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Looper;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Function;
import se.alvolix.statusbartweak.platform.SystemUiCapabilities;
import se.alvolix.statusbartweak.runtime.NotificationKeyReflection;
import se.alvolix.statusbartweak.runtime.RuntimeMutationGuard;
import se.alvolix.statusbartweak.runtime.ViewIdNames;
import se.alvolix.statusbartweak.runtime.features.RuntimeContext;
import se.alvolix.statusbartweak.runtime.hooks.ReflectionSupport;
import se.alvolix.statusbartweak.runtime.hooks.XposedHookSupport;
import se.alvolix.statusbartweak.runtime.layoutsolver.StatusBarLayoutSolver;
import se.alvolix.statusbartweak.runtime.mode.NotificationDisplayStyle;
import se.alvolix.statusbartweak.runtime.mode.SceneKey;
import se.alvolix.statusbartweak.runtime.mode.SystemNotificationDisplayStyleDetector;
import se.alvolix.statusbartweak.runtime.notifications.NotificationActiveKeyStore;
import se.alvolix.statusbartweak.runtime.notifications.NotificationUnreadTracker;
import se.alvolix.statusbartweak.runtime.render.AodStatusbarSourceStore;
import se.alvolix.statusbartweak.runtime.render.DebugBoundsOverlayController;
import se.alvolix.statusbartweak.runtime.render.LockscreenCardsNotificationIconSourceStore;
import se.alvolix.statusbartweak.runtime.render.LockscreenCardsNotificationStripRenderer;
import se.alvolix.statusbartweak.runtime.render.OwnedIconHostManager;
import se.alvolix.statusbartweak.runtime.render.StatusChipCallSupport;
import se.alvolix.statusbartweak.runtime.render.UnlockedIconSnapshotRenderController;
import se.alvolix.statusbartweak.runtime.settings.RuntimeSettingsCache;
import se.alvolix.statusbartweak.shell.settings.AppIconRules;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

/**
 * Tracks per-root state for status bar roots. Every per-view map and set is weak-keyed, so a
 * detached root that is collected drops its cached signatures, pending flags and ticker entries
 * without explicit cleanup.
 *
 * Tracks stock SystemUI views this layer hides or reshapes and the hosts it adds; every per-view
 * map is weak so detached views drop out without explicit cleanup.
 *
 * Tracks, hides and restores stock status bar, AOD and lockscreen views; every per-view map and
 * set holds its keys weakly, so detached views drop out when collected.
 *
 * Tracks, hides and restores the stock status bar layout: detects status chip
 * sources and root geometry changes, and applies always-on-display policies.
 *
 * Keeps the stock status bar layout in sync with the canvas: it tears down owned hosts,
 * tracks view state, walks view trees and renders or filters the lockscreen and AOD
 * notification cards.
 *
 * Per-root state for stock status bar, lockscreen and AOD roots. Every per-view map and set is
 * weak-keyed, so a detached root or view drops out once collected, with no explicit cleanup
 * needed.
 */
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
     * Light-status-bars bit of the window appearance flags; 1 << 3 is 8, the same bit
     * shouldUseDarkLockscreenStatusbarTint tests in systemBarAppearance.
     */
    private static final int APPEARANCE_LIGHT_STATUS_BARS = 1 << 3;
    /**
     * SystemUI status bar state value compared in handleSystemUiStatusBarStateChanged: entering
     * this state counts as the notification drawer opening, leaving it counts as the drawer
     * closing.
     */
    private static final int STATUS_BAR_STATE_SHADE_LOCKED = 2;
    /**
     * No-argument methods tried first, in this order, when buildNotifCollectionAccessors builds
     * readers for a notification collection class.
     */
    private static final String[] NOTIF_COLLECTION_METHOD_NAMES = {
            "getAllNotifs",
            "getAllNotifications"
    };
    /**
     * Field names tried after the methods, searched up the class hierarchy; every other instance
     * field is tried after these as a last resort.
     */
    private static final String[] NOTIF_COLLECTION_FIELD_NAMES = {
            "mReadOnlyNotificationSet",
            "mNotificationSet",
            "mEntryMap",
            "mEntries",
            "entries"
    };
    /**
     * Exact view id names that shouldHideNonChipView hides inside an unlocked status bar root;
     * matching is by equality, not substring.
     */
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
    /**
     * Class-name fragments matched with contains by shouldHideNonChipView, so subclasses and
     * nested classes with these fragments match too.
     */
    private static final Set<String> TARGET_CLASS_SUBSTRINGS = Set.of(
            "QSClockIndicatorView",
            "statusbar.policy.Clock",
            "SecShelfNotificationIconContainer");
    private final RuntimeContext runtimeContext;
    private final StatusIconModelTracker statusIconModelTracker;
    private final DarkIconDispatcherGuard darkIconDispatcherGuard;
    /**
     * Set at the end of install; while true, further install calls return at once.
     */
    private boolean hooksInstalled;
    /**
     * Incremented by invalidateAodNotificationRoot whenever AOD notification sources change; both
     * the AOD before-draw signature and the AOD cards strip signature include it, so a bump forces
     * those passes to run again.
     */
    private int aodNotificationSourceGeneration;
    /**
     * Incremented whenever the set of confirmed AOD plugin views or a remembered plugin alpha
     * changes; aodBeforeDrawSignature includes it so the next AOD draw pass is not skipped.
     */
    private int aodVisualAlphaGeneration;
    /**
     * Last appearance flags reported for display 0 through onSystemBarAttributesChanged; starts at
     * zero until the first callback.
     */
    private int systemBarAppearance;
    /**
     * Incremented each time the drawer is seen clearly open. A posted close runnable captures the
     * value and does nothing if it changed, so reopening the drawer cancels a pending close.
     */
    private int notificationDrawerCloseGeneration;
    /**
     * True between posting a drawer-close runnable and that runnable running, so a burst of
     * near-zero expansion callbacks posts only one close.
     */
    private boolean notificationDrawerClosePending;
    /**
     * True from a clear drawer opening until closeNotificationDrawerNow. While true, unlocked
     * appearance refreshes and status chip refreshes on attached unlocked roots are queued instead
     * of applied.
     */
    private boolean notificationDrawerWasOpen;
    /**
     * Depth counter for this controller's own alpha writes to hidden views.
     * Nonzero while this class is writing alpha to a hidden view, so those writes are not mistaken
     * for the plugin's own fade and captured.
     * Counts nested alpha writes made by this class; while above zero, the write-target checks
     * return false so its own writes are never suppressed.
     * Greater than zero while this class writes alpha or visibility itself. The suppress checks
     * skip those writes so they do not intercept their own changes.
     */
    private int ownHiddenViewAlphaWriteDepth;
    /**
     * Whether the status bar is shown transiently while bars are requested hidden. showTransient
     * and abortTransient for display 0 set and clear it, and the auto-hide element's hide clears
     * it.
     */
    private boolean statusBarTransientShown;

    /**
     * Keyed weakly so detached views can be collected; holds the visibility and alpha to restore
     * on a hidden view.
     * Holds the visibility and alpha a view had before it was first hidden, so restoreView can put
     * it back exactly.
     * All per-view state is held by weak keys, so detached and collected views drop out without
     * explicit cleanup.
     */
    private final Map<View, HiddenViewState> hiddenViewStates = new WeakHashMap<>();
    /**
     * Width, height and rotation recorded per status bar root just before a render. A later
     * mismatch with the live geometry makes resetUnlockedHostsForRootGeometryChange rebuild that
     * root's hosts.
     */
    private final Map<View, RootGeometry> rootGeometries = new WeakHashMap<>();
    /**
     * Signature of the last debug overlay applied per root; an equal signature skips the rebuild
     * unless the caller forces one.
     */
    private final Map<View, Integer> debugOverlaySignatures = new WeakHashMap<>();
    /**
     * Identity hash of the settings object last seen per layout root. A different identity marks
     * the root dirty, so any new settings instance counts as a change even if its values match.
     */
    private final Map<View, Integer> settingsIdentityByRoot = new WeakHashMap<>();
    /**
     * Signature of the last lockscreen cards row filter pass per root; an equal signature means
     * the tree walk for the notification stack is skipped.
     */
    private final Map<View, Integer> lockscreenCardsRowFilterSignatures = new WeakHashMap<>();
    /**
     * Generation value of the last lockscreen cards strip render per root; the strip is only
     * rerendered when this changes or the host is empty.
     */
    private final Map<View, Integer> lockscreenCardsNotificationRenderGenerationByRoot = new WeakHashMap<>();
    /**
     * Last clock time bucket (whole seconds or whole minutes since the epoch) recorded per root; a
     * different bucket schedules a clock text refresh.
     */
    private final Map<View, Long> clockTimeBucketByRoot = new WeakHashMap<>();
    /**
     * Signature of the last AOD cards strip render per root, compared the same way as the
     * lockscreen generation.
     */
    private final Map<View, Integer> aodCardsNotificationRenderGenerationByRoot = new WeakHashMap<>();
    /**
     * Screen position and size last seen for each AOD source view; a change marks that view's root
     * dirty.
     */
    private final Map<View, AodSourceGeometry> aodSourceGeometryByView = new WeakHashMap<>();
    /**
     * Smallest positive width ever seen, during AOD, for each view on the chain from the keyguard
     * icon-only container up to the common notification widget.
     */
    private final Map<View, Integer> aodNotificationWidgetSteadyWidths = new WeakHashMap<>();
    /**
     * Smallest positive left edge ever seen for each AOD icon-only area; the layout hook pins the
     * area to this left when the carrierless override applies.
     */
    private final Map<View, Integer> aodNotificationIconOnlyAreaSteadyLefts = new WeakHashMap<>();
    /**
     * Layout width each view had before prepareCarrierlessAodNotificationTransition replaced it.
     * Only the first replacement is stored, so restoring returns to the true original.
     */
    private final Map<View, Integer> originalAodNotificationWidgetLayoutWidths = new WeakHashMap<>();
    /**
     * Accessor list per notification collection class, built once by reflection and then reused;
     * weak keys let a class that is no longer referenced drop out.
     */
    private final Map<Class<?>, ArrayList<NotifCollectionAccessor>> notifCollectionAccessorsByClass =
            new WeakHashMap<>();
    /**
     * Strong map from a composite notification key to its small-icon fingerprint.
     * pruneNotificationFingerprintCache keeps only live notifications, and an empty AOD capture
     * clears it.
     */
    private final Map<String, IconFingerprint> notificationFingerprintByCacheKey = new HashMap<>();
    /**
     * Fingerprint cached per AOD icon ImageView together with the drawable it was computed from; a
     * different drawable instance invalidates the entry.
     */
    private final Map<ImageView, DrawableFingerprintCache> viewFingerprintCacheByImageView = new WeakHashMap<>();
    /**
     * Plugin views this class hides during AOD. Adding or removing one bumps
     * aodVisualAlphaGeneration and clears the AOD before-draw signatures.
     */
    private final Set<View> confirmedAodPluginViews =
            java.util.Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Alpha the plugin intended for each confirmed view or ancestor. Since the view itself is held
     * at alpha 0, this value drives the alpha of the owned hosts.
     */
    private final Map<View, Float> aodPluginVisualAlphaByView = new WeakHashMap<>();
    /**
     * Unlocked status bar roots that already received the first full layout-off cleanup;
     * applyToRootInternal removes a root again when the layout is turned back on.
     */
    private final Set<View> layoutOffCleanedRoots =
            java.util.Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Stock status chip views (sources or shells) that are hidden while owned chip hosts render
     * their content.
     */
    private final Set<View> trackedStatusChipSources =
            java.util.Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Content signature of the tracked chip source last seen per root; equal signatures mean a
     * content hook call changed nothing visible.
     */
    private final Map<View, Integer> statusChipContentSignatureByRoot = new WeakHashMap<>();
    /**
     * Layout signature of the tracked chip source last seen per root; used to tell a content-only
     * change from one that needs a relayout.
     */
    private final Map<View, Integer> statusChipLayoutSignatureByRoot = new WeakHashMap<>();
    /**
     * Layout signature last seen per chip view in lifecycle hooks, so repeated onLayout or
     * visibility calls with no layout change do not request a refresh.
     */
    private final Map<View, Integer> statusChipLifecycleLayoutSignatureByView = new WeakHashMap<>();
    /**
     * Signature of the last AOD before-draw pass per root. Any change to plugin views or their
     * alpha clears the whole map, forcing every root's next pass to run.
     */
    private final Map<View, Integer> aodBeforeDrawSignatureByRoot = new WeakHashMap<>();
    /**
     * Stock views hidden inside unlocked roots; they are rehidden on every apply because stock
     * code may write their visibility or alpha back.
     */
    private final Set<View> trackedUnlockedStockSurfaces =
            java.util.Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Phone status bar roots whose setAlpha to a visible value was blocked while bars were
     * requested hidden; releaseSuppressedHiddenStatusBarRoots posts alpha 1 to them later.
     */
    private final Set<View> suppressedHiddenStatusBarRoots =
            java.util.Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Phone status bar roots seen while bars were hidden and a privacy chip was present in the
     * window; for these roots the transient-shown state does not lift the alpha block.
     */
    private final Set<View> privacyOverlayHiddenStatusBarRoots =
            java.util.Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Stock lockscreen status bar, carrier and cards icon views hidden while owned hosts own the
     * lockscreen status bar.
     */
    private final Set<View> trackedLockedStatusBarIconSurfaces =
            java.util.Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Roots whose locked status bar icon surfaces were already found and hidden;
     * hideOrDiscoverLockedStatusBarIconSurfaces returns at once for these until a scene change or
     * restore clears them.
     */
    private final Set<View> lockedStatusBarIconSurfaceReadyRoots =
            java.util.Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Roots with an appearance refresh already posted; used to post at most one non-immediate
     * refresh per root at a time.
     */
    private final Set<View> pendingUnlockedAppearanceRefreshRoots =
            java.util.Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Roots with a clock text refresh already posted, so repeated clock hooks post a single
     * refresh.
     */
    private final Set<View> pendingUnlockedClockTextRefreshRoots =
            java.util.Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Roots whose appearance refresh was deferred while the drawer was open; flushed when the
     * drawer closes.
     */
    private final Set<View> pendingDrawerAppearanceRefreshRoots =
            java.util.Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Roots needing a fresh render plan; applyToRootInternal consumes the flag with remove, so it
     * triggers one fresh render.
     */
    private final Set<View> dirtyUnlockedLayoutRoots =
            java.util.Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Roots whose status chip refresh or first render was deferred while the drawer was open;
     * flushed when the drawer closes.
     */
    private final Set<View> pendingDrawerStatusChipRefreshRoots =
            java.util.Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Per-root self-rescheduling runnable that ticks the clock text once a second; kept so
     * removeCallbacks can cancel it.
     */
    private final Map<View, Runnable> unlockedClockTickersByRoot = new WeakHashMap<>();
    /**
     * Identity sets compare class loaders and classes by reference, not equals.
     * Identity-based sets compare loaders by reference, not equals(), so two distinct plugin
     * loaders are never merged.
     */
    private final Set<ClassLoader> hookedPluginClassLoaders =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    /**
     * Plugin class loaders seen while the layout was off; applyToRootInternal hooks them on its
     * first pass with the layout on.
     */
    private final Set<ClassLoader> pendingPluginClassLoaders =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    /**
     * Listener classes already hooked, so each listener class gets its hooks once even when many
     * controllers share it.
     */
    private final Set<Class<?>> hookedAodNotificationListenerClasses =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    /**
     * Cached answer of whether a view has the split shade status bar id, avoiding an id-name
     * lookup on every alpha or translation write.
     */
    private final Map<View, Boolean> splitShadeStatusBarCandidateByView = new WeakHashMap<>();
    /**
     * Wrappers whose notification collection is being read right now; guards
     * captureAodPackagesFromFaceWidgetWrapper against re-entering for the same wrapper.
     */
    private final Set<Object> capturingAodWrapperPackages =
            java.util.Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * AOD notification containers whose sources are kept in the icon source store;
     * updateKnownAodNotificationSources refreshes all of them when notifications change.
     */
    private final Set<ViewGroup> knownAodNotificationContainers =
            java.util.Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * AOD icon-only area views the layout hook may shift; registered by id on first layout or by
     * the steady-left cache.
     */
    private final Set<View> knownAodNotificationIconOnlyAreas =
            java.util.Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Icon ImageViews from the latest AOD notification listener call. The list is replaced rather
     * than edited, so loops over an older reference are not disturbed.
     */
    private ArrayList<ImageView> latestAodIconImageViews = new ArrayList<>();
    /**
     * Notifications from the latest AOD collection read; replaced rather than edited, like the
     * image view list.
     */
    private ArrayList<StatusBarNotification> latestAodNotifications = new ArrayList<>();
    /**
     * Drawable each AOD icon had right after setChildProperty last ran on it; the same instance
     * means the icon needs no new preparation.
     */
    private final Map<ImageView, Drawable> stockPreparedAodIconDrawableByView = new WeakHashMap<>();
    /**
     * Five owned host groups per root. unlockedStatusBarRootFor only accepts roots present here,
     * so hook events on roots without hosts are ignored.
     */
    private final Map<View, UnlockedHosts> unlockedHostsByRoot = new WeakHashMap<>();
    private final OwnedIconHostManager ownedIconHostManager = new OwnedIconHostManager();
    private final DebugBoundsOverlayController debugBoundsOverlayController =
            new DebugBoundsOverlayController();
    private final LockscreenCardsNotificationRowFilter lockscreenCardsNotificationRowFilter =
            new LockscreenCardsNotificationRowFilter();
    private final LockscreenCardsNotificationStripRenderer lockscreenCardsNotificationStripRenderer;
    private final UnlockedIconSnapshotRenderController unlockedIconRenderController;
    /**
     * Weak reference to the carrier TextView found while hiding locked surfaces; its text is
     * handed to the renderer while it is attached and not empty.
     */
    private WeakReference<TextView> lockedCarrierTextSource = new WeakReference<>(null);
    /**
     * Starts with status bars requested visible until the first attributes callback reports
     * otherwise.
     * Starts with status bars marked as requested visible until the system reports otherwise.
     */
    private int systemBarRequestedVisibleTypes = WindowInsets.Type.statusBars();

    /**
     * Reads one candidate value (map, iterable or other) from a notification collection object;
     * implementations return null on any failure.
     */
    @FunctionalInterface
    private interface NotifCollectionAccessor {
        Object get(Object notifCollection);
    }

    /**
     * Id names hiddenStateFor treats as recoverable stock surfaces, so when hidden while kept laid
     * out they restore to VISIBLE with nonzero alpha.
     */
    private static final Set<String> LAYOUT_OFF_UNLOCKED_ONLY_IDS = Set.of(
            "clock",
            "left_clock_container",
            "notification_icon_area",
            "notification_icon_area_inner",
            "notificationIcons");

    /**
     * Visibility and alpha a view had before this class first hid it; restoreView writes both
     * back.
     */
    private static final class HiddenViewState {
        final int visibility;
        final float alpha;

        HiddenViewState(int visibility, float alpha) {
            this.visibility = visibility;
            this.alpha = alpha;
        }
    }

    /**
     * Builds the dark icon guard with callbacks into this class, and registers scene and status
     * bar state listeners here, so those listeners are active as soon as the controller exists.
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
     * Installs all hooks once for the SystemUI class loader; a null loader or a repeated call
     * returns without hooking. Most installers skip classes they cannot find.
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

    /**
     * Hooks CommandQueue.onSystemBarAttributesChanged and reads its arguments after the original
     * call has run.
     */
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
                    Object result = chain.proceed();
                    updateSystemBarAttributes(chain.getArgs());
                    return result;
                });
    }

    /**
     * Reads display id from argument 0, appearance from 1 and requested visible types from 5,
     * ignoring every display but 0. When status bars turn back to requested visible, blocked roots
     * get alpha restored and the privacy set is cleared. Example: types change from 0 to
     * statusBars() with unchanged appearance, so both the first block and the else branch release;
     * the second release finds the set already empty.
     */
    private void updateSystemBarAttributes(List<Object> args) {
        if (args == null || args.size() < 2) {
            return;
        }
        Integer displayId = asInteger(args.get(0));
        Integer appearance = asInteger(args.get(1));
        Integer requestedVisibleTypes = args.size() > 5 ? asInteger(args.get(5)) : null;
        if (displayId == null || displayId != 0 || appearance == null) {
            return;
        }
        boolean appearanceChanged = systemBarAppearance != appearance;
        systemBarAppearance = appearance;
        // Only a change of requested types is acted on here; an unchanged value still reaches the
        // else branch below.
        if (requestedVisibleTypes != null && systemBarRequestedVisibleTypes != requestedVisibleTypes) {
            systemBarRequestedVisibleTypes = requestedVisibleTypes;
            if (statusBarsRequestedVisible()) {
                releaseSuppressedHiddenStatusBarRoots();
                privacyOverlayHiddenStatusBarRoots.clear();
            }
        }
        // A new appearance forces the light dark-icon state and relayouts every root, because tint
        // depends on the appearance bits.
        if (appearanceChanged) {
            darkIconDispatcherGuard.forceLightStateForAll();
            requestUnlockedLayoutRefreshForAllRoots();
        } else if (statusBarsRequestedVisible()) {
            releaseSuppressedHiddenStatusBarRoots();
            privacyOverlayHiddenStatusBarRoots.clear();
        }
    }

    /**
     * Hooks showTransient and abortTransient on CommandQueue, then installs the auto-hide hook
     * even if CommandQueue is missing.
     */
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

    /**
     * Hooks hide on the central surfaces auto-hide element class; when it runs, the
     * transient-shown flag is cleared without checking display or types.
     */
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
                    Object result = chain.proceed();
                    updateStatusBarTransientShown(false);
                    return result;
                });
    }

    /**
     * Ignores calls without a display id, for any display but 0, or whose types do not include
     * status bars.
     */
    private void updateTransientBarState(List<Object> args, boolean transientShown) {
        Integer displayId = args != null && !args.isEmpty() ? asInteger(args.get(0)) : null;
        boolean includesStatusBars = transientArgsIncludeStatusBars(args);
        if (displayId == null || displayId != 0 || !includesStatusBars) {
            return;
        }
        updateStatusBarTransientShown(transientShown);
    }

    private void updateStatusBarTransientShown(boolean transientShown) {
        statusBarTransientShown = transientShown;
    }

    /**
     * Treats missing or non-int[] types as including status bars, so an unknown signature still
     * updates the state. Example: types {navigationBars()} has no status bar bit and returns
     * false.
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
            if ((value & statusBars) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hooks every declared method of the two collection classes whose lowercase name passes the
     * mutation filter; after each call the active notification keys are reread from the collection
     * instance.
     */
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
                    // Declared methods may be private, so access is opened before hooking.
                    method.setAccessible(true);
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
     * Expects a lowercase name. It must mention a notification or entry and a mutation verb, and
     * must not be a listener, lifetime or interceptor method. Example: "addnotification" passes;
     * "addnotificationlifetimeextender" fails on "lifetime".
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

    /**
     * Hooks every declared method mentioning expansion or expanded height on the shade classes
     * that exist; these calls drive drawer open and close detection.
     */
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

    /**
     * Only acts in an unlocked scene. Reads the fraction from the arguments, else by reflection
     * from the receiver. Example: 0.005 schedules a close; 0.5 marks the drawer seen.
     */
    private void handleShadeExpansionHookCall(Object target, List<Object> args) {
        SceneKey currentScene = runtimeContext.getModeStateRepository().getActiveScene();
        if (currentScene == null || !currentScene.isUnlocked()) {
            return;
        }
        Float expanded = firstExpansionFraction(args);
        if (expanded == null) {
            expanded = reflectedExpansion(target);
        }
        if (expanded == null) {
            return;
        }
        if (expanded <= 0.01f) {
            scheduleNotificationDrawerClosed(rootForShadeTarget(target));
        } else if (!(expanded <= 0.05f)) {
            // Small non-zero progress is ignored; only a clear opening marks the drawer as seen.
            markNotificationDrawerSeen();
        }
    }

    /**
     * Returns the first argument that is a Float or Double in [0, 1], or that exposes such a
     * fraction through a getter or field; other arguments are skipped.
     */
    private Float firstExpansionFraction(List<Object> args) {
        if (args == null || args.isEmpty()) {
            return null;
        }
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
     * Bumping the generation and clearing the pending flag cancels any posted close. Only the
     * first opening marks unread notifications seen, and appearance is refreshed only if the
     * tracker reports a change.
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

    /**
     * Dozing transitions are ignored. Entering the shade-locked state counts as opening the
     * drawer; leaving it closes the drawer at once rather than through a posted runnable.
     */
    private void handleSystemUiStatusBarStateChanged(
            int previousState,
            int newState,
            boolean dozing) {
        if (dozing) {
            return;
        }
        if (newState == STATUS_BAR_STATE_SHADE_LOCKED
                && previousState != STATUS_BAR_STATE_SHADE_LOCKED) {
            markNotificationDrawerSeen();
        } else if (previousState == STATUS_BAR_STATE_SHADE_LOCKED
                && newState != STATUS_BAR_STATE_SHADE_LOCKED) {
            closeNotificationDrawerNow();
        }
    }

    /**
     * Returns early when the drawer was not open and nothing is queued. The close is posted to a
     * root so it runs after the current message; a reopening before then bumps the generation and
     * the runnable returns. Without an attached handler it runs inline.
     */
    private void scheduleNotificationDrawerClosed(View fallbackRoot) {
        if (!notificationDrawerWasOpen
                && pendingDrawerAppearanceRefreshRoots.isEmpty()
                && pendingDrawerStatusChipRefreshRoots.isEmpty()) {
            return;
        }
        // The shade target's root is preferred, else the first attached unlocked root found.
        final View drawerRoot = fallbackRoot != null ? fallbackRoot : firstAttachedUnlockedRoot();
        if (notificationDrawerClosePending) {
            return;
        }
        notificationDrawerClosePending = true;
        final int generation = notificationDrawerCloseGeneration;
        Runnable close = () -> {
            if (!notificationDrawerClosePending || generation != notificationDrawerCloseGeneration) {
                return;
            }
            notificationDrawerClosePending = false;
            closeNotificationDrawerNow();
        };
        if (drawerRoot != null && drawerRoot.getHandler() != null) {
            drawerRoot.post(close);
        } else {
            close.run();
        }
    }

    /**
     * The open flag is cleared before flushing so the flushed refreshes are not deferred again by
     * the drawer checks.
     */
    private void closeNotificationDrawerNow() {
        notificationDrawerWasOpen = false;
        flushDeferredDrawerAppearanceRefreshes();
        flushDeferredDrawerStatusChipRefreshes();
    }

    /**
     * Prefers roots that already have hosts, then any attached unlocked status bar root with
     * recorded geometry. Key sets are copied before iterating.
     */
    private View firstAttachedUnlockedRoot() {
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

    /**
     * Hooks setAlpha, setVisibility, setTranslationY, setTranslationX and layout on every View.
     * Returning null without calling proceed drops the write entirely. After a write goes through,
     * the owned hosts are resynced to the stock phone status bar.
     */
    private void installShadeHeaderAnimationGuardHook(ClassLoader classLoader) {
        Class<?> viewClass = ReflectionSupport.requireClass("android.view.View", classLoader);
        XposedHookSupport.hookAllMethodsIfExists(runtimeContext.getFramework(), viewClass, "setAlpha", chain -> {
            Object thisObject = chain.getThisObject();
            Object firstArg = firstArg(chain.getArgs());
            View view = thisObject instanceof View ? (View) thisObject : null;
            Float targetAlpha = firstArg instanceof Float ? (Float) firstArg : null;
            if (view != null && targetAlpha != null) {
                // Runs before the suppress checks so the hidden-root check below already sees this
                // root as privacy-overlay hidden.
                rememberPrivacyOverlayHiddenStatusBarRoot(view);
                // Checks run in order and the first match drops the write; some checks also hide
                // or track the view as a side effect.
                if (shouldSuppressHiddenStatusBarRootAlpha(view, targetAlpha)) {
                    return null;
                }
                if (shouldSuppressPrivacyOverlayStatusBarAlpha(view, targetAlpha)) {
                    return null;
                }
                if (shouldSuppressConflictingShadeHeaderAlpha(view, targetAlpha)) {
                    return null;
                }
                if (shouldSuppressStatusChipShellAlpha(view, targetAlpha)) {
                    return null;
                }
                if (shouldSuppressTrackedStatusChipAlpha(view, targetAlpha)) {
                    return null;
                }
                if (shouldSuppressSamsungBatteryStatusChipAlpha(view, targetAlpha)) {
                    return null;
                }
                // Reached only when no check dropped the write; the alpha the plugin asked for is
                // remembered before the write applies.
                if (shouldCaptureAodVisualAlpha(view)) {
                    rememberAodPluginVisualAlpha(view, targetAlpha);
                }
            }
            Object value = chain.proceed();
            if (view != null) {
                syncUnlockedHostsFromStockStatusBar(view);
            }
            return value;
        });
        // Blocks battery chip show writes and hides of tracked chips that still have content;
        // after any applied write, chip content is rechecked and hosts resynced.
        XposedHookSupport.hookAllMethodsIfExists(runtimeContext.getFramework(), viewClass, "setVisibility", chain -> {
            Object thisObject = chain.getThisObject();
            Object firstArg = firstArg(chain.getArgs());
            View view = thisObject instanceof View ? (View) thisObject : null;
            Integer targetVisibility = firstArg instanceof Integer ? (Integer) firstArg : null;
            if (view != null && targetVisibility != null) {
                if (shouldSuppressSamsungBatteryStatusChipVisibility(view, targetVisibility)) {
                    return null;
                }
                if (shouldSuppressTrackedStatusChipVisibility(view, targetVisibility)) {
                    return null;
                }
            }
            Object value = chain.proceed();
            if (view != null && targetVisibility != null) {
                scheduleStatusChipRefreshIfContentChanged(view);
                syncUnlockedHostsFromStockStatusBar(view);
            }
            return value;
        });
        // Drops translationY writes from the lockscreen shade header animator while cards style is
        // active.
        XposedHookSupport.hookAllMethodsIfExists(runtimeContext.getFramework(), viewClass, "setTranslationY", chain -> {
            Object thisObject = chain.getThisObject();
            Object firstArg = firstArg(chain.getArgs());
            View view = thisObject instanceof View ? (View) thisObject : null;
            Float targetTranslationY = firstArg instanceof Float ? (Float) firstArg : null;
            if (view != null
                    && targetTranslationY != null
                    && shouldSuppressConflictingShadeHeaderTranslationY(view, targetTranslationY)) {
                return null;
            }
            Object value = chain.proceed();
            if (view != null) {
                syncUnlockedHostsFromStockStatusBar(view);
            }
            return value;
        });
        // Drops horizontal shifts of the phone status bar root while a privacy chip is present.
        XposedHookSupport.hookAllMethodsIfExists(runtimeContext.getFramework(), viewClass, "setTranslationX", chain -> {
            Object thisObject = chain.getThisObject();
            Object firstArg = firstArg(chain.getArgs());
            View view = thisObject instanceof View ? (View) thisObject : null;
            Float targetTranslationX = firstArg instanceof Float ? (Float) firstArg : null;
            if (view != null && targetTranslationX != null) {
                rememberPrivacyOverlayHiddenStatusBarRoot(view);
                if (shouldSuppressPrivacyOverlayStatusBarTranslationX(view, targetTranslationX)) {
                    return null;
                }
            }
            Object value = chain.proceed();
            if (view != null) {
                syncUnlockedHostsFromStockStatusBar(view);
            }
            return value;
        });
        // Only a four-int layout call can be overridden; the AOD icon-only area may be laid out at
        // its steady left instead. Example: requested (120, 0, 420, 50) with steady left 80
        // proceeds with (80, 0, 380, 50), keeping width 300.
        XposedHookSupport.hookAllMethodsIfExists(runtimeContext.getFramework(), viewClass, "layout", chain -> {
            Object thisObject = chain.getThisObject();
            List<Object> args = chain.getArgs();
            View view = thisObject instanceof View ? (View) thisObject : null;
            if (view != null && args.size() == 4
                    && args.get(0) instanceof Integer
                    && args.get(1) instanceof Integer
                    && args.get(2) instanceof Integer
                    && args.get(3) instanceof Integer) {
                int requestedLeft = (Integer) args.get(0);
                int requestedTop = (Integer) args.get(1);
                int requestedRight = (Integer) args.get(2);
                int requestedBottom = (Integer) args.get(3);
                AodLayoutBounds adjusted = carrierlessAodIconOnlyAreaLayoutOverride(
                        view,
                        requestedLeft,
                        requestedTop,
                        requestedRight,
                        requestedBottom);
                if (adjusted != null) {
                    // Lay the view out with the overridden bounds instead of the requested ones.
                    Object value = chain.proceed(new Object[]{
                            adjusted.left,
                            adjusted.top,
                            adjusted.right,
                            adjusted.bottom
                    });
                    syncUnlockedHostsFromStockStatusBar(view);
                    return value;
                }
            }
            Object value = chain.proceed();
            if (view != null) {
                syncUnlockedHostsFromStockStatusBar(view);
            }
            return value;
        });
    }

    /**
     * Hooks onViewAdded and onViewRemoved on the notification stack so rows are filtered as they
     * are added and restored when removed.
     */
    private void installLockscreenCardsNotificationRowFilterHook(ClassLoader classLoader) {
        Class<?> stackScrollLayoutClass = ReflectionSupport.findClassIfExists(
                "com.android.systemui.statusbar.notification.stack.NotificationStackScrollLayout",
                classLoader);
        if (stackScrollLayoutClass == null) {
            return;
        }

        XposedHookSupport.hookAllMethodsIfExists(
                runtimeContext.getFramework(),
                stackScrollLayoutClass,
                "onViewAdded",
                chain -> {
                    Object value = chain.proceed();
                    List<Object> args = chain.getArgs();
                    Object firstArg = args.isEmpty() ? null : args.get(0);
                    if (firstArg instanceof View) {
                        applyLockscreenCardsNotificationRowFilterRow((View) firstArg, false);
                    }
                    return value;
                });

        XposedHookSupport.hookAllMethodsIfExists(
                runtimeContext.getFramework(),
                stackScrollLayoutClass,
                "onViewRemoved",
                chain -> {
                    Object value = chain.proceed();
                    List<Object> args = chain.getArgs();
                    Object firstArg = args.isEmpty() ? null : args.get(0);
                    if (firstArg instanceof View) {
                        lockscreenCardsNotificationRowFilter.restoreRemovedRow((View) firstArg);
                    }
                    return value;
                });
    }

    /**
     * Wires invalidation hooks: color and dark changes schedule an appearance refresh, layout
     * calls mark the root dirty, clock updates schedule a clock text refresh, and chip lifecycle
     * and content calls request chip refreshes. The ViewGroup, TextView and ImageView hooks fire
     * for every instance, so their callbacks first resolve a tracked root and return when none is
     * found.
     */
    private void installUnlockedAppearanceInvalidationHooks(ClassLoader classLoader) {
        Class<?> darkIconDispatcherClass = ReflectionSupport.findClassIfExists(
                "com.android.systemui.statusbar.phone.DarkIconDispatcherImpl",
                classLoader);
        if (darkIconDispatcherClass != null) {
            darkIconDispatcherGuard.install(darkIconDispatcherClass);
        }
        Class<?> lightBarTransitionsControllerClass = ReflectionSupport.findClassIfExists(
                "com.android.systemui.statusbar.phone.LightBarTransitionsController",
                classLoader);
        if (lightBarTransitionsControllerClass != null) {
            hookLightBarTintTarget(lightBarTransitionsControllerClass);
        }

        Class<?> statusBarIconViewClass = ReflectionSupport.findClassIfExists(
                "com.android.systemui.statusbar.StatusBarIconView",
                classLoader);
        if (statusBarIconViewClass != null) {
            hookViewAppearanceInvalidation(statusBarIconViewClass, "onDarkChanged");
            hookViewAppearanceInvalidation(statusBarIconViewClass, "setStaticDrawableColor");
            hookViewAppearanceInvalidation(statusBarIconViewClass, "setDecorColor");
            hookViewAppearanceInvalidation(statusBarIconViewClass, "setIconColor");
            hookViewAppearanceInvalidation(statusBarIconViewClass, "updateIconColor");
            hookViewLayoutInvalidation(statusBarIconViewClass, "onLayout");
            hookViewAppearanceInvalidation(statusBarIconViewClass, "setVisibleState");
        }

        Class<?> legacyNotificationIconAreaControllerClass = ReflectionSupport.findClassIfExists(
                "com.android.systemui.statusbar.phone.LegacyNotificationIconAreaControllerImpl",
                classLoader);
        if (legacyNotificationIconAreaControllerClass != null) {
            XposedHookSupport.hookAllMethodsIfExists(
                    runtimeContext.getFramework(),
                    legacyNotificationIconAreaControllerClass,
                    "onDarkChanged",
                    chain -> {
                        // A controller-wide dark change cannot be tied to a view, so every root
                        // with hosts gets a refresh.
                        Object value = chain.proceed();
                        scheduleUnlockedAppearanceRefreshForAllRoots();
                        return value;
                    });
            XposedHookSupport.hookAllMethodsIfExists(
                    runtimeContext.getFramework(),
                    legacyNotificationIconAreaControllerClass,
                    "updateTintForIcon",
                    chain -> {
                        Object value = chain.proceed();
                        // When the tinted icon is a View, only its root is refreshed; otherwise
                        // all roots.
                        Object firstArg = chain.getArgs().isEmpty() ? null : chain.getArg(0);
                        if (firstArg instanceof View) {
                            scheduleUnlockedAppearanceRefresh((View) firstArg);
                        } else {
                            scheduleUnlockedAppearanceRefreshForAllRoots();
                        }
                        return value;
                    });
        }

        for (String clockClassName : new String[] {
                "com.android.systemui.statusbar.policy.QSClockIndicatorView",
                "com.android.systemui.statusbar.policy.Clock"
        }) {
            Class<?> clockClass = ReflectionSupport.findClassIfExists(clockClassName, classLoader);
            if (clockClass == null) {
                continue;
            }
            hookViewAppearanceInvalidation(clockClass, "onDarkChanged");
            hookViewAppearanceInvalidation(clockClass, "setTextColor");
            hookClockTextInvalidation(clockClass, "notifyTimeChanged");
            hookClockTextInvalidation(clockClass, "updateClock");
            hookClockTextInvalidation(clockClass, "setText");
            hookViewLayoutInvalidation(clockClass, "onLayout");
        }

        Class<?> notificationIconContainerClass = ReflectionSupport.findClassIfExists(
                "com.android.systemui.statusbar.phone.NotificationIconContainer",
                classLoader);
        if (notificationIconContainerClass != null) {
            hookViewLayoutInvalidation(notificationIconContainerClass, "onLayout");
            hookViewLayoutInvalidation(notificationIconContainerClass, "calculateIconXTranslations");
        }

        Class<?> statusIconContainerClass = ReflectionSupport.findClassIfExists(
                "com.android.systemui.statusbar.phone.StatusIconContainer",
                classLoader);
        if (statusIconContainerClass != null) {
            hookViewLayoutInvalidation(statusIconContainerClass, "onLayout");
        }

        Class<?> touchInterceptFrameLayoutClass = ReflectionSupport.findClassIfExists(
                "com.android.systemui.statusbar.phone.TouchInterceptFrameLayout",
                classLoader);
        if (touchInterceptFrameLayoutClass != null) {
            hookStatusChipLifecycle(touchInterceptFrameLayoutClass, "onAttachedToWindow");
            hookStatusChipLifecycle(touchInterceptFrameLayoutClass, "onDetachedFromWindow");
            hookStatusChipLifecycle(touchInterceptFrameLayoutClass, "onLayout");
            hookStatusChipLifecycle(touchInterceptFrameLayoutClass, "setVisibility");
            hookStatusChipLifecycle(touchInterceptFrameLayoutClass, "setAlpha");
        }

        Class<?> batteryMeterViewClass = ReflectionSupport.findClassIfExists(
                "com.android.systemui.battery.BatteryMeterView",
                classLoader);
        if (batteryMeterViewClass != null) {
            hookViewAppearanceInvalidation(batteryMeterViewClass, "onDarkChanged");
            hookViewLayoutInvalidation(batteryMeterViewClass, "onLayout");
        }

        hookStatusChipChildLifecycle(ViewGroup.class, "onViewAdded");
        hookStatusChipChildLifecycle(ViewGroup.class, "onViewRemoved");

        hookStatusChipContentInvalidation(TextView.class, "setText");
        hookStatusChipContentInvalidation(TextView.class, "setTextColor");
        hookStatusChipContentInvalidation(TextView.class, "setTextSize");
        hookStatusChipContentInvalidation(ImageView.class, "setImageDrawable");
        hookStatusChipContentInvalidation(ImageView.class, "setImageBitmap");
        hookStatusChipContentInvalidation(ImageView.class, "setImageIcon");
        hookStatusChipContentInvalidation(ImageView.class, "setImageResource");
        hookStatusChipContentInvalidation(ImageView.class, "setImageLevel");
    }

    private void hookLightBarTintTarget(Class<?> targetClass) {
        for (Method method : targetClass.getDeclaredMethods()) {
            if (!isSetIconsDarkMethod(method)) {
                continue;
            }
            method.setAccessible(true);
            runtimeContext.getFramework().hook(method).intercept(chain -> {
                chain.getArgs();
                return chain.proceed();
            });
        }
    }

    /**
     * Matches setIconsDark overloads whose first parameter is a primitive boolean.
     */
    private boolean isSetIconsDarkMethod(Method method) {
        return "setIconsDark".equals(method.getName())
                && method.getParameterCount() >= 1
                && method.getParameterTypes()[0] == boolean.class;
    }

    /**
     * After the original runs, refreshes the receiver's root, or every root with hosts when the
     * receiver is not a View.
     */
    private void hookViewAppearanceInvalidation(Class<?> targetClass, String methodName) {
        XposedHookSupport.hookAllMethodsIfExists(
                runtimeContext.getFramework(),
                targetClass,
                methodName,
                chain -> {
                    Object value = chain.proceed();
                    Object thisObject = chain.getThisObject();
                    if (thisObject instanceof View) {
                        scheduleUnlockedAppearanceRefresh((View) thisObject);
                    } else {
                        scheduleUnlockedAppearanceRefreshForAllRoots();
                    }
                    return value;
                });
    }

    /**
     * Marks the receiver's root dirty without requesting layout; the next traversal of that root
     * renders a fresh plan.
     */
    private void hookViewLayoutInvalidation(Class<?> targetClass, String methodName) {
        XposedHookSupport.hookAllMethodsIfExists(
                runtimeContext.getFramework(),
                targetClass,
                methodName,
                chain -> {
                    Object value = chain.proceed();
                    Object thisObject = chain.getThisObject();
                    if (thisObject instanceof View) {
                        markUnlockedLayoutDirty((View) thisObject);
                    }
                    return value;
                });
    }

    /**
     * After the original runs, posts a clock text refresh for the receiver's root; views outside a
     * root with hosts are ignored.
     */
    private void hookClockTextInvalidation(Class<?> targetClass, String methodName) {
        XposedHookSupport.hookAllMethodsIfExists(
                runtimeContext.getFramework(),
                targetClass,
                methodName,
                chain -> {
                    Object value = chain.proceed();
                    Object thisObject = chain.getThisObject();
                    if (thisObject instanceof View) {
                        scheduleUnlockedClockTextRefresh((View) thisObject);
                    }
                    return value;
                });
    }

    /**
     * After the original runs, compares the tracked chip's content signature and refreshes only
     * when it changed.
     */
    private void hookStatusChipContentInvalidation(Class<?> targetClass, String methodName) {
        XposedHookSupport.hookAllMethodsIfExists(
                runtimeContext.getFramework(),
                targetClass,
                methodName,
                chain -> {
                    Object value = chain.proceed();
                    Object thisObject = chain.getThisObject();
                    if (thisObject instanceof View) {
                        scheduleStatusChipRefreshIfContentChanged((View) thisObject);
                    }
                    return value;
                });
    }

    /**
     * The root is resolved before proceeding, so it reflects the tree as it was when the call
     * began. setAlpha calls are hooked but do not mark anything.
     */
    private void hookStatusChipLifecycle(Class<?> targetClass, String methodName) {
        XposedHookSupport.hookAllMethodsIfExists(
                runtimeContext.getFramework(),
                targetClass,
                methodName,
                chain -> {
                    Object thisObject = chain.getThisObject();
                    View view = thisObject instanceof View ? (View) thisObject : null;
                    View root = view == null ? null : unlockedStatusBarRootFor(view);
                    Object value = chain.proceed();
                    if (view != null && ("onLayout".equals(methodName)
                            || "setVisibility".equals(methodName)
                            || "onAttachedToWindow".equals(methodName)
                            || "onDetachedFromWindow".equals(methodName))) {
                        markStatusChipLifecycleDirtyIfNeeded(view, root);
                    }
                    return value;
                });
    }

    /**
     * When the layout is on, the parent and child are tested before and after the add or remove,
     * so both a chip child leaving a tracked tree and one just joining it trigger a refresh.
     */
    private void hookStatusChipChildLifecycle(Class<?> targetClass, String methodName) {
        XposedHookSupport.hookAllMethodsIfExists(
                runtimeContext.getFramework(),
                targetClass,
                methodName,
                chain -> {
                    Object thisObject = chain.getThisObject();
                    ViewGroup parent = thisObject instanceof ViewGroup ? (ViewGroup) thisObject : null;
                    if (parent != null && !isLayoutEnabled(parent.getContext())) {
                        return chain.proceed();
                    }
                    Object firstArg = firstArg(chain.getArgs());
                    View child = firstArg instanceof View ? (View) firstArg : null;
                    View root = parent == null ? null : unlockedStatusBarRootFor(parent);
                    boolean changingStatusChipTree = isStatusChipTreeMutation(parent, child);
                    Object value = chain.proceed();
                    boolean changedStatusChipAfter = isStatusChipTreeMutation(parent, child);
                    if (changingStatusChipTree || changedStatusChipAfter) {
                        requestStatusChipRefresh(root != null ? root : unlockedStatusBarRootFor(parent));
                    }
                    return value;
                });
    }

    /**
     * Rewrites the entry-to-icon function passed to updateIconsForLayout. For ordinary icon
     * containers it only records each entry as unread. For the cards shelf container it also drops
     * filtered entries, falls back to the stock status bar icon, and collects icon views with
     * their keys, which are stored once the original call returns.
     */
    private void installCardsNotificationIconSourceHook(ClassLoader classLoader) {
        Class<?> legacyNotificationIconAreaControllerClass = ReflectionSupport.findClassIfExists(
                "com.android.systemui.statusbar.phone.LegacyNotificationIconAreaControllerImpl",
                classLoader);
        if (legacyNotificationIconAreaControllerClass == null) {
            return;
        }
        XposedHookSupport.hookAllMethodsIfExists(
                runtimeContext.getFramework(),
                legacyNotificationIconAreaControllerClass,
                "updateIconsForLayout",
                chain -> {
                    List<Object> args = chain.getArgs();
                    int functionIndex = -1;
                    int containerIndex = -1;
                    // Scans every argument for the first Function and the first view whose class
                    // name mentions NotificationIconContainer; without both the call runs
                    // untouched.
                    for (int argIndex = 0; argIndex < args.size(); argIndex++) {
                        Object arg = args.get(argIndex);
                        if (functionIndex < 0 && arg instanceof Function) {
                            functionIndex = argIndex;
                        }
                        if (containerIndex < 0
                                && arg instanceof View
                                && ((View) arg).getClass().getName().contains("NotificationIconContainer")) {
                            containerIndex = argIndex;
                        }
                    }
                    if (functionIndex < 0 || containerIndex < 0 ) {
                        return chain.proceed();
                    }
                    Object containerArg = args.get(containerIndex);
                    if (!(containerArg instanceof ViewGroup)) {
                        return chain.proceed();
                    }
                    ViewGroup container = (ViewGroup) containerArg;
                    if (!isLayoutEnabled(container.getContext())) {
                        return chain.proceed();
                    }
                    @SuppressWarnings("unchecked")
                    Function<Object, Object> original = (Function<Object, Object>) args.get(functionIndex);
                    if (!isCardsNotificationIconSourceContainer(container)) {
                        Function<Object, Object> recordOnly = entry -> {
                            recordNotificationEntry(entry);
                            return original.apply(entry);
                        };
                        Object[] rewrittenArgs = args.toArray(new Object[0]);
                        rewrittenArgs[functionIndex] = recordOnly;
                        Object value = chain.proceed(rewrittenArgs);
                        requestUnlockedLayoutRefreshFromSource(container);
                        return value;
                    }
                    ArrayList<LockscreenCardsNotificationIconSourceStore.SourceEntry> sources = new ArrayList<>();
                    Function<Object, Object> wrapped = entry -> {
                        String entryKey = NotificationKeyReflection.keyForEntry(entry);
                        // Rows the cards filter hides get no icon, except while the shade is
                        // locked, when filtering is off.
                        boolean hiddenByFilter = !runtimeContext.getModeStateRepository().isSystemUiShadeLocked()
                                && lockscreenCardsNotificationRowFilter.shouldHideEntry(container.getContext(), entry);
                        if (hiddenByFilter) {
                            return null;
                        }
                        Object icon = original.apply(entry);
                        recordNotificationEntry(entry);
                        if (icon == null) {
                            icon = fallbackStatusBarIcon(entry);
                        }
                        if (icon instanceof View) {
                            View iconView = (View) icon;
                            // Overflow dot views are returned to the caller but not collected as
                            // sources.
                            if (!isStockOverflowDotView(iconView)) {
                                sources.add(LockscreenCardsNotificationIconSourceStore.source(
                                        iconView,
                                        entryKey != null ? entryKey : NotificationKeyReflection.keyForIconView(iconView)));
                            }
                        }
                        return icon;
                    };
                    Object[] rewrittenArgs = args.toArray(new Object[0]);
                    rewrittenArgs[functionIndex] = wrapped;
                    Object value = chain.proceed(rewrittenArgs);
                    // The list is filled while the original call runs, so it is stored only after
                    // proceed returns.
                    LockscreenCardsNotificationIconSourceStore.put(container, sources);
                    requestUnlockedLayoutRefreshFromSource(container);
                    return value;
                });
    }

    /**
     * Hooks setAODPlugin so each new plugin's class loader can be hooked; while the layout is off
     * the loader is queued instead.
     */
    private void installPluginManagerHooks(ClassLoader classLoader) {
        Class<?> pluginAodManagerClass = ReflectionSupport.findClassIfExists(
                "com.android.systemui.doze.PluginAODManager",
                classLoader);
        if (pluginAodManagerClass == null) {
            return;
        }
        XposedHookSupport.hookAllMethods(
                runtimeContext.getFramework(),
                pluginAodManagerClass,
                "setAODPlugin",
                chain -> {
                    Object value = chain.proceed();
                    Object plugin = firstArg(chain.getArgs());
                    if (plugin != null) {
                        ClassLoader pluginClassLoader = plugin.getClass().getClassLoader();
                        if (pluginClassLoader != null) {
                            // While the layout is disabled, the plugin loader is kept for hooking later.
                            if (runtimeContext.getModeStateRepository().isLayoutEnabled()) {
                                installPluginClassLoaderHooksIfNeeded(pluginClassLoader);
                            } else if (!hookedPluginClassLoaders.contains(pluginClassLoader)) {
                                pendingPluginClassLoaders.add(pluginClassLoader);
                            }
                        }
                    }
                    return value;
                });
    }

    /**
     * Iterates a copy because hooking a loader removes it from the pending set.
     */
    private void installPendingPluginClassLoaderHooks() {
        if (pendingPluginClassLoaders.isEmpty()) {
            return;
        }
        for (ClassLoader classLoader : new ArrayList<>(pendingPluginClassLoaders)) {
            installPluginClassLoaderHooksIfNeeded(classLoader);
        }
    }

    /**
     * Set add returns false for a loader already hooked, so each loader is hooked at most once.
     */
    private void installPluginClassLoaderHooksIfNeeded(ClassLoader classLoader) {
        if (classLoader == null || !hookedPluginClassLoaders.add(classLoader)) {
            return;
        }
        pendingPluginClassLoaders.remove(classLoader);
        installPluginClassLoaderHooks(classLoader);
    }

    /**
     * Looks up two plugin controller classes by the short names shown and the icons-only container
     * class in the plugin loader. Each hook lets the original run and then applies this class's
     * policy to the receiver or first argument.
     */
    private void installPluginClassLoaderHooks(ClassLoader classLoader) {
        Class<?> aodController = ReflectionSupport.findClassIfExists("aod.QI", classLoader);
        if (aodController != null) {
            XposedHookSupport.hookAllMethodsIfExists(runtimeContext.getFramework(), aodController, "b", chain -> {
                Object result = chain.proceed();
                enforceDirectAodControllerPolicy(chain.getThisObject());
                return result;
            });
            XposedHookSupport.hookAllMethodsIfExists(runtimeContext.getFramework(), aodController, "e", chain -> {
                Object result = chain.proceed();
                enforceDirectAodControllerPolicy(chain.getThisObject());
                return result;
            });
        }

        Class<?> iconsOnlyController = ReflectionSupport.findClassIfExists("aod.T4", classLoader);
        if (iconsOnlyController != null) {
            XposedHookSupport.hookAllMethodsIfExists(runtimeContext.getFramework(), iconsOnlyController, "f", chain -> {
                Object result = chain.proceed();
                enforceIconsOnlyControllerPolicy(firstArg(chain.getArgs()));
                return result;
            });
        }

        Class<?> iconsOnlyContainer = ReflectionSupport.findClassIfExists(
                "com.samsung.android.uniform.widget.notification.NotificationIconsOnlyContainer",
                classLoader
        );
        if (iconsOnlyContainer != null) {
            XposedHookSupport.hookAllMethodsIfExists(runtimeContext.getFramework(), iconsOnlyContainer, "onLayout", chain -> {
                Object result = chain.proceed();
                Object container = chain.getThisObject();
                // On each icons-only container layout, refreshes its notification sources and
                // hides it as a confirmed plugin view.
                if (container instanceof View view && isLayoutEnabled(view.getContext())) {
                    updateAodNotificationPackageSources(view);
                    applyConfirmedAodPluginPolicy(view);
                }
                return result;
            });
        }
    }

    /**
     * Reads notifications through the wrapper's collection. The wrapper stays in the guard set
     * only for the duration of the read; finally removes it even when the read throws.
     */
    private void captureAodPackagesFromFaceWidgetWrapper(Object wrapper) {
        if (wrapper == null || capturingAodWrapperPackages.contains(wrapper)) {
            return;
        }
        capturingAodWrapperPackages.add(wrapper);
        try {
            captureAodPackagesFromNotifCollection(wrapper);
        } finally {
            capturingAodWrapperPackages.remove(wrapper);
        }
    }

    private void captureAodPackagesFromNotificationCallback(Object callback) {
        Object wrapper = targetInstanceFromNotificationCallback(callback);
        if (wrapper != null) {
            captureAodPackagesFromFaceWidgetWrapper(wrapper);
        }
    }

    /**
     * Resolves the wrapper behind a callback: the callback itself if its class name matches, else
     * its mTargetInstance field, else for a dynamic proxy the handler's mTargetInstance or the
     * handler itself.
     */
    private Object targetInstanceFromNotificationCallback(Object callback) {
        if (callback == null) {
            return null;
        }
        if (callback.getClass().getName().contains("FaceWidgetNotificationControllerWrapper")) {
            return callback;
        }
        Object target = ReflectionSupport.getFieldValue(callback, "mTargetInstance");
        if (target != null) {
            return target;
        }
        if (Proxy.isProxyClass(callback.getClass())) {
            try {
                InvocationHandler handler = Proxy.getInvocationHandler(callback);
                target = ReflectionSupport.getFieldValue(handler, "mTargetInstance");
                return target != null ? target : handler;
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Without an mNotifCollection field value nothing changes. An empty read is treated as no
     * notifications: every AOD cache, the active key store and the unread set are cleared and the
     * AOD sources rebuilt.
     */
    private void captureAodPackagesFromNotifCollection(Object wrapper) {
        Object allNotifications = ReflectionSupport.getFieldValue(wrapper, "mNotifCollection");
        if (allNotifications == null) {
            return;
        }
        ArrayList<StatusBarNotification> notifications =
                notificationsFromNotifCollection(allNotifications);
        if (notifications.isEmpty()) {
            latestAodNotifications = new ArrayList<>();
            latestAodIconImageViews = new ArrayList<>();
            notificationFingerprintByCacheKey.clear();
            viewFingerprintCacheByImageView.clear();
            NotificationActiveKeyStore.replace(Collections.emptySet());
            NotificationUnreadTracker.retainActiveKeys(Collections.emptySet());
            LockscreenCardsNotificationIconSourceStore.clearAodSources();
            markKnownAodNotificationRootsDirty();
            updateKnownAodNotificationSources();
            return;
        }
        ArrayList<String> packages = new ArrayList<>();
        HashSet<String> activeNotificationKeys = new HashSet<>();
        boolean unreadChanged = false;
        for (StatusBarNotification notification : notifications) {
            // Records each notification as unread and gathers plain keys and valid package names
            // in collection order.
            unreadChanged |= NotificationUnreadTracker.record(notification);
            if (notification != null && notification.getKey() != null) {
                activeNotificationKeys.add(notification.getKey());
            }
            if (notification != null && AppIconRules.isValidPackageName(notification.getPackageName())) {
                packages.add(notification.getPackageName());
            }
        }
        // Active icon keys include id-based aliases, while the unread tracker keeps only plain
        // keys.
        updateActiveNotificationKeys(activeNotificationIconKeys(notifications));
        unreadChanged |= NotificationUnreadTracker.retainActiveKeys(activeNotificationKeys);
        LockscreenCardsNotificationIconSourceStore.putAodNotificationPackages(packages);
        latestAodNotifications = notifications;
        pruneNotificationFingerprintCache(notifications);
        // Known AOD roots are only marked dirty when the unread state changed, but their sources
        // are always refreshed.
        if (unreadChanged) {
            markKnownAodNotificationRootsDirty();
        }
        updateKnownAodNotificationSources();
    }

    /**
     * Tries the accessors in order and stops at the first that yields at least one notification
     * with a valid package.
     */
    private ArrayList<StatusBarNotification> notificationsFromNotifCollection(Object allNotifications) {
        ArrayList<StatusBarNotification> notifications = new ArrayList<>();
        if (allNotifications == null) {
            return notifications;
        }
        for (NotifCollectionAccessor accessor : notifCollectionAccessors(allNotifications.getClass())) {
            appendNotificationsFromNotifCollectionValue(notifications, accessor.get(allNotifications));
            if (!notifications.isEmpty()) {
                break;
            }
        }
        return notifications;
    }

    /**
     * Builds the accessor list once per collection class and caches it.
     */
    private ArrayList<NotifCollectionAccessor> notifCollectionAccessors(Class<?> collectionClass) {
        ArrayList<NotifCollectionAccessor> cached = notifCollectionAccessorsByClass.get(collectionClass);
        if (cached != null) {
            return cached;
        }
        ArrayList<NotifCollectionAccessor> accessors = buildNotifCollectionAccessors(collectionClass);
        notifCollectionAccessorsByClass.put(collectionClass, accessors);
        return accessors;
    }

    /**
     * Adds accessors for the named methods, then the named fields, then every other non-static
     * field up the superclass chain. Fields are deduplicated by "DeclaringClass#name", so a named
     * field found in a superclass is not added twice. Fields that refuse setAccessible are
     * skipped.
     */
    private ArrayList<NotifCollectionAccessor> buildNotifCollectionAccessors(Class<?> collectionClass) {
        ArrayList<NotifCollectionAccessor> accessors = new ArrayList<>();
        HashSet<String> seenFields = new HashSet<>();
        for (String methodName : NOTIF_COLLECTION_METHOD_NAMES) {
            Method method = findNoArgMethod(collectionClass, methodName);
            if (method != null) {
                accessors.add(new MethodNotifCollectionAccessor(method));
            }
        }
        for (String fieldName : NOTIF_COLLECTION_FIELD_NAMES) {
            Field field = findField(collectionClass, fieldName);
            if (field != null) {
                seenFields.add(field.getDeclaringClass().getName() + "#" + field.getName());
                accessors.add(new FieldNotifCollectionAccessor(field));
            }
        }
        // Fall back to every remaining instance field in the class hierarchy.
        Class<?> current = collectionClass;
        while (current != null) {
            for (Field field : current.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                String key = field.getDeclaringClass().getName() + "#" + field.getName();
                if (!seenFields.add(key)) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    accessors.add(new FieldNotifCollectionAccessor(field));
                } catch (Throwable ignored) {
                }
            }
            current = current.getSuperclass();
        }
        return accessors;
    }

    /**
     * Searches the class and its superclasses; NoSuchMethodException moves up one level, any other
     * failure ends the search with null.
     */
    private Method findNoArgMethod(Class<?> collectionClass, String methodName) {
        Class<?> current = collectionClass;
        while (current != null) {
            try {
                Method method = current.getDeclaredMethod(methodName);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Same search as findNoArgMethod for a field; any failure other than not-found returns null.
     */
    private Field findField(Class<?> collectionClass, String fieldName) {
        Class<?> current = collectionClass;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Does nothing once the list has entries. Map values or iterable elements are each converted;
     * values of any other type are ignored.
     */
    private void appendNotificationsFromNotifCollectionValue(
            ArrayList<StatusBarNotification> notifications,
            Object value
    ) {
        if (value == null || !notifications.isEmpty()) {
            return;
        }
        if (value instanceof Map<?, ?> entries) {
            for (Object entry : entries.values()) {
                appendNotificationFromNotifEntry(notifications, entry);
            }
        } else if (value instanceof Iterable<?> entries) {
            for (Object entry : entries) {
                appendNotificationFromNotifEntry(notifications, entry);
            }
        }
    }

    /**
     * Entries whose notification cannot be read or whose package name is invalid are dropped.
     */
    private void appendNotificationFromNotifEntry(
            ArrayList<StatusBarNotification> notifications,
            Object notifEntry
    ) {
        StatusBarNotification notification = NotificationReflection.statusBarNotificationEntry(notifEntry);
        if (notification != null && AppIconRules.isValidPackageName(notification.getPackageName())) {
            notifications.add(notification);
        }
    }

    private boolean recordNotificationEntry(Object notifEntry) {
        return NotificationUnreadTracker.record(NotificationReflection.statusBarNotificationEntry(notifEntry));
    }

    /**
     * The receiver is the collection itself. An empty read returns at once, so this path never
     * clears the active keys; only the AOD capture path does.
     */
    private void refreshActiveNotificationKeysFromCollection(Object allNotifications) {
        ArrayList<StatusBarNotification> notifications = notificationsFromNotifCollection(allNotifications);
        if (notifications.isEmpty()) {
            return;
        }
        for (StatusBarNotification notification : notifications) {
            if (notification != null
                    && notification.getKey() != null
                    && AppIconRules.isValidPackageName(notification.getPackageName())) {
                NotificationUnreadTracker.record(notification);
            }
        }
        updateActiveNotificationKeys(activeNotificationIconKeys(notifications));
    }

    /**
     * The store reports whether the key set changed; only a change relayouts roots and marks AOD
     * roots dirty.
     */
    private void updateActiveNotificationKeys(ArrayList<String> keys) {
        boolean changed = NotificationActiveKeyStore.replace(keys);
        if (!changed) {
            return;
        }
        requestUnlockedLayoutRefreshForAllRoots();
        markKnownAodNotificationRootsDirty();
    }

    /**
     * Each valid notification yields its key plus "package/id" and "package/0x" with the hex id.
     * Example: package p with id 255 adds "p/255" and "p/0xff".
     */
    private ArrayList<String> activeNotificationIconKeys(ArrayList<StatusBarNotification> notifications) {
        ArrayList<String> keys = new ArrayList<>();
        if (notifications == null) {
            return keys;
        }
        for (StatusBarNotification notification : notifications) {
            if (notification == null || !AppIconRules.isValidPackageName(notification.getPackageName())) {
                continue;
            }
            if (notification.getKey() != null) {
                keys.add(notification.getKey());
            }
            String pkg = notification.getPackageName();
            int id = notification.getId();
            keys.add(pkg + "/" + id);
            keys.add(pkg + "/0x" + Integer.toHexString(id));
        }
        return keys;
    }

    /**
     * Before each draw the root gets the before-draw pass. Around each traversal it gets the row
     * filter pass first and the full apply afterwards, with mView read again after the traversal.
     */
    private void installViewRootHook(ClassLoader classLoader) {
        Class<?> viewRoot = ReflectionSupport.requireClass("android.view.ViewRootImpl", classLoader);
        XposedHookSupport.hookAllMethods(runtimeContext.getFramework(), viewRoot, "performDraw", chain -> {
            Object root = ReflectionSupport.requireFieldValue(chain.getThisObject(), "mView");
            View rootView = root instanceof View ? (View) root : null;
            if (rootView != null) {
                applyBeforeDraw(rootView);
            }
            return chain.proceed();
        });
        XposedHookSupport.hookAllMethods(runtimeContext.getFramework(), viewRoot, "performTraversals", chain -> {
            Object root = ReflectionSupport.requireFieldValue(chain.getThisObject(), "mView");
            if (root instanceof View) {
                applyBeforeTraversal((View) root);
            }
            Object result = chain.proceed();
            Object root2 = ReflectionSupport.requireFieldValue(chain.getThisObject(), "mView");
            if (root2 instanceof View) {
                applyToRoot((View) root2);
            }
            return result;
        });
    }

    /**
     * Views belonging to a non-main looper, or calls off the main thread, are skipped.
     */
    private void applyBeforeDraw(View root) {
        if (!isViewThread(root)) {
            return;
        }
        applyBeforeDrawInternal(root);
    }

    private void applyBeforeTraversal(View root) {
        if (!isViewThread(root)) {
            return;
        }
        applyBeforeTraversalInternal(root);
    }

    /**
     * Runs before each traversal. With the layout off every filtered row is restored. On the shade
     * root it prepares or restores AOD widget widths. The cards row filter only runs for the shade
     * root on a lockscreen in cards style. In AOD cards style hidden rows stay suppressed; on an
     * unlocked shade root all rows are restored.
     */
    private void applyBeforeTraversalInternal(View root) {
        if (root == null) {
            return;
        }
        SbtSettings settings = RuntimeSettingsCache.get(root.getContext());
        if (!settings.clockEnabled) {
            lockscreenCardsNotificationRowFilter.restoreAll();
            return;
        }
        SceneKey sceneKey = runtimeContext.getModeStateRepository().getActiveScene();
        if (sceneKey == null) {
            return;
        }
        if (isNotificationShadeWindowRoot(root)) {
            if (shouldPrepareCarrierlessAodNotificationTransition(settings, sceneKey)) {
                prepareCarrierlessAodNotificationTransition(root);
            } else if (!sceneKey.isAod()) {
                restorePreparedAodNotificationWidgetWidths(root);
            }
        }
        if (!sceneKey.isLockscreen()
                || sceneKey.notificationDisplayStyle() != NotificationDisplayStyle.CARDS
                || !isNotificationShadeWindowRoot(root)) {
            if (!sceneKey.isUnlocked() || !isNotificationShadeWindowRoot(root)) {
                if (sceneKey.isAod() && sceneKey.notificationDisplayStyle() == NotificationDisplayStyle.CARDS) {
                    lockscreenCardsNotificationRowFilter.suppressHiddenRows();
                }
                return;
            }
            lockscreenCardsNotificationRowFilter.restoreAll();
            return;
        }
        // An unchanged signature skips the tree walk, but rows the filter already hid are
        // suppressed again.
        boolean changed = applyLockscreenCardsNotificationRowFilterInTreeIfNeeded(root, settings, sceneKey, true);
        if (!changed && lockscreenCardsNotificationRowFilter.hasHiddenRows()) {
            lockscreenCardsNotificationRowFilter.suppressHiddenRows();
        }
    }

    /**
     * Tries getter methods, then fields, then divides expanded height by the view's own height.
     * Example: expanded height 600 on a 2400-pixel-tall view gives 0.25.
     */
    private Float reflectedExpansion(Object controller) {
        for (String methodName : List.of(
                "getExpandedFraction",
                "getExpansionFraction",
                "getPanelExpansion",
                "getShadeExpansion"
        )) {
            Float value = floatValue(ReflectionSupport.invokeMethod(controller, methodName));
            if (value != null) {
                return value;
            }
        }
        for (String fieldName : List.of(
                "mExpandedFraction",
                "mExpansionFraction",
                "mPanelExpansionFraction",
                "mShadeExpansion"
        )) {
            Float value = floatValue(ReflectionSupport.getFieldValue(controller, fieldName));
            if (value != null) {
                return value;
            }
        }
        Float expandedHeight = heightValue(ReflectionSupport.invokeMethod(controller, "getExpandedHeight"));
        if (expandedHeight == null) {
            expandedHeight = heightValue(ReflectionSupport.getFieldValue(controller, "mExpandedHeight"));
        }
        if (expandedHeight != null && controller instanceof View view && view.getHeight() > 0) {
            return Math.min(1f, Math.max(0f, expandedHeight / view.getHeight()));
        }
        return null;
    }

    /**
     * Reads a fraction from an argument object through common getter and field names; every value
     * must fall in [0, 1].
     */
    private Float reflectedFraction(Object controller) {
        for (String methodName : List.of(
                "getFraction",
                "getExpandedFraction",
                "getExpansionFraction",
                "getPanelExpansion",
                "getShadeExpansion"
        )) {
            Float value = fractionValue(ReflectionSupport.invokeMethod(controller, methodName));
            if (value != null) {
                return value;
            }
        }
        for (String fieldName : List.of("fraction", "expandedFraction", "expansionFraction", "panelExpansionFraction", "shadeExpansion")) {
            Float value = fractionValue(ReflectionSupport.getFieldValue(controller, fieldName));
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Delegates to fractionValue, so values outside [0, 1] are rejected here too.
     */
    private Float floatValue(Object value) {
        return fractionValue(value);
    }

    /**
     * Only Float and Double are accepted; integers and other numbers return null.
     */
    private Float fractionValue(Object value) {
        if (value instanceof Float fraction) {
            return fraction(fraction);
        }
        if (value instanceof Double fraction) {
            return fraction(fraction.floatValue());
        }
        return null;
    }

    /**
     * Accepts any Number that is finite and not negative; zero is allowed.
     */
    private Float heightValue(Object value) {
        if (value instanceof Number number) {
            float height = number.floatValue();
            if (!Float.isNaN(height) && !Float.isInfinite(height) && !(height < 0f)) {
                return height;
            }
        }
        return null;
    }

    /**
     * Rejects NaN, infinities and any value outside [0, 1].
     */
    private Float fraction(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value) || value < 0f || value > 1f) {
            return null;
        }
        return value;
    }

    /**
     * Outside AOD it drops AOD state for the root, hides locked surfaces when not unlocked, and
     * filters rows and renders the lockscreen cards strip on a lockscreen in cards style. An
     * unlocked root whose geometry changed has its hosts hidden until the next traversal rebuilds
     * them. In AOD, a signature match skips the pass; otherwise plugin views are hidden, the
     * lockscreen strip hidden and the AOD cards strip rendered or removed.
     */
    private void applyBeforeDrawInternal(View root) {
        if (root == null) {
            return;
        }
        SbtSettings settings = RuntimeSettingsCache.get(root.getContext());
        if (!settings.clockEnabled) {
            return;
        }
        SceneKey sceneKey = runtimeContext.getModeStateRepository().getActiveScene();
        if (sceneKey == null || !sceneKey.isAod()) {
            aodBeforeDrawSignatureByRoot.remove(root);
            removeAodCardsNotificationHost(root);
            if (sceneKey != null && !sceneKey.isUnlocked()) {
                hideTrackedLockedStatusBarIconSurfaces(null);
            }
            if (sceneKey == null
                    || !sceneKey.isLockscreen()
                    || sceneKey.notificationDisplayStyle() != NotificationDisplayStyle.CARDS
                    || !canContainLockedStatusBarIconSurfaces(root)) {
                if (sceneKey != null
                        && sceneKey.isAod()
                        && sceneKey.notificationDisplayStyle() == NotificationDisplayStyle.CARDS) {
                    lockscreenCardsRowFilterSignatures.remove(root);
                    lockscreenCardsNotificationRowFilter.suppressHiddenRows();
                } else {
                    lockscreenCardsRowFilterSignatures.remove(root);
                    if (sceneKey != null && sceneKey.isUnlocked()) {
                        lockscreenCardsNotificationRowFilter.restoreAll();
                    }
                }
            } else {
                if (isNotificationShadeWindowRoot(root)) {
                    applyLockscreenCardsNotificationRowFilterInTreeIfNeeded(root, settings, sceneKey, true);
                }
                renderLockscreenCardsNotificationStripIfNeeded(root, settings, sceneKey);
            }
            // Hiding here avoids drawing hosts laid out for the old size or rotation before
            // applyToRoot resets them.
            if (isUnlockedStatusBarRoot(root)
                    && sceneKey != null
                    && sceneKey.isUnlocked()
                    && isKnownRootGeometryChanged(root)) {
                ownedIconHostManager.setUnlockedHostsVisible(root, false);
                removeDebugOverlay(root);
            }
            return;
        }
        int signature = aodBeforeDrawSignature(root, settings, sceneKey);
        Integer previous = aodBeforeDrawSignatureByRoot.put(root, signature);
        if (previous != null && previous == signature) {
            return;
        }
        // Plugin views are rehidden only when one has drifted from the expected hidden state.
        if (hasVisibleConfirmedAodPluginView()) {
            hideConfirmedAodPluginViews();
        }
        hideLockscreenCardsNotificationHost(root);
        if (sceneKey.notificationDisplayStyle() == NotificationDisplayStyle.CARDS
                && isAodLayoutRoot(root, sceneKey)) {
            renderAodCardsNotificationStripIfNeeded(root, settings, sceneKey);
        } else {
            removeAodCardsNotificationHost(root);
        }
        syncAodOwnedHostVisualState(root);
    }

    /**
     * Folds settings identity, scene, root size, alpha and source generations, list sizes, the
     * current visual alpha and plugin visibility into one 31-based hash; in cards style the source
     * container bounds are included. Any difference reruns the AOD pass, and a hash collision
     * would skip one.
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
        signature = 31 * signature + Float.floatToIntBits(aodVisualAlphaForRoot(root));
        signature = 31 * signature + aodPluginVisibilitySignature(root);
        if (activeScene != null && activeScene.notificationDisplayStyle() == NotificationDisplayStyle.CARDS) {
            StatusBarLayoutSolver.Bounds sourceContainer =
                    LockscreenCardsNotificationIconSourceStore.sourceContainerBoundsForRoot(root);
            signature = 31 * signature + (sourceContainer != null ? sourceContainer.signature() : 0);
            signature = 31 * signature + (LockscreenCardsNotificationIconSourceStore.sourceContainerHasHiddenAncestorForRoot(root) ? 1 : 0);
        }
        return signature;
    }

    /**
     * Hashes identity, visibility and alpha of attached plugin views related to the root. Detached
     * ones are collected and removed after the loop, which also bumps the alpha generation.
     */
    private int aodPluginVisibilitySignature(View root) {
        int signature = 17;
        ArrayDeque<View> stale = new ArrayDeque<>();
        for (View pluginView : confirmedAodPluginViews) {
            if (pluginView == null || !pluginView.isAttachedToWindow()) {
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

    /**
     * Maps the source to its root with hosts; sources outside any such root are ignored.
     */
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
     * Marks the nearest root with hosts and every status bar root ancestor, even one without hosts
     * yet, so such a root renders a fresh plan once it gets them.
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

    /**
     * Requests a refresh for the nearest root with hosts and for every other status bar root
     * ancestor; the != check avoids requesting the same root twice.
     */
    private void requestUnlockedLayoutRefreshFromSource(View source) {
        View root = unlockedStatusBarRootFor(source);
        if (root != null) {
            requestUnlockedLayoutRefresh(root);
        }
        while (source != null) {
            if (source != root && isUnlockedStatusBarRoot(source)) {
                requestUnlockedLayoutRefresh(source);
            }
            ViewParent parent = source.getParent();
            source = parent instanceof View ? (View) parent : null;
        }
    }

    /**
     * Skipped while the render controller itself is mutating views. For a non-chip view the root
     * is refreshed, or queued while the drawer is open. For a chip the request only goes out when
     * its per-view layout signature changed.
     */
    private void markStatusChipLifecycleDirtyIfNeeded(View child, View parent) {
        if (RuntimeMutationGuard.isSnapshotRenderMutation()) {
            return;
        }
        if (child == null || !isStatusChipCandidate(child)) {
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
        Integer previous = statusChipLifecycleLayoutSignatureByView.put(child, signature);
        if (previous != null && previous.intValue() == signature) {
            return;
        }
        requestUnlockedLayoutRefresh(root != null ? root : parent);
    }

    /**
     * Compares content first, then layout, per root. When only content changed and the hosts are
     * attached in an unlocked scene, the chip host is refreshed in place. Example: a timer text
     * changes with the same size, so the layout signature matches and no relayout is requested.
     * Otherwise the chip plan is forced and the root relaid out.
     */
    private void scheduleStatusChipRefreshIfContentChanged(View source) {
        if (source == null || trackedStatusChipSources.isEmpty()) {
            return;
        }
        // Only changes inside a tracked chip source matter; everything else returns here.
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
     * While the drawer is open on an unlocked scene, queues the root and reports true so the
     * caller skips its refresh.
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

    /**
     * Only defers once a plan exists, so a root's first render is never postponed by the drawer.
     */
    private boolean shouldDeferUnlockedRenderForDrawer(View root) {
        if (root == null || !root.isAttachedToWindow() || !unlockedIconRenderController.hasLayoutPlan(root)) {
            return false;
        }
        SceneKey activeScene = runtimeContext.getModeStateRepository().getActiveScene();
        return activeScene != null
                && activeScene.isUnlocked()
                && (notificationDrawerWasOpen || pendingDrawerStatusChipRefreshRoots.contains(root));
    }

    /**
     * Same as the render deferral but without the queued chip root case; the first appearance
     * refresh is not deferred either.
     */
    private boolean shouldDeferUnlockedAppearanceForDrawer(View root) {
        if (root == null || !root.isAttachedToWindow() || !unlockedIconRenderController.hasLayoutPlan(root)) {
            return false;
        }
        SceneKey activeScene = runtimeContext.getModeStateRepository().getActiveScene();
        return activeScene != null && activeScene.isUnlocked() && notificationDrawerWasOpen;
    }

    /**
     * The set is copied and cleared before running, so a root that defers again is re-added
     * cleanly.
     */
    private void flushDeferredDrawerAppearanceRefreshes() {
        if (pendingDrawerAppearanceRefreshRoots.isEmpty()) {
            return;
        }
        ArrayDeque<View> roots = new ArrayDeque<>(pendingDrawerAppearanceRefreshRoots);
        pendingDrawerAppearanceRefreshRoots.clear();
        while (!roots.isEmpty()) {
            View root = roots.removeFirst();
            if (root != null && root.isAttachedToWindow()) {
                scheduleUnlockedAppearanceRefreshForRoot(root);
            }
        }
    }

    /**
     * Copied and cleared before running for the same reason; the open flag is already false by
     * now, so requests go through.
     */
    private void flushDeferredDrawerStatusChipRefreshes() {
        if (pendingDrawerStatusChipRefreshRoots.isEmpty()) {
            return;
        }
        ArrayDeque<View> roots = new ArrayDeque<>(pendingDrawerStatusChipRefreshRoots);
        pendingDrawerStatusChipRefreshRoots.clear();
        while (!roots.isEmpty()) {
            View root = roots.removeFirst();
            if (root != null && root.isAttachedToWindow()) {
                requestStatusChipRefresh(root);
            }
        }
    }

    /**
     * Forces the chip part of the plan to rebuild and requests a relayout, unless the drawer
     * defers it.
     */
    private void requestStatusChipRefresh(View root) {
        if (root == null || !root.isAttachedToWindow() || deferDrawerStatusChipRefresh(root)) {
            return;
        }
        unlockedIconRenderController.forceChipRefresh(root);
        requestUnlockedLayoutRefresh(root);
    }

    /**
     * Marks the root dirty, then on the root's own thread requests layout and invalidates at once;
     * from another thread it posts to the root's handler. Without a handler only the dirty mark is
     * left for the next traversal.
     */
    private void requestUnlockedLayoutRefresh(View root) {
        if (root == null || !root.isAttachedToWindow()) {
            return;
        }
        dirtyUnlockedLayoutRoots.add(root);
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

    /**
     * Returns the first tracked chip source that is the source or one of its ancestors; detached
     * entries are removed on the way.
     */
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

    /**
     * Removal happens after iteration so the sets are not modified while being iterated.
     */
    private void removeStaleViews(Collection<View> views, ArrayDeque<View> stale) {
        while (!stale.isEmpty()) {
            views.remove(stale.removeFirst());
        }
    }

    /**
     * Each removed plugin view bumps the alpha generation and clears all AOD before-draw
     * signatures.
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

    /**
     * True only in an unlocked scene with the layout on and a root with hosts above the parent,
     * when the parent is a chip candidate or either view touches a tracked chip source.
     */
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
     * Recursive hash of class, id, visibility, sizes, text size and drawable size and bounds. Text
     * and colors are left out, so a content change alone does not alter it.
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
     * Recursive hash of visibility, sizes, content description, text, text color and drawable
     * alpha, level and bounds; class names and ids are left out.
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
     * Only layout roots take part. The first sighting records the identity without marking dirty;
     * a later different identity forces a fresh plan and a new row filter pass.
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

    /**
     * Keeps the per-second ticker in step with the settings, then compares time buckets. The first
     * sighting only records the bucket; a later change schedules a clock text refresh.
     */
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
     * Returns 0 for a plain clock, so its bucket never changes here. Otherwise whole seconds or
     * whole minutes since the epoch. Example: at 1,234,567 ms with seconds shown the bucket is
     * 1234; with minutes only it is 20. A custom format with any "s" counts as second precision.
     */
    private long clockTimeBucket(SbtSettings settings) {
        if (settings == null
                || (!settings.clockShowSeconds
                && !settings.clockShowDatePrefix
                && !settings.clockCustomFormatEnabled)) {
            return 0L;
        }
        String format = settings.clockCustomFormat != null ? settings.clockCustomFormat : "";
        boolean secondPrecision = settings.clockShowSeconds
                || (settings.clockCustomFormatEnabled && format.contains("s"));
        long bucketMillis = secondPrecision ? 1000L : 60_000L;
        return System.currentTimeMillis() / bucketMillis;
    }

    /**
     * Starts at most one ticker per root. The ticker rereads settings and scene on every tick and
     * stops itself once seconds are no longer needed.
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

    /**
     * Needs an attached status bar root, the layout on, clock text refresh enabled for the scene
     * and a clock showing seconds.
     */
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

    /**
     * Aligns ticks to wall-clock seconds. Example: now ending in 250 ms gives a 750 ms delay;
     * exactly on a second gives 1000 ms.
     */
    private void scheduleNextUnlockedClockTick(View root, Runnable ticker) {
        if (root == null || ticker == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // Delay until the start of the next whole second.
        long delay = 1000L - (now % 1000L);
        root.postDelayed(ticker, Math.max(1L, delay));
    }

    /**
     * Removes the ticker from the map and its pending callback from the root's queue.
     */
    private void stopUnlockedClockTicker(View root) {
        if (root == null) {
            return;
        }
        Runnable ticker = unlockedClockTickersByRoot.remove(root);
        if (ticker != null) {
            root.removeCallbacks(ticker);
        }
    }

    /**
     * Drops every clock refresh record for the root, including the ticker, the pending refresh and
     * the time bucket.
     */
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

    /**
     * Refreshes the union of roots with recorded geometry and roots with hosts, each once.
     */
    private void requestUnlockedLayoutRefreshForAllRoots() {
        final List<View> roots = new ArrayList<>(rootGeometries.keySet());
        for (View root : new ArrayList<>(unlockedHostsByRoot.keySet())) if (!roots.contains(root)) roots.add(root);
        for (View root : roots) requestUnlockedLayoutRefresh(root);
    }

    private void scheduleUnlockedAppearanceRefreshForAllRoots(boolean immediate) {
        for (View root : new ArrayList<>(unlockedHostsByRoot.keySet())) scheduleUnlockedAppearanceRefreshForRoot(root, immediate);
    }

    /**
     * Equal or null scenes are ignored. Entering unlocked forgets locked surfaces; lockscreen to
     * AOD rehides them; lockscreen to another non-lockscreen scene restores them. Each attached
     * root is refreshed now, and in lockscreen scenes again after 80 and 180 ms. Detached roots
     * lose geometry, hosts and clock state.
     */
    private void scheduleSceneRefresh(SceneKey oldScene, SceneKey newScene) {
        if (oldScene == null || newScene == null || oldScene.equals(newScene)) return;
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
        if (lockScene) darkIconDispatcherGuard.forceLightStateForAll();
        final List<View> scenesRoots = new ArrayList<>(rootGeometries.keySet());
        for (View root : new ArrayList<>(unlockedHostsByRoot.keySet())) if (!scenesRoots.contains(root)) scenesRoots.add(root);
        for (final View sceneRoot : scenesRoots) {
            if (sceneRoot != null && sceneRoot.isAttachedToWindow()) {
                final Runnable apply = () -> refreshSceneRoot(sceneRoot);
                // Run directly on the root's own thread, otherwise hand it to the root's handler.
                if (isViewThread(sceneRoot)) apply.run();
                else if (sceneRoot.getHandler() != null) sceneRoot.getHandler().post(apply);
                // The two delayed passes give the lockscreen further refreshes after the first
                // one.
                if (lockScene) {
                    sceneRoot.postDelayed(() -> refreshSceneRoot(sceneRoot), 80L);
                    sceneRoot.postDelayed(() -> refreshSceneRoot(sceneRoot), 180L);
                }
            } else {
                rootGeometries.remove(sceneRoot);
                unlockedHostsByRoot.remove(sceneRoot);
                clearUnlockedClockRefreshState(sceneRoot);
            }
        }
    }

    /**
     * Drops the root's plan and marks it dirty so the next apply renders afresh. On the root's
     * thread it applies at once; otherwise it requests layout so a traversal does the work.
     */
    private void refreshSceneRoot(View sceneRoot) {
        if (sceneRoot == null || !sceneRoot.isAttachedToWindow()) {
            rootGeometries.remove(sceneRoot);
            unlockedHostsByRoot.remove(sceneRoot);
            clearUnlockedClockRefreshState(sceneRoot);
            return;
        }
        unlockedIconRenderController.clearRoot(sceneRoot);
        dirtyUnlockedLayoutRoots.add(sceneRoot);
        lockedStatusBarIconSurfaceReadyRoots.remove(sceneRoot);
        if (isViewThread(sceneRoot)) applyToRoot(sceneRoot);
        else {
            sceneRoot.requestLayout();
            sceneRoot.invalidate();
        }
    }

    private boolean isLockscreenScene() {
        SceneKey scene = runtimeContext.getModeStateRepository().getActiveScene();
        return scene != null && scene.isLockscreen();
    }

    /**
     * Unlocked scenes always tint; other scenes only when the lockscreen asks for dark icons.
     */
    private boolean statusBarTintTargetEnabledForScene(SceneKey activeScene) {
        if (activeScene == null) return false;
        if (activeScene.isUnlocked()) return true;
        return shouldUseDarkLockscreenStatusbarTint();
    }

    /**
     * Bit 8 is the light-status-bars appearance bit, also held by APPEARANCE_LIGHT_STATUS_BARS.
     */
    private boolean shouldUseDarkLockscreenStatusbarTint() {
        return isLockscreenScene() && (systemBarAppearance & 8) != 0;
    }


    private void scheduleUnlockedAppearanceRefreshForRoot(View statusBarRoot) {
        scheduleUnlockedAppearanceRefreshForRoot(statusBarRoot, false);
    }

    /**
     * While the drawer is open, a non-immediate call is queued. The pending set limits
     * non-immediate posts to one; an immediate call posts again at the front of the queue. The
     * runnable only runs if it can still remove the root, so of two posted runnables only the
     * first refreshes.
     */
    private void scheduleUnlockedAppearanceRefreshForRoot(View statusBarRoot, boolean immediate) {
        if (statusBarRoot == null || !statusBarRoot.isAttachedToWindow()) return;
        if (!isUnlockedStatusBarRoot(statusBarRoot)) return;
        if (!immediate && shouldDeferUnlockedAppearanceForDrawer(statusBarRoot)) {
            pendingDrawerAppearanceRefreshRoots.add(statusBarRoot);
            return;
        }
        if (!pendingUnlockedAppearanceRefreshRoots.add(statusBarRoot) && !immediate) return;
        Runnable refresh = () -> {
            if (!pendingUnlockedAppearanceRefreshRoots.remove(statusBarRoot)) return;
            refreshUnlockedAppearanceNow(statusBarRoot);
        };
        if (immediate && statusBarRoot.getHandler() != null) statusBarRoot.getHandler().postAtFrontOfQueue(refresh);
        else statusBarRoot.post(refresh);
    }

    /**
     * AOD and other scenes never get clock text refreshes.
     */
    private boolean clockTextRefreshEnabledForScene(SbtSettings s, SceneKey scene) {
        if (s == null || scene == null) return false;
        if (scene.isUnlocked()) return s.clockEnabledUnlocked;
        if (scene.isLockscreen()) return s.clockEnabledLockscreen;
        return false;
    }

    /**
     * Posts at most one clock text refresh per root; the pending mark is cleared when it runs.
     */
    private void scheduleUnlockedClockTextRefreshForRoot(View statusBarRoot) {
        if (statusBarRoot == null || !statusBarRoot.isAttachedToWindow()) return;
        if (!isUnlockedStatusBarRoot(statusBarRoot)) return;
        if (!pendingUnlockedClockTextRefreshRoots.add(statusBarRoot)) return;
        statusBarRoot.post(() -> {
            pendingUnlockedClockTextRefreshRoots.remove(statusBarRoot);
            refreshUnlockedClockTextNow(statusBarRoot);
        });
    }

    /**
     * The drawer check is repeated because the drawer may have opened after the refresh was
     * posted.
     */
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

    /**
     * Returns the nearest ancestor-or-self that is a status bar root class and has owned hosts.
     */
    private View unlockedStatusBarRootFor(View target) {
        View current = target;
        while (current != null) {
            if (isUnlockedStatusBarRoot(current) && unlockedHostsByRoot.containsKey(current)) return current;
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    private void applyToRoot(View statusBarRoot) {
        // Only the thread that owns the root may apply layout to it.
        if (!isViewThread(statusBarRoot)) return;
        // Runs the full apply pass once the thread check passes.
        applyToRootInternal(statusBarRoot);
    }

    /**
     * Only refreshes when the layout is on, the scene allows clock text and the hosts are still
     * attached to this root; the hosts are brought forward only when the text changed.
     */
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

    /**
     * Owned hosts go above stock children first, then the debug overlay above them.
     */
    private void bringUnlockedHostsAndDebugOverlayToFront(View phoneRoot) {
        ownedIconHostManager.bringUnlockedHostsToFront(phoneRoot);
        debugBoundsOverlayController.bringToFront(phoneRoot);
    }

    /**
     * Reacts only when the written view is a phone status bar view itself.
     */
    private void syncUnlockedHostsFromStockStatusBar(View source) {
        if (!isPhoneStatusBarRoot(source)) return;
        View phoneRoot = unlockedStatusBarRootWithUnlockedHostsFor(source);
        if (phoneRoot == null) return;
        syncUnlockedHostsToStockStatusBar(phoneRoot, runtimeContext.getModeStateRepository().getActiveScene());
    }

    /**
     * With bars hidden and not transient, hosts go fully transparent. Outside unlocked scenes, or
     * when no separate stock phone root is found, hosts are opaque and unshifted. Otherwise they
     * copy the stock root's alpha (0 when not visible) and offset. Example: stock top 0,
     * translationY -24, alpha 0.5 gives hosts alpha 0.5 at y -24.
     */
    private void syncUnlockedHostsToStockStatusBar(View phoneRoot, SceneKey activeScene) {
        if (phoneRoot == null || !hasDirectUnlockedLayoutHost(phoneRoot)) return;
        if (!statusBarsRequestedVisible() && !statusBarTransientShown) {
            ownedIconHostManager.setUnlockedHostsTransform(phoneRoot, 0f, 0f, 0f);
            return;
        }
        if (activeScene == null || !activeScene.isUnlocked()) {
            ownedIconHostManager.setUnlockedHostsTransform(phoneRoot, 1f, 0f, 0f);
            return;
        }
        View stockRoot = phoneStatusBarRootIn(phoneRoot);
        if (stockRoot == null || stockRoot == phoneRoot) {
            ownedIconHostManager.setUnlockedHostsTransform(phoneRoot, 1f, 0f, 0f);
            return;
        }
        float alpha = stockRoot.getVisibility() == View.VISIBLE ? clampAlpha(stockRoot.getAlpha()) : 0f;
        float translationX = stockRoot.getLeft() + stockRoot.getTranslationX();
        float translationY = stockRoot.getTop() + stockRoot.getTranslationY();
        ownedIconHostManager.setUnlockedHostsTransform(phoneRoot, alpha, translationX, translationY);
    }

    /**
     * Walks up for a status bar root that directly holds an unlocked host, then checks the
     * window's root view.
     */
    private View unlockedStatusBarRootWithUnlockedHostsFor(View source) {
        View node = source;
        while (node != null) {
            if (isUnlockedStatusBarRoot(node) && hasDirectUnlockedLayoutHost(node)) return node;
            ViewParent parent = node.getParent();
            node = parent instanceof View ? (View) parent : null;
        }
        View sourceRoot = source.getRootView();
        return isUnlockedStatusBarRoot(sourceRoot) && hasDirectUnlockedLayoutHost(sourceRoot) ? sourceRoot : null;
    }

    /**
     * Breadth-first search for the phone status bar view: the root itself, else its nearest
     * descendant.
     */
    private View phoneStatusBarRootIn(View editRoot) {
        if (editRoot == null) return null;
        if (isPhoneStatusBarRoot(editRoot)) return editRoot;
        if (!(editRoot instanceof ViewGroup)) return null;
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

    /**
     * Main per-root pass after each traversal. With the layout off, it cleans up and returns. With
     * it on, it hooks pending plugin loaders, may skip stable roots, rebuilds hosts on geometry
     * changes, renders a plan when none exists or one is required, and hides or restores stock
     * surfaces for the scene.
     */
    private void applyToRootInternal(View statusBarRoot) {
        if (statusBarRoot == null) return;
        Context context = statusBarRoot.getContext();
        SbtSettings settings = RuntimeSettingsCache.get(context);
        boolean settingsEnabled = settings.clockEnabled;
        // The shared layout flag is written from this root's settings on every pass, so it
        // reflects the last root processed.
        runtimeContext.getModeStateRepository().setLayoutEnabled(settingsEnabled);
        // The scene is updated before being read, so the rest of the pass sees this root's
        // verdict.
        updateActiveScene(statusBarRoot, context);
        SceneKey activeScene = runtimeContext.getModeStateRepository().getActiveScene();
        boolean statusBarLayoutRoot = isStatusBarLayoutRoot(statusBarRoot, activeScene);
        markDirtyIfSettingsChanged(statusBarRoot, settings, statusBarLayoutRoot);
        markDirtyIfClockTimeChanged(statusBarRoot, settings, statusBarLayoutRoot);
        if (!settingsEnabled) {
            statusIconModelTracker.updateActiveSlots(false, activeScene);
            applyLayoutOffRoot(statusBarRoot, settings, statusBarLayoutRoot, activeScene);
            return;
        }
        installPendingPluginClassLoaderHooks();
        layoutOffCleanedRoots.remove(statusBarRoot);
        if (statusIconModelTracker.updateActiveSlots(true, activeScene)) {
            // The active icon slots changed: drop the render plan and force a fresh one.
            unlockedIconRenderController.clearRoot(statusBarRoot);
            dirtyUnlockedLayoutRoots.add(statusBarRoot);
        }
        boolean unlocked = activeScene != null && activeScene.isUnlocked();
        boolean aod = activeScene != null && activeScene.isAod();
        // Consumes the dirty mark; whatever marked the root now causes exactly one fresh render.
        boolean freshPlanRequired = dirtyUnlockedLayoutRoots.remove(statusBarRoot);
        // A stable root with a plan and tracked surfaces only needs its hosts synced and its stock
        // views rehidden.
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
        // In AOD the owner is the AOD layout root; elsewhere any status bar layout root.
        boolean gateOwnerRoot = aod ? aodStatusbarLayoutRoot : statusBarLayoutRoot;
        // An AOD owner root with a ready plan and unchanged geometry needs no further work.
        if (aod && aodStatusbarLayoutRoot && aodRenderPlanReady &&
                !freshPlanRequired && !isKnownRootGeometryChanged(statusBarRoot)) {
            // The AOD owner root already holds a current plan for this geometry.
            return;
        }
        if (isNotificationShadeWindowRoot(statusBarRoot)) {
            // During AOD the widget widths are cached; on a carrierless icons lockscreen they are
            // applied; otherwise restored.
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
        // A status bar root that does not own the AOD layout loses every host, plan and overlay.
        if (aod && statusBarLayoutRoot && !aodStatusbarLayoutRoot) {
            removeSharedLayoutHosts(statusBarRoot);
            unlockedIconRenderController.clearRoot(statusBarRoot);
            removeLockscreenCardsNotificationHost(statusBarRoot);
            removeAodCardsNotificationHost(statusBarRoot);
            removeDebugOverlay(statusBarRoot);
            return;
        }
        // Roots that do not own the layout only have stock surfaces hidden and owned hosts removed
        // according to the scene.
        if (!gateOwnerRoot) {
            if (activeScene != null && activeScene.isUnlocked() &&
                    isNotificationShadeWindowRoot(statusBarRoot)) {
                hideUnlockedShadeShelfIconSurfaces(statusBarRoot);
                removeSharedLayoutHosts(statusBarRoot);
            } else if (activeScene != null && activeScene.isLockscreen() &&
                    canContainLockedStatusBarIconSurfaces(statusBarRoot)) {
                removeUnlockedLayoutHosts(statusBarRoot);
                removeAodCardsNotificationHost(statusBarRoot);
                // Outside cards style a leftover lockscreen cards host is removed.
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
            // After a geometry reset the pass stops; the reset requested a layout, so the next
            // traversal rebuilds.
            if (resetUnlockedHostsForRootGeometryChange(statusBarRoot)) return;
        }
        UnlockedHosts hosts = updateUnlockedOwnedHosts(statusBarRoot, activeScene);
        UnlockedIconSnapshotRenderController.RenderResult renderResult =
                new UnlockedIconSnapshotRenderController.RenderResult(false, false, false);
        // Renders when there is no plan yet or a fresh one is required, unless the drawer defers
        // it.
        if (hosts != null && (unlocked || (activeScene != null && activeScene.isLockscreen()) || aod)) {
            boolean shouldRender = !unlockedIconRenderController.hasLayoutPlan(statusBarRoot)
                    || freshPlanRequired;
            if (shouldRender && shouldDeferUnlockedRenderForDrawer(statusBarRoot)) {
                pendingDrawerStatusChipRefreshRoots.add(statusBarRoot);
                shouldRender = false;
            }
            if (shouldRender) {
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
                // On the lockscreen the hosts are shown only when the render result claims the
                // lockscreen.
                boolean hostVisible = unlocked || aod || renderResult.shouldOwnLockscreen();
                ownedIconHostManager.setUnlockedHostsVisible(statusBarRoot, hostVisible);
                if (hostVisible) bringUnlockedHostsAndDebugOverlayToFront(statusBarRoot);
                syncUnlockedHostsToStockStatusBar(statusBarRoot, activeScene);
                syncAodOwnedHostVisualState(statusBarRoot, hosts);
            }
        }
        // Outside unlocked scenes unlocked tracking is dropped and its hidden views restored,
        // except plugin views and locked surfaces.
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
        // A full rediscovery walk runs when stock sources changed or no tracked surface is left
        // under this root.
        boolean rediscoverHiddenStockSurfaces = renderResult.stockSourcesChanged() ||
                !hasTrackedUnlockedStockSurfaces(statusBarRoot);
        applyDebugOverlayIfNeeded(statusBarRoot, true, settings, renderResult.layoutChanged(), false, activeScene);
        hideTrackedUnlockedStockSurfaces(statusBarRoot);
        hideTrackedStatusChipSources(statusBarRoot);
        // When only chip sources changed and none is tracked, only chips are searched for and
        // hidden.
        if (renderResult.chipSourcesChanged() && !rediscoverHiddenStockSurfaces &&
                !hasTrackedStatusChipSources(statusBarRoot)) {
            trackAndHideStatusChipSources(statusBarRoot);
        }
        if (rediscoverHiddenStockSurfaces) {
            // Re-walk the root: hide chip sources and other stock surfaces, restore everything else.
            walkTree(statusBarRoot, node -> {
                // Chip sources and shells are kept laid out through hideStatusChipSurface; other
                // matching views are hidden but kept laid out too; views that no longer match are
                // restored.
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

    /**
     * Only unlocked and lockscreen scenes qualify. The root must have no pending layout, no
     * fresh-plan requirement, a direct host, a plan and unchanged geometry. Unlocked roots also
     * need a tracked surface under them, or the discovery walk would be skipped.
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

        return !activeScene.isUnlocked() || hasTrackedUnlockedStockSurfaces(root);
    }

    /**
     * Rehides each tracked surface under the root. Detached views and owned hosts are dropped;
     * views that no longer match are restored and dropped.
     */
    private void hideTrackedUnlockedStockSurfaces(View sourceRoot) {
        if (sourceRoot == null || trackedUnlockedStockSurfaces.isEmpty()) {
            return;
        }

        ArrayDeque<View> stale = new ArrayDeque<>();
        for (View tracked : trackedUnlockedStockSurfaces) {
            if (tracked == null || !tracked.isAttachedToWindow()) {
                stale.add(tracked);
                continue;
            }

            if (!isDescendantOf(tracked, sourceRoot)) {
                continue;
            }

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
                restoreView(tracked);
                stale.add(tracked);
            }
        }
        removeStaleViews(trackedUnlockedStockSurfaces, stale);
    }

    /**
     * With the layout off only the debug overlay may stay, for layout roots. The full cleanup runs
     * unless there is nothing left to undo.
     */
    private void applyLayoutOffRoot(
            View root,
            SbtSettings settings,
            boolean debugRevealContentContainers,
            SceneKey activeScene
    ) {
        if (debugRevealContentContainers) {
            applyDebugOverlayIfNeeded(root, false, settings, false, false, activeScene);
        } else {
            removeDebugOverlay(root);
        }

        if (isLayoutOffCleanupNoOp(root)) {
            return;
        }

        cleanupLayoutOffRoot(root, activeScene);
    }

    /**
     * True when no hidden view, tracked surface, hidden row, host record or direct owned host
     * remains, so cleanup would change nothing.
     */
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
     * Looks only at direct children of the root, by tag, for any of the five unlocked hosts or the
     * two cards hosts.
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
     * Same direct-child tag test restricted to the five unlocked hosts.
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

    /**
     * Removes the overlay when no visualizer is enabled; otherwise hands the request to the
     * overlay controller.
     */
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

    /**
     * Skips the rebuild when the signature matches and no rebuild is forced; otherwise stores the
     * new signature first.
     */
    private void applyDebugOverlayIfNeeded(
            View root,
            boolean cutoutUnavailable,
            SbtSettings settings,
            boolean forceRebuild,
            boolean rootChanged,
            SceneKey activeScene
    ) {
        int signature = debugOverlaySignature(root, cutoutUnavailable, settings, rootChanged, activeScene);
        Integer previousSignature = debugOverlaySignatures.get(root);
        if (!forceRebuild
            && previousSignature != null
            && previousSignature.intValue() == signature) {
            return;
        }

        debugOverlaySignatures.put(root, signature);
        applyDebugOverlay(root, cutoutUnavailable, settings, rootChanged, activeScene);
    }

    /**
     * Folds the flag, scene, root size, each debug visualizer toggle and the controller's own
     * source signature into one 31-based hash.
     */
    private int debugOverlaySignature(
            View root,
            boolean cutoutUnavailable,
            SbtSettings settings,
            boolean rootChanged,
            SceneKey activeScene
    ) {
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
     * Forgets the signature so the next apply rebuilds the overlay.
     */
    private void removeDebugOverlay(View root) {
        debugOverlaySignatures.remove(root);
        debugBoundsOverlayController.remove(root);
    }

    /**
     * Works on a snapshot of keys because restoreView removes entries. Inactive chips are
     * forgotten without restoring; plugin views and locked surfaces stay hidden.
     */
    private void restoreTransientUnlockedSources() {
        if (hiddenViewStates.isEmpty()) {
            return;
        }

        ArrayDeque<View> pendingRestore = new ArrayDeque<>(hiddenViewStates.keySet());
        while (!pendingRestore.isEmpty()) {
            View source = pendingRestore.removeFirst();
            if (forgetInactiveTrackedStatusChip(source)) {
                continue;
            }

            if (confirmedAodPluginViews.contains(source)
                || trackedLockedStatusBarIconSurfaces.contains(source)) {
                continue;
            }

            restoreView(source);
        }
    }

    /**
     * Rehides tracked chips under the root that are still chips or hidden chip sources with
     * content. Detached ones, owned hosts and chips outside the root are dropped.
     */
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

            if (!isDescendantOf(tracked, sourceRoot)
                || ownedIconHostManager.isOwnedHost(tracked)) {
                stale.add(tracked);
                continue;
            }

            boolean trackableChip = isTrackableStatusChipSurface(tracked);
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

    /**
     * Walks the whole root, tracking every chip source or shell as both a chip and an unlocked
     * stock surface before hiding it.
     */
    private void trackAndHideStatusChipSources(View sourceRoot) {
        walkTree(sourceRoot, view -> {
            if (!isTrackableStatusChipSurface(view)) {
                return;
            }

            trackedStatusChipSources.add(view);
            trackedUnlockedStockSurfaces.add(view);
            hideStatusChipSurface(sourceRoot, view);
        });
    }

    /**
     * Rehides already tracked shelf surfaces; a full walk only runs when none of them was a cards
     * icon surface. These views are hidden with GONE.
     */
    private void hideUnlockedShadeShelfIconSurfaces(View root) {
        if (root == null) {
            return;
        }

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

    /**
     * Reports whether a cards icon surface was among the tracked shelf views rehidden; shelf
     * backgrounds alone do not count.
     */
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

    /**
     * True when at least one attached tracked surface lies under the root.
     */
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

    /**
     * Hides each attached plugin view, keeping laid-out ones VISIBLE at alpha 0, and drops
     * detached ones.
     */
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

            hideView(view, keepConfirmedAodPluginViewLaidOut(view));
        }
        removeStaleAodPluginViews(stale);
    }

    /**
     * The expected hidden state is VISIBLE for laid-out views and GONE for the rest, both at alpha
     * 0; any other state counts as visible.
     */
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
            if (view.getVisibility() != expectedVisibility || view.getAlpha() != 0f) {
                return true;
            }
        }
        return false;
    }

    /**
     * Captures only writes from the plugin, not from this class, and only in AOD with the layout
     * on, for views related to a confirmed plugin view.
     */
    private boolean shouldCaptureAodVisualAlpha(View view) {
        SceneKey activeScene = runtimeContext.getModeStateRepository().getActiveScene();
        return ownHiddenViewAlphaWriteDepth <= 0
            && activeScene != null
            && activeScene.isAod()
            && runtimeContext.getModeStateRepository().isLayoutEnabled()
            && isRelatedToConfirmedAodPluginView(view);
    }

    /**
     * NaN is ignored. A new or different value bumps the alpha generation and clears AOD
     * signatures; the root is invalidated so the before-draw pass runs with it.
     */
    private void rememberAodPluginVisualAlpha(View view, float alpha) {
        if (view == null || Float.isNaN(alpha)) {
            return;
        }

        float clamped = clampAlpha(alpha);
        Float previous = aodPluginVisualAlphaByView.put(view, clamped);
        if (previous == null || previous != clamped) {
            aodVisualAlphaGeneration++;
            aodBeforeDrawSignatureByRoot.clear();
        }
        View root = view.getRootView();
        if (root != null && root.isAttachedToWindow()) {
            root.invalidate();
        }
    }

    /**
     * Records the current visual alpha for the view and every ancestor, so later products over the
     * chain start from known values.
     */
    private void rememberAodPluginVisualAlphaChain(View view) {
        View current = view;
        while (current != null) {
            aodPluginVisualAlphaByView.put(current, currentAodVisualAlpha(current));
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        aodVisualAlphaGeneration++;
        aodBeforeDrawSignatureByRoot.clear();
    }

    /**
     * A view this class hid at alpha 0 reports the remembered plugin alpha, else the alpha saved
     * before hiding; any other view reports its own alpha.
     */
    private float currentAodVisualAlpha(View view) {
        if (view == null) {
            return 1f;
        }

        HiddenViewState hidden = hiddenViewStates.get(view);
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

    /**
     * Every host takes the AOD visual alpha in AOD and 1 elsewhere.
     */
    private void syncAodOwnedHostVisualState(View root, UnlockedHosts hosts) {
        if (root == null || hosts == null) {
            return;
        }

        SceneKey activeScene = runtimeContext.getModeStateRepository().getActiveScene();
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
        // Example: related views at 0, 0.4 and 0.8 give 0.4; all at 0 give 0; no related attached
        // view gives 1.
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
            if (root != null && !isDescendantOf(view, root) && !isDescendantOf(root, view)) {
                continue;
            }

            sawAttachedConfirmedView = true;
            float alpha = effectiveAodVisualAlpha(view);
            selectedAlpha = Math.min(selectedAlpha, alpha);
            if (alpha > 0.001f) {
                sawVisibleConfirmedView = true;
                lowestVisibleAlpha = Math.min(lowestVisibleAlpha, alpha);
            }
        }
        removeStaleAodPluginViews(stale);
        if (!sawAttachedConfirmedView) {
            return 1f;
        }
        return clampAlpha(sawVisibleConfirmedView ? lowestVisibleAlpha : selectedAlpha);
    }

    /**
     * Multiplies alpha up the ancestor chain, using remembered plugin alpha where present.
     * Example: the view remembered at 0.5 under a parent at 0.8 gives 0.4.
     */
    private float effectiveAodVisualAlpha(View view) {
        float alpha = 1f;
        View current = view;
        while (current != null) {
            Float visualAlpha = aodPluginVisualAlphaByView.get(current);
            alpha *= visualAlpha != null ? visualAlpha : current.getAlpha();
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return clampAlpha(alpha);
    }

    /**
     * Skips equal values, so no redundant write reaches the setAlpha hook.
     */
    private void setHostAlpha(View host, float alpha) {
        if (host != null && host.getAlpha() != alpha) {
            host.setAlpha(alpha);
        }
    }

    /**
     * NaN maps to fully opaque; other values are clamped to [0, 1].
     */
    private float clampAlpha(float alpha) {
        if (Float.isNaN(alpha)) {
            return 1f;
        }
        return Math.max(0f, Math.min(1f, alpha));
    }

    /**
     * Applies only on a lockscreen in icons style with the lockscreen carrier layout off.
     */
    private boolean shouldPrepareCarrierlessAodNotificationTransition(
            SbtSettings settings,
            SceneKey activeScene
    ) {
        return settings != null
            && activeScene != null
            && activeScene.isLockscreen()
            && activeScene.notificationDisplayStyle() == NotificationDisplayStyle.ICONS
            && !settings.layoutCarrierEnabledLockscreen;
    }

    /**
     * During AOD, walks from the icon-only container up to the common notification widget, caching
     * each view's width; the widget caches the container's right edge in its coordinates. Also
     * caches the icon-only area's left.
     */
    private void cacheAodNotificationWidgetSteadyWidth(View root) {
        ViewGroup container = findKeyguardIconOnlyContainer(root);
        if (container == null || container.getChildCount() <= 0) {
            return;
        }

        View widget = commonNotificationWidgetFor(container);
        if (widget == null || widget.getWidth() <= 0) {
            return;
        }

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

    /**
     * Keeps the smallest positive width seen; zero and negative widths are ignored.
     */
    private void cacheAodNotificationSteadyWidth(View view, int width) {
        if (view == null || width <= 0) {
            return;
        }

        Integer previous = aodNotificationWidgetSteadyWidths.get(view);
        if (previous == null || width < previous.intValue()) {
            aodNotificationWidgetSteadyWidths.put(view, width);
        }
    }

    /**
     * The area is registered even when its left is not positive, but only a positive left is
     * cached, keeping the minimum.
     */
    private void cacheAodNotificationIconOnlyAreaSteadyLeft(View iconOnlyArea) {
        if (iconOnlyArea == null || iconOnlyArea.getWidth() <= 0) {
            return;
        }

        knownAodNotificationIconOnlyAreas.add(iconOnlyArea);
        int left = iconOnlyArea.getLeft();
        if (left <= 0) {
            return;
        }

        Integer previous = aodNotificationIconOnlyAreaSteadyLefts.get(iconOnlyArea);
        if (previous == null || left < previous.intValue()) {
            aodNotificationIconOnlyAreaSteadyLefts.put(iconOnlyArea, left);
        }

    }

    /**
     * Applies the cached steady widths along the same chain from the container up to the widget.
     */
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

    /**
     * Only the first replaced width is kept as the original, so repeated preparation does not
     * overwrite it.
     */
    private void applyPreparedAodNotificationWidth(View view, int width) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams == null || layoutParams.width == width) {
            return;
        }

        originalAodNotificationWidgetLayoutWidths.putIfAbsent(view, layoutParams.width);
        layoutParams.width = width;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Restores originals for views under the root and drops those entries, plus detached views;
     * views outside the root keep theirs.
     */
    private void restorePreparedAodNotificationWidgetWidths(View root) {
        if (originalAodNotificationWidgetLayoutWidths.isEmpty()) {
            return;
        }
        ArrayDeque<View> staleViews = new ArrayDeque<>();
        for (Map.Entry<View, Integer> entry : originalAodNotificationWidgetLayoutWidths.entrySet()) {
            View view = entry.getKey();
            if (view == null || !view.isAttachedToWindow()) {
                staleViews.add(view);
                continue;
            }
            if (root != null && !isDescendantOf(view, root)) {
                continue;
            }
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null && params.width != entry.getValue()) {
                params.width = entry.getValue();
                view.setLayoutParams(params);
            }
            staleViews.add(view);
        }
        removeStaleViews(originalAodNotificationWidgetLayoutWidths.keySet(), staleViews);
    }

    /**
     * Registers a LinearLayout with the icon-only area id on first sight. The override applies in
     * AOD icons style with the layout and AOD notifications on and the lockscreen carrier off. It
     * shifts the area to its steady left and keeps the requested width; it returns null when no
     * steady left exists or the area is already there.
     */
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
        if (!knownAodNotificationIconOnlyAreas.contains(view)) {
            if (!(view instanceof LinearLayout)
                    || !"notification_icononly_area".equals(ViewIdNames.idName(view))) {
                return null;
            }
            knownAodNotificationIconOnlyAreas.add(view);
        }
        if (!isDescendantOfNotificationShadeWindow(view)) {
            return null;
        }
        SceneKey scene = runtimeContext.getModeStateRepository().getActiveScene();
        SbtSettings settings = RuntimeSettingsCache.get(view.getContext());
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
        if (steadyLeft == null || steadyLeft <= 0 || width <= 0 || left == steadyLeft) {
            return null;
        }

        return new AodLayoutBounds(steadyLeft, top, steadyLeft + width, bottom);
    }

    /**
     * Breadth-first search for the first group with the keyguard icon-only container id.
     */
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

    /**
     * Returns the nearest ancestor-or-self with the common notification widget id.
     */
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

    /**
     * Returns the nearest ancestor-or-self with the icon-only area id.
     */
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
     * Adds each intermediate parent's left to the view's right edge until the ancestor is reached;
     * 0 when the ancestor is not on the chain. Example: right 100 inside a parent at left 20 whose
     * parent is the ancestor gives 120.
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
        return parent == ancestor ? right : 0;
    }

    /**
     * True when the view is a confirmed plugin view, lies under one, or contains one.
     */
    private boolean isRelatedToConfirmedAodPluginView(View view) {
        if (view == null || confirmedAodPluginViews.isEmpty()) {
            return false;
        }
        for (View pluginRoot : confirmedAodPluginViews) {
            if (pluginRoot == null || !pluginRoot.isAttachedToWindow()) {
                continue;
            }
            if (view == pluginRoot
                    || isDescendantOf(view, pluginRoot)
                    || isDescendantOf(pluginRoot, view)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Carrier views stay laid out at alpha 0; others go GONE. The single-element array lets the
     * lambda count matches.
     */
    private int trackAndHideLockedStatusBarIconSurfaces(View root) {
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

    /**
     * Ready roots return at once. Tracked surfaces are rehidden first; the tree is walked only
     * when none was found.
     */
    private void hideOrDiscoverLockedStatusBarIconSurfaces(View root) {
        if (root != null
                && lockedStatusBarIconSurfaceReadyRoots.contains(root)) {
            return;
        }
        boolean hadTracked = hideTrackedLockedStatusBarIconSurfaces(root);
        int foundCount = !hadTracked && root != null
                ? trackAndHideLockedStatusBarIconSurfaces(root)
                : 0;
        if (root != null && (hadTracked || foundCount > 0)) {
            lockedStatusBarIconSurfaceReadyRoots.add(root);
        }
    }

    /**
     * A null root means every tracked surface. Views that no longer match are restored and
     * dropped; already hidden views are not rewritten.
     */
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
            boolean inRoot = root == null || isDescendantOf(view, root);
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
     * True when this class hid the view and it is still at alpha 0 with GONE or VISIBLE
     * visibility.
     */
    private boolean isAlreadySuppressedHiddenView(View view) {
        return view != null
                && hiddenViewStates.containsKey(view)
                && view.getAlpha() == 0f
                && (view.getVisibility() == View.GONE || view.getVisibility() == View.VISIBLE);
    }

    /**
     * Only writes that actually change the alpha and come from the conflicting animator are
     * dropped.
     */
    private boolean shouldSuppressConflictingShadeHeaderAlpha(View view, float alpha) {
        return view != null
                && alpha != view.getAlpha()
                && isConflictingShadeHeaderAnimatorWrite(view);
    }

    /**
     * A shell becoming visible is dropped and the shell is tracked and hidden instead; writes of 0
     * or less pass.
     */
    private boolean shouldSuppressStatusChipShellAlpha(View view, float alpha) {
        if (alpha <= 0f || !isStatusChipShellWriteTarget(view)) {
            return false;
        }
        trackAndHideStatusChipShell(view);
        return true;
    }

    /**
     * Blocks any alpha above 0 on a tracked, hidden chip in an unlocked root.
     */
    private boolean shouldSuppressTrackedStatusChipAlpha(View view, float alpha) {
        return alpha > 0f && isTrackedStatusChipWriteTarget(view);
    }

    /**
     * Blocks hiding a tracked chip that still shows content, except a call chip.
     */
    private boolean shouldSuppressTrackedStatusChipVisibility(View view, int visibility) {
        return visibility != View.VISIBLE
                && isTrackedStatusChipWriteTarget(view)
                && hasVisibleStatusChipContent(view)
                && !StatusChipCallSupport.isCallChip(view);
    }

    /**
     * Requires a chip this class tracks and hid, attached in an unlocked root with the layout on,
     * with content or a shell form, outside this class's own writes and snapshot renders.
     */
    private boolean isTrackedStatusChipWriteTarget(View view) {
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
        View root = unlockedStatusBarRootFor(view);
        return root != null && isDescendantOf(view, root);
    }

    /**
     * Same gate as the tracked chip check, but for any shell, tracked or not.
     */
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

    /**
     * Tracks and hides the shell. A newly tracked shell, or one whose hide wrote something, forces
     * a chip refresh and relayout of its root.
     */
    private void trackAndHideStatusChipShell(View view) {
        View root = unlockedStatusBarRootFor(view);
        if (root == null) {
            return;
        }
        boolean wasTracked = trackedStatusChipSources.contains(view) && hiddenViewStates.containsKey(view);
        trackedStatusChipSources.add(view);
        trackedUnlockedStockSurfaces.add(view);
        boolean hiddenNow = hideStatusChipSurface(root, view);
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

    /**
     * True on a lockscreen in cards style with the layout on, for the split shade status bar,
     * while the shade is not locked, when the call stack shows the legacy QS expand animator. The
     * stack walk is last, so cheaper checks fail first.
     */
    private boolean isConflictingShadeHeaderAnimatorWrite(View view) {
        SceneKey scene = runtimeContext.getModeStateRepository().getActiveScene();
        return view != null
                && scene != null
                && scene.isLockscreen()
                && scene.notificationDisplayStyle() == NotificationDisplayStyle.CARDS
                && isLayoutEnabled(view.getContext())
                && isSplitShadeStatusBarCandidate(view)
                && !runtimeContext.getModeStateRepository().isSystemUiShadeLocked()
                && stackContainsConflictingShadeHeaderAnimator();
    }

    /**
     * Views without an id are rejected without caching; others cache the id test per view.
     */
    private boolean isSplitShadeStatusBarCandidate(View view) {
        if (view == null || view.getId() == View.NO_ID) {
            return false;
        }
        Boolean cached = splitShadeStatusBarCandidateByView.get(view);
        if (cached != null) {
            return cached;
        }
        boolean candidate = "split_shade_status_bar".equals(ViewIdNames.idName(view));
        splitShadeStatusBarCandidateByView.put(view, candidate);
        return candidate;
    }

    // True when the current write comes from the legacy QS expand animator.
    private boolean stackContainsConflictingShadeHeaderAnimator() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (StackTraceElement frame : stack) {
            if (frame == null) {
                continue;
            }
            String className = frame.getClassName();
            String methodName = frame.getMethodName();
            if (className != null
                    && className.contains("LegacyQsExpandAnimator")
                    && ("setQsExpansionPosition".equals(methodName)
                    || "clearAnimationState".equals(methodName))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Restores tracked surfaces under the root, or all when root is null, then clears the matching
     * ready marks.
     */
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
        if (root != null) {
            lockedStatusBarIconSurfaceReadyRoots.remove(root);
        } else {
            lockedStatusBarIconSurfaceReadyRoots.clear();
        }
    }

    /**
     * True when an attached tracked chip under the root is still a live source or a hidden source
     * with content.
     */
    private boolean hasTrackedStatusChipSources(View root) {
        if (trackedStatusChipSources.isEmpty()) {
            return false;
        }
        for (View source : trackedStatusChipSources) {
            if (source == null || !source.isAttachedToWindow()) {
                continue;
            }
            if (!isDescendantOf(source, root)) {
                continue;
            }
            if (isStatusChipSource(source) || isTrackedHiddenStatusChipSource(root, source)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A view qualifies by id or class name, then by its ancestors, starting with itself. The split
     * shade status bar excludes it. Status bar classes accept any match; the shade window accepts
     * only carrier, cards icon, shelf background and keyguard icon container views.
     */
    private boolean isLockedStatusBarIconSurface(View view) {
        if (view == null || ownedIconHostManager.isOwnedHost(view)) {
            return false;
        }
        String idName = ViewIdNames.idName(view);
        String className = view.getClass().getName();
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

    /**
     * Cards icon surfaces are the shelf icon container class or the keyguard icon-only container
     * id.
     */
    private boolean isCardsNotificationIconSurface(View view) {
        if (view == null) {
            return false;
        }
        String idName = ViewIdNames.idName(view);
        return view.getClass().getName().contains("SecShelfNotificationIconContainer")
                || "keyguard_icononly_container_view".equals(idName);
    }

    /**
     * Shelf backgrounds count only when some ancestor's class name contains NotificationShelf.
     */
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

    /**
     * Reads the stock status bar icon held by the entry's icons object; null when either field is
     * missing.
     */
    private Object fallbackStatusBarIcon(Object sourceView) {
        Object icons = ReflectionSupport.getFieldValue(sourceView, "mIcons");
        return icons != null ? ReflectionSupport.getFieldValue(icons, "mStatusBarIcon") : null;
    }

    /**
     * Any "overflow" or "dot" fragment in the lowercase id or class name counts. Example: id
     * "notification_dot" is excluded from sources.
     */
    private boolean isStockOverflowDotView(View view) {
        if (view == null) {
            return false;
        }
        String idName = ViewIdNames.idName(view).toLowerCase(Locale.ROOT);
        String className = view.getClass().getName().toLowerCase(Locale.ROOT);
        return idName.contains("overflow")
                || idName.contains("dot")
                || className.contains("overflow")
                || className.contains("dot");
    }

    /**
     * Case-insensitive match of "carrier" in the id name or class name.
     */
    private boolean isCarrierView(View view) {
        if (view == null) {
            return false;
        }
        String idName = ViewIdNames.idName(view).toLowerCase(Locale.ROOT);
        String className = view.getClass().getName().toLowerCase(Locale.ROOT);
        return idName.contains("carrier") || className.contains("carrier");
    }

    /**
     * Root classes under which locked status bar icon surfaces can be found.
     */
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

    /**
     * Keeps the first carrier text view found; once one is stored, the rest of the walk does
     * nothing.
     */
    private void rememberLockedCarrierTextSource(View view) {
        if (lockedCarrierTextSource() != null || view == null || !isCarrierView(view)) {
            return;
        }
        walkTree(view, child -> {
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

    /**
     * A detached reference is cleared; empty text returns null but keeps the reference for later.
     */
    private TextView lockedCarrierTextSource() {
        TextView textView = lockedCarrierTextSource.get();
        if (textView == null || !textView.isAttachedToWindow()) {
            lockedCarrierTextSource.clear();
            return null;
        }
        CharSequence text = textView.getText();
        return text == null || text.length() <= 0 ? null : textView;
    }

    /**
     * Owned hosts are never hidden; plugin views, the battery chip, listed ids, carrier classes,
     * shelf classes and listed class fragments are.
     */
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

    /**
     * Matches by class-name fragment only.
     */
    private boolean isSamsungBatteryStatusChipSurface(View view) {
        if (view == null) {
            return false;
        }
        String className = view.getClass().getName();
        return className.contains("SamsungBatteryStatusChip");
    }

    /**
     * Raises of alpha on the battery chip are dropped and the chip is hidden while kept laid out;
     * this class's own writes pass.
     */
    private boolean shouldSuppressSamsungBatteryStatusChipAlpha(View view, float alpha) {
        if (alpha <= 0f || ownHiddenViewAlphaWriteDepth > 0 || !isSamsungBatteryStatusChipSurface(view)) {
            return false;
        }
        if (!shouldSuppressSamsungBatteryStatusChip(view)) {
            return false;
        }
        hideView(view, true);
        return true;
    }

    /**
     * Only VISIBLE writes are caught; the chip is hidden again while staying laid out.
     */
    private boolean shouldSuppressSamsungBatteryStatusChipVisibility(View view, int visibility) {
        if (visibility != View.VISIBLE || ownHiddenViewAlphaWriteDepth > 0 || !isSamsungBatteryStatusChipSurface(view)) {
            return false;
        }
        if (!shouldSuppressSamsungBatteryStatusChip(view)) {
            return false;
        }
        hideView(view, true);
        return true;
    }

    /**
     * Suppression needs an attached view with the layout on.
     */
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

    /**
     * Blocks alpha above 0 on an attached phone status bar root while bars are requested hidden
     * with the layout on, unless the bar is transiently shown without a privacy overlay. Blocked
     * roots are remembered for release.
     */
    private boolean shouldSuppressHiddenStatusBarRootAlpha(View target, float alpha) {
        boolean privacyOverlayHidden = privacyOverlayHiddenStatusBarRoots.contains(target);
        boolean suppress = alpha > 0f
                && ownHiddenViewAlphaWriteDepth <= 0
                && isPhoneStatusBarRoot(target)
                && target.isAttachedToWindow()
                && isLayoutEnabled(target.getContext())
                && !statusBarsRequestedVisible()
                && (privacyOverlayHidden || !statusBarTransientShown);
        if (suppress) {
            suppressedHiddenStatusBarRoots.add(target);
        }
        return suppress;
    }
    /**
     * Remembers a phone status bar root only while bars are hidden with the layout on and a
     * privacy chip exists in its window; the costly tree search is last.
     */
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
    /**
     * Posts alpha 1 to each attached root; at run time it only writes if the root is still
     * attached, bars are visible and its alpha is at most 0. All entries leave the set.
     */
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

            Runnable restore = () -> {
                if (root.isAttachedToWindow() && statusBarsRequestedVisible() && root.getAlpha() <= 0f) {
                    root.setAlpha(1f);
                }
            };
            if (root.getHandler() != null) {
                root.post(restore);
            } else {
                restore.run();
            }
            stale.add(root);
        }

        removeStaleViews(suppressedHiddenStatusBarRoots, stale);
    }

    /**
     * While a privacy chip is present, writes below 0.99 are dropped; a write of 0 is dropped only
     * when bars are requested visible. Example: 0.5 is dropped, 1 passes, 0 with bars hidden
     * passes.
     */
    private boolean shouldSuppressPrivacyOverlayStatusBarAlpha(View root, float alpha) {
        return !(alpha >= 0.99f)
                && ownHiddenViewAlphaWriteDepth <= 0
                && isPhoneStatusBarRoot(root)
                && isLayoutEnabled(root.getContext())
                && ongoingPrivacyChipInRoot(root) != null
                && (!(alpha <= 0f) || statusBarsRequestedVisible());
    }

    /**
     * Horizontal shifts of half a pixel or more are dropped while a privacy chip is present.
     */
    private boolean shouldSuppressPrivacyOverlayStatusBarTranslationX(View root, float translationX) {
        return !(Math.abs(translationX) < 0.5f)
                && ownHiddenViewAlphaWriteDepth <= 0
                && isPhoneStatusBarRoot(root)
                && isLayoutEnabled(root.getContext())
                && ongoingPrivacyChipInRoot(root) != null;
    }

    private boolean statusBarsRequestedVisible() {
        return (systemBarRequestedVisibleTypes & WindowInsets.Type.statusBars()) != 0;
    }

    /**
     * Only Integer values pass; other number types give null.
     */
    private static Integer asInteger(Object value) {
        return value instanceof Integer ? (Integer) value : null;
    }

    private boolean isPhoneStatusBarRoot(View view) {
        return view != null && view.getClass().getName().contains("PhoneStatusBarView");
    }

    /**
     * Needs both the privacy chip class fragment and the privacy chip id.
     */
    private boolean isOngoingPrivacyChip(View view) {
        return view != null
                && view.getClass().getName().contains("OngoingPrivacyChip")
                && "privacy_chip".equals(ViewIdNames.idName(view));
    }

    /**
     * Breadth-first search of the whole window tree from the root view for a privacy chip.
     */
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

    /**
     * A source is visible, not flagged as force-hidden, not an inactive call chip, has a positive
     * size under half the screen width, is a chip candidate with visible content if a group, and
     * has no chip candidate ancestor. Example: width 540 on a 1080-wide screen is rejected.
     */
    private boolean isStatusChipSource(View view) {
        if (view == null) {
            return false;
        }
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // The flag is read from a boolean field on the view, defaulting to false.
        if (ReflectionSupport.getBooleanField(view, "sbtStatusChipForcedHidden", false)) {
            return false;
        }
        if (StatusChipCallSupport.isInactiveCallChip(view)) {
            return false;
        }

        int width = view.getWidth() > 0 ? view.getWidth() : view.getMeasuredWidth();
        int height = view.getHeight() > 0 ? view.getHeight() : view.getMeasuredHeight();
        if (width <= 0 || height <= 0) {
            return false;
        }
        int screenWidth = view.getResources().getDisplayMetrics().widthPixels;
        if (screenWidth > 0 && width >= screenWidth / 2) {
            return false;
        }
        if (!isStatusChipCandidate(view)) {
            return false;
        }

        if (view instanceof ViewGroup && !hasVisibleStatusChipContent(view)) {
            return false;
        }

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

    /**
     * A shell is a visible touch-intercept frame with the ongoing activity capsule id that is
     * neither an owned host nor an inactive call chip.
     */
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

    /**
     * For a shell or live source the saved state is replaced with VISIBLE at alpha 1, so a restore
     * shows the chip fully even if it was caught mid-fade. Returns whether hideView wrote
     * anything.
     */
    private boolean hideStatusChipSurface(View root, View view) {
        boolean forceRerunnable = isStatusChipShell(view)
                || isStatusChipSource(view)
                || isTrackedHiddenStatusChipSource(root, view);
        if (forceRerunnable) {
            hiddenViewStates.put(view, new HiddenViewState(View.VISIBLE, 1f));
        }
        return hideView(view, forceRerunnable);
    }

    /**
     * True for a tracked, hidden, attached candidate under the root that still shows content and
     * is not an inactive call chip.
     */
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
     * Breadth-first search of descendants only, not the view itself. A child counts when VISIBLE
     * with alpha above 0 and a positive size, using measured size before layout. Ancestor
     * visibility is not considered.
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

    /**
     * Privacy views are excluded first; then touch-intercept frames, ongoing activity classes or
     * the capsule id qualify.
     */
    private boolean isStatusChipCandidate(View view) {
        String className = view.getClass().getName().toLowerCase(java.util.Locale.ROOT);
        String idName = ViewIdNames.idName(view).toLowerCase(java.util.Locale.ROOT);
        if (className.contains("privacy") || idName.contains("privacy")) {
            return false;
        }
        return className.contains("touchinterceptframelayout")
                || className.contains("ongoingactivity")
                || "ongoing_activity_capsule".equals(idName);
    }

    /**
     * Records geometry for unlocked status bar roots only.
     */
    private void markRootGeometryBeforeDraw(View root) {
        if (!isUnlockedStatusBarRoot(root)) {
            return;
        }
        markRootGeometry(root, rootGeometry(root));
    }

    /**
     * On a geometry change, records the new geometry, clears every plan, removes this root's hosts
     * and per-root state, and requests layout. Returns true so the caller stops and the next
     * traversal rebuilds.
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

    /**
     * A root without recorded geometry never counts as changed.
     */
    private boolean isKnownRootGeometryChanged(View root) {
        if (!isUnlockedStatusBarRoot(root)) {
            return false;
        }
        RootGeometry previous = rootGeometries.get(root);
        RootGeometry current = rootGeometry(root);
        return previous != null && !previous.equals(current);
    }

    /**
     * Zero-sized geometry is never recorded; a recorded change starts a root transition in the
     * render controller.
     */
    private void markRootGeometry(View root, RootGeometry geometry) {
        if (geometry.width <= 0 || geometry.height <= 0) {
            return;
        }
        RootGeometry previous = rootGeometries.put(root, geometry);
        if (previous != null && !previous.equals(geometry)) {
            unlockedIconRenderController.beginRootTransition();
        }
    }

    /**
     * Rotation is -1 when the root has no display.
     */
    private RootGeometry rootGeometry(View root) {
        int rotation = root != null && root.getDisplay() != null ? root.getDisplay().getRotation() : -1;
        return new RootGeometry(
                root != null ? root.getWidth() : 0,
                root != null ? root.getHeight() : 0,
                rotation
        );
    }

    /**
     * Reads three view fields from the controller by the names shown. With the layout on, records
     * geometry for two of them to dirty their root on movement and hides all three as confirmed
     * plugin views.
     */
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

    /**
     * Breadth-first search skipping owned hosts. The first moving battery container wins outright.
     * Otherwise the system icons, status icons and battery views are stored, the last match of
     * each kind kept, with the best-priority view as fallback.
     */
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
            // Strict comparison keeps the first view found at the best priority.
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
        if (statusIcons != null || batteryTextAndIcon != null || systemIcons != null) {
            AodStatusbarSourceStore.replaceStatusSources(systemIcons, statusIcons, batteryTextAndIcon);
        } else if (!sources.isEmpty()) {
            AodStatusbarSourceStore.replaceStatusSources(sources);
        }
    }

    /**
     * Prefers status icons and battery, then matching children of system icons, then the fallback;
     * each attached and added once.
     */
    private ArrayList<View> aodStatusbarSources(
            View systemIcons,
            View statusIcons,
            View batteryTextAndIcon,
            View fallback
    ) {
        ArrayList<View> sources = new ArrayList<>();
        addIfAttached(sources, statusIcons);
        addIfAttached(sources, batteryTextAndIcon);
        if (sources.isEmpty() && systemIcons instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) systemIcons;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                String idName = ViewIdNames.idName(child);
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

    /**
     * Lower is better: system icon area 0, end-side content or system icons 1, status icons 2,
     * anything else MAX_VALUE.
     */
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

    /**
     * Listener hooks are installed even with the layout off, and packages are still captured so
     * unread state stays current; only the hiding needs the layout on.
     */
    private void enforceIconsOnlyControllerPolicy(Object controller) {
        if (controller == null) {
            return;
        }
        View notificationContainer = castView(ReflectionSupport.getFieldValue(controller, "mNotificationContainer"));
        installAodNotificationListenerHooks(controller);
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
        if (!hookedAodNotificationListenerClasses.add(listenerClass)) {
            return;
        }
        hookAodNotificationListenerMethod(listenerClass, "updateNotification");
        hookAodNotificationListenerMethod(listenerClass, "a");
    }

    /**
     * Packages and icons are captured before the original listener method runs.
     */
    private void hookAodNotificationListenerMethod(Class<?> targetClass, String method) {
        XposedHookSupport.hookAllMethodsIfExists(runtimeContext.getFramework(), targetClass, method, chain -> {
            captureAodNotificationListenerCall(chain.getThisObject(), method, chain.getArgs());
            return chain.proceed();
        });
    }

    /**
     * With the layout on, reads the callback through the receiver's fields and captures packages.
     * Image views with drawables found in the arguments replace the latest list and prune the
     * fingerprint cache.
     */
    private void captureAodNotificationListenerCall(Object self, String method, List<Object> args) {
        if (runtimeContext.getModeStateRepository().isLayoutEnabled()) {
            Object listener = ReflectionSupport.getFieldValue(self, "a");
            Object callback = ReflectionSupport.getFieldValue(listener, "notificationCallback");
            captureAodPackagesFromNotificationCallback(callback);
            ArrayList<ImageView> imageViews = imageViewsFromArgs(args);
            if (!imageViews.isEmpty()) {
                latestAodIconImageViews = imageViews;
                pruneViewFingerprintCache(imageViews);
                if (runtimeContext.getModeStateRepository().isLayoutEnabled()) {
                    updateKnownAodNotificationSources();
                }
            }
        }
    }

    /**
     * Outside unlocked scenes, refreshes this container's sources and remembers it; with the
     * layout off its sources are cleared and it is forgotten. A change invalidates its root.
     */
    private void updateAodNotificationPackageSources(View view) {
        if (!(view instanceof ViewGroup container)) {
            return;
        }
        SceneKey scene = runtimeContext.getModeStateRepository().getActiveScene();
        if (scene == null || scene.isUnlocked()) {
            return;
        }
        if (!isLayoutEnabled(container.getContext())) {
            knownAodNotificationContainers.remove(container);
            LockscreenCardsNotificationIconSourceStore.clearAodSources(container);
            return;
        }
        boolean changed = refreshAodNotificationSources(container);
        knownAodNotificationContainers.add(container);
        if (changed) {
            invalidateAodNotificationRoot(container.getRootView());
        }
    }

    /**
     * Refreshes every known attached container outside unlocked scenes, invalidating the roots
     * whose sources changed.
     */
    private void updateKnownAodNotificationSources() {
        if (knownAodNotificationContainers.isEmpty()) {
            return;
        }
        SceneKey scene = runtimeContext.getModeStateRepository().getActiveScene();
        if (scene == null || scene.isUnlocked()) {
            return;
        }
        for (ViewGroup container : knownAodNotificationContainers) {
            if (container == null || !container.isAttachedToWindow()) {
                continue;
            }
            if (!isLayoutEnabled(container.getContext())) {
                LockscreenCardsNotificationIconSourceStore.clearAodSources(container);
                continue;
            }
            if (refreshAodNotificationSources(container)) {
                invalidateAodNotificationRoot(container.getRootView());
            }
        }
    }

    /**
     * Packages come from drawable matching; in AOD dot style with no match all notification
     * packages are used. Drawables are always republished.
     */
    private boolean refreshAodNotificationSources(ViewGroup container) {
        ArrayList<String> packages = alignedAodIconPackages(container.getContext());
        if (packages.isEmpty() && isAodDotScene()) {
            packages = aodNotificationPackages();
        }
        boolean changed = false;
        if (!packages.isEmpty()) {
            changed |= LockscreenCardsNotificationIconSourceStore.putPackages(container, packages);
        }
        changed |= prepareAodNotificationIconSources(container);
        changed |= LockscreenCardsNotificationIconSourceStore.putAodDrawables(
            container,
            latestAodIconImageViews
        );
        return changed;
    }

    /**
     * Invokes the container's setChildProperty(View) on each icon whose drawable differs from the
     * one last recorded, then records the drawable read after the call.
     */
    private boolean prepareAodNotificationIconSources(ViewGroup container) {
        if (container == null || latestAodIconImageViews.isEmpty()) {
            return false;
        }
        boolean changed = false;
        ArrayList<ImageView> icons = new ArrayList<>(latestAodIconImageViews);
        for (ImageView icon : icons) {
            Drawable drawable = icon == null ? null : icon.getDrawable();
            if (drawable == null) {
                continue;
            }
            Drawable previous = stockPreparedAodIconDrawableByView.get(icon);
            if (previous == drawable) {
                continue;
            }
            changed = true;
            ReflectionSupport.invokeMethod(
                container,
                "setChildProperty",
                new Class<?>[] {View.class},
                icon
            );
            stockPreparedAodIconDrawableByView.put(icon, icon.getDrawable());
        }
        return changed;
    }

    /**
     * True only in AOD with the dot notification style.
     */
    private boolean isAodDotScene() {
        SceneKey scene = runtimeContext.getModeStateRepository().getActiveScene();
        return scene != null
            && scene.isAod()
            && scene.notificationDisplayStyle() == NotificationDisplayStyle.DOT;
    }

    private ArrayList<String> aodNotificationPackages() {
        ArrayList<String> packages = new ArrayList<>();
        for (StatusBarNotification statusBarNotification : latestAodNotifications) {
            if (statusBarNotification == null || !AppIconRules.isValidPackageName(statusBarNotification.getPackageName())) {
                continue;
            }
            packages.add(statusBarNotification.getPackageName());
        }
        return packages;
    }

    /**
     * Returns the drawable-matched packages or an empty list.
     */
    private ArrayList<String> alignedAodIconPackages(Context context) {
        if (latestAodIconImageViews.isEmpty()) {
            return new ArrayList<>();
        }
        ArrayList<String> drawablePackages = alignAodPackagesByDrawable(context);
        if (!drawablePackages.isEmpty()) {
            return drawablePackages;
        }
        return new ArrayList<>();
    }

    /**
     * Matches each icon to the notification whose small-icon fingerprint is nearest in Hamming
     * distance. The list runs parallel to the icons, with null for no match; if no icon matched,
     * an empty list is returned. Example: an icon with 200 inked pixels accepts distance up to 50.
     */
    private ArrayList<String> alignAodPackagesByDrawable(Context context) {
        ArrayList<String> aligned = new ArrayList<>();
        if (context == null || latestAodIconImageViews.isEmpty() || latestAodNotifications.isEmpty()) {
            return aligned;
        }

        ArrayList<IconFingerprint> notificationFingerprints = new ArrayList<>();
        for (StatusBarNotification statusBarNotification : latestAodNotifications) {
            IconFingerprint fingerprint = notificationFingerprint(context, statusBarNotification);
            if (fingerprint != null) {
                notificationFingerprints.add(fingerprint);
            }
        }

        int matches = 0;
        for (ImageView imageView : latestAodIconImageViews) {
            IconFingerprint iconFingerprint = viewFingerprint(imageView);
            String bestPackage = null;
            if (iconFingerprint != null) {
                int bestDistance = Integer.MAX_VALUE;
                for (IconFingerprint notificationFingerprint : notificationFingerprints) {
                    int distance = iconFingerprint.distance(notificationFingerprint);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        bestPackage = notificationFingerprint.packageName;
                    }
                }
                if (bestDistance > iconFingerprint.maxAcceptableDistance()) {
                    bestPackage = null;
                } else {
                    matches++;
                }
            }
            aligned.add(bestPackage);
        }
        return matches > 0 ? aligned : new ArrayList<>();
    }

    /**
     * Fingerprints the notification's small icon loaded with the host context, caching successes
     * by composite key; failures return null uncached.
     */
    private IconFingerprint notificationFingerprint(Context hostContext, StatusBarNotification statusBarNotification) {
        if (hostContext == null
            || statusBarNotification == null
            || statusBarNotification.getNotification() == null
            || statusBarNotification.getNotification().getSmallIcon() == null
            || !AppIconRules.isValidPackageName(statusBarNotification.getPackageName())) {
            return null;
        }
        String cacheKey = notificationFingerprintCacheKey(statusBarNotification);
        IconFingerprint cached = notificationFingerprintByCacheKey.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        try {
            Drawable drawable = statusBarNotification.getNotification()
                .getSmallIcon()
                .loadDrawable(hostContext);
            IconFingerprint fingerprint = fingerprintForDrawable(drawable, statusBarNotification.getPackageName());
            if (fingerprint != null) {
                notificationFingerprintByCacheKey.put(cacheKey, fingerprint);
            }
            return fingerprint;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The cached fingerprint is used only while the same drawable instance is set.
     */
    private IconFingerprint viewFingerprint(ImageView imageView) {
        if (imageView == null || imageView.getDrawable() == null) {
            return null;
        }
        Drawable drawable = imageView.getDrawable();
        DrawableFingerprintCache cached = viewFingerprintCacheByImageView.get(imageView);
        if (cached != null && cached.drawable == drawable) {
            return cached.fingerprint;
        }
        IconFingerprint fingerprint = fingerprintForDrawable(drawable, null);
        if (fingerprint != null) {
            viewFingerprintCacheByImageView.put(imageView, new DrawableFingerprintCache(drawable, fingerprint));
        } else {
            viewFingerprintCacheByImageView.remove(imageView);
        }
        return fingerprint;
    }

    /**
     * Joins key, package, id, post time, when and the small icon's identity hash, so a new Icon
     * instance gives a new key.
     */
    private String notificationFingerprintCacheKey(StatusBarNotification statusBarNotification) {
        Notification notification = statusBarNotification == null
            ? null
            : statusBarNotification.getNotification();
        Icon smallIcon = notification == null ? null : notification.getSmallIcon();
        return statusBarNotification.getKey()
            + "|"
            + statusBarNotification.getPackageName()
            + "|"
            + statusBarNotification.getId()
            + "|"
            + statusBarNotification.getPostTime()
            + "|"
            + (notification == null ? 0L : notification.when)
            + "|"
            + System.identityHashCode(smallIcon);
    }

    /**
     * Keeps only fingerprints whose keys belong to the current notifications.
     */
    private void pruneNotificationFingerprintCache(ArrayList<StatusBarNotification> notifications) {
        if (notificationFingerprintByCacheKey.isEmpty()) {
            return;
        }
        HashSet<String> liveKeys = new HashSet<>();
        if (notifications != null) {
            for (StatusBarNotification statusBarNotification : notifications) {
                if (statusBarNotification != null && statusBarNotification.getNotification() != null) {
                    liveKeys.add(notificationFingerprintCacheKey(statusBarNotification));
                }
            }
        }
        notificationFingerprintByCacheKey.keySet().removeIf(key -> !liveKeys.contains(key));
    }

    /**
     * Keeps only fingerprints of image views in the latest list.
     */
    private void pruneViewFingerprintCache(ArrayList<ImageView> imageViews) {
        if (viewFingerprintCacheByImageView.isEmpty()) {
            return;
        }
        HashSet<ImageView> liveViews = new HashSet<>(imageViews);
        viewFingerprintCacheByImageView.keySet().removeIf(view -> !liveViews.contains(view));
    }

    // Renders the drawable into a 32x32 bitmap and records which pixels are visibly inked.
    private IconFingerprint fingerprintForDrawable(Drawable drawable, String packageName) {
        if (drawable == null) {
            return null;
        }
        int size = 32;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The drawable may be shared with a visible view, so its bounds are saved and restored on
        // both paths.
        int oldLeft = drawable.getBounds().left;
        int oldTop = drawable.getBounds().top;
        int oldRight = drawable.getBounds().right;
        int oldBottom = drawable.getBounds().bottom;
        try {
            drawable.setBounds(0, 0, size, size);
            drawable.draw(canvas);
        } catch (Throwable throwable) {
            drawable.setBounds(oldLeft, oldTop, oldRight, oldBottom);
            return null;
        }
        drawable.setBounds(oldLeft, oldTop, oldRight, oldBottom);
        boolean[] ink = new boolean[size * size];
        int inkCount = 0;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int alpha = Color.alpha(bitmap.getPixel(x, y));
                // Alpha above 32 of 255 counts as ink, so faint edges are ignored.
                boolean mark = alpha > 32;
                ink[y * size + x] = mark;
                if (mark) {
                    inkCount++;
                }
            }
        }
        bitmap.recycle();
        // A fully transparent icon gives no fingerprint and can never be matched.
        if (inkCount <= 0) {
            return null;
        }
        return new IconFingerprint(packageName, ink, inkCount);
    }

    /**
     * Bumps the source generation and forces a fresh plan for the root.
     */
    private void invalidateAodNotificationRoot(View root) {
        if (root == null) {
            return;
        }
        aodNotificationSourceGeneration++;
        unlockedIconRenderController.clearRoot(root);
        dirtyUnlockedLayoutRoots.add(root);
    }

    /**
     * Marks the root of every known attached container dirty and requests layout.
     */
    private void markKnownAodNotificationRootsDirty() {
        for (ViewGroup container : knownAodNotificationContainers) {
            if (container == null || !container.isAttachedToWindow()) {
                continue;
            }
            View root = container.getRootView();
            if (root == null) {
                continue;
            }
            dirtyUnlockedLayoutRoots.add(root);
            root.requestLayout();
            root.invalidate();
        }
    }

    /**
     * The first sighting or any change of screen position or size marks the root dirty.
     */
    private void markAodLayoutDirty(View view) {
        if (view == null || !view.isAttachedToWindow()) {
            return;
        }
        AodSourceGeometry geometry = aodSourceGeometry(view);
        AodSourceGeometry previous = aodSourceGeometryByView.put(view, geometry);
        if (geometry == null || !geometry.equals(previous)) {
            View root = view.getRootView();
            if (root != null) {
                dirtyUnlockedLayoutRoots.add(root);
            }
        }
    }

    /**
     * Uses on-screen coordinates, so a move of any ancestor also counts.
     */
    private AodSourceGeometry aodSourceGeometry(View view) {
        if (view == null) {
            return null;
        }
        int width = view.getWidth() > 0 ? view.getWidth() : view.getMeasuredWidth();
        int height = view.getHeight() > 0 ? view.getHeight() : view.getMeasuredHeight();
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new AodSourceGeometry(location[0], location[1], width, height);
    }

    /**
     * The first non-null view's context decides; with all null the shared flag is used.
     */
    private boolean shouldApplyLayoutPolicy(View... views) {
        if (views != null) {
            for (View view : views) {
                if (view != null) {
                    return isLayoutEnabled(view.getContext());
                }
            }
        }
        return runtimeContext.getModeStateRepository().isLayoutEnabled();
    }

    /**
     * Views with the icon-only ancestor ids are unconfirmed and restored, since hiding them would
     * hide the keyguard icon-only container beneath. With the layout off the view is also
     * restored. Otherwise it is confirmed, its alpha chain remembered and it is hidden.
     */
    private void applyConfirmedAodPluginPolicy(View view) {
        if (view == null) {
            return;
        }
        if (isKeyguardIconOnlyLayoutAncestor(view)) {
            if (confirmedAodPluginViews.remove(view)) {
                aodVisualAlphaGeneration++;
                aodBeforeDrawSignatureByRoot.clear();
            }
            restoreView(view);
            return;
        }
        if (!isLayoutEnabled(view.getContext())) {
            if (confirmedAodPluginViews.remove(view)) {
                aodVisualAlphaGeneration++;
                aodBeforeDrawSignatureByRoot.clear();
            }
            restoreView(view);
            return;
        }
        if (confirmedAodPluginViews.add(view)) {
            aodVisualAlphaGeneration++;
            aodBeforeDrawSignatureByRoot.clear();
        }
        rememberAodPluginVisualAlphaChain(view);
        hideView(view, keepConfirmedAodPluginViewLaidOut(view));
    }

    /**
     * The keyguard icon-only container and battery status bar containers stay laid out while
     * hidden; others go GONE.
     */
    private boolean keepConfirmedAodPluginViewLaidOut(View view) {
        return isKeyguardIconOnlyContainerView(view) || isAodStatusbarPluginContainerView(view);
    }

    private boolean isKeyguardIconOnlyLayoutAncestor(View view) {
        if (view == null) {
            return false;
        }
        String id = ViewIdNames.idName(view);
        return "common_notification_widget".equals(id)
            || "status_bar_area".equals(id)
            || "notification_icononly_area".equals(id)
            || "notification_icononly_container".equals(id);
    }

    /**
     * The keyguard icon-only container qualifies only when one of the listed ids appears among its
     * ancestors.
     */
    private boolean isKeyguardIconOnlyContainerView(View view) {
        if (view == null || !"keyguard_icononly_container_view".equals(ViewIdNames.idName(view))) {
            return false;
        }
        for (ViewParent parent = view.getParent(); parent instanceof View parentView; parent = parentView.getParent()) {
            String id = ViewIdNames.idName(parentView);
            if ("notification_icononly_container".equals(id)
                || "notification_icononly_area".equals(id)
                || "status_bar_area".equals(id)
                || "common_notification_widget".equals(id)) {
                return true;
            }
        }
        return false;
    }

    private boolean isAodStatusbarPluginContainerView(View view) {
        if (view == null) {
            return false;
        }
        String id = ViewIdNames.idName(view);
        return "common_statusbar_battery_container".equals(id)
            || "common_battery_statusbar_container".equals(id)
            || "common_statusbar_battery_container_internal".equals(id);
    }

    private boolean isMovingAodStatusbarSource(View view) {
        return view != null && "common_statusbar_battery_container_internal".equals(ViewIdNames.idName(view));
    }

    /**
     * Main thread only. A view already at the target visibility with alpha 0 and saved state is
     * left alone. Only the first saved state is kept. Returns true when it wrote.
     */
    private boolean hideView(View view, boolean keepLaidOut) {
        if (view == null || !isViewThread(view)) {
            return false;
        }
        int targetVisibility = keepLaidOut ? View.VISIBLE : View.GONE;
        if (hiddenViewStates.containsKey(view)
            && view.getVisibility() == targetVisibility
            && view.getAlpha() == 0f) {
            return false;
        }
        hiddenViewStates.computeIfAbsent(view, ignored -> hiddenStateFor(view, keepLaidOut));
        ownHiddenViewAlphaWriteDepth++;
        try {
            view.setAlpha(0f);
            view.setVisibility(targetVisibility);
        } finally {
            ownHiddenViewAlphaWriteDepth--;
        }
        return true;
    }

    /**
     * Recoverable stock surfaces kept laid out restore as VISIBLE, with alpha 0 or below raised to
     * 1. Example: a clock captured at alpha 0 restores at 1.
     */
    private HiddenViewState hiddenStateFor(View view, boolean keepLaidOut) {
        int visibility = view.getVisibility();
        float alpha = view.getAlpha();
        if (keepLaidOut && isRecoverableStockStatusBarSurface(view)) {
            visibility = View.VISIBLE;
            if (alpha <= 0f) {
                alpha = 1f;
            }
        }
        return new HiddenViewState(visibility, alpha);
    }

    private boolean isRecoverableStockStatusBarSurface(View view) {
        String id = ViewIdNames.idName(view);
        return trackedUnlockedStockSurfaces.contains(view)
            || trackedLockedStatusBarIconSurfaces.contains(view)
            || LAYOUT_OFF_UNLOCKED_ONLY_IDS.contains(id);
    }

    /**
     * Writes back saved alpha and visibility inside the depth counter; returns false when nothing
     * was saved or off the main thread.
     */
    private boolean restoreView(View view) {
        if (view == null || !isViewThread(view)) {
            return false;
        }
        HiddenViewState previousState = hiddenViewStates.remove(view);
        if (previousState == null) {
            return false;
        }
        ownHiddenViewAlphaWriteDepth++;
        try {
            view.setAlpha(previousState.alpha);
            view.setVisibility(previousState.visibility);
        } finally {
            ownHiddenViewAlphaWriteDepth--;
        }
        return true;
    }

    /**
     * Uses a snapshot because restoreView edits the map. Inactive chips are forgotten; shelf
     * surfaces in an unlocked shade stay hidden.
     */
    private void restoreAllHiddenViews(View currentRoot, SceneKey scene) {
        ArrayDeque<View> hiddenViews = new ArrayDeque<>(hiddenViewStates.keySet());
        while (!hiddenViews.isEmpty()) {
            View hiddenView = hiddenViews.removeFirst();
            if (forgetInactiveTrackedStatusChip(hiddenView)) {
                continue;
            }
            if (shouldDeferLayoutOffRestore(currentRoot, scene, hiddenView)) {
                keepViewHidden(hiddenView);
                continue;
            }
            restoreView(hiddenView);
        }
    }

    /**
     * A tracked chip that is no longer a source or shell is forgotten, without restoring it.
     */
    private boolean forgetInactiveTrackedStatusChip(View view) {
        if (view == null
            || !trackedStatusChipSources.contains(view)
            || isStatusChipSource(view)
            || isStatusChipShell(view)) {
            return false;
        }
        forgetTrackedStatusChip(view);
        return true;
    }

    private void forgetTrackedStatusChip(View view) {
        forgetTrackedStatusChipState(view);
        trackedStatusChipSources.remove(view);
    }

    /**
     * Drops the chip's saved state, its stock-surface tracking and its lifecycle signature.
     */
    private void forgetTrackedStatusChipState(View view) {
        hiddenViewStates.remove(view);
        trackedUnlockedStockSurfaces.remove(view);
        statusChipLifecycleLayoutSignatureByView.remove(view);
    }

    @FunctionalInterface
    private interface ViewVisitor {
        void visit(View view);
    }

    /**
     * Restores rows and hidden views, then clears every tracking set, AOD cache and this root's
     * state. Roots already cleaned or not unlocked status bar roots lose their hosts and plans.
     * The first cleanup of an unlocked status bar root clears every plan and removes owned hosts
     * but keeps its host record.
     */
    private void cleanupLayoutOffRoot(View root, SceneKey sceneKey) {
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
        aodVisualAlphaGeneration++;
        knownAodNotificationContainers.clear();
        knownAodNotificationIconOnlyAreas.clear();
        latestAodIconImageViews = new ArrayList<>();
        latestAodNotifications = new ArrayList<>();
        AodStatusbarSourceStore.clear();
        LockscreenCardsNotificationIconSourceStore.clearAodSources();
        aodNotificationWidgetSteadyWidths.clear();
        aodNotificationIconOnlyAreaSteadyLefts.clear();
        originalAodNotificationWidgetLayoutWidths.clear();
        pendingUnlockedAppearanceRefreshRoots.remove(root);
        dirtyUnlockedLayoutRoots.remove(root);
        settingsIdentityByRoot.remove(root);
        lockscreenCardsRowFilterSignatures.remove(root);
        clearUnlockedClockRefreshState(root);

        // An unlocked status bar root gets the full render cleanup only the first time it is seen here.
        if (!isUnlockedStatusBarRoot(root) || !layoutOffCleanedRoots.add(root)) {
            unlockedHostsByRoot.remove(root);
            rootGeometries.remove(root);
            unlockedIconRenderController.clearRoot(root);
            removeLockscreenCardsNotificationHost(root);
            removeAodCardsNotificationHost(root);
            ownedIconHostManager.removeOwnedHosts(root);
            return;
        }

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
     * True for cards shelf surfaces under the shade window inside a NotificationShelf during an
     * unlocked scene.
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
     * True when the value contains any needle; null or empty input gives false.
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
     * Removes both cards hosts and all owned hosts, plus this root's host record, pending
     * refreshes, dirty mark, settings identity and clock state.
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
     * Removes only the five unlocked hosts, keeping the cards hosts.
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
     * Counts the view itself as its own descendant.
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
     * Breadth-first visit including the root; children are read after the visitor runs.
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
     * Removes the strip unless the shade root is on a lockscreen in cards style with neither the
     * shade header, the locked shade nor the bouncer showing. Otherwise it keeps the host visible
     * and opaque and rerenders when settings, size, active keys or sources changed or the host is
     * empty.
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
        if (hostView.getVisibility() != View.VISIBLE) {
            hostView.setVisibility(View.VISIBLE);
        }
        setHostAlpha(hostView, 1.0f);
        int generation = System.identityHashCode(settings);
        generation = generation * 31 + root.getWidth();
        generation = generation * 31 + root.getHeight();
        generation = generation * 31 + NotificationActiveKeyStore.generation();
        generation = generation * 31 + LockscreenCardsNotificationIconSourceStore.lightweightSourceSignatureForRoot(root);
        Integer previousGeneration = lockscreenCardsNotificationRenderGenerationByRoot.get(root);
        if (previousGeneration == null
                || previousGeneration != generation
                || host.getChildCount() <= 0) {
            lockscreenCardsNotificationRenderGenerationByRoot.put(root, generation);
            lockscreenCardsNotificationStripRenderer.render(root, host, settings, sceneKey);
        }
        bringToFrontIfNeeded(hostView);
    }

    /**
     * True when a shown header clock text view with alpha above 0 exists; the walk continues but
     * does nothing once found.
     */
    private boolean hasVisibleLockscreenShadeHeader(View root) {
        if (root == null || !isNotificationShadeWindowRoot(root)) {
            return false;
        }
        final boolean[] visible = new boolean[] {false};
        walkTree(root, view -> {
            if (visible[0] || !(view instanceof TextView)) {
                return;
            }
            TextView textView = (TextView) view;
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
     * Outside AOD cards style the host is removed. A hidden source ancestor sets the host
     * transparent without rendering. Otherwise it rerenders on a new signature, a dirty root or an
     * empty host, then applies AOD alpha.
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
        signature = signature * 31 + aodNotificationSourceGeneration;
        signature = signature * 31 + latestAodIconImageViews.size();
        signature = signature * 31 + latestAodNotifications.size();
        StatusBarLayoutSolver.Bounds sourceBounds = LockscreenCardsNotificationIconSourceStore.sourceContainerBoundsForRoot(root);
        if (LockscreenCardsNotificationIconSourceStore.sourceContainerHasHiddenAncestorForRoot(root)) {
            setHostAlpha(hostView, 0.0f);
            return;
        }
        signature = signature * 31 + (sourceBounds != null ? sourceBounds.signature() : 0);
        Integer previousGeneration = aodCardsNotificationRenderGenerationByRoot.get(root);
        boolean unlockedLayoutDirty = dirtyUnlockedLayoutRoots.contains(root);
        if (previousGeneration == null
                || previousGeneration != signature
                || unlockedLayoutDirty
                || host.getChildCount() <= 0) {
            aodCardsNotificationRenderGenerationByRoot.put(root, signature);
            lockscreenCardsNotificationStripRenderer.render(root, host, settings, sceneKey);
        }
        setHostAlpha(hostView, aodVisualAlphaForRoot(root));
        bringToFrontIfNeeded(hostView);
    }

    /**
     * bringToFront reorders children and requests layout, so it is skipped when the view is
     * already last.
     */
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
        if (childCount > 0 && group.getChildAt(childCount - 1) != view) {
            view.bringToFront();
        }
    }

    /**
     * While the shade is locked every row is restored instead of filtered.
     */
    private void applyLockscreenCardsNotificationRowFilter(ViewGroup stack, boolean enabled) {
        if (stack == null) {
            return;
        }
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


    /**
     * Reruns the tree filter only when settings, scene, shade lock or root size changed; returns
     * whether it ran.
     */
    private boolean applyLockscreenCardsNotificationRowFilterInTreeIfNeeded(View root,
                                                                            SbtSettings settings,
                                                                            SceneKey sceneKey,
                                                                            boolean bouncerVisible) {
        int signature = lockscreenCardsRowFilterSignature(root, settings, sceneKey);
        Integer previous = lockscreenCardsRowFilterSignatures.put(root, signature);
        if (previous != null && previous == signature) {
            return false;
        }
        applyLockscreenCardsNotificationRowFilterInTree(root, bouncerVisible);
        return true;
    }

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
     * Stops at the first notification stack found in breadth-first order.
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

    /**
     * Returns the first visible bouncer-like descendant, excluding the root.
     */
    private View findVisibleBouncerSurface(View root) {
        if (root == null) {
            return null;
        }
        ArrayDeque<View> queue = new ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            View view = queue.removeFirst();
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

    /**
     * Needs a visible, non-transparent, laid-out view whose lowercase id or class mentions a
     * bouncer or keyguard security input.
     */
    private boolean isVisibleBouncerSurface(View view) {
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
     * Keeps the host attached but INVISIBLE at alpha 0, so it can be shown again without
     * rebuilding.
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

    /**
     * Clears rendered content and the generation before removing the host.
     */
    private void removeLockscreenCardsNotificationHost(View root) {
        View hostView = root instanceof ViewGroup
                ? findDirectOwnedHost((ViewGroup) root, "statusbartweak.lockscreen.cards.notification.host")
                : null;
        if (hostView == null) {
            return;
        }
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
        aodCardsNotificationRenderGenerationByRoot.remove(root);
        ownedIconHostManager.removeHost(root, "statusbartweak.aod.cards.notification.host");
    }

    /**
     * Checks direct children only, matching the tag by equality.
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

    private boolean isUnlockedStatusBarRoot(View root) {
        if (root == null) {
            return false;
        }
        String className = root.getClass().getName();
        return className.contains("PhoneStatusBarView")
                || className.contains("KeyguardStatusBarView")
                || className.contains("StatusBarWindowView");
    }

    /**
     * Lockscreen shade window roots count only where the platform capability says so.
     */
    private boolean isStatusBarLayoutRoot(View root, SceneKey scene) {
        return isUnlockedStatusBarRoot(root)
                || (scene != null
                && scene.isLockscreen()
                && isNotificationShadeWindowRoot(root)
                && SystemUiCapabilities.supportsLockscreenShadeWindowRoot());
    }

    private record UnlockedHosts(
            ViewGroup clockHost,
            ViewGroup carrierHost,
            ViewGroup chipHost,
            ViewGroup statusHost,
            ViewGroup notificationHost
    ) {
    }

    /**
     * Non-layout roots get no hosts. Scenes without owned hosts drop all plans and this root's
     * state. Attached existing hosts are reused; otherwise all five are ensured, and the record is
     * kept only if every one is a ViewGroup.
     */
    private UnlockedHosts updateUnlockedOwnedHosts(View root, SceneKey scene) {
        if (!isStatusBarLayoutRoot(root, scene)
                && !(scene != null && scene.isAod() && isAodLayoutRoot(root, scene))) {
            return null;
        }
        if (scene == null || (!scene.isUnlocked() && !scene.isLockscreen() && !scene.isAod())) {
            // Scene no longer uses owned hosts: drop them and all per-root state.
            unlockedIconRenderController.clearAll();
            ownedIconHostManager.removeOwnedHosts(root);
            unlockedHostsByRoot.remove(root);
            pendingUnlockedAppearanceRefreshRoots.remove(root);
            dirtyUnlockedLayoutRoots.remove(root);
            settingsIdentityByRoot.remove(root);
            lockscreenCardsRowFilterSignatures.remove(root);
            clearUnlockedClockRefreshState(root);
            return null;
        }

        UnlockedHosts existing = unlockedHostsByRoot.get(root);
        if (areUnlockedHostsAttached(root, existing)) {
            return existing;
        }

        FrameLayout statusHost = ownedIconHostManager.ensureUnlockedStatusHost(root);
        FrameLayout notificationHost = ownedIconHostManager.ensureUnlockedNotificationHost(root);
        FrameLayout clockHost = ownedIconHostManager.ensureUnlockedClockHost(root);
        FrameLayout carrierHost = ownedIconHostManager.ensureUnlockedCarrierHost(root);
        FrameLayout chipHost = ownedIconHostManager.ensureUnlockedChipHost(root);
        if (statusHost instanceof ViewGroup
                && notificationHost instanceof ViewGroup
                && clockHost instanceof ViewGroup
                && carrierHost instanceof ViewGroup
                && chipHost instanceof ViewGroup) {
            UnlockedHosts hosts = new UnlockedHosts(
                    (ViewGroup) clockHost,
                    (ViewGroup) carrierHost,
                    (ViewGroup) chipHost,
                    (ViewGroup) statusHost,
                    (ViewGroup) notificationHost
            );
            unlockedHostsByRoot.put(root, hosts);
            return hosts;
        }

        unlockedHostsByRoot.remove(root);
        return null;
    }

    /**
     * Each host's parent must be this root itself.
     */
    private boolean areUnlockedHostsAttached(View root, UnlockedHosts hosts) {
        return hosts != null
                && hosts.clockHost().getParent() == root
                && hosts.carrierHost().getParent() == root
                && hosts.chipHost().getParent() == root
                && hosts.statusHost().getParent() == root
                && hosts.notificationHost().getParent() == root;
    }

    /**
     * Without SystemUI's status bar state, the scene is inferred: AOD roots or locked and
     * non-interactive give AOD, locked gives lockscreen, else unlocked. With that state, only a
     * locked shade root not going away switches between lockscreen and AOD by interactivity.
     */
    private void updateActiveScene(View root, Context context) {
        if (root == null) {
            return;
        }
        if (!runtimeContext.getModeStateRepository().hasSystemUiStatusBarState()) {
            NotificationDisplayStyle displayStyle =
                    SystemNotificationDisplayStyleDetector.read(context);
            boolean keyguardLocked = isKeyguardLocked(context);
            boolean interactive = isInteractive(context);
            if (isAodRoot(root) || (keyguardLocked && !interactive)) {
                runtimeContext.getModeStateRepository().setAod(displayStyle);
            } else if (keyguardLocked) {
                runtimeContext.getModeStateRepository().setLockscreen(displayStyle);
            } else {
                runtimeContext.getModeStateRepository().setUnlocked();
            }
            return;
        }
        if (!isNotificationShadeWindowRoot(root)
                || !isKeyguardLocked(context)
                || runtimeContext.getModeStateRepository().isKeyguardGoingAway()) {
            return;
        }
        NotificationDisplayStyle displayStyle =
                SystemNotificationDisplayStyleDetector.read(context);
        if (isInteractive(context)) {
            runtimeContext.getModeStateRepository().setLockscreen(displayStyle);
        } else {
            runtimeContext.getModeStateRepository().setAod(displayStyle);
        }
    }

    /**
     * Case-insensitive "aod" anywhere in the root's class name.
     */
    private boolean isAodRoot(View root) {
        return root != null && root.getClass().getName()
                .toLowerCase(Locale.ROOT)
                .contains("aod");
    }

    private boolean isAodLayoutRoot(View root) {
        return isAodLayoutRoot(root, null);
    }

    /**
     * A root counts as AOD layout by class name, by holding a confirmed plugin view, or by the
     * experimental capability.
     */
    private boolean isAodLayoutRoot(View root, SceneKey scene) {
        return isAodRoot(root)
                || hasConfirmedAodPluginDescendant(root)
                || isExperimentalAodStatusBarRoot(root, scene);
    }

    private boolean isExperimentalAodStatusBarRoot(View root, SceneKey scene) {
        return root != null
                && scene != null
                && scene.isAod()
                && isUnlockedStatusBarRoot(root)
                && SystemUiCapabilities.supportsExperimentalGenericAodStatusbarRoot(
                RuntimeSettingsCache.get(root.getContext()));
    }

    private boolean hasConfirmedAodPluginDescendant(View root) {
        if (root == null || confirmedAodPluginViews.isEmpty()) {
            return false;
        }
        for (View aodView : confirmedAodPluginViews) {
            if (aodView != null
                    && aodView.isAttachedToWindow()
                    && isDescendantOf(aodView, root)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects image views with drawables, directly or inside iterable arguments.
     */
    private ArrayList<ImageView> imageViewsFromArgs(List<Object> args) {
        ArrayList<ImageView> out = new ArrayList<>();
        if (args == null) {
            return out;
        }
        for (Object arg : args) {
            if (arg instanceof ImageView && ((ImageView) arg).getDrawable() != null) {
                out.add((ImageView) arg);
            }
            if (arg instanceof Iterable<?>) {
                for (Object item : (Iterable<?>) arg) {
                    if (item instanceof ImageView && ((ImageView) item).getDrawable() != null) {
                        out.add((ImageView) item);
                    }
                }
            }
        }
        return out;
    }

    private View castView(Object value) {
        return value instanceof View ? (View) value : null;
    }

    private Object firstArg(List<Object> args) {
        return args == null || args.isEmpty() ? null : args.get(0);
    }

    private boolean isKeyguardLocked(Context context) {
        if (context == null) {
            return false;
        }
        KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
        return keyguardManager != null && keyguardManager.isKeyguardLocked();
    }

    /**
     * An unknown context or missing power service counts as interactive.
     */
    private boolean isInteractive(Context context) {
        if (context == null) {
            return true;
        }
        PowerManager powerManager = context.getSystemService(PowerManager.class);
        return powerManager == null || powerManager.isInteractive();
    }

    /**
     * Requires the main looper and, when the view has a handler, that its looper is the current
     * one.
     */
    private boolean isViewThread(View view) {
        Looper current = Looper.myLooper();
        if (current == null || current != Looper.getMainLooper()) {
            return false;
        }
        if (view != null && view.getHandler() != null) {
            Looper viewLooper = view.getHandler().getLooper();
            return viewLooper == null || viewLooper == current;
        }
        return true;
    }

    /**
     * settings.clockEnabled serves as the layout switch throughout this class.
     */
    private boolean isLayoutEnabled(Context context) {
        return RuntimeSettingsCache.get(context).clockEnabled;
    }

    /**
     * Reads the field; any failure gives null.
     */
    private record FieldNotifCollectionAccessor(Field field)
            implements NotifCollectionAccessor {
        @Override
        public Object get(Object collection) {
            try {
                return field.get(collection);
            } catch (Throwable ignored) {
                return null;
            }
        }
    }

    /**
     * Invokes the no-argument method; any failure gives null.
     */
    private record MethodNotifCollectionAccessor(Method method)
            implements NotifCollectionAccessor {
        @Override
        public Object get(Object collection) {
            try {
                return method.invoke(collection);
            } catch (Throwable ignored) {
                return null;
            }
        }
    }

    private record DrawableFingerprintCache(
            Drawable drawable,
            IconFingerprint fingerprint
    ) {
    }

    /**
     * Holds the ink mask and its count; distance counts differing pixels, with MAX_VALUE for a
     * different size.
     */
    private record IconFingerprint(String packageName, boolean[] mask, int filled) {
        int distance(IconFingerprint other) {
            if (other == null || other.mask == null || mask == null || other.mask.length != mask.length) {
                return Integer.MAX_VALUE;
            }
            int distance = 0;
            for (int i = 0; i < mask.length; i++) {
                if (mask[i] != other.mask[i]) {
                    distance++;
                }
            }
            return distance;
        }

        /**
         * Tolerance is a quarter of the inked pixels, at least 18. Example: 40 inked pixels allow
         * 18; 200 allow 50.
         */
        int maxAcceptableDistance() {
            return Math.max(18, Math.max(1, filled) / 4);
        }
    }

    private record AodSourceGeometry(
            int left,
            int top,
            int width,
            int height
    ) {
    }

    private record AodLayoutBounds(
            int left,
            int top,
            int right,
            int bottom
    ) {
    }

    /**
     * Equal records mean unchanged size and rotation.
     */
    private record RootGeometry(int width, int height, int rotation) {
    }
}
