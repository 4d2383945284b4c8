/*
 * Feeds SystemUI's status bar state into the shared ModeStateRepository by hooking a status bar
 * state controller inside the SystemUI process. After the controller is constructed, its state is
 * set or its doze amount changes, the hook reads the mState and mIsDozing fields and reports them
 * together with the detected notification style. A second hook on the keyguard controller tracks
 * the keyguard going away. It switches the repository to unlocked at once and masks non-shade
 * states until SystemUI reaches the shade.
 */
package se.alvolix.statusbartweak.runtime.mode;

import android.content.Context;

import io.github.libxposed.api.XposedModuleInterface;

import java.util.List;

import se.alvolix.statusbartweak.runtime.SystemContextProvider;
import se.alvolix.statusbartweak.runtime.features.RuntimeContext;
import se.alvolix.statusbartweak.runtime.features.RuntimeFeature;
import se.alvolix.statusbartweak.runtime.hooks.ReflectionSupport;
import se.alvolix.statusbartweak.runtime.hooks.XposedHookSupport;

public final class SystemUiStatusBarStateFeature implements RuntimeFeature {
    private static final String CLASS_STATUS_BAR_STATE_CONTROLLER =
        "com.android.systemui.statusbar.StatusBarStateControllerImpl";
    private static final String CLASS_KEYGUARD_STATE_CONTROLLER =
        "com.android.systemui.statusbar.policy.KeyguardStateControllerImpl";
    private static final int STATE_SHADE = 0;

    /**
     * Set only after the hooks are installed. A call that finds no controller class leaves it
     * false, so a later call may try again.
     */
    private boolean installed;
    /**
     * Local copy of the going-away flag that updateScene checks; it is kept in step with the
     * repository's own flag.
     */
    private boolean keyguardGoingAway;

    @Override
    public String getName() {
        return "systemui-status-bar-state";
    }

    @Override
    public void onPackageReady(
        RuntimeContext context,
        XposedModuleInterface.PackageReadyParam param
    ) {
        if (installed || !RuntimeFeature.isSystemUiPackage(param)) {
            return;
        }

        Class<?> controllerClass = ReflectionSupport.findClassIfExists(
            CLASS_STATUS_BAR_STATE_CONTROLLER, param.getClassLoader());
        if (controllerClass == null) {
            return;
        }

        XposedHookSupport.hookAllConstructors(context.getFramework(), controllerClass, chain -> {
            // The original runs first, so updateScene reads the fields the constructor or setter
            // has just written.
            Object result = chain.proceed();
            updateScene(context, chain.getThisObject());
            return result;
        });
        XposedHookSupport.hookAllMethodsIfExists(context.getFramework(), controllerClass,
            "setState", chain -> {
                Object result = chain.proceed();
                updateScene(context, chain.getThisObject());
                return result;
            });
        XposedHookSupport.hookAllMethodsIfExists(context.getFramework(), controllerClass,
            "setDozeAmountInternal", chain -> {
                Object result = chain.proceed();
                updateScene(context, chain.getThisObject());
                return result;
            });
        installKeyguardGoingAwayHook(context, param.getClassLoader());
        installed = true;
    }

    private void installKeyguardGoingAwayHook(RuntimeContext context, ClassLoader classLoader) {
        Class<?> keyguardControllerClass = ReflectionSupport.findClassIfExists(
            CLASS_KEYGUARD_STATE_CONTROLLER, classLoader);
        if (keyguardControllerClass == null) {
            return;
        }

        XposedHookSupport.hookAllMethodsIfExists(context.getFramework(), keyguardControllerClass,
            "notifyKeyguardGoingAway", chain -> {
                Object result = chain.proceed();
                Boolean requested = firstBooleanArg(chain.getArgs());
                // Only a Boolean first argument has an effect. True marks the keyguard as going
                // away and switches to unlocked without waiting for the state controller, false
                // clears the flag, and anything else changes nothing.
                if (Boolean.TRUE.equals(requested)) {
                    keyguardGoingAway = true;
                    context.getModeStateRepository().setKeyguardGoingAway(true);
                    context.getModeStateRepository().setUnlocked();
                } else if (Boolean.FALSE.equals(requested)) {
                    keyguardGoingAway = false;
                    context.getModeStateRepository().setKeyguardGoingAway(false);
                }
                return result;
            });
    }

    private void updateScene(RuntimeContext context, Object statusBarStateController) {
        if (context == null || statusBarStateController == null) {
            return;
        }

        Object state = ReflectionSupport.getFieldValue(statusBarStateController, "mState");
        // A missing or non-Integer mState falls back to the shade state, which maps to the
        // unlocked scene.
        int statusBarState = state instanceof Integer ? (Integer) state : STATE_SHADE;
        boolean dozing = ReflectionSupport.getBooleanField(statusBarStateController, "mIsDozing", false);
        // While the keyguard is going away, report the shade state until SystemUI reaches it
        if (keyguardGoingAway && !dozing) {
            if (statusBarState == STATE_SHADE) {
                keyguardGoingAway = false;
                context.getModeStateRepository().setKeyguardGoingAway(false);
            } else {
                statusBarState = STATE_SHADE;
            }
        }
        context.getModeStateRepository().setSystemUiStatusBarState(
            statusBarState,
            dozing,
            SystemNotificationDisplayStyleDetector.read(systemContext(statusBarStateController)));
    }

    /**
     * Returns null for null or empty args, or when the first argument is not a Boolean.
     */
    private Boolean firstBooleanArg(List<Object> args) {
        if (args == null || args.isEmpty()) {
            return null;
        }
        Object value = args.get(0);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    /**
     * Prefers the controller's mContext field; if that is not a Context, falls back to
     * SystemContextProvider.currentApplication().
     */
    private Context systemContext(Object statusBarStateController) {
        Object context = ReflectionSupport.getFieldValue(statusBarStateController, "mContext");
        if (context instanceof Context) {
            return (Context) context;
        }
        return SystemContextProvider.currentApplication();
    }
}
