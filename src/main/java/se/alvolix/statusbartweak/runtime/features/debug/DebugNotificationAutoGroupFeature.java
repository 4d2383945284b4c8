/*
 * Runtime feature that, when the system server starts, lazily creates one
 * DebugNotificationAutoGroupController and has it install its notification hooks with the system
 * server's class loader.
 */
package se.alvolix.statusbartweak.runtime.features.debug;

import io.github.libxposed.api.XposedModuleInterface;

import se.alvolix.statusbartweak.runtime.features.RuntimeContext;
import se.alvolix.statusbartweak.runtime.features.RuntimeFeature;

/**
 * Keeps system autogrouping away from the module's own notifications.
 */
public final class DebugNotificationAutoGroupFeature implements RuntimeFeature {
	private DebugNotificationAutoGroupController controller;

	@Override
	public String getName() {
		return "debug-notification-autogroup";
	}

	@Override
	public void onSystemServerStarting(RuntimeContext runtimeContext,
									   XposedModuleInterface.SystemServerStartingParam param) {
		// The controller is reused so its hooksInstalled flag stops the same methods being hooked
		// twice.
		if (controller == null) {
			controller = new DebugNotificationAutoGroupController(runtimeContext);
		}
		controller.install(param.getClassLoader());
	}
}
