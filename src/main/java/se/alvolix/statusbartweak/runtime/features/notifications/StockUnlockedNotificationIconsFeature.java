/*
 * Wires the unlocked notification icon limit into the runtime features: when a package is ready it
 * acts only for SystemUI and passes that package's class loader to the controller.
 */
package se.alvolix.statusbartweak.runtime.features.notifications;

import io.github.libxposed.api.XposedModuleInterface;

import se.alvolix.statusbartweak.runtime.features.RuntimeContext;
import se.alvolix.statusbartweak.runtime.features.RuntimeFeature;

public final class StockUnlockedNotificationIconsFeature implements RuntimeFeature {
    private StockUnlockedNotificationIconsController controller;

    @Override
    public String getName() {
        return "stock-unlocked-notification-icons";
    }

    @Override
    public void onPackageReady(RuntimeContext runtimeContext, XposedModuleInterface.PackageReadyParam param) {
        if (!RuntimeFeature.isSystemUiPackage(param)) {
            return;
        }

        installController(runtimeContext, param.getClassLoader());
    }

    /**
     * The controller is created on first use and then kept, so its install guard and tracked state
     * carry over between package-ready calls and hooks are not added twice.
     */
    private void installController(RuntimeContext runtimeContext, ClassLoader classLoader) {
        if (controller == null) {
            controller = new StockUnlockedNotificationIconsController(runtimeContext);
        }
        controller.install(classLoader);
    }
}
