/*
 * Adds a battery percentage line to the lockscreen indications once SystemUI's keyguard indication
 * controller has added its initial indication. The BATTERY and BATTERY_RESTING event constants are
 * read once during install, before the hook is registered, and are then shared by every hook call.
 * A percentage is shown only when the unplugged-percent setting is on, the controller is not
 * dozing, and the battery is neither plugged in nor charged.
 */
package se.alvolix.statusbartweak.runtime.features.misc;

import android.content.Context;
import android.content.res.ColorStateList;

import java.text.NumberFormat;

import se.alvolix.statusbartweak.runtime.features.RuntimeContext;
import se.alvolix.statusbartweak.runtime.hooks.ReflectionSupport;
import se.alvolix.statusbartweak.runtime.hooks.XposedHookSupport;
import se.alvolix.statusbartweak.runtime.settings.RuntimeSettingsCache;

final class BatteryIndicationController {
    private final RuntimeContext runtimeContext;
    /**
     * Stays null if the event type class or field is absent; the reflective lookup in the hook
     * then falls back to Object.class as the parameter type.
     */
    private Object batteryEvent;
    private Object batteryRestingEvent;

    BatteryIndicationController(RuntimeContext runtimeContext) {
        this.runtimeContext = runtimeContext;
    }

    void install(ClassLoader classLoader) {
        initEventTypes(classLoader);
        hookAddInitialIndication(classLoader);
    }

    private void initEventTypes(ClassLoader classLoader) {
        Class<?> indicationEventTypeClass = ReflectionSupport.findClassIfExists("com.android.systemui.statusbar.IndicationEventType", classLoader);
        if (indicationEventTypeClass == null) {
            return;
        }
        batteryEvent = ReflectionSupport.getStaticFieldValue(indicationEventTypeClass, "BATTERY");
        batteryRestingEvent = ReflectionSupport.getStaticFieldValue(indicationEventTypeClass, "BATTERY_RESTING");
    }

    private void hookAddInitialIndication(ClassLoader classLoader) {
        Class<?> targetClass = ReflectionSupport.findClassIfExists("com.android.systemui.statusbar.KeyguardSecIndicationController", classLoader);
        if (targetClass == null) {
            return;
        }
        XposedHookSupport.hookAllMethods(runtimeContext.getFramework(), targetClass, "addInitialIndication", chain -> {
            // The original method runs first and its result is always returned; the extra
            // indications are added only after it.
            Object result = chain.proceed();
            Object receiver = chain.getThisObject();
            BatteryStatusAccess.BatteryState batteryState = resolveVisibleBatteryState(receiver);
            CharSequence text = buildBatteryPercentageText(batteryState);
            if (text == null || text.length() == 0) {
                return result;
            }

            // Passed as null when the field is missing or holds something other than a
            // ColorStateList.
            ColorStateList colorStateList = null;
            Object colorStateObject = BatteryStatusAccess.getObjectField(receiver, "mInitialTextColorState");
            if (colorStateObject instanceof ColorStateList) {
                colorStateList = (ColorStateList) colorStateObject;
            }

            // The same text is added twice: as a timed indication under the BATTERY event with the
            // boolean flag false, and as a resting indication under BATTERY_RESTING.
            ReflectionSupport.invokeMethod(
                    receiver,
                    "addIndicationTimeout",
                    new Class<?>[]{batteryEvent != null ? batteryEvent.getClass() : Object.class, CharSequence.class, ColorStateList.class, boolean.class},
                    batteryEvent,
                    text,
                    colorStateList,
                    false
            );

            ReflectionSupport.invokeMethod(
                    receiver,
                    "addIndication",
                    new Class<?>[]{batteryRestingEvent != null ? batteryRestingEvent.getClass() : Object.class, CharSequence.class},
                    batteryRestingEvent,
                    text
            );
            return result;
        });
    }

    /**
     * Null means no percentage should be shown. It is returned for a null controller, no context,
     * the setting off, dozing, unreadable battery data, a plugged-in battery or a charged battery.
     */
    private BatteryStatusAccess.BatteryState resolveVisibleBatteryState(Object controller) {
        if (controller == null) {
            return null;
        }
        Context context = BatteryStatusAccess.getContextField(controller, "mContext");
        if (context == null) {
            return null;
        }
        if (!RuntimeSettingsCache.get(context).batteryLockscreenUnpluggedPercent) {
            return null;
        }
        // Defaults to false when the field is missing, so an unknown dozing state is treated as
        // awake.
        if (BatteryStatusAccess.getBooleanField(controller, "mDozing", false)) {
            return null;
        }
        BatteryStatusAccess.BatteryState batteryState = BatteryStatusAccess.getCurrentBatteryState(context);
        if (batteryState == null || batteryState.plugged() || batteryState.charged()) {
            return null;
        }
        return batteryState;
    }

    private CharSequence buildBatteryPercentageText(BatteryStatusAccess.BatteryState batteryState) {
        if (batteryState == null || batteryState.level() < 0) {
            return null;
        }
        // Formats with the default locale's percent style; for example, level 42 becomes 0.42,
        // shown as "42%" under US English.
        return NumberFormat.getPercentInstance().format(batteryState.level() / 100.0d);
    }
}
