/*
 * Hooks the clock customisation into SystemUI: each package-ready event that passes the SystemUI
 * check creates a stock-clock controller and a drawer-clock controller if they do not exist yet,
 * then installs both with that package's class loader.
 */
package se.alvolix.statusbartweak.runtime.features.clock;

import io.github.libxposed.api.XposedModuleInterface;

import se.alvolix.statusbartweak.runtime.features.RuntimeContext;
import se.alvolix.statusbartweak.runtime.features.RuntimeFeature;

public final class ClockFeature implements RuntimeFeature {
    /**
     * Created lazily and kept for the feature's lifetime, so repeated ready events reuse the same
     * controller objects while install still runs each time.
     */
    private StockClockController stockClockController;
    private DrawerClockTextController drawerClockTextController;

    // Stable feature name.
    @Override
    public String getName() {
        return "clock";
    }

    // Installs stock-clock and drawer-clock controllers once SystemUI is ready.
    @Override
    public void onPackageReady(
            RuntimeContext context,
            XposedModuleInterface.PackageReadyParam param) {
        if (!RuntimeFeature.isSystemUiPackage(param)) {
            return;
        }
        installController(context, param.getClassLoader());
    }

    // Creates the stock and drawer clock controllers on first use and installs both.
    private void installController(RuntimeContext context, ClassLoader classLoader) {
        if (stockClockController == null) {
            stockClockController = new StockClockController(context);
        }
        stockClockController.install(classLoader);
        if (drawerClockTextController == null) {
            drawerClockTextController = new DrawerClockTextController(context);
        }
        drawerClockTextController.install(classLoader);
    }
}
