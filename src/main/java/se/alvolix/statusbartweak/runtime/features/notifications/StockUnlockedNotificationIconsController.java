/*
 * Raises how many static notification icons a SystemUI NotificationIconContainer shows in the
 * unlocked status bar, by writing its mMaxStaticIcons field and replacing its overflow decision.
 * Hooks on four of the container's methods send each qualifying container through trackContainer.
 * That call adds the container to a weak set, saves its original limit once and registers a single
 * broadcast receiver. A settings-changed or user-unlocked broadcast then posts a refresh to each
 * tracked container. The refresh either applies the configured limit and widens nearby parents, or
 * writes the saved original limit back. Nothing happens until install has placed the hooks, which
 * it does at most once per controller.
 */
package se.alvolix.statusbartweak.runtime.features.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import se.alvolix.statusbartweak.runtime.ViewIdNames;
import se.alvolix.statusbartweak.runtime.features.RuntimeContext;
import se.alvolix.statusbartweak.runtime.hooks.ReflectionSupport;
import se.alvolix.statusbartweak.runtime.hooks.XposedHookSupport;
import se.alvolix.statusbartweak.runtime.mode.SceneKey;
import se.alvolix.statusbartweak.runtime.settings.BroadcastReceiverSupport;
import se.alvolix.statusbartweak.runtime.settings.RuntimeSettingsCache;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

final class StockUnlockedNotificationIconsController {
    private static final String CONTAINER_CLASS_NAME =
            "com.android.systemui.statusbar.phone.NotificationIconContainer";
    /**
     * Written into mMaxStaticIcons when the configured per-row count is 0 or Integer.MAX_VALUE;
     * see resolveUnlockedLimit.
     */
    private static final int INFINITE_ICON_LIMIT = 1000;

    /**
     * Weak-keyed, so containers SystemUI drops can be garbage collected; refreshTrackedContainers
     * iterates it on each broadcast.
     */
    private final Set<View> trackedContainers = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Each container's mMaxStaticIcons as first read, before any override. Only the first capture
     * is kept, so restoreStockLimit can put back the original value even after several overrides.
     */
    private final WeakHashMap<View, Integer> stockMaxStaticIcons = new WeakHashMap<>();
    private final RuntimeContext runtimeContext;
    private boolean hooksInstalled;
    private boolean receiverRegistered;

    StockUnlockedNotificationIconsController(RuntimeContext runtimeContext) {
        this.runtimeContext = runtimeContext;
    }

    void install(ClassLoader classLoader) {
        if (hooksInstalled || classLoader == null) {
            return;
        }

        // The class is loaded without running its static initializers; if it is absent, install
        // returns with hooksInstalled still false and the feature stays inactive.
        Class<?> containerClass = ReflectionSupport.findClassIfExists(CONTAINER_CLASS_NAME, classLoader);
        if (containerClass == null) {
            return;
        }

        XposedHookSupport.hookAllMethodsIfExists(
                runtimeContext.getFramework(),
                containerClass,
                "onAttachedToWindow",
                chain -> {
                    // The stock attach runs first. The refresh is posted to the view's queue
                    // rather than run inside the attach call, so it happens after that call has
                    // returned.
                    Object result = chain.proceed();
                    Object thisObject = chain.getThisObject();
                    if (thisObject instanceof View) {
                        View container = (View) thisObject;
                        if (shouldManageContainer(container)) {
                            trackContainer(container);
                            container.post(() -> refreshContainer(container));
                        }
                    }
                    return result;
                }
        );

        XposedHookSupport.hookAllMethodsIfExists(
                runtimeContext.getFramework(),
                containerClass,
                "calculateIconXTranslations",
                chain -> {
                    // Runs before the stock method, so icon positions are computed with the
                    // overridden mMaxStaticIcons already in place.
                    Object thisObject = chain.getThisObject();
                    if (thisObject instanceof View) {
                        View container = (View) thisObject;
                        if (shouldManageContainer(container)) {
                            trackContainer(container);
                            applyLimitIfNeeded(container);
                        }
                    }
                    return chain.proceed();
                }
        );

        XposedHookSupport.hookAllMethodsIfExists(
                runtimeContext.getFramework(),
                containerClass,
                "onLayout",
                chain -> {
                    // After each layout only the parent widening is repeated; the limit itself is
                    // handled by the other hooks.
                    Object result = chain.proceed();
                    Object thisObject = chain.getThisObject();
                    if (thisObject instanceof View) {
                        View container = (View) thisObject;
                        if (shouldManageContainer(container)) {
                            trackContainer(container);
                            if (isFeatureEnabled(container.getContext())) {
                                enforceParentWidth(container);
                            }
                        }
                    }
                    return result;
                }
        );

        XposedHookSupport.hookAllMethodsIfExists(
                runtimeContext.getFramework(),
                containerClass,
                "shouldForceOverflow",
                chain -> {
                    Object thisObject = chain.getThisObject();
                    if (!(thisObject instanceof View)) {
                        return chain.proceed();
                    }

                    View container = (View) thisObject;
                    if (!shouldManageContainer(container)) {
                        return chain.proceed();
                    }

                    trackContainer(container);
                    // With fewer than four arguments the stock decision is kept; the first three
                    // are read as index, child count and hidden-icon width, with fallbacks when a
                    // type differs.
                    if (chain.getArgs().size() < 4 || !isFeatureEnabled(container.getContext())) {
                        return chain.proceed();
                    }

                    int maxIcons = resolveUnlockedLimit(container.getContext());
                    if (maxIcons <= 0) {
                        return chain.proceed();
                    }
                    // The field is rewritten here too, so the container's own limit matches the
                    // decision returned below.
                    applyOverrideToContainer(container, maxIcons);

                    // Overflow decision replaced with one based on our own icon limit.
                    int i = chain.getArg(0) instanceof Integer
                            ? (Integer) chain.getArg(0)
                            : -1;
                    int childCount = chain.getArg(1) instanceof Integer
                            ? (Integer) chain.getArg(1)
                            : -1;
                    float hiddenIconWidth = chain.getArg(2) instanceof Float
                            ? (Float) chain.getArg(2)
                            : 0.0f;

                    // Example with maxIcons 5: index 5 overflows whatever the other arguments are;
                    // index 3 with childCount 3 and hiddenIconWidth 4.0 also overflows; index 3
                    // with childCount 7 does not. A non-Integer arg 1 makes childCount -1, which
                    // leaves only the maxIcons test.
                    return (childCount != -1 && i >= childCount && hiddenIconWidth > 0.0f)
                            || i >= maxIcons;
                }
        );

        // Set only after every hook is registered, so an early return because the class was
        // missing leaves a later install free to try again.
        hooksInstalled = true;
    }

    /**
     * Called from every hook, so repeats must cost little: the set ignores duplicates, the capture
     * keeps its first value and the receiver is registered once.
     */
    private void trackContainer(View container) {
        trackedContainers.add(container);
        captureStockMaxStaticIcons(container);
        registerReceiverIfNeeded(container.getContext());
    }

    /**
     * If the field is missing or not an Integer, nothing is stored, and restoreStockLimit then
     * leaves the field alone.
     */
    private void captureStockMaxStaticIcons(View container) {
        if (stockMaxStaticIcons.containsKey(container)) {
            return;
        }

        Object currentLimit = ReflectionSupport.getFieldValue(container, "mMaxStaticIcons");
        if (currentLimit instanceof Integer) {
            stockMaxStaticIcons.put(container, (Integer) currentLimit);
        }
    }

    /**
     * One receiver serves every container. It is registered on the application context of the
     * first non-null context seen and listens for the module's settings-changed action and for
     * user unlock.
     */
    private void registerReceiverIfNeeded(Context context) {
        if (receiverRegistered || context == null) {
            return;
        }

        BroadcastReceiverSupport.registerExportedOnApplicationContext(
                context,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context receiverContext, Intent intent) {
                        refreshTrackedContainers();
                    }
                },
                BroadcastReceiverSupport.filter("se.alvolix.statusbartweak.action.SETTINGS_CHANGED",
                        Intent.ACTION_USER_UNLOCKED)
        );
        receiverRegistered = true;
    }

    private void refreshTrackedContainers() {
        // While the feature is on, containers that no longer qualify, for example after a scene
        // change, are skipped and not restored here. With the feature off, each one is refreshed
        // so its stock limit is put back.
        for (View container : trackedContainers) {
            if (isFeatureEnabled(container.getContext()) && !shouldManageContainer(container)) {
                continue;
            }
            // Each refresh goes onto the container's own view queue rather than running inside the
            // broadcast callback.
            container.post(() -> refreshContainer(container));
        }
    }

    /**
     * Order matters: the field is set before layout is forced and the icon methods are re-run, so
     * the recalculation sees the new limit.
     */
    private void refreshContainer(View container) {
        applyLimitIfNeeded(container);
        forceLayout(container);
        tryRecalculateIcons(container);
    }

    /**
     * The disabled path and a non-positive limit both fall back to the saved original. Capture
     * runs first, so the original is saved before any override is written.
     */
    private void applyLimitIfNeeded(View container) {
        captureStockMaxStaticIcons(container);
        if (!isFeatureEnabled(container.getContext())) {
            restoreStockLimit(container);
            return;
        }

        int maxIcons = resolveUnlockedLimit(container.getContext());
        if (maxIcons <= 0) {
            restoreStockLimit(container);
            return;
        }

        applyOverrideToContainer(container, maxIcons);
        enforceParentWidth(container);
    }

    private void restoreStockLimit(View container) {
        Integer stockLimit = stockMaxStaticIcons.get(container);
        if (stockLimit != null) {
            ReflectionSupport.setFieldValue(container, "mMaxStaticIcons", stockLimit);
        }
    }

    private void applyOverrideToContainer(View container, int maxIcons) {
        ReflectionSupport.setFieldValue(container, "mMaxStaticIcons", maxIcons);
    }

    /**
     * Checks the direct parent and at most two more ancestors. Each one whose class name contains
     * AlphaOptimizedLinearLayout or AlphaOptimizedFrameLayout and whose width is wrap_content or 0
     * is switched to match_parent. Once widened, it fails the width check, so repeated calls from
     * onLayout do not request layout again.
     */
    private void enforceParentWidth(View container) {
        ViewParent parent = container.getParent();
        int i = 0;
        while (parent instanceof View && i < 3) {
            View parentView = (View) parent;
            String parentClassName = parentView.getClass().getName();
            if (parentClassName.contains("AlphaOptimizedLinearLayout")
                    || parentClassName.contains("AlphaOptimizedFrameLayout")) {
                android.view.ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
                if (layoutParams != null
                        && (layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT
                        || layoutParams.width == 0)) {
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    parentView.setLayoutParams(layoutParams);
                    parentView.requestLayout();
                }
            }
            parent = parentView.getParent();
            i++;
        }
    }

    /**
     * Marks the container and its direct parent for a fresh layout and redraw.
     */
    private void forceLayout(View container) {
        container.forceLayout();
        container.requestLayout();
        container.invalidate();

        ViewParent parent = container.getParent();
        if (parent instanceof View) {
            ((View) parent).requestLayout();
            ((View) parent).invalidate();
        }
    }

    /**
     * Each method is called with no arguments; a method that is absent or throws is skipped
     * silently, because invokeMethod returns null.
     */
    private void tryRecalculateIcons(View container) {
        ReflectionSupport.invokeMethod(container, "calculateIconXTranslations");
        ReflectionSupport.invokeMethod(container, "applyIconStates");
        ReflectionSupport.invokeMethod(container, "onNotificationInfoUpdated");
    }

    /**
     * Counts as enabled only while the clockEnabled setting is false; the settings are read from
     * RuntimeSettingsCache for this context.
     */
    private boolean isFeatureEnabled(Context context) {
        SbtSettings settings = se.alvolix.statusbartweak.runtime.settings.RuntimeSettingsCache.get(context);
        return !settings.clockEnabled;
    }

    /**
     * Returns -1 when clockEnabled is set, and callers treat a non-positive result as no override.
     * Otherwise 0 or Integer.MAX_VALUE give 1000, values below 3 are raised to 3 (2 gives 3, -4
     * gives 3), and others pass through (6 gives 6).
     */
    private int resolveUnlockedLimit(Context context) {
        SbtSettings settings = se.alvolix.statusbartweak.runtime.settings.RuntimeSettingsCache.get(context);
        if (settings.clockEnabled) {
            return -1;
        }

        int maxIcons = settings.unlockedMaxIconsPerRow;
        if (maxIcons == Integer.MAX_VALUE || maxIcons == 0) {
            return INFINITE_ICON_LIMIT;
        }
        return maxIcons < 3 ? 3 : maxIcons;
    }

    private boolean isKeyguardContainer(Object container) {
        // A missing or non-boolean field reads as false, so such a container is not treated as a
        // keyguard one.
        return ReflectionSupport.getBooleanField(container, "mOnKeyguardStatusBar", false);
    }

    /**
     * The settings, scene and keyguard checks come first; then up to eight ancestors are scanned.
     * An icon-area id anywhere in that range marks the container as managed. An ancestor in the
     * range whose class is a keyguard root, shelf or stack scroll layout rejects it, even if the
     * id was found.
     */
    private boolean shouldManageContainer(View container) {
        if (!isFeatureEnabled(container.getContext())) {
            return false;
        }

        if (!isUnlockedScene()) {
            return false;
        }

        if (isKeyguardContainer(container)) {
            return false;
        }

        ViewParent current = container.getParent();
        boolean belongsToNotificationIconArea = false;
        int depth = 0;
        while (current instanceof View && depth < 8) {
            View currentView = (View) current;
            String idName = ViewIdNames.idName(currentView);
            if ("notification_icon_area".equals(idName)
                    || "notification_icon_area_inner".equals(idName)) {
                belongsToNotificationIconArea = true;
            }

            String className = currentView.getClass().getName();
            if (className.contains("KeyguardRootView")
                    || className.contains("NotificationShelf")
                    || className.contains("NotificationStackScrollLayout")) {
                return false;
            }

            current = currentView.getParent();
            depth++;
        }

        return belongsToNotificationIconArea;
    }

    private boolean isUnlockedScene() {
        SceneKey scene = runtimeContext.getModeStateRepository().getActiveScene();
        // A null active scene counts as not unlocked.
        return scene != null && scene.isUnlocked();
    }
}
