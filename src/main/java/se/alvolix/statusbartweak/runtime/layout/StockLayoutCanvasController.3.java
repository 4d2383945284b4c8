package se.alvolix.statusbartweak.runtime.layout;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.ImageView;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import se.alvolix.statusbartweak.runtime.features.RuntimeContext;
import se.alvolix.statusbartweak.runtime.hooks.ReflectionSupport;
import se.alvolix.statusbartweak.runtime.hooks.XposedHookSupport;
import se.alvolix.statusbartweak.runtime.mode.NotificationDisplayStyle;
import se.alvolix.statusbartweak.runtime.mode.SceneKey;
import se.alvolix.statusbartweak.runtime.notifications.NotificationActiveKeyStore;
import se.alvolix.statusbartweak.runtime.notifications.NotificationUnreadTracker;
import se.alvolix.statusbartweak.runtime.render.LockscreenCardsNotificationIconSourceStore;
import se.alvolix.statusbartweak.runtime.render.OwnedIconHostManager;
import se.alvolix.statusbartweak.runtime.settings.RuntimeSettingsCache;
import se.alvolix.statusbartweak.shell.settings.AppIconRules;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

final class StockLayoutCanvasController {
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

    private final RuntimeContext runtimeContext;
    private final Map<View, Integer> lockscreenCardsRowFilterSignatures = new WeakHashMap<>();
    private final Map<Class<?>, ArrayList<NotifCollectionAccessor>> notifCollectionAccessorsByClass =
            new WeakHashMap<>();
    private final Map<String, IconFingerprint> notificationFingerprintByCacheKey = new HashMap<>();
    private final Map<ImageView, DrawableFingerprintCache> viewFingerprintCacheByImageView =
            new WeakHashMap<>();
    private final Map<View, Integer> aodBeforeDrawSignatureByRoot = new WeakHashMap<>();
    private final Set<Object> capturingAodWrapperPackages = Collections.newSetFromMap(new WeakHashMap<>());
    private ArrayList<ImageView> latestAodIconImageViews = new ArrayList<>();
    private ArrayList<StatusBarNotification> latestAodNotifications = new ArrayList<>();
    private final OwnedIconHostManager ownedIconHostManager = new OwnedIconHostManager();
    private final LockscreenCardsNotificationRowFilter lockscreenCardsNotificationRowFilter =
            new LockscreenCardsNotificationRowFilter();

    @FunctionalInterface
    private interface NotifCollectionAccessor {
        Object get(Object collection);
    }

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
                if (container instanceof View view && isLayoutEnabled(view.getContext())) {
                    updateAodNotificationPackageSources(view);
                    applyConfirmedAodPluginPolicy(view);
                }
                return result;
            });
        }
    }

    private void captureAodPackagesFromFaceWidgetWrapper(Object wrapper) {
        // Re-entrancy guard: a wrapper already being captured is skipped, so a nested callback for
        // the same wrapper during the read cannot recurse. The set uses weak keys, so wrappers
        // that are no longer referenced do not stay pinned.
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

    private Object targetInstanceFromNotificationCallback(Object callback) {
        if (callback == null) {
            return null;
        }
        // Callbacks of this class are already the wrapper itself, so they are returned as-is.
        // Other callbacks are unwrapped through mTargetInstance, either on the callback or on its
        // proxy handler.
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
                // If the handler has no mTargetInstance, the handler itself is tried as the
                // wrapper. A later lookup of mNotifCollection on it then decides whether it is
                // usable.
                return target != null ? target : handler;
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    private void captureAodPackagesFromNotifCollection(Object wrapper) {
        Object allNotifications = ReflectionSupport.getFieldValue(wrapper, "mNotifCollection");
        if (allNotifications == null) {
            return;
        }
        ArrayList<StatusBarNotification> notifications =
                notificationsFromNotifCollection(allNotifications);
        // An empty result is treated as "no notifications", and every cache and store is reset to
        // match. This includes active keys, unread state, fingerprints and AOD sources, so icons
        // of dismissed notifications cannot linger.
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
            // The record call runs before the null check below, so null entries reach the tracker
            // too. Any change there, combined with the retain result, decides whether roots are
            // marked dirty.
            unreadChanged |= NotificationUnreadTracker.record(notification);
            if (notification != null && notification.getKey() != null) {
                activeNotificationKeys.add(notification.getKey());
            }
            if (notification != null && AppIconRules.isValidPackageName(notification.getPackageName())) {
                packages.add(notification.getPackageName());
            }
        }
        // Active keys are replaced before the unread tracker is pruned.
        // updateActiveNotificationKeys may itself mark roots dirty and request a relayout when the
        // key set changes.
        updateActiveNotificationKeys(activeNotificationIconKeys(notifications));
        unreadChanged |= NotificationUnreadTracker.retainActiveKeys(activeNotificationKeys);
        LockscreenCardsNotificationIconSourceStore.putAodNotificationPackages(packages);
        latestAodNotifications = notifications;
        pruneNotificationFingerprintCache(notifications);
        if (unreadChanged) {
            markKnownAodNotificationRootsDirty();
        }
        // Sources are refreshed on every capture. Roots are marked dirty only when unread state
        // changed, or earlier when the active key set changed.
        updateKnownAodNotificationSources();
    }

    private ArrayList<StatusBarNotification> notificationsFromNotifCollection(Object allNotifications) {
        ArrayList<StatusBarNotification> notifications = new ArrayList<>();
        if (allNotifications == null) {
            return notifications;
        }
        // Accessors are tried in order: named methods, then named fields, then every other
        // instance field. The first accessor that yields at least one valid notification wins, and
        // the rest are not read.
        for (NotifCollectionAccessor accessor : notifCollectionAccessors(allNotifications.getClass())) {
            appendNotificationsFromNotifCollectionValue(notifications, accessor.get(allNotifications));
            if (!notifications.isEmpty()) {
                break;
            }
        }
        return notifications;
    }

    private ArrayList<NotifCollectionAccessor> notifCollectionAccessors(Class<?> collectionClass) {
        ArrayList<NotifCollectionAccessor> cached = notifCollectionAccessorsByClass.get(collectionClass);
        if (cached != null) {
            return cached;
        }
        ArrayList<NotifCollectionAccessor> accessors = buildNotifCollectionAccessors(collectionClass);
        // The cache holds the result per class, including an empty list, so the reflective scan of
        // fields and methods runs once per collection class. Weak keys let unloaded plugin classes
        // be collected.
        notifCollectionAccessorsByClass.put(collectionClass, accessors);
        return accessors;
    }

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
                // Keys take the form "DeclaringClass#field". They stop the fallback scan below
                // from adding the same named field a second time.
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
                    // If setAccessible fails, that field is skipped rather than aborting the scan
                    // of the rest of the hierarchy.
                    field.setAccessible(true);
                    accessors.add(new FieldNotifCollectionAccessor(field));
                } catch (Throwable ignored) {
                }
            }
            current = current.getSuperclass();
        }
        return accessors;
    }

    private Method findNoArgMethod(Class<?> collectionClass, String methodName) {
        Class<?> current = collectionClass;
        while (current != null) {
            try {
                // Only the first class in the hierarchy that declares the name is used. Any
                // failure other than "not found", such as a security error, ends the search with
                // null rather than trying superclasses.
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

    private void appendNotificationsFromNotifCollectionValue(
            ArrayList<StatusBarNotification> notifications,
            Object value
    ) {
        // The early return on a non-empty list means each call only fills an empty list. Values
        // that are neither Map nor Iterable, such as plain fields picked up by the fallback scan,
        // add nothing.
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

    private void appendNotificationFromNotifEntry(
            ArrayList<StatusBarNotification> notifications,
            Object notifEntry
    ) {
        StatusBarNotification notification = NotificationReflection.statusBarNotificationEntry(notifEntry);
        // Only entries with a usable package name are kept. A collection whose entries all fail
        // this check counts as empty, and the caller moves on to the next accessor.
        if (notification != null && AppIconRules.isValidPackageName(notification.getPackageName())) {
            notifications.add(notification);
        }
    }

    private boolean recordNotificationEntry(Object notifEntry) {
        return NotificationUnreadTracker.record(NotificationReflection.statusBarNotificationEntry(notifEntry));
    }

    private void refreshActiveNotificationKeysFromCollection(Object allNotifications) {
        ArrayList<StatusBarNotification> notifications = notificationsFromNotifCollection(allNotifications);
        // Unlike captureAodPackagesFromNotifCollection, an empty read leaves every store untouched
        // here, so a failed lookup never clears active keys.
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

    private void updateActiveNotificationKeys(ArrayList<String> keys) {
        boolean changed = NotificationActiveKeyStore.replace(keys);
        // A relayout is requested only when the stored key set actually changed. This keeps
        // repeated captures of the same notifications from forcing redraws.
        if (!changed) {
            return;
        }
        requestUnlockedLayoutRefreshForAllRoots();
        markKnownAodNotificationRootsDirty();
    }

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
            // Three keys are stored per notification: the system key, "pkg/id" and "pkg/0x"
            // followed by the hex id. For example, package com.example with id 26 yields
            // "com.example/26" and "com.example/0x1a".
            keys.add(pkg + "/" + id);
            keys.add(pkg + "/0x" + Integer.toHexString(id));
        }
        return keys;
    }

    private void installViewRootHook(ClassLoader classLoader) {
        Class<?> viewRoot = ReflectionSupport.requireClass("android.view.ViewRootImpl", classLoader);
        XposedHookSupport.hookAllMethods(runtimeContext.getFramework(), viewRoot, "performDraw", chain -> {
            // performDraw is intercepted before proceed, so any view changes made here land in the
            // frame that is about to be drawn.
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
            // The root is read again after proceed because the traversal may have attached or
            // replaced mView.
            Object result = chain.proceed();
            Object root2 = ReflectionSupport.requireFieldValue(chain.getThisObject(), "mView");
            if (root2 instanceof View) {
                applyToRoot((View) root2);
            }
            return result;
        });
    }

    private void applyBeforeDraw(View root) {
        // Hooks may fire for roots owned by other threads. All view mutation is restricted to the
        // thread that owns that root.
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

    private void applyBeforeTraversalInternal(View root) {
        if (root == null) {
            return;
        }
        SbtSettings settings = RuntimeSettingsCache.get(root.getContext());
        // When the feature is disabled, rows hidden by the lockscreen card filter are restored, so
        // no rows stay hidden after the setting is turned off.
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
        // The row filter runs only on the notification shade root, on the lockscreen, in card
        // style. On other roots and scenes, hidden rows stay suppressed on AOD cards, are restored
        // once unlocked, and are otherwise left as they are.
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
        boolean changed = applyLockscreenCardsNotificationRowFilterInTreeIfNeeded(root, settings, sceneKey, true);
        // When the filter found nothing new but rows are still hidden, suppression is applied
        // again. Stock code may have made those rows visible again during this traversal.
        if (!changed && lockscreenCardsNotificationRowFilter.hasHiddenRows()) {
            lockscreenCardsNotificationRowFilter.suppressHiddenRows();
        }
    }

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
        // The height-based fallback needs the controller to be a laid-out View. The value is
        // clamped to [0,1]; for example, an expanded height of 300 on a 1200 px view gives 0.25.
        if (expandedHeight != null && controller instanceof View view && view.getHeight() > 0) {
            return Math.min(1f, Math.max(0f, expandedHeight / view.getHeight()));
        }
        return null;
    }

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

    private Float floatValue(Object value) {
        return fractionValue(value);
    }

    private Float fractionValue(Object value) {
        // Only Float and Double are accepted as fractions. Values outside [0,1], NaN or infinite
        // become null, so the caller tries the next name.
        if (value instanceof Float fraction) {
            return fraction(fraction);
        }
        if (value instanceof Double fraction) {
            return fraction(fraction.floatValue());
        }
        return null;
    }

    private Float heightValue(Object value) {
        if (value instanceof Number number) {
            float height = number.floatValue();
            // Negative, NaN and infinite heights are rejected. Zero is accepted.
            if (!Float.isNaN(height) && !Float.isInfinite(height) && !(height < 0f)) {
                return height;
            }
        }
        return null;
    }

    private Float fraction(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value) || value < 0f || value > 1f) {
            return null;
        }
        return value;
    }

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
            // When leaving AOD, the stored signature is dropped so the next AOD frame always runs
            // the full pass instead of matching a stale signature.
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
        // The rest of the pass runs only when the AOD signature for this root changed since the
        // last draw. An unchanged scene, settings and state skip the host updates entirely.
        if (previous != null && previous == signature) {
            return;
        }
        if (hasVisibleConfirmedAodPluginView()) {
            hideConfirmedAodPluginViews();
        }
        // The lockscreen card host is hidden on every AOD pass that runs, before the AOD card
        // strip is rendered or removed.
        hideLockscreenCardsNotificationHost(root);
        if (sceneKey.notificationDisplayStyle() == NotificationDisplayStyle.CARDS
                && isAodLayoutRoot(root, sceneKey)) {
            renderAodCardsNotificationStripIfNeeded(root, settings, sceneKey);
        } else {
            removeAodCardsNotificationHost(root);
        }
        syncAodOwnedHostVisualState(root);
    }
}
