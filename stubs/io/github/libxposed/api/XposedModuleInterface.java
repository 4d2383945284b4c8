/*
 * Stand-in for the libxposed API's XposedModuleInterface, which no package registry serves: the
 * lifecycle callbacks a module receives and the parameters the project reads from them.
 */
package io.github.libxposed.api;

public interface XposedModuleInterface {
    void onModuleLoaded(ModuleLoadedParam param);

    void onPackageReady(PackageReadyParam param);

    void onSystemServerStarting(SystemServerStartingParam param);

    interface ModuleLoadedParam {
        String getProcessName();
    }

    interface PackageReadyParam {
        String getPackageName();

        ClassLoader getClassLoader();
    }

    interface SystemServerStartingParam {
        ClassLoader getClassLoader();
    }
}
