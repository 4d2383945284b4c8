/*
 * Runtime feature that acts only when the ready package is SystemUI, creating a single
 * BatteryBarController on first use and handing it that package's class loader to install into;
 * every other package is ignored.
 */
package se.alvolix.statusbartweak.runtime.features.battery;

import io.github.libxposed.api.XposedModuleInterface;

import se.alvolix.statusbartweak.runtime.features.RuntimeContext;
import se.alvolix.statusbartweak.runtime.features.RuntimeFeature;

public final class BatteryBarFeature implements RuntimeFeature {
    private BatteryBarController controller;

    @Override
    public String getName() {
        return "battery-bar";
    }

    @Override
    public void onPackageReady(RuntimeContext context, XposedModuleInterface.PackageReadyParam param) {
        if (!RuntimeFeature.isSystemUiPackage(param)) {
            return;
        }
        installController(context, param.getClassLoader());
    }

    private void installController(RuntimeContext context, ClassLoader classLoader) {
        if (controller == null) {
            controller = new BatteryBarController(context);
        }
        // install is called on every SystemUI package-ready event, and the same controller is
        // reused across calls.
        controller.install(classLoader);
    }
}
