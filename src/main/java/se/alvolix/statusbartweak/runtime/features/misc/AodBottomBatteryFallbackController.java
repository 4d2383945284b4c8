/*
 * Shows the battery percentage in SystemUI's own doze indication text while the device is
 * unplugged and the batteryAodUnpluggedPercent setting is on. Hooks on setBottomArea and
 * setIsDozing record the current manager and bottom doze area. The onRefreshBatteryInfo hook
 * reuses that pair. All three end in updateFallback, except setIsDozing(false), which clears
 * directly. updateFallback either writes the text into the native indication TextView, hides
 * competing views and queues short retries, or restores what it changed. Original text and
 * visibility live in view tags, so restoring is exact and repeated applies keep the first saved
 * state.
 */
package se.alvolix.statusbartweak.runtime.features.misc;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.github.libxposed.api.XposedInterface;

import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Set;

import se.alvolix.statusbartweak.runtime.features.RuntimeContext;
import se.alvolix.statusbartweak.runtime.hooks.ReflectionSupport;
import se.alvolix.statusbartweak.runtime.hooks.XposedHookSupport;
import se.alvolix.statusbartweak.runtime.settings.RuntimeSettingsCache;

/**
 * Owns the fallback logic that injects the percentage into SystemUI's native
 * doze indication text slot.
 */
final class AodBottomBatteryFallbackController {
	/**
	 * Tag key holding {original text, original visibility} of the indication TextView while it
	 * shows the percentage.
	 */
	private static final int OVERRIDE_TAG_KEY = 0x7f0b0a01;
	/**
	 * Tag key holding a view's visibility from before its first override; the tag being present
	 * means the view is currently overridden.
	 */
	private static final int VISIBILITY_TAG_KEY = 0x7f0b0a02;
	/**
	 * After each apply the text is written again at 96, 224 and 480 ms, so a later write by
	 * SystemUI within that window is overwritten again.
	 */
	private static final long[] INDICATION_RETRY_DELAYS_MS = {96L, 224L, 480L};

	private final RuntimeContext runtimeContext;
	/**
	 * Retry runnables that are posted and not yet run or cancelled; the runnables remove
	 * themselves, and cancelRetries empties the set.
	 */
	private final Set<Runnable> pendingRetries = new HashSet<>();
	/**
	 * Last manager and doze area seen by the setBottomArea or setIsDozing hooks; the battery hook
	 * and retries act only while these are set and still match.
	 */
	private Object currentManager;
	private FrameLayout currentHost;

	AodBottomBatteryFallbackController(RuntimeContext runtimeContext) {
		this.runtimeContext = runtimeContext;
	}

	void install(ClassLoader classLoader) {
		hookSetBottomArea(classLoader);
		hookDozing(classLoader);
		hookBatteryRefresh(classLoader);
	}

	private void hookSetBottomArea(ClassLoader classLoader) {
		Class<?> callbackClass = ReflectionSupport.findClassIfExists(
				"com.android.systemui.doze.PluginAODManager$6", classLoader);
		if (callbackClass == null) {
			return;
		}

		XposedHookSupport.hookAllMethods(runtimeContext.getFramework(), callbackClass, "setBottomArea", chain -> {
			Object result = chain.proceed();
			View childView = null;
			// True exactly when there is at least one argument; the result type does not change
			// it.
			if ((!chain.getArgs().isEmpty() || result instanceof View) && !chain.getArgs().isEmpty()) {
				Object arg0 = chain.getArg(0);
				if (arg0 instanceof View) {
					childView = (View) arg0;
				}
			}

			// The callback is an inner class, so the manager is read from its enclosing-instance
			// field.
			currentManager = resolveManager(chain.getThisObject());
			currentHost = resolveBottomDozeAreaFromManager(currentManager);
			updateFallback(currentHost, childView);
			return result;
		});
	}

	private void hookDozing(ClassLoader classLoader) {
		Class<?> managerClass = ReflectionSupport.findClassIfExists(
				"com.android.systemui.doze.PluginAODManager", classLoader);
		if (managerClass == null) {
			return;
		}

		XposedHookSupport.hookAllMethods(runtimeContext.getFramework(), managerClass, "setIsDozing", chain -> {
			Object result = chain.proceed();
			currentManager = chain.getThisObject();
			currentHost = resolveBottomDozeAreaFromManager(currentManager);

			// A missing or non-Boolean first argument counts as not dozing, which restores the
			// native views.
			boolean dozing = false;
			if (chain.getArgs().size() > 0 && chain.getArg(0) instanceof Boolean
					&& (Boolean) chain.getArg(0)) {
				dozing = true;
			}

			View childView = null;
			// The doze area's first child is passed on, the same view resolvePluginRoot falls back
			// to.
			if (currentHost != null && currentHost.getChildCount() > 0) {
				childView = currentHost.getChildAt(0);
			}
			if (!dozing) {
				clearAll(currentHost, childView);
				return result;
			}

			updateFallback(currentHost, childView);
			return result;
		});
	}

	private void hookBatteryRefresh(ClassLoader classLoader) {
		Class<?> callbackClass = ReflectionSupport.findClassIfExists(
				"com.android.systemui.statusbar.KeyguardSecIndicationController$SecKeyguardCallback",
				classLoader);
		if (callbackClass == null) {
			return;
		}

		XposedHookSupport.hookAllMethods(runtimeContext.getFramework(), callbackClass, "onRefreshBatteryInfo",
				chain -> {
					Object result = chain.proceed();
					// Battery updates only refresh an area already captured by the other hooks;
					// before any such call nothing happens.
					if (currentManager != null && currentHost != null) {
						View childView = currentHost.getChildCount() > 0 ? currentHost.getChildAt(0) : null;
						updateFallback(currentHost, childView);
					}
					return result;
				});
	}

	/**
	 * No area does nothing; no eligible battery state or empty text restores; a reachable native
	 * indication TextView gets the text; anything else restores. Before applying, earlier
	 * overrides are restored and pending retries cancelled, so the saved originals are SystemUI's
	 * own values and only one set of retries is queued.
	 */
	private void updateFallback(FrameLayout bottomArea, View childView) {
		if (bottomArea == null) {
			return;
		}

		BatteryStatusAccess.BatteryState state = resolveVisibleBatteryState(bottomArea);
		if (state == null) {
			clearAll(bottomArea, childView);
			return;
		}

		CharSequence batteryText = buildBatteryPercentageText(state);
		if (batteryText == null || batteryText.length() == 0) {
			clearAll(bottomArea, childView);
			return;
		}

		if (canApplyIndicationOnlyFallback(bottomArea, childView)) {
			clearIndicationOnlyFallback(childView, bottomArea);
			cancelRetries(bottomArea);
			applyIndicationOnlyFallback(bottomArea, childView, batteryText.toString());
			scheduleIndicationOnlyRetries(bottomArea, childView, batteryText.toString());
			return;
		}

		clearAll(bottomArea, childView);
	}

	private void clearAll(FrameLayout bottomArea, View childView) {
		cancelRetries(bottomArea);
		clearIndicationOnlyFallback(childView, bottomArea);
	}

	private BatteryStatusAccess.BatteryState resolveVisibleBatteryState(View view) {
		if (view == null) {
			return null;
		}
		// Null means hide: the setting is off, the state is unknown, or the device is plugged in
		// or reported charged.
		if (!RuntimeSettingsCache.get(view.getContext()).batteryAodUnpluggedPercent) {
			return null;
		}
		BatteryStatusAccess.BatteryState batteryState = BatteryStatusAccess.getCurrentBatteryState(view.getContext());
		if (batteryState == null || batteryState.plugged() || batteryState.charged()) {
			return null;
		}
		return batteryState;
	}

	private CharSequence buildBatteryPercentageText(BatteryStatusAccess.BatteryState batteryState) {
		if (batteryState == null || batteryState.level() < 0) {
			return null;
		}
		// Uses the default locale's percent format, e.g. level 57 becomes 0.57 and prints "57%" in
		// English; a negative level means unknown and yields null.
		return NumberFormat.getPercentInstance().format(batteryState.level() / 100.0);
	}

	/**
	 * Only field d of the native host must resolve to a TextView; the other views are optional and
	 * are null-checked when applied.
	 */
	private boolean canApplyIndicationOnlyFallback(FrameLayout bottomArea, View childView) {
		View pluginRoot = resolvePluginRoot(childView, bottomArea);
		Object chargingComponent = getChargingComponent(pluginRoot);
		return resolveNativeTextView(chargingComponent, "d") != null;
	}

	/**
	 * Follows the plugin root's field p to the charging component, its field c to the native host
	 * view, and fields on that host to the views it changes. Both callers ignore the return value.
	 */
	private boolean applyIndicationOnlyFallback(FrameLayout bottomArea,
												View childView,
												String text) {
		View pluginRoot = resolvePluginRoot(childView, bottomArea);
		Object chargingComponent = getChargingComponent(pluginRoot);
		if (chargingComponent == null) {
			return false;
		}

		TextView nativeIndicationText = resolveNativeTextView(chargingComponent, "d");
		if (nativeIndicationText == null) {
			return false;
		}

		TextView nativeBestEffortText = resolveNativeTextView(chargingComponent, "k");
		ViewGroup nativeBatteryContainer = resolveNativeBatteryContainer(chargingComponent);
		View nativeAodRoot = resolveNativeHostView(chargingComponent);
		View nativeBottomIndicationRoot = getObjectFieldAs(nativeAodRoot, "b", View.class);
		View aovfholderContainer = getObjectFieldAs(nativeAodRoot, "l", View.class);

		// The indication text, best-effort text, battery container and holder container have their
		// prior state saved; the ancestor chains forced visible below are not saved and are not
		// restored by clearIndicationOnlyFallback.
		rememberAndApplyText(nativeIndicationText, text);
		rememberAndApplyVisibility(nativeIndicationText, View.VISIBLE);
		rememberAndApplyVisibility(nativeBestEffortText, View.GONE);
		rememberAndApplyVisibility(nativeBatteryContainer, View.GONE);
		rememberAndApplyVisibility(aovfholderContainer, View.GONE);
		forceViewChainVisible(nativeIndicationText);
		forceViewChainVisible(nativeBottomIndicationRoot);
		forceViewChainVisible(nativeAodRoot);
		return true;
	}

	/**
	 * Touches the same views applyIndicationOnlyFallback saves; views without a saved tag are left
	 * alone, so calling it when nothing was applied changes nothing.
	 */
	private void clearIndicationOnlyFallback(View childView, FrameLayout bottomArea) {
		View pluginRoot = resolvePluginRoot(childView, bottomArea);
		Object chargingComponent = getChargingComponent(pluginRoot);
		if (chargingComponent == null) {
			return;
		}

		restoreRememberedText(resolveNativeTextView(chargingComponent, "d"));
		restoreRememberedVisibility(resolveNativeTextView(chargingComponent, "k"));
		restoreRememberedVisibility(resolveNativeBatteryContainer(chargingComponent));
		restoreRememberedVisibility(getObjectFieldAs(resolveNativeHostView(chargingComponent), "l", View.class));
	}

	private void scheduleIndicationOnlyRetries(FrameLayout bottomArea,
											   View childView,
											   String text) {
		// Each retry keeps the area, child and text of this apply. It stops if the controller has
		// moved to another area or lost its manager, and it clears instead of applying if the
		// battery state has become ineligible.
		for (long delayMs : INDICATION_RETRY_DELAYS_MS) {
			Runnable retry = new Runnable() {
				@Override
				public void run() {
					// Removed first so a later cancelRetries no longer tracks a runnable that has
					// already run.
					pendingRetries.remove(this);
					if (currentManager == null || currentHost != bottomArea) {
						return;
					}
					if (resolveVisibleBatteryState(bottomArea) == null) {
						clearAll(bottomArea, childView);
						return;
					}
					applyIndicationOnlyFallback(bottomArea, childView, text);
				}
			};
			pendingRetries.add(retry);
			bottomArea.postDelayed(retry, delayMs);
		}
	}

	/**
	 * With a null area only the set is emptied; runnables already posted stay queued but return
	 * early because currentHost no longer equals their area.
	 */
	private void cancelRetries(FrameLayout bottomArea) {
		if (bottomArea == null) {
			pendingRetries.clear();
			return;
		}
		for (Runnable pendingRetry : pendingRetries) {
			bottomArea.removeCallbacks(pendingRetry);
		}
		pendingRetries.clear();
	}

	/**
	 * A ViewGroup child is taken as the plugin root; otherwise the doze area's first child is
	 * used.
	 */
	private View resolvePluginRoot(View childView, FrameLayout bottomArea) {
		if (childView instanceof ViewGroup) {
			return childView;
		}
		if (bottomArea != null && bottomArea.getChildCount() > 0) {
			return bottomArea.getChildAt(0);
		}
		return null;
	}

	private Object getChargingComponent(Object pluginRoot) {
		return BatteryStatusAccess.getObjectField(pluginRoot, "p");
	}

	private TextView resolveNativeTextView(Object chargingComponent, String fieldName) {
		return getObjectFieldAs(resolveNativeHostView(chargingComponent), fieldName, TextView.class);
	}

	private ViewGroup resolveNativeBatteryContainer(Object chargingComponent) {
		return getObjectFieldAs(resolveNativeHostView(chargingComponent), "c", ViewGroup.class);
	}

	private View resolveNativeHostView(Object chargingComponent) {
		return getObjectFieldAs(chargingComponent, "c", View.class);
	}

	private void rememberAndApplyText(TextView view, String text) {
		if (view == null) {
			return;
		}
		// The original text and visibility are saved only on the first override, so repeated
		// applies and retries keep the true originals.
		if (!(view.getTag(OVERRIDE_TAG_KEY) instanceof Object[])) {
			view.setTag(OVERRIDE_TAG_KEY, new Object[]{view.getText(), view.getVisibility()});
		}
		view.setText(text);
		view.setVisibility(View.VISIBLE);
	}

	private void restoreRememberedText(TextView view) {
		if (view == null) {
			return;
		}
		Object tag = view.getTag(OVERRIDE_TAG_KEY);
		if (!(tag instanceof Object[])) {
			return;
		}

		Object[] save = (Object[]) tag;
		// A missing or malformed saved entry falls back to empty text and VISIBLE.
		CharSequence originalText = save.length > 0 && save[0] instanceof CharSequence ?
				(CharSequence) save[0] : "";
		view.setText(originalText);
		int visibility = View.VISIBLE;
		if (save.length > 1 && save[1] instanceof Integer) {
			visibility = (Integer) save[1];
		}
		view.setVisibility(visibility);
		// Clearing the tag lets the next apply save fresh originals.
		view.setTag(OVERRIDE_TAG_KEY, null);
	}

	private void rememberAndApplyVisibility(View view, int visibility) {
		if (view == null) {
			return;
		}
		if (!(view.getTag(VISIBILITY_TAG_KEY) instanceof Integer)) {
			view.setTag(VISIBILITY_TAG_KEY, view.getVisibility());
		}
		view.setVisibility(visibility);
	}

	private void restoreRememberedVisibility(View view) {
		if (view == null) {
			return;
		}
		Object tag = view.getTag(VISIBILITY_TAG_KEY);
		if (tag instanceof Integer) {
			view.setVisibility((Integer) tag);
			view.setTag(VISIBILITY_TAG_KEY, null);
		}
	}

	/**
	 * Walks from the view up through every View ancestor, resetting visibility, alpha, translation
	 * and scale. It stops at the first parent that is not a View.
	 */
	private void forceViewChainVisible(View view) {
		for (View current = view; current != null;) {
			current.setVisibility(View.VISIBLE);
			current.setAlpha(1f);
			current.setTranslationX(0f);
			current.setTranslationY(0f);
			current.setScaleX(1f);
			current.setScaleY(1f);
			current.requestLayout();
			current.invalidate();
			ViewParent parent = current.getParent();
			current = parent instanceof View ? (View) parent : null;
		}
	}

	private Object resolveManager(Object callback) {
		return BatteryStatusAccess.getObjectField(callback, "this$0");
	}

	/**
	 * Walks from the manager to the panel controller held in a lazy holder, then to the bottom
	 * area controller and its view, then to that view's lazy delegate field and its value. Any
	 * reflective failure or a result that is not a FrameLayout gives null.
	 */
	private FrameLayout resolveBottomDozeAreaFromManager(Object manager) {
		if (manager == null) {
			return null;
		}
		try {
			Object panelLazy = ReflectionSupport.getFieldValue(manager, "mPanelViewControllerLazy");
			Object panelController = ReflectionSupport.invokeMethod(panelLazy, "get");
			Object bottomAreaController = ReflectionSupport.getFieldValue(
					panelController, "mKeyguardSecBottomAreaViewController");
			Object bottomAreaView = ReflectionSupport.invokeMethod(bottomAreaController, "getView");
			Object bottomDozeArea = ReflectionSupport.getFieldValue(
					bottomAreaView, "bottomDozeArea$delegate");
			Object bottomDozeAreaValue = ReflectionSupport.invokeMethod(bottomDozeArea, "getValue");
			if (bottomDozeAreaValue instanceof FrameLayout) {
				return (FrameLayout) bottomDozeAreaValue;
			}
		} catch (Throwable ignored) {
		}
		return null;
	}

	/**
	 * A value of another type gives null instead of a ClassCastException, so the resolve chains
	 * above can pass results straight into the next lookup.
	 */
	private <T> T getObjectFieldAs(Object object, String fieldName, Class<T> type) {
		Object value = BatteryStatusAccess.getObjectField(object, fieldName);
		return type.isInstance(value) ? type.cast(value) : null;
	}
}
