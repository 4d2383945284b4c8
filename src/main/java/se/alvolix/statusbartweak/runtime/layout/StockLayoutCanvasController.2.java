package se.alvolix.statusbartweak.runtime.layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import se.alvolix.statusbartweak.runtime.NotificationKeyReflection;
import se.alvolix.statusbartweak.runtime.features.RuntimeContext;
import se.alvolix.statusbartweak.runtime.hooks.ReflectionSupport;
import se.alvolix.statusbartweak.runtime.hooks.XposedHookSupport;
import se.alvolix.statusbartweak.runtime.render.LockscreenCardsNotificationIconSourceStore;

final class StockLayoutCanvasController {
    private final RuntimeContext runtimeContext;
    private final DarkIconDispatcherGuard darkIconDispatcherGuard;

    /**
     * Identity-based sets compare loaders by reference, not equals(), so two distinct plugin
     * loaders are never merged.
     */
    private final Set<ClassLoader> hookedPluginClassLoaders =
            Collections.newSetFromMap(new IdentityHashMap<ClassLoader, Boolean>());
    private final Set<ClassLoader> pendingPluginClassLoaders =
            Collections.newSetFromMap(new IdentityHashMap<ClassLoader, Boolean>());
    private final LockscreenCardsNotificationRowFilter lockscreenCardsNotificationRowFilter =
            new LockscreenCardsNotificationRowFilter();

    private void installShadeHeaderAnimationGuardHook(ClassLoader classLoader) {
        Class<?> viewClass = ReflectionSupport.requireClass("android.view.View", classLoader);
        // Every View.setAlpha call passes through here, so each check must be cheap. The
        // suppression checks run in a fixed order and the first match drops the call entirely: the
        // stock setter never runs and null is returned.
        XposedHookSupport.hookAllMethodsIfExists(runtimeContext.getFramework(), viewClass, "setAlpha", chain -> {
            Object thisObject = chain.getThisObject();
            Object firstArg = firstArg(chain.getArgs());
            View view = thisObject instanceof View ? (View) thisObject : null;
            Float targetAlpha = firstArg instanceof Float ? (Float) firstArg : null;
            if (view != null && targetAlpha != null) {
                // The hidden status bar root is remembered before any suppression check so the
                // checks that follow can see it.
                rememberPrivacyOverlayHiddenStatusBarRoot(view);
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
                // AOD alpha is captured only when no suppression applied, so it reflects values
                // that were actually set.
                if (shouldCaptureAodVisualAlpha(view)) {
                    rememberAodPluginVisualAlpha(view, targetAlpha);
                }
            }
            // Host sync runs after proceed so it reads the view's new state, and for any View even
            // when the argument was not a Float.
            Object value = chain.proceed();
            if (view != null) {
                syncUnlockedHostsFromStockStatusBar(view);
            }
            return value;
        });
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
            // Unlike the other setters, the follow-up work here needs a valid Integer visibility
            // argument.
            if (view != null && targetVisibility != null) {
                scheduleStatusChipRefreshIfContentChanged(view);
                syncUnlockedHostsFromStockStatusBar(view);
            }
            return value;
        });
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
        XposedHookSupport.hookAllMethodsIfExists(runtimeContext.getFramework(), viewClass, "layout", chain -> {
            Object thisObject = chain.getThisObject();
            List<Object> args = chain.getArgs();
            View view = thisObject instanceof View ? (View) thisObject : null;
            // Only the four-int layout(l, t, r, b) form is considered for an override; any other
            // form proceeds unchanged.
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
                // A null result means no override applies and the requested bounds are used.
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
                    // Rows are filtered after the stack has added them, so the filter sees an
                    // attached row.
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
                    // Removed rows are restored after removal so any filter state applied to them
                    // does not carry over if the view is reused.
                    Object value = chain.proceed();
                    List<Object> args = chain.getArgs();
                    Object firstArg = args.isEmpty() ? null : args.get(0);
                    if (firstArg instanceof View) {
                        lockscreenCardsNotificationRowFilter.restoreRemovedRow((View) firstArg);
                    }
                    return value;
                });
    }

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
                        // Refreshes only the tinted icon's root when it is given as a View,
                        // otherwise all roots.
                        Object firstArg = chain.getArgs().isEmpty() ? null : chain.getArg(0);
                        if (firstArg instanceof View) {
                            scheduleUnlockedAppearanceRefresh((View) firstArg);
                        } else {
                            scheduleUnlockedAppearanceRefreshForAllRoots();
                        }
                        return value;
                    });
        }

        // Both clock classes get the same hooks, and either may be absent.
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

        // These hook every ViewGroup and TextView/ImageView in the process, so each callback must
        // stay quick when the view is unrelated to a status chip.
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
            // This hook reads the arguments and proceeds without changing them.
            runtimeContext.getFramework().hook(method).intercept(chain -> {
                chain.getArgs();
                return chain.proceed();
            });
        }
    }

    private boolean isSetIconsDarkMethod(Method method) {
        // Matches any setIconsDark overload whose first parameter is a primitive boolean, whatever
        // follows it.
        return "setIconsDark".equals(method.getName())
                && method.getParameterCount() >= 1
                && method.getParameterTypes()[0] == boolean.class;
    }

    /**
     * After the stock method, the view's own root is refreshed; if the hooked object is not a
     * View, every root is refreshed instead.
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
     * Layout hooks only mark the layout dirty and schedule nothing directly.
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

    private void hookStatusChipLifecycle(Class<?> targetClass, String methodName) {
        XposedHookSupport.hookAllMethodsIfExists(
                runtimeContext.getFramework(),
                targetClass,
                methodName,
                chain -> {
                    Object thisObject = chain.getThisObject();
                    View view = thisObject instanceof View ? (View) thisObject : null;
                    // The root is captured before the stock method runs, since
                    // onDetachedFromWindow can break the link from the view to its root.
                    View root = view == null ? null : unlockedStatusBarRootFor(view);
                    Object value = chain.proceed();
                    // setAlpha is hooked but deliberately does not mark the chip lifecycle dirty;
                    // only layout, visibility and attach/detach changes do.
                    if (view != null && ("onLayout".equals(methodName)
                            || "setVisibility".equals(methodName)
                            || "onAttachedToWindow".equals(methodName)
                            || "onDetachedFromWindow".equals(methodName))) {
                        markStatusChipLifecycleDirtyIfNeeded(view, root);
                    }
                    return value;
                });
    }

    private void hookStatusChipChildLifecycle(Class<?> targetClass, String methodName) {
        XposedHookSupport.hookAllMethodsIfExists(
                runtimeContext.getFramework(),
                targetClass,
                methodName,
                chain -> {
                    Object thisObject = chain.getThisObject();
                    ViewGroup parent = thisObject instanceof ViewGroup ? (ViewGroup) thisObject : null;
                    // With the layout disabled the hook adds nothing beyond the stock call. A null
                    // parent still goes through the checks below.
                    if (parent != null && !isLayoutEnabled(parent.getContext())) {
                        return chain.proceed();
                    }
                    Object firstArg = firstArg(chain.getArgs());
                    View child = firstArg instanceof View ? (View) firstArg : null;
                    // The root is resolved before proceeding because a removal may detach the
                    // subtree, after which the parent might no longer resolve to a status bar
                    // root; the later lookup is only a fallback.
                    View root = parent == null ? null : unlockedStatusBarRootFor(parent);
                    // Tree membership is checked both before and after the mutation: a removed
                    // child only matches beforehand and an added child only matches afterwards, so
                    // either side triggers a refresh.
                    boolean changingStatusChipTree = isStatusChipTreeMutation(parent, child);
                    Object value = chain.proceed();
                    boolean changedStatusChipAfter = isStatusChipTreeMutation(parent, child);
                    if (changingStatusChipTree || changedStatusChipAfter) {
                        requestStatusChipRefresh(root != null ? root : unlockedStatusBarRootFor(parent));
                    }
                    return value;
                });
    }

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
                    // The function and container are located by type rather than position, so
                    // differing updateIconsForLayout signatures are handled. The first match of
                    // each wins.
                    List<Object> args = chain.getArgs();
                    int functionIndex = -1;
                    int containerIndex = -1;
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
                    // If either argument is missing the call passes through unchanged.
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
                        // Non-cards containers keep their stock icons; the wrapper only records
                        // each entry before delegating.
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
                    List<LockscreenCardsNotificationIconSourceStore.Source> sources = new ArrayList<>();
                    Function<Object, Object> wrapped = entry -> {
                        String entryKey = NotificationKeyReflection.keyForEntry(entry);
                        // The row filter applies only while the shade is not locked; returning
                        // null for a hidden entry leaves it without an icon in this container.
                        boolean hiddenByFilter = !runtimeContext.getModeStateRepository().isSystemUiShadeLocked()
                                && lockscreenCardsNotificationRowFilter.shouldHideEntry(container.getContext(), entry);
                        if (hiddenByFilter) {
                            return null;
                        }
                        Object icon = original.apply(entry);
                        // The entry is recorded only once it has passed the filter, so hidden
                        // entries are never recorded here.
                        recordNotificationEntry(entry);
                        // A null icon from the stock function is replaced with a fallback so the
                        // entry still has a source.
                        if (icon == null) {
                            icon = fallbackStatusBarIcon(entry);
                        }
                        if (icon instanceof View) {
                            View iconView = (View) icon;
                            // The stock overflow dot is returned to the stock code but not stored
                            // as a source, so it is not counted as a notification icon.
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
                    // Sources are stored only after proceed, because the wrapper fills the list
                    // while the stock code applies it to each entry. An empty list is stored as-is
                    // when no entries pass.
                    LockscreenCardsNotificationIconSourceStore.put(container, sources);
                    requestUnlockedLayoutRefreshFromSource(container);
                    return value;
                });
    }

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
                    // The plugin is inspected after the stock setter runs, so hooking never delays
                    // or blocks plugin registration.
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

    private void installPendingPluginClassLoaderHooks() {
        if (pendingPluginClassLoaders.isEmpty()) {
            return;
        }
        // Iterates over a copy because installPluginClassLoaderHooksIfNeeded removes each loader
        // from pendingPluginClassLoaders, which would otherwise modify the set during iteration.
        for (ClassLoader classLoader : new ArrayList<>(pendingPluginClassLoaders)) {
            installPluginClassLoaderHooksIfNeeded(classLoader);
        }
    }

    private void installPluginClassLoaderHooksIfNeeded(ClassLoader classLoader) {
        // A loader is hooked at most once: add() on the identity set returns false when it is
        // already present, so repeat plugin registrations are no-ops. Null loaders are ignored.
        if (classLoader == null || !hookedPluginClassLoaders.add(classLoader)) {
            return;
        }
        // Removing from the pending set after claiming it keeps a loader from sitting in both
        // sets, so a later pending flush skips it.
        pendingPluginClassLoaders.remove(classLoader);
        installPluginClassLoaderHooks(classLoader);
    }

}
