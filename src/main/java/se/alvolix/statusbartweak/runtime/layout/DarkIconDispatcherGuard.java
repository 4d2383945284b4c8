/*
 * Keeps a status bar dark-icon dispatcher tinting icons light on the lockscreen unless dark
 * lockscreen icons are wanted. Before the original applyIconTint runs, it overwrites the
 * dispatcher's tint fields by reflection, after saving their earlier values so they can be put
 * back later. Constructor and applyIconTint hooks record each dispatcher in a weak set, which lets
 * forceLightStateForAll and restoreForcedStates reach every live instance. After each tint pass
 * the hook publishes whether icons are dark to StatusBarTintTarget and runs refreshAllRoots.
 */
package se.alvolix.statusbartweak.runtime.layout;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import se.alvolix.statusbartweak.runtime.features.RuntimeContext;
import se.alvolix.statusbartweak.runtime.hooks.ReflectionSupport;
import se.alvolix.statusbartweak.runtime.hooks.XposedHookSupport;
import se.alvolix.statusbartweak.runtime.render.StatusBarTintTarget;

final class DarkIconDispatcherGuard {
    private final RuntimeContext runtimeContext;
    private final BooleanSupplier lockscreenSceneSupplier;
    private final BooleanSupplier lockscreenDarkIconsSupplier;
    private final Runnable refreshAllRoots;
    /**
     * Weak keys let a dispatcher be garbage collected even while it is tracked here; its entry
     * then disappears.
     */
    private final Set<Object> dispatchers = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Field values saved just before light values were written. restoreForcedStates puts them
     * back, and so does forceLightStateForAll when dark icons are wanted.
     */
    private final Map<Object, State> forcedStates = new WeakHashMap<>();
    /**
     * Field values captured right after setLightState. A later capture that differs means the
     * dispatcher changed its own fields, so a new snapshot is due.
     */
    private final Map<Object, State> lightStates = new WeakHashMap<>();

    DarkIconDispatcherGuard(RuntimeContext runtimeContext, BooleanSupplier lockscreenSceneSupplier, BooleanSupplier lockscreenDarkIconsSupplier, Runnable refreshAllRoots) {
        this.runtimeContext = runtimeContext;
        this.lockscreenSceneSupplier = lockscreenSceneSupplier;
        this.lockscreenDarkIconsSupplier = lockscreenDarkIconsSupplier;
        this.refreshAllRoots = refreshAllRoots;
    }

    void install(Class<?> dispatcherClass) {
        // Tracking happens after proceed, so the object is fully constructed when it is added.
        XposedHookSupport.hookAllConstructorsIfExists(runtimeContext.getFramework(), dispatcherClass, chain -> {
            Object result = chain.proceed();
            track(chain.getThisObject());
            return result;
        });
        XposedHookSupport.hookAllMethodsIfExists(runtimeContext.getFramework(), dispatcherClass, "applyIconTint", chain -> {
            Object dispatcher = chain.getThisObject();
            track(dispatcher);
            // Forcing runs before proceed so that the original applyIconTint reads the light field
            // values.
            if (isLockscreenScene() && !shouldUseDarkLockscreenIcons()) forceLightState(dispatcher);
            Object result = chain.proceed();
            // Uses the field values as they stand after the original pass, so the tint target
            // reflects what was actually applied.
            updateTintTarget(dispatcher);
            refreshAllRoots.run();
            return result;
        });
    }

    void forceLightStateForAll() {
        if (!isLockscreenScene()) return;
        // Iterates a copy because the applyIconTint call below re-enters the hook, which calls
        // track on this set.
        for (Object dispatcher : new ArrayList<>(dispatchers)) {
            // With dark icons wanted, the saved snapshot goes back and its entry is
            // dropped. A dispatcher that was never forced gets a null state, and restoreState then
            // does nothing.
            if (shouldUseDarkLockscreenIcons()) restoreState(dispatcher, forcedStates.remove(dispatcher));
            else forceLightState(dispatcher);
            // The call goes through the hook. On a lockscreen without dark icons the hook forces
            // again; otherwise the restored fields are tinted as they are. Either way the hook
            // then updates the tint target.
            ReflectionSupport.invokeMethod(dispatcher, "applyIconTint");
        }
    }

    void restoreForcedStates() {
        if (forcedStates.isEmpty()) return;
        // The entries are copied because applyIconTint re-enters the hook, which may write to
        // forcedStates while a lockscreen scene is still showing.
        for (Map.Entry<Object, State> entry : new ArrayList<>(forcedStates.entrySet())) {
            restoreState(entry.getKey(), entry.getValue());
            ReflectionSupport.invokeMethod(entry.getKey(), "applyIconTint");
        }
        forcedStates.clear();
    }

    private boolean isLockscreenScene() {
        return lockscreenSceneSupplier.getAsBoolean();
    }

    private boolean shouldUseDarkLockscreenIcons() {
        return lockscreenDarkIconsSupplier.getAsBoolean();
    }

    private void track(Object dispatcher) {
        if (dispatcher != null) dispatchers.add(dispatcher);
    }

    private void updateTintTarget(Object dispatcher) {
        // Sources are tried in order. A lockscreen with dark icons wanted wins outright; next
        // comes mDarkIntensity, for example 0.7 gives dark icons and 0.5 gives light ones; last,
        // the mIconTint colour is reduced to black or white.
        if (isLockscreenScene() && shouldUseDarkLockscreenIcons()) {
            StatusBarTintTarget.setDarkIcons(true);
            return;
        }
        Object intensity = ReflectionSupport.getFieldValue(dispatcher, "mDarkIntensity");
        if (intensity instanceof Number) {
            StatusBarTintTarget.setDarkIcons(((Number) intensity).floatValue() > 0.5f);
            return;
        }
        Object tint = ReflectionSupport.getFieldValue(dispatcher, "mIconTint");
        if (tint instanceof Integer) StatusBarTintTarget.setColor(isDarkColor((Integer) tint) ? Color.BLACK : Color.WHITE);
    }

    private boolean isDarkColor(int color) {
        // The channels are weighted on a 0–255 scale. Mid grey (128,128,128) sums to exactly 128,
        // which is not below 128, so it counts as light. Pure red gives about 54.2 and counts as
        // dark.
        double luminance = 0.2126d * Color.red(color) + 0.7152d * Color.green(color) + 0.0722d * Color.blue(color);
        return luminance < 128.0d;
    }

    private State captureState(Object dispatcher) {
        if (dispatcher == null) return null;
        // Raw field objects are kept, so restoreState writes back the same references, including
        // the original area lists.
        return new State(
                ReflectionSupport.getFieldValue(dispatcher, "mDarkIntensity"),
                ReflectionSupport.getFieldValue(dispatcher, "mIconTint"),
                ReflectionSupport.getFieldValue(dispatcher, "mTint"),
                ReflectionSupport.getFieldValue(dispatcher, "mDarkAreas"),
                ReflectionSupport.getFieldValue(dispatcher, "mTintAreas")
        );
    }

    private void forceLightState(Object dispatcher) {
        if (dispatcher == null || !isLockscreenScene()) return;
        // The saved snapshot is kept while the fields still hold the forced light values, so
        // forcing again never overwrites it with them; values changed since then are saved instead.
        State current = captureState(dispatcher);
        if (!forcedStates.containsKey(dispatcher) || !current.equals(lightStates.get(dispatcher))) forcedStates.put(dispatcher, current);
        setLightState(dispatcher);
        // The capture holds the fresh empty lists that setLightState just wrote. Because List
        // equality is by content, a later capture still matches as long as nothing was added to
        // those lists.
        lightStates.put(dispatcher, captureState(dispatcher));
    }

    private void setLightState(Object dispatcher) {
        if (dispatcher == null) return;
        ReflectionSupport.setFieldValue(dispatcher, "mDarkIntensity", 0.0f);
        ReflectionSupport.setFieldValue(dispatcher, "mIconTint", Color.WHITE);
        ReflectionSupport.setFieldValue(dispatcher, "mTint", Color.WHITE);
        ReflectionSupport.setFieldValue(dispatcher, "mDarkAreas", new ArrayList<>());
        ReflectionSupport.setFieldValue(dispatcher, "mTintAreas", new ArrayList<>());
    }

    private void restoreState(Object dispatcher, State state) {
        if (dispatcher == null || state == null) return;
        ReflectionSupport.setFieldValue(dispatcher, "mDarkIntensity", state.darkIntensity);
        ReflectionSupport.setFieldValue(dispatcher, "mIconTint", state.iconTint);
        ReflectionSupport.setFieldValue(dispatcher, "mTint", state.tint);
        ReflectionSupport.setFieldValue(dispatcher, "mDarkAreas", state.darkAreas);
        ReflectionSupport.setFieldValue(dispatcher, "mTintAreas", state.tintAreas);
    }

    /**
     * The record's component-wise equals is what forceLightState relies on to compare two
     * captures.
     */
    private record State(Object darkIntensity, Object iconTint, Object tint, Object darkAreas, Object tintAreas) {
    }
}
