/*
 * Runtime feature that acts only on the SystemUI package, and only when SystemUiCapabilities
 * reports Samsung status chip hook support. It then creates a single StatusChipHider and asks it
 * to install its hooks with the package's class loader. Later calls reuse that hider, and its
 * hooksInstalled flag turns repeat installs into no-ops.
 */
package se.alvolix.statusbartweak.runtime.features.chips;

import io.github.libxposed.api.XposedModuleInterface;

import se.alvolix.statusbartweak.platform.SystemUiCapabilities;
import se.alvolix.statusbartweak.runtime.features.RuntimeContext;
import se.alvolix.statusbartweak.runtime.features.RuntimeFeature;

public final class StatusChipsFeature implements RuntimeFeature {
    private StatusChipHider statusChipHider;

    @Override
    public String getName() {
        return "status-chips";
    }

    @Override
    public void onPackageReady(RuntimeContext context, XposedModuleInterface.PackageReadyParam param) {
        if (!RuntimeFeature.isSystemUiPackage(param)) {
            return;
        }
        installController(context, param.getClassLoader());
    }

    private void installController(RuntimeContext context, ClassLoader classLoader) {
        if (!SystemUiCapabilities.supportsSamsungStatusChipHooks()) {
            return;
        }
        if (statusChipHider == null) {
            statusChipHider = new StatusChipHider(context);
        }
        statusChipHider.installHooks(classLoader);
    }
}
