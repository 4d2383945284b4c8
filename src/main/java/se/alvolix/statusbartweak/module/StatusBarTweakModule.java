/*
 * This is the Xposed module entry point. It wraps a ModuleCoordinator and forwards lifecycle
 * callbacks to it unless a failsafe file exists on the device. The no-argument constructor waits
 * for the framework to call onModuleLoaded. The two-argument constructor tries to attach the
 * framework reflectively and handles the load at once. A flag lets module-load handling run at
 * most once per instance, whichever path gets there first. Every callback checks the failsafe file
 * again, so creating the file stops the package-ready and system-server callbacks that come after
 * it.
 */
package se.alvolix.statusbartweak.module;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.io.File;
import java.lang.reflect.Method;

public final class StatusBarTweakModule extends XposedModule {
    /**
     * Only whether this file exists is checked; its content is never read.
     */
    private static final String FAILSAFE_PATH = "/data/local/tmp/disable_statusbar_fix";

    private final ModuleCoordinator moduleCoordinator;
    /**
     * The flag is set before the failsafe check, so a load skipped by the failsafe is not retried
     * on this instance after the file is removed.
     */
    private boolean moduleLoadedHandled;

    public StatusBarTweakModule() {
        // This module itself is the XposedInterface, so the runtime context's log calls go through
        // it.
        this.moduleCoordinator = new ModuleCoordinator(this);
    }

    public StatusBarTweakModule(XposedInterface xi, XposedModuleInterface.ModuleLoadedParam param) {
        this.moduleCoordinator = new ModuleCoordinator(this);
        attachFrameworkIfAvailable(xi);
        handleModuleLoaded(param);
    }

    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        handleModuleLoaded(param);
    }

    private void handleModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        if (moduleLoadedHandled) {
            return;
        }
        moduleLoadedHandled = true;
        if (new File(FAILSAFE_PATH).exists()) {
            return;
        }
        moduleCoordinator.onModuleLoaded(param);
    }

    private void attachFrameworkIfAvailable(XposedInterface xi) {
        if (xi == null) {
            return;
        }
        try {
            // getMethod finds public methods only, inherited ones included. If lookup or
            // invocation fails, the constructor carries on with module-load handling anyway.
            Method attachFramework = getClass().getMethod("attachFramework", XposedInterface.class);
            attachFramework.invoke(this, xi);
        } catch (Throwable ignored) {
            // attachFramework may be absent; the failure is ignored.
        }
    }

    @Override
    public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        if (new File(FAILSAFE_PATH).exists()) {
            return;
        }

        moduleCoordinator.onPackageReady(param);
    }

    @Override
    public void onSystemServerStarting(XposedModuleInterface.SystemServerStartingParam param) {
        if (new File(FAILSAFE_PATH).exists()) {
            return;
        }
        moduleCoordinator.onSystemServerStarting(param);
    }
}
