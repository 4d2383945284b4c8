/*
 * Hides SystemUI ongoing-activity status chips according to user settings by reflectively hooking
 * three points: the controller constructor, to track live controllers and refresh them; its
 * shouldVisible method, to hide the whole chip container; and the data helper's shouldHide, to
 * hide single entries. Each entry is classified as media, navigation, call or unknown, using its
 * media flag or keyword heuristics over its text fields and class name. Per-kind hiding applies
 * only while the keyguard is not locked. Four cached flags are re-read on hook calls and on
 * settings-changed or user-unlocked broadcasts, which also make tracked controllers rebuild their
 * lists.
 */
package se.alvolix.statusbartweak.runtime.features.chips;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import se.alvolix.statusbartweak.runtime.SystemContextProvider;
import se.alvolix.statusbartweak.runtime.features.RuntimeContext;
import se.alvolix.statusbartweak.runtime.hooks.ReflectionSupport;
import se.alvolix.statusbartweak.runtime.hooks.XposedHookSupport;
import se.alvolix.statusbartweak.runtime.settings.BroadcastReceiverSupport;
import se.alvolix.statusbartweak.runtime.settings.RuntimeSettingsCache;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

final class StatusChipHider {
    /**
     * Results of classifyKind and classifyOngoingData; hideAll acts only on KIND_UNKNOWN entries.
     */
    private static final int KIND_UNKNOWN = 0;
    private static final int KIND_MEDIA = 1;
    private static final int KIND_NAV = 2;
    private static final int KIND_CALL = 3;

    private final RuntimeContext runtimeContext;
    /**
     * Weak-keyed set, so a controller SystemUI discards can still be garbage collected and drops
     * out of the set. The constructor hook fills it, and the broadcast receiver walks it to
     * refresh every live controller.
     */
    private final Set<Object> ongoingControllers = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * hooksInstalled is set after every install step, even when the target classes were not found,
     * so installHooks never retries.
     */
    private boolean hooksInstalled;
    private boolean broadcastInstalled;

    /**
     * Snapshot of the settings flags. refreshSettings overwrites all four, and every hiding
     * decision reads these fields.
     */
    private boolean hideAll;
    private boolean hideMediaUnlocked;
    private boolean hideNavUnlocked;
    private boolean hideCallUnlocked;

    /**
     * Resolved in installOngoingActivityHooks. A null value means the target is absent, and every
     * refresh path returns early in that case.
     */
    private Class<?> notificationLockscreenUserManagerClass;
    private Class<?> ongoingActivityDataHelperClass;
    private KeyguardManager keyguardManager;

    StatusChipHider(RuntimeContext runtimeContext) {
        this.runtimeContext = runtimeContext;
    }

    void installHooks(ClassLoader classLoader) {
        if (hooksInstalled) {
            return;
        }

        // The receiver is registered and the flags are seeded before any hook exists, so the first
        // hook call already sees current settings.
        installBroadcastReceiver(SystemContextProvider.currentApplication());
        refreshSettings();
        installOngoingActivityHooks(classLoader);
        hooksInstalled = true;
    }

    private void installOngoingActivityHooks(ClassLoader classLoader) {
        Class<?> controllerClass = ReflectionSupport.findClassIfExists(
                "com.android.systemui.statusbar.phone.ongoingactivity.OngoingActivityController", classLoader);
        ongoingActivityDataHelperClass = ReflectionSupport.findClassIfExists(
                "com.android.systemui.statusbar.phone.ongoingactivity.OngoingActivityDataHelper", classLoader);
        notificationLockscreenUserManagerClass = ReflectionSupport.findClassIfExists(
                "com.android.systemui.statusbar.NotificationLockscreenUserManager", classLoader);

        // The hooks and refreshes need all three classes, so if any one is missing no hooks are
        // installed.
        if (controllerClass == null || ongoingActivityDataHelperClass == null || notificationLockscreenUserManagerClass == null) {
            return;
        }

        XposedHookSupport.hookAllConstructors(runtimeContext.getFramework(), controllerClass, chain -> {
            // The original constructor runs first, so the controller's fields, including
            // userManager, exist before it is tracked and refreshed.
            Object result = chain.proceed();
            Object controller = chain.getThisObject();
            if (controller != null) {
                ongoingControllers.add(controller);
                refreshSettings();
                // A list rebuild is forced only when some hiding is enabled, so stock behaviour
                // stays untouched otherwise.
                if (isAnyChipHidingEnabled()) {
                    refreshOngoingActivityController(controller);
                }
            }
            return result;
        });

        XposedHookSupport.hookAllMethodsIfExists(runtimeContext.getFramework(), controllerClass, "shouldVisible", chain -> {
            Object result = chain.proceed();
            refreshSettings();
            // Only a true result is overridden, turning a visible container hidden when the
            // unlocked list holds nothing but hidden kinds. A false result is never turned into
            // true.
            if (result instanceof Boolean && (Boolean) result && shouldSuppressTopOngoingController()) {
                return false;
            }
            return result;
        });

        XposedHookSupport.hookAllMethodsIfExists(runtimeContext.getFramework(), ongoingActivityDataHelperClass, "shouldHide", chain -> {
            Object result = chain.proceed();
            // An entry that SystemUI already hides stays hidden, whatever the settings.
            if (result instanceof Boolean && (Boolean) result) {
                return true;
            }

            // The entry data is the second argument. When the screen is locked, no hiding is
            // enabled, or fewer arguments arrive, the original answer is returned.
            if (!shouldHideTopUnlocked() || chain.getArgs().size() < 2) {
                return result;
            }

            // Example: with hideNavUnlocked on, an entry whose text contains '5 km towards Main
            // St' matches the distance token, classifies as KIND_NAV, and is hidden.
            return shouldHideEnabledKind(classifyOngoingData(chain.getArg(1))) ? true : result;
        });
    }

    private void installBroadcastReceiver(Context context) {
        if (broadcastInstalled || context == null) {
            return;
        }

        BroadcastReceiverSupport.registerExportedOnApplicationContext(
                context,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The settings cache is cleared first so refreshSettings reads fresh
                        // values. Tracked controllers then rebuild, so visible chips change
                        // without waiting for SystemUI's next update.
                        RuntimeSettingsCache.invalidate();
                        refreshSettings();
                        refreshOngoingActivityLists();
                    }
                },
                BroadcastReceiverSupport.filter(
                        "se.alvolix.statusbartweak.action.SETTINGS_CHANGED",
                        Intent.ACTION_USER_UNLOCKED
                )
        );
        broadcastInstalled = true;
    }

    private void refreshSettings() {
        Context context = SystemContextProvider.currentApplication();
        // With no application context, every flag is cleared, which turns all hiding off.
        if (context == null) {
            hideAll = false;
            hideMediaUnlocked = false;
            hideNavUnlocked = false;
            hideCallUnlocked = false;
            return;
        }

        SbtSettings settings = RuntimeSettingsCache.get(context);
        hideAll = settings.statusChipsHideAll;
        hideMediaUnlocked = settings.statusChipsHideMediaUnlocked;
        hideNavUnlocked = settings.statusChipsHideNavUnlocked;
        hideCallUnlocked = settings.statusChipsHideCallUnlocked;
    }

    private boolean isAnyChipHidingEnabled() {
        return hideAll || hideMediaUnlocked || hideNavUnlocked || hideCallUnlocked;
    }

    private void refreshOngoingActivityLists() {
        if (ongoingActivityDataHelperClass == null || notificationLockscreenUserManagerClass == null) {
            return;
        }

        for (Object controller : ongoingControllers) {
            refreshOngoingActivityController(controller);
        }
    }

    private void refreshOngoingActivityController(Object controller) {
        if (controller == null || ongoingActivityDataHelperClass == null || notificationLockscreenUserManagerClass == null) {
            return;
        }

        // The controller's userManager supplies the single argument that the static
        // updateOngoingList takes; without it the controller is skipped.
        Object userManager = ReflectionSupport.getFieldValue(controller, "userManager");
        if (userManager == null) {
            return;
        }

        // The helper's static ongoing list is rebuilt first. The controller is then told to
        // re-evaluate its parent visibility with false and to refresh its adapter, in that order.
        ReflectionSupport.invokeStaticMethod(
                ongoingActivityDataHelperClass,
                "updateOngoingList",
                new Class<?>[]{notificationLockscreenUserManagerClass},
                userManager
        );
        ReflectionSupport.invokeMethod(controller, "updateParentViewVisibility", new Class<?>[]{boolean.class}, false);
        ReflectionSupport.invokeMethod(controller, "updateAdapter");
    }

    /**
     * The container is suppressed only if the helper's static list is non-empty and every entry is
     * a kind set to hide. One entry of a kept kind keeps it visible, and an empty or unreadable
     * list returns false.
     */
    private boolean shouldSuppressTopOngoingController() {
        if (!shouldHideTopUnlocked()) {
            return false;
        }

        Object lists = ReflectionSupport.getStaticFieldValue(ongoingActivityDataHelperClass, "mOngoingActivityLists");
        if (!(lists instanceof Iterable<?>)) {
            return false;
        }

        boolean sawVisibleData = false;
        for (Object value : (Iterable<?>) lists) {
            sawVisibleData = true;
            if (!shouldHideEnabledKind(classifyOngoingData(value))) {
                return false;
            }
        }
        return sawVisibleData;
    }

    /**
     * hideAll covers only unclassified entries, while media, navigation and call entries follow
     * their own flags. Example: with hideAll on and hideCallUnlocked off, a call chip stays
     * visible.
     */
    private boolean shouldHideEnabledKind(int kind) {
        if (hideAll && kind == KIND_UNKNOWN) {
            return true;
        }
        if (kind == KIND_MEDIA) {
            return hideMediaUnlocked;
        }
        if (kind == KIND_NAV) {
            return hideNavUnlocked;
        }
        if (kind == KIND_CALL) {
            return hideCallUnlocked;
        }
        return false;
    }

    /**
     * Nothing is hidden while the lock screen shows. A failed keyguard check counts as unlocked.
     */
    private boolean shouldHideTopUnlocked() {
        return isAnyChipHidingEnabled() && !isKeyguardLocked();
    }

    // Keyword heuristics over the chip text and the data class name; calls win over navigation, navigation over media.
    private int classifyKind(String text, String className) {
        // Both inputs are lowercased with Locale.ROOT so keyword checks do not depend on the
        // device locale. A null input becomes an empty string, which matches no token.
        String value = text != null ? text.toLowerCase(Locale.ROOT) : "";
        String clsName = className != null ? className.toLowerCase(Locale.ROOT) : "";

        // Text must contain a whole word, while the class name matches any substring. So
        // 'callback' in the text is not a call, but a class name containing 'call' is.
        if (containsToken(value, "call") || clsName.contains("call")) {
            return KIND_CALL;
        }

        if (containsToken(value, "maps")
                || containsTokenPrefix(value, "navigat")
                || containsToken(value, "towards")
                || containsToken(value, "directions")
                || containsTokenPrefix(value, "route")
                || containsToken(value, "waze")
                || containsDistanceToken(value)
                || containsAny(clsName, "map", "nav", "route")) {
            return KIND_NAV;
        }

        if (containsToken(value, "music")
                || containsToken(value, "media")
                || containsTokenPrefix(value, "play")
                || containsToken(value, "spotify")
                || containsToken(value, "song")
                || containsTokenPrefix(value, "track")
                || containsToken(value, "album")
                || containsToken(value, "artist")
                || containsAny(clsName, "media", "music", "player")) {
            return KIND_MEDIA;
        }

        // Fallback: a data object whose class name contains TouchInterceptFrameLayout and has any
        // text counts as media.
        if (clsName.contains("touchinterceptframelayout") && !value.isEmpty()) {
            return KIND_MEDIA;
        }

        return KIND_UNKNOWN;
    }

    private int classifyOngoingData(Object data) {
        if (data == null) {
            return KIND_UNKNOWN;
        }

        // The data's own media flag skips the text heuristics; if the field is missing, it reads
        // as false.
        if (ReflectionSupport.getBooleanField(data, "mIsMediaOngoingData", false)) {
            return KIND_MEDIA;
        }

        // Fields are joined with spaces so the token split keeps them apart. Missing fields add
        // empty strings, and trim removes the resulting outer spaces.
        String textBlob = (textField(data, "mPackageName") + " "
                + textField(data, "mPrimaryInfo") + " "
                + textField(data, "mSecondaryInfo") + " "
                + textField(data, "mDescription") + " "
                + textField(data, "mExpandedChipText")).trim();
        String className = data.getClass().getName();
        return classifyKind(textBlob, className);
    }

    private String textField(Object target, String name) {
        Object value = ReflectionSupport.getFieldValue(target, name);
        return value != null ? String.valueOf(value) : "";
    }

    private boolean containsAny(String value, String... tokens) {
        if (value == null || value.isEmpty()) {
            return false;
        }

        for (String token : tokens) {
            if (token != null && value.contains(token)) {
                return true;
            }
        }
        return false;
    }

    private boolean containsToken(String value, String token) {
        if (value == null || value.isEmpty() || token == null || token.isEmpty()) {
            return false;
        }

        // The split is on runs of non-alphanumeric characters, so the token must equal a whole
        // word: 'call' matches 'incoming call' but not 'callback'.
        for (String part : value.split("[^a-z0-9]+")) {
            if (token.equals(part)) {
                return true;
            }
        }
        return false;
    }

    private boolean containsTokenPrefix(String value, String prefix) {
        if (value == null || value.isEmpty() || prefix == null || prefix.isEmpty()) {
            return false;
        }

        // This prefix variant matches the start of any word, so 'navigat' matches 'navigation' and
        // 'play' matches 'playlist'.
        for (String part : value.split("[^a-z0-9]+")) {
            if (part.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private boolean containsDistanceToken(String value) {
        return value != null
                && !value.isEmpty()
                && value.matches(".*\\b\\d+\\s*(m|km|mi|ft)\\b.*");
    }

    private boolean isKeyguardLocked() {
        try {
            Context context = SystemContextProvider.currentApplication();
            if (context == null) {
                return false;
            }

            // Stores into the cached field on each call. getKeyguardManager returns the stored
            // manager once it has been found.
            keyguardManager = getKeyguardManager(context);
            return keyguardManager != null && keyguardManager.isKeyguardLocked();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private KeyguardManager getKeyguardManager(Context context) {
        if (keyguardManager == null && context != null) {
            Object service = context.getSystemService(Context.KEYGUARD_SERVICE);
            if (service instanceof KeyguardManager) {
                keyguardManager = (KeyguardManager) service;
            }
        }
        return keyguardManager;
    }
}
