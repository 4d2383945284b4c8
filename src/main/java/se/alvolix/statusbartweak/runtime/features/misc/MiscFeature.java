/*
 * Runtime feature "misc": inside the SystemUI package, and only when the Samsung AOD capability
 * check passes, it installs three controllers' hooks into the package's class loader. Controllers
 * are created lazily and reused, but install runs again on every qualifying onPackageReady call.
 */
package se.alvolix.statusbartweak.runtime.features.misc;

import io.github.libxposed.api.XposedModuleInterface;

import se.alvolix.statusbartweak.platform.SystemUiCapabilities;
import se.alvolix.statusbartweak.runtime.features.RuntimeContext;
import se.alvolix.statusbartweak.runtime.features.RuntimeFeature;

public final class MiscFeature implements RuntimeFeature {
    private AodCallVisibilityController aodCallVisibilityController;
    private BatteryIndicationController batteryIndicationController;
    private AodBottomBatteryFallbackController aodBottomBatteryFallbackController;

    @Override
    public String getName() {
        return "misc";
    }

    @Override
    public void onPackageReady(RuntimeContext runtimeContext, XposedModuleInterface.PackageReadyParam param) {
        if (!RuntimeFeature.isSystemUiPackage(param)) {
            return;
        }
        installControllers(runtimeContext, param.getClassLoader());
    }

    /**
     * The capability check comes first, so on unsupported builds no controller is ever
     * constructed.
     */
    private void installControllers(RuntimeContext runtimeContext, ClassLoader classLoader) {
        if (!SystemUiCapabilities.supportsSamsungAodMiscControllers()) {
            return;
        }

        // The null checks keep one instance per controller across repeated calls;
        // BatteryIndicationController still re-reads its event constants on each install.
        if (aodCallVisibilityController == null) {
            aodCallVisibilityController = new AodCallVisibilityController(runtimeContext);
        }
        if (batteryIndicationController == null) {
            batteryIndicationController = new BatteryIndicationController(runtimeContext);
        }
        if (aodBottomBatteryFallbackController == null) {
            aodBottomBatteryFallbackController = new AodBottomBatteryFallbackController(runtimeContext);
        }

        aodCallVisibilityController.install(classLoader);
        batteryIndicationController.install(classLoader);
        aodBottomBatteryFallbackController.install(classLoader);
    }
}
