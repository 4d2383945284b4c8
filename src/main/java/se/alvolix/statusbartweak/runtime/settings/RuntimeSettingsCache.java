/*
 * Process-wide cache of SbtSettings, built lazily from a Context and dropped whenever a
 * settings-changed or user-unlocked broadcast arrives. get first registers the invalidating
 * receiver once, then returns the cached snapshot or builds it under LOCK. invalidate clears the
 * snapshot so the next get rebuilds it from the context.
 */
package se.alvolix.statusbartweak.runtime.settings;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import se.alvolix.statusbartweak.shell.settings.SbtSettings;

public final class RuntimeSettingsCache {
    private static final Object LOCK = new Object();

    /**
     * volatile so get can return a filled snapshot without taking LOCK; every write happens under
     * LOCK.
     */
    private static volatile SbtSettings cachedSettings;
    /**
     * Read outside LOCK as a fast path, then rechecked under LOCK so only one thread registers.
     */
    private static boolean receiverRegistered;

    private RuntimeSettingsCache() {
    }

    public static SbtSettings get(Context context) {
        // Without a context nothing can be registered or loaded, so an empty cache yields
        // defaults, which are not stored.
        if (context == null) {
            SbtSettings snapshot = cachedSettings;
            return snapshot != null ? snapshot : SbtSettings.defaults();
        }

        registerReceiverIfNeeded(context);

        SbtSettings snapshot = cachedSettings;
        if (snapshot != null) {
            return snapshot;
        }

        // Double-checked: another thread may have filled the cache between the unlocked read and
        // acquiring LOCK.
        synchronized (LOCK) {
            if (cachedSettings == null) {
                cachedSettings = SbtSettings.from(context);
            }
            return cachedSettings;
        }
    }

    public static void invalidate() {
        synchronized (LOCK) {
            cachedSettings = null;
        }
    }

    private static void registerReceiverIfNeeded(Context context) {
        if (receiverRegistered || context == null) {
            return;
        }
        synchronized (LOCK) {
            if (receiverRegistered) {
                return;
            }
            IntentFilter filter = BroadcastReceiverSupport.filter(
                    "se.alvolix.statusbartweak.action.SETTINGS_CHANGED",
                    Intent.ACTION_USER_UNLOCKED
            );
            BroadcastReceiverSupport.registerInvalidatingReceiver(context, RuntimeSettingsCache::invalidate, filter);
            // Set only after registration returns, so if registration throws, the next get tries
            // again.
            receiverRegistered = true;
        }
    }
}
