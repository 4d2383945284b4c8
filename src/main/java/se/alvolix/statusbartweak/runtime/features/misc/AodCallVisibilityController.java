/*
 * Keeps the always-on display visible during a call by hooking SystemUI doze and AOD entry points
 * when the keep-AOD-during-call setting is on and the device appears to be in a call. Requests to
 * suppress ambient display or blacken the front scrim have their true argument turned into false.
 * Doze requests for DOZE or FINISH are redirected to DOZE_AOD, and the AOD plugin's phone-state
 * lookup reads as idle. Every hook calls shouldForceAodForCall each time it runs, so setting and
 * call-state changes apply without reinstalling. Target classes missing from the loader are
 * skipped silently.
 */
package se.alvolix.statusbartweak.runtime.features.misc;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import se.alvolix.statusbartweak.runtime.SystemContextProvider;
import se.alvolix.statusbartweak.runtime.features.RuntimeContext;
import se.alvolix.statusbartweak.runtime.hooks.ReflectionSupport;
import se.alvolix.statusbartweak.runtime.hooks.XposedHookSupport;
import se.alvolix.statusbartweak.runtime.settings.RuntimeSettingsCache;

final class AodCallVisibilityController {
    /**
     * Matched against the first argument of the plugin configuration's get call; lookups with any
     * other key pass through untouched.
     */
    private static final int PLUGIN_KEY_PHONE_STATE = 2;

    private final RuntimeContext runtimeContext;

    AodCallVisibilityController(RuntimeContext runtimeContext) {
        this.runtimeContext = runtimeContext;
    }

    /**
     * The five hook groups share no state and can run in any order; each one resolves its own
     * target classes.
     */
    void install(ClassLoader classLoader) {
        hookSuppressAmbientDisplay(classLoader);
        hookFrontScrim(classLoader);
        hookAlwaysOnSuppressedChanged(classLoader);
        hookDozeMachineStateOverrides(classLoader);
        hookPluginPhoneStateReadOverride(classLoader);
    }

    private void hookSuppressAmbientDisplay(ClassLoader classLoader) {
        hookBooleanVoidMethod(classLoader, "com.android.systemui.statusbar.phone.CentralSurfacesCommandQueueCallbacks", "suppressAmbientDisplay");
        hookBooleanVoidMethod(classLoader, "com.android.systemui.statusbar.CommandQueue", "suppressAmbientDisplay");
    }

    private void hookFrontScrim(ClassLoader classLoader) {
        hookBooleanVoidMethod(classLoader, "com.android.systemui.statusbar.phone.SecLsScrimControlHelper", "setFrontScrimToBlack");
    }

    private void hookAlwaysOnSuppressedChanged(ClassLoader classLoader) {
        hookBooleanVoidMethod(classLoader, "com.android.systemui.doze.DozeSuppressor$1", "onAlwaysOnSuppressedChanged");
        hookBooleanVoidMethod(classLoader, "com.android.systemui.doze.AODUi$1", "onAlwaysOnSuppressedChanged");
    }

    private void hookDozeMachineStateOverrides(ClassLoader classLoader) {
        Class<?> dozeMachineClass = ReflectionSupport.findClassIfExists("com.android.systemui.doze.DozeMachine", classLoader);
        if (dozeMachineClass == null) {
            return;
        }
        // Both doze entry points are hooked with the same logic, so a state can be rewritten
        // however it reaches the machine.
        for (String methodName : new String[]{"requestState", "transitionTo"}) {
            XposedHookSupport.hookAllMethods(runtimeContext.getFramework(), dozeMachineClass, methodName, chain -> {
                // Guards against an overload with no arguments; a missing or non-enum first
                // argument proceeds with the original arguments.
                Object state = chain.getArgs().isEmpty() ? null : chain.getArg(0);
                if (!(state instanceof Enum<?>) || !shouldForceAodForCall()) {
                    return chain.proceed();
                }
                Enum<?> overridden = overrideDozeState((Enum<?>) state);
                if (overridden == null) {
                    return chain.proceed();
                }
                // Only the first argument is replaced; any other arguments are copied into the new
                // array unchanged.
                Object[] args = chain.getArgs().toArray();
                args[0] = overridden;
                return chain.proceed(args);
            });
        }
    }

    private void hookPluginPhoneStateReadOverride(ClassLoader classLoader) {
        Class<?> pluginConfigClass = ReflectionSupport.findClassIfExists("com.android.systemui.plugins.aod.PluginAODSystemUIConfiguration", classLoader);
        if (pluginConfigClass == null) {
            return;
        }
        XposedHookSupport.hookAllMethods(runtimeContext.getFramework(), pluginConfigClass, "get", chain -> {
            // The original get always runs first, so the plugin's own lookup is never skipped;
            // only its returned value may be replaced.
            Object result = chain.proceed();
            if (!shouldForceAodForCall() || chain.getArgs().size() < 2) {
                return result;
            }
            Object firstArg = chain.getArg(0);
            if (!(firstArg instanceof Integer) || ((Integer) firstArg) != PLUGIN_KEY_PHONE_STATE) {
                return result;
            }
            Object secondArg = chain.getArg(1);
            // The fallback is the original result if it is an Integer, else the second argument if
            // it is an Integer, else 0. For example, a result of 1 gives fallback 1 and the hook
            // returns 0. A result of 0 is returned as is. A non-Integer result with a second
            // argument of 3 also returns 0.
            int fallback = result instanceof Integer ? (Integer) result : (secondArg instanceof Integer ? (Integer) secondArg : 0);
            // Report an idle phone state so the AOD plugin keeps showing during a call.
            return fallback != 0 ? 0 : result;
        });
    }

    /**
     * Rewrites only a true first argument to false. A false argument, a non-Boolean argument or
     * the setting being off lets the call proceed with the original arguments.
     * shouldForceAodForCall is not reached for false, so no system services are queried in that
     * case.
     */
    private void hookBooleanVoidMethod(ClassLoader classLoader, String className, String methodName) {
        Class<?> targetClass = ReflectionSupport.findClassIfExists(className, classLoader);
        if (targetClass == null) {
            return;
        }
        XposedHookSupport.hookAllMethods(runtimeContext.getFramework(), targetClass, methodName, chain -> {
            if (chain.getArgs().isEmpty() || !(chain.getArg(0) instanceof Boolean)) {
                return chain.proceed();
            }
            boolean requested = (Boolean) chain.getArg(0);
            if (!requested) {
                return chain.proceed();
            }
            if (!shouldForceAodForCall()) {
                return chain.proceed();
            }
            Object[] args = chain.getArgs().toArray();
            args[0] = false;
            return chain.proceed(args);
        });
    }

    // Maps DOZE and FINISH to DOZE_AOD; other states are left unchanged.
    private Enum<?> overrideDozeState(Enum<?> state) {
        String name = state.name();
        if (!"DOZE".equals(name) && !"FINISH".equals(name)) {
            return null;
        }
        // getDeclaringClass yields the enum type even for constants with their own bodies. If the
        // enum has no DOZE_AOD constant, valueOf throws and null is returned, which callers treat
        // as no override.
        try {
            return Enum.valueOf((Class<Enum>) state.getDeclaringClass(), "DOZE_AOD");
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns false while no application context is available, so the hooks behave as the original
     * code until then.
     */
    private boolean shouldForceAodForCall() {
        Context context = SystemContextProvider.currentApplication();
        if (context == null) {
            return false;
        }
        if (!RuntimeSettingsCache.get(context).keepAodVisibleDuringCall) {
            return false;
        }
        return isInCallLikeState(context);
    }

    /**
     * With READ_PHONE_STATE granted, TelecomManager.isInCall is checked first, then any non-idle
     * TelephonyManager call state (ringing or off-hook). Without the permission, or when both say
     * no, the audio mode decides: MODE_IN_CALL or MODE_IN_COMMUNICATION counts as a call. Each
     * check catches its own failure, so a throwing service falls through to the next check.
     */
    private boolean isInCallLikeState(Context context) {
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                TelecomManager telecomManager = context.getSystemService(TelecomManager.class);
                if (telecomManager != null && telecomManager.isInCall()) {
                    return true;
                }
            } catch (Throwable ignored) {
            }

            try {
                TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
                if (telephonyManager != null && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }

        try {
            AudioManager audioManager = context.getSystemService(AudioManager.class);
            if (audioManager == null) {
                return false;
            }
            int mode = audioManager.getMode();
            return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
