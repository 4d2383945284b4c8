/*
 * Owns a fixed, ordered list of runtime features and sends each lifecycle event to all of them
 * with the shared runtime context. The list is built in the constructor and cannot change
 * afterwards. Features run in list order. A failure in one is logged as an error and does not stop
 * the rest.
 */
package se.alvolix.statusbartweak.runtime.features;

import io.github.libxposed.api.XposedModuleInterface;

import java.util.List;

import se.alvolix.statusbartweak.runtime.features.battery.BatteryBarFeature;
import se.alvolix.statusbartweak.runtime.features.chips.StatusChipsFeature;
import se.alvolix.statusbartweak.runtime.features.clock.ClockFeature;
import se.alvolix.statusbartweak.runtime.features.debug.DebugNotificationAutoGroupFeature;
import se.alvolix.statusbartweak.runtime.features.misc.MiscFeature;
import se.alvolix.statusbartweak.runtime.features.notifications.StockUnlockedNotificationIconsFeature;
import se.alvolix.statusbartweak.runtime.layout.StockLayoutCanvasFeature;
import se.alvolix.statusbartweak.runtime.mode.SystemUiStatusBarStateFeature;

public final class StandaloneFeatureRegistry {
    private final RuntimeContext runtimeContext;
    private final List<RuntimeFeature> features;

    public StandaloneFeatureRegistry(RuntimeContext runtimeContext) {
        this.runtimeContext = runtimeContext;
        // List.of gives an immutable list, and its order here is the order in which every event
        // reaches the features.
        this.features = List.of(
                new SystemUiStatusBarStateFeature(),
                new StockLayoutCanvasFeature(),
                new ClockFeature(),
                new StockUnlockedNotificationIconsFeature(),
                new BatteryBarFeature(),
                new MiscFeature(),
                new StatusChipsFeature(),
                new DebugNotificationAutoGroupFeature()
        );
    }

    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        // Each feature in turn receives the same param object and the same runtime context.
        forEachFeature(feature -> feature.onModuleLoaded(runtimeContext, param));
    }

    public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        forEachFeature(feature -> feature.onPackageReady(runtimeContext, param));
    }

    public void onSystemServerStarting(XposedModuleInterface.SystemServerStartingParam param) {
        forEachFeature(feature -> feature.onSystemServerStarting(runtimeContext, param));
    }

    private void forEachFeature(FeatureAction action) {
        for (RuntimeFeature feature : features) {
            // Catching Throwable rather than just Exception also keeps Errors, such as linkage
            // failures, in one feature from reaching the others or the framework callback.
            try {
                action.run(feature);
            } catch (Throwable throwable) {
                // This goes through the log gate, so with debug logging off a failing feature
                // leaves no log entry. A long message is split into parts.
                runtimeContext.logError(
                        "Feature bootstrap failed: " + feature.getName()
                                + " throwable=" + throwable.getClass().getName()
                                + ": " + throwable.getMessage(),
                        throwable
                );
            }
        }
    }

    @FunctionalInterface
    private interface FeatureAction {
        void run(RuntimeFeature feature) throws Throwable;
    }
}
