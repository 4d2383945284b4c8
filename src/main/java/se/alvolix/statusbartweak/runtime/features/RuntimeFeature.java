/*
 * Defines a unit that the feature registry drives through the three Xposed lifecycle events, each
 * with the shared runtime context. Every callback does nothing by default and may throw. An
 * implementation overrides only the events it needs and leaves failure handling to its caller.
 */
package se.alvolix.statusbartweak.runtime.features;

import io.github.libxposed.api.XposedModuleInterface;

import se.alvolix.statusbartweak.platform.SystemUiCapabilities;

public interface RuntimeFeature {
    static boolean isSystemUiPackage(XposedModuleInterface.PackageReadyParam param) {
        // A null param gives false, so a feature can guard its package-ready work with this single
        // call.
        return param != null
                && SystemUiCapabilities.isSystemUiPackageName(param.getPackageName());
    }

    String getName();

    default void onModuleLoaded(
            RuntimeContext context,
            XposedModuleInterface.ModuleLoadedParam param
    ) throws Throwable {
    }

    default void onPackageReady(
            RuntimeContext context,
            XposedModuleInterface.PackageReadyParam param
    ) throws Throwable {
    }

    default void onSystemServerStarting(
            RuntimeContext context,
            XposedModuleInterface.SystemServerStartingParam param
    ) throws Throwable {
    }
}
