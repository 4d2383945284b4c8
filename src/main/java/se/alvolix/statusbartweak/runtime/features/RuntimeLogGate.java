/*
 * Decides whether runtime logging is on by reading the debug log setting through the current
 * application context. The answer is cached after the first read. A receiver for the
 * settings-changed broadcast clears the cache, so the next check reads the setting again. Until an
 * application context exists, the gate reports logging as on and caches nothing.
 */
package se.alvolix.statusbartweak.runtime.features;

import android.content.Context;

import se.alvolix.statusbartweak.runtime.SystemContextProvider;
import se.alvolix.statusbartweak.runtime.settings.BroadcastReceiverSupport;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

final class RuntimeLogGate {
    private static final Object LOCK = new Object();

    /**
     * Null means the setting has not been read yet or the cache was cleared by the broadcast.
     */
    private static Boolean cachedEnabled;
    private static boolean receiverRegistered;

    private RuntimeLogGate() {
    }

    static boolean isEnabled() {
        Boolean enabled = cachedEnabled;
        if (enabled != null) {
            return enabled;
        }

        Context context = SystemContextProvider.currentApplication();
        if (context == null) {
            // With no context yet, logging stays on and nothing is cached, so a later call tries
            // again.
            return true;
        }

        registerReceiverIfNeeded(context);

        synchronized (LOCK) {
            if (cachedEnabled == null) {
                cachedEnabled = SbtSettings.isDebugLogWritingEnabled(context);
            }
            return cachedEnabled;
        }
    }

    private static void invalidate() {
        synchronized (LOCK) {
            cachedEnabled = null;
        }
    }

    private static void registerReceiverIfNeeded(Context context) {
        // This is an unlocked pre-check. It is repeated under the lock so that concurrent first
        // calls register only one receiver. The flag is set only after registration returns, so a
        // throwing registration is retried on the next call.
        if (receiverRegistered || context == null) {
            return;
        }

        synchronized (LOCK) {
            if (receiverRegistered) {
                return;
            }

            BroadcastReceiverSupport.registerInvalidatingReceiver(
                    context,
                    RuntimeLogGate::invalidate,
                    BroadcastReceiverSupport.filter("se.alvolix.statusbartweak.action.SETTINGS_CHANGED")
            );
            receiverRegistered = true;
        }
    }
}
