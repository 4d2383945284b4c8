/*
 * Fetches the current process's Application by calling ActivityThread.currentApplication
 * reflectively and returns it as a Context. It returns null when the class, the call or the result
 * is unavailable.
 */
package se.alvolix.statusbartweak.runtime;

import android.content.Context;

import se.alvolix.statusbartweak.runtime.hooks.ReflectionSupport;

public final class SystemContextProvider {
    private SystemContextProvider() {
    }

    public static Context currentApplication() {
        try {
            Class<?> activityThreadClass =
                    Class.forName("android.app.ActivityThread");
            Object application = ReflectionSupport.invokeStaticMethod(
                    activityThreadClass,
                    "currentApplication"
            );
            // Any result that is not a Context, null included, falls through to the null return.
            if (application instanceof Context context) {
                return context;
            }
        } catch (Throwable ignored) {
            // No application context is available; fall through to null.
        }

        return null;
    }
}
