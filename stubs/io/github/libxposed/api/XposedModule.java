/*
 * Stand-in for the libxposed API's XposedModule, which no package registry serves. A module extends
 * it and is itself the XposedInterface its code hooks and logs through; every call is handed on to
 * the framework attached with attachFramework.
 */
package io.github.libxposed.api;

import java.lang.reflect.Executable;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    private XposedInterface framework;

    public XposedModule() {
    }

    public void attachFramework(XposedInterface framework) {
        this.framework = framework;
    }

    @Override
    public HookBuilder hook(Executable executable) {
        return framework.hook(executable);
    }

    @Override
    public void log(int priority, String tag, String msg) {
        framework.log(priority, tag, msg);
    }

    @Override
    public void log(int priority, String tag, String msg, Throwable tr) {
        framework.log(priority, tag, msg, tr);
    }

    @Override
    public void onModuleLoaded(ModuleLoadedParam param) {
    }

    @Override
    public void onPackageReady(PackageReadyParam param) {
    }

    @Override
    public void onSystemServerStarting(SystemServerStartingParam param) {
    }
}
