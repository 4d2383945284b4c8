/*
 * Builds one mode-state repository, one runtime context and one feature registry per coordinator.
 * It then filters the Xposed lifecycle callbacks before passing them to the registry. Module-load
 * and package-ready events reach the features only for names the capability checks accept.
 * System-server start is forwarded with no filter.
 */
package se.alvolix.statusbartweak.module;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModuleInterface;

import se.alvolix.statusbartweak.platform.SystemUiCapabilities;
import se.alvolix.statusbartweak.runtime.features.RuntimeContext;
import se.alvolix.statusbartweak.runtime.features.StandaloneFeatureRegistry;
import se.alvolix.statusbartweak.runtime.mode.ModeStateRepository;

public final class ModuleCoordinator {
    private final RuntimeContext runtimeContext;
    private final StandaloneFeatureRegistry standaloneFeatureRegistry;

    public ModuleCoordinator(XposedInterface xi) {
        // The features reach this repository only through the runtime context built on the next
        // line.
        ModeStateRepository modeStateRepository = new ModeStateRepository();
        this.runtimeContext = new RuntimeContext(xi, modeStateRepository);
        standaloneFeatureRegistry = new StandaloneFeatureRegistry(runtimeContext);
    }

    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        // Process names are matched exactly against the handled package list, so a process named
        // com.android.systemui passes but one with a suffix such as com.android.systemui:extra
        // does not.
        if (!SystemUiCapabilities.isHandledProcessName(param.getProcessName())) {
            return;
        }
        standaloneFeatureRegistry.onModuleLoaded(param);
    }

    public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        if (!shouldHandlePackage(param.getPackageName())) {
            return;
        }

        standaloneFeatureRegistry.onPackageReady(param);
    }

    public void onSystemServerStarting(XposedModuleInterface.SystemServerStartingParam param) {
        standaloneFeatureRegistry.onSystemServerStarting(param);
    }

    private static boolean shouldHandlePackage(String packageName) {
        return SystemUiCapabilities.isHandledPackageName(packageName);
    }
}
