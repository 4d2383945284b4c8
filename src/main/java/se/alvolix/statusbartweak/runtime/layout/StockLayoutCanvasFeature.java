/*
 * For the SystemUI package only, this feature, named "stock-layout-canvas", creates a
 * StockLayoutCanvasController on first use and passes it the package's class loader through
 * install.
 */
package se.alvolix.statusbartweak.runtime.layout;

import io.github.libxposed.api.XposedModuleInterface;

import se.alvolix.statusbartweak.runtime.features.RuntimeContext;
import se.alvolix.statusbartweak.runtime.features.RuntimeFeature;

public final class StockLayoutCanvasFeature implements RuntimeFeature {
    private StockLayoutCanvasController systemUiController;

    @Override
    public String getName() {
        return "stock-layout-canvas";
    }

    @Override
    public void onPackageReady(RuntimeContext context, XposedModuleInterface.PackageReadyParam param) {
        if (!RuntimeFeature.isSystemUiPackage(param)) {
            return;
        }
        // The controller is built once per feature instance; later package-ready events reuse it
        // and call install again.
        if (systemUiController == null) {
            systemUiController = new StockLayoutCanvasController(context);
        }
        systemUiController.install(param.getClassLoader());
    }
}
