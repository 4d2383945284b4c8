/*
 * Draws a battery-level bar on the phone and keyguard status bar views by hooking their lifecycle,
 * their transform setters and the command queue that reports system bar state. Hooks and
 * broadcasts funnel into applyBatteryBar, which picks a scenario, checks the settings, resolves a
 * color and then either keeps a child BatteryBarView inside the root or, for fullscreen scenarios,
 * a separate OverlayBatteryBar window sized to the root. Battery level, plug state and the last
 * reported system bar flags are fields shared by every root, so one broadcast or callback
 * refreshes all tracked roots. BatteryBarView turns that state into either a flat rectangle or a
 * stroked segment of a path that follows the screen's rounded top corners. All per-root
 * bookkeeping lives in weak-keyed maps and is cleared when a root detaches.
 */
package se.alvolix.statusbartweak.runtime.features.battery;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.BatteryManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.RoundedCorner;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.github.libxposed.api.XposedInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import se.alvolix.statusbartweak.runtime.ViewIdNames;
import se.alvolix.statusbartweak.runtime.features.RuntimeContext;
import se.alvolix.statusbartweak.runtime.hooks.ReflectionSupport;
import se.alvolix.statusbartweak.runtime.hooks.XposedHookSupport;
import se.alvolix.statusbartweak.runtime.mode.SceneKey;
import se.alvolix.statusbartweak.runtime.settings.BroadcastReceiverSupport;
import se.alvolix.statusbartweak.runtime.settings.RuntimeSettingsCache;
import se.alvolix.statusbartweak.shell.settings.BatteryBarGeometry;
import se.alvolix.statusbartweak.shell.settings.BatteryBarStyle;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

/**
 * Holds state for every tracked status bar root at once. install must run with the SystemUI class
 * loader before any bar appears, since roots are discovered only through the hooks it installs.
 */
final class BatteryBarController {
    /**
     * Classes missing from the loader are skipped one by one, so a build that has only one of them
     * still gets bars on that one. The two kinds are later told apart by a substring match on the
     * runtime class name.
     */
    private static final String[] ROOT_CLASSES = {
            "com.android.systemui.statusbar.phone.PhoneStatusBarView",
            "com.android.systemui.statusbar.phone.KeyguardStatusBarView"
    };
    /**
     * Same bit value (8) as APPEARANCE_LIGHT_STATUS_BARS; it is tested against the appearance
     * flags taken from onSystemBarAttributesChanged.
     */
    private static final int APPEARANCE_LIGHT_STATUS_BARS = 1 << 3;

    private final RuntimeContext runtimeContext;
    /**
     * Membership gates the View-wide setter hooks, the layout listener and every posted or delayed
     * refresh, so removing a root here stops all further work on it.
     */
    private final Set<View> roots = Collections.newSetFromMap(new WeakHashMap<>());
    private final Map<View, BatteryBarView> batteryBarViews = new WeakHashMap<>();
    private final Map<View, OverlayBatteryBar> overlayBatteryBars = new WeakHashMap<>();
    private final Map<View, View.OnLayoutChangeListener> rootLayoutListeners = new WeakHashMap<>();
    /**
     * Roots with a delayed overlay retry already queued; the set stops a second retry from being
     * posted while one is pending.
     */
    private final Set<View> pendingOverlayRetries = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Last signature applied to the embedded bar, compared in applyBatteryBar to skip rebuilding
     * when nothing that affects drawing changed.
     */
    private final Map<View, RenderSignature> lastSignatures = new WeakHashMap<>();
    /**
     * Kept apart from lastSignatures because the overlay path only resizes its window when its own
     * signature changes.
     */
    private final Map<View, RenderSignature> lastOverlaySignatures = new WeakHashMap<>();
    /**
     * Hash of the root's visibility, alpha, position and size from the last setter call, used to
     * ignore setter calls that change none of these.
     */
    private final Map<View, Integer> lastRootTransformSignatures = new WeakHashMap<>();

    /**
     * Set only at the end of install, so an early return on a null class loader leaves a later
     * call free to install.
     */
    private boolean hooksInstalled;
    private boolean receiverRegistered;
    /**
     * -1 stands for an unknown level until the first battery broadcast; resolveFraction turns any
     * negative level into an empty bar.
     */
    private int batteryLevel = -1;
    private boolean plugged;
    private int systemBarAppearance;
    private int systemBarBehavior;
    /**
     * Starts with the status bar type requested visible, so isFullscreenSystemBarState reads false
     * until the first attribute callback arrives.
     */
    private int systemBarRequestedVisibleTypes = WindowInsets.Type.statusBars();
    private String systemBarPackageName = "";
    /**
     * Set by showTransient and cleared by abortTransient or by the hide hook;
     * shouldRenderVisibleFullscreenBar needs it to draw the normal bar over a fullscreen app.
     */
    private boolean statusBarTransientShown;

    BatteryBarController(RuntimeContext runtimeContext) {
        this.runtimeContext = runtimeContext;
    }

    /**
     * Installs the per-class lifecycle hooks first, then the View-wide transform hooks and the
     * command queue listeners, and finally a scene listener that posts a refresh of every root
     * whenever the mode scene changes.
     */
    public void install(ClassLoader classLoader) {
        if (hooksInstalled || classLoader == null) {
            return;
        }

        for (String className : ROOT_CLASSES) {
            installHooksForClass(classLoader, className);
        }
        installRootTransformHooks();
        installSystemBarAttributeListener(classLoader);
        installTransientBarListener(classLoader);
        runtimeContext.getModeStateRepository().addSceneListener((previous, current) -> postRefreshAllRoots());
        hooksInstalled = true;
    }

    /**
     * Each hook calls proceed before acting, so the original method has already run and the view's
     * size and attach state are current when the bar is applied. Repeated lifecycle calls are
     * harmless: the root set, the listener map and the receiver flag each ignore a second add.
     */
    private void installHooksForClass(ClassLoader classLoader, String className) {
        Class<?> viewClass = ReflectionSupport.findClassIfExists(className, classLoader);
        if (viewClass == null) {
            return;
        }

        XposedInterface framework = runtimeContext.getFramework();
        // At construction the root has no size yet, so applyBatteryBar only removes; the visible
        // bar comes from later layout, inset or attach callbacks.
        XposedHookSupport.hookAllConstructors(framework, viewClass, chain -> {
            Object result = chain.proceed();
            if (chain.getThisObject() instanceof View rootView) {
                trackAndApplyRoot(rootView);
            }
            return result;
        });
        XposedHookSupport.hookAllMethodsIfExists(framework, viewClass, "onFinishInflate", chain -> {
            Object result = chain.proceed();
            if (chain.getThisObject() instanceof View rootView) {
                trackAndApplyRoot(rootView);
            }
            return result;
        });
        XposedHookSupport.hookAllMethodsIfExists(framework, viewClass, "onAttachedToWindow", chain -> {
            Object result = chain.proceed();
            if (chain.getThisObject() instanceof View rootView) {
                trackAndApplyRoot(rootView);
            }
            return result;
        });
        // Detaching drops the layout listener and both bar kinds, including the overlay window,
        // which otherwise would stay on screen after its root left.
        XposedHookSupport.hookAllMethodsIfExists(framework, viewClass, "onDetachedFromWindow", chain -> {
            Object result = chain.proceed();
            if (chain.getThisObject() instanceof View rootView) {
                untrackRoot(rootView);
            }
            return result;
        });
        // Inset changes can bring new rounded corner radii, which the curved path reads from the
        // root's window insets, so the bar is rebuilt here.
        XposedHookSupport.hookAllMethodsIfExists(framework, viewClass, "onApplyWindowInsets", chain -> {
            Object result = chain.proceed();
            if (chain.getThisObject() instanceof View rootView) {
                applyBatteryBar(rootView);
            }
            return result;
        });
    }

    /**
     * These hooks sit on View itself, so every view in the process passes through them; the
     * roots.contains check keeps the added work to tracked roots only.
     */
    private void installRootTransformHooks() {
        XposedInterface framework = runtimeContext.getFramework();
        XposedHookSupport.hookAllMethodsIfExists(framework, View.class, "setTranslationY", chain -> {
            Object result = chain.proceed();
            if (chain.getThisObject() instanceof View rootView && roots.contains(rootView)) {
                applyBatteryBarAfterRootTransform(rootView);
            }
            return result;
        });
        XposedHookSupport.hookAllMethodsIfExists(framework, View.class, "setAlpha", chain -> {
            Object receiver = chain.getThisObject();
            // Arguments may be missing or empty; alpha is used only when the first argument is a
            // boxed Float.
            Object alphaValue = chain.getArgs() == null || chain.getArgs().isEmpty()
                    ? null
                    : chain.getArgs().get(0);
            // Keep the phone status bar from fading out while a Samsung battery status chip is shown.
            if (receiver instanceof View rootView
                    && alphaValue instanceof Float alpha
                    && roots.contains(rootView)
                    && shouldBlockChargingChipRootAlpha(rootView, alpha)) {
                // Returning without proceed skips the original setAlpha, so the root keeps its
                // current alpha and no transform refresh follows for that call.
                return null;
            }
            Object result = chain.proceed();
            if (receiver instanceof View rootView && roots.contains(rootView)) {
                applyBatteryBarAfterRootTransform(rootView);
            }
            return result;
        });
        XposedHookSupport.hookAllMethodsIfExists(framework, View.class, "setVisibility", chain -> {
            Object result = chain.proceed();
            if (chain.getThisObject() instanceof View rootView && roots.contains(rootView)) {
                applyBatteryBarAfterRootTransform(rootView);
            }
            return result;
        });
    }

    /**
     * put stores the new hash and returns the previous one, so a setter called again with the same
     * values, such as setAlpha(1f) twice, does nothing the second time. A keyguard root that is no
     * longer shown loses its bar at once instead of going through the full apply pipeline.
     */
    private void applyBatteryBarAfterRootTransform(View rootView) {
        int signature = rootTransformSignature(rootView);
        Integer lastSignature = lastRootTransformSignatures.put(rootView, signature);
        if (lastSignature != null && lastSignature == signature) {
            return;
        }
        if (isHiddenKeyguardRoot(rootView)) {
            removeBatteryBarView(rootView);
            return;
        }
        applyBatteryBar(rootView);
    }

    /**
     * Only the default display's attributes are kept; updateSystemBarState reads the arguments by
     * position.
     */
    private void installSystemBarAttributeListener(ClassLoader classLoader) {
        Class<?> commandQueueClass = ReflectionSupport.findClassIfExists(
                "com.android.systemui.statusbar.CommandQueue",
                classLoader);
        if (commandQueueClass == null) {
            return;
        }

        XposedHookSupport.hookAllMethodsIfExists(runtimeContext.getFramework(), commandQueueClass,
                "onSystemBarAttributesChanged",
                chain -> {
                    Object result = chain.proceed();
                    updateSystemBarState(chain.getArgs());
                    return result;
                });
    }

    /**
     * showTransient marks the status bar as shown and abortTransient as hidden, each only when
     * updateTransientBarState finds the status bar among the affected types. The hide hook is
     * installed even when the command queue class is missing.
     */
    private void installTransientBarListener(ClassLoader classLoader) {
        Class<?> commandQueueClass = ReflectionSupport.findClassIfExists(
                "com.android.systemui.statusbar.CommandQueue",
                classLoader);
        if (commandQueueClass != null) {
            XposedHookSupport.hookAllMethodsIfExists(runtimeContext.getFramework(), commandQueueClass, "showTransient",
                    chain -> {
                        Object result = chain.proceed();
                        updateTransientBarState(chain.getArgs(), true);
                        return result;
                    });
            XposedHookSupport.hookAllMethodsIfExists(runtimeContext.getFramework(), commandQueueClass, "abortTransient",
                    chain -> {
                        Object result = chain.proceed();
                        updateTransientBarState(chain.getArgs(), false);
                        return result;
                    });
        }

        installStatusBarAutoHideElementListener(classLoader);
    }

    /**
     * Hooks hide on that inner class by its generated name; if the class is absent the transient
     * flag is cleared only through abortTransient.
     */
    private void installStatusBarAutoHideElementListener(ClassLoader classLoader) {
        Class<?> autoHideElementClass = ReflectionSupport.findClassIfExists(
                "com.android.systemui.statusbar.phone.CentralSurfacesImpl$5",
                classLoader);
        if (autoHideElementClass == null) {
            return;
        }

        XposedHookSupport.hookAllMethodsIfExists(runtimeContext.getFramework(), autoHideElementClass, "hide",
                chain -> {
                    Object result = chain.proceed();
                    updateStatusBarTransientShown(false);
                    return result;
                });
    }

    /**
     * Safe to call many times for one root: adding to the set, registering the receiver and adding
     * the listener each happen once, and only applyBatteryBar repeats.
     */
    private void trackAndApplyRoot(View rootView) {
        roots.add(rootView);
        registerReceiverIfNeeded(rootView.getContext());
        ensureRootLayoutListener(rootView);
        applyBatteryBar(rootView);
    }

    /**
     * Removes the listener before dropping the root so no later layout pass reaches
     * applyBatteryBar, then clears the retry and transform bookkeeping and both bars.
     */
    private void untrackRoot(View rootView) {
        View.OnLayoutChangeListener listener = rootLayoutListeners.remove(rootView);
        if (listener != null) {
            rootView.removeOnLayoutChangeListener(listener);
        }
        roots.remove(rootView);
        pendingOverlayRetries.remove(rootView);
        lastRootTransformSignatures.remove(rootView);
        removeBatteryBarView(rootView);
    }

    /**
     * Standard 17/31 hash over visibility, alpha, y, translationY, width and height; floats enter
     * as their bit patterns, so any change in their value changes the input. A null root hashes to
     * 0.
     */
    private int rootTransformSignature(View rootView) {
        if (rootView == null) {
            return 0;
        }

        int result = 17;
        result = 31 * result + rootView.getVisibility();
        result = 31 * result + Float.floatToIntBits(rootView.getAlpha());
        result = 31 * result + Float.floatToIntBits(rootView.getY());
        result = 31 * result + Float.floatToIntBits(rootView.getTranslationY());
        result = 31 * result + rootView.getWidth();
        result = 31 * result + rootView.getHeight();
        return result;
    }

    /**
     * Registers once per controller, on the first root with a context. The filter holds the
     * battery action and the settings action; any action other than the battery one clears the
     * settings cache before the refresh, so applyBatteryBar rereads settings.
     */
    private void registerReceiverIfNeeded(Context context) {
        if (context == null || receiverRegistered) {
            return;
        }

        Intent sticky = BroadcastReceiverSupport.registerExportedOnApplicationContext(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    updateBatteryState(intent);
                } else {
                    // The cache is cleared first so the refresh reads the new values and not the
                    // stale copy.
                    RuntimeSettingsCache.invalidate();
                }
                if (Intent.ACTION_BATTERY_CHANGED.equals(action)
                        || "se.alvolix.statusbartweak.action.SETTINGS_CHANGED".equals(action)) {
                    refreshAllRoots();
                }
            }
        }, BroadcastReceiverSupport.filter(Intent.ACTION_BATTERY_CHANGED,
                "se.alvolix.statusbartweak.action.SETTINGS_CHANGED"));
        // The flag is set before the sticky intent is read; the caller, trackAndApplyRoot, applies
        // the bar right after, so the initial level is drawn without a separate refresh here.
        receiverRegistered = true;
        if (sticky != null) {
            updateBatteryState(sticky);
        }
    }

    /**
     * Converts level and scale to a percent, e.g. level 45 with scale 50 gives round(90.0) = 90. A
     * missing level or a zero scale leaves the previous percent in place, while plugged is
     * recomputed on every intent from the plug extra and the charging or full status.
     */
    private void updateBatteryState(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        if (level >= 0 && scale > 0) {
            batteryLevel = Math.round(level * 100f / scale);
        }
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
                || status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /**
     * Iterates a copy because applyBatteryBar can remove bars and roots may change while the loop
     * runs.
     */
    private void refreshAllRoots() {
        for (View rootView : new ArrayList<>(roots)) {
            applyBatteryBar(rootView);
        }
    }

    /**
     * One listener per root, tracked in rootLayoutListeners so untrackRoot can remove it. Only
     * size changes trigger a rebuild; moves without a size change are left to the transform hooks.
     */
    private void ensureRootLayoutListener(View rootView) {
        if (rootLayoutListeners.containsKey(rootView)) {
            return;
        }

        View.OnLayoutChangeListener listener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                boolean sizeChanged = right - left != oldRight - oldLeft
                        || bottom - top != oldBottom - oldTop;
                if (sizeChanged && roots.contains(rootView) && rootView.isAttachedToWindow()) {
                    applyBatteryBar(rootView);
                }
            }
        };
        rootView.addOnLayoutChangeListener(listener);
        rootLayoutListeners.put(rootView, listener);
    }

    /**
     * Checks run in order: a root that is not a ViewGroup, a hidden keyguard root or a root with
     * no size loses both bars. Then the scenario is chosen, the settings for it are checked and
     * the color is resolved before shouldRenderOnRoot decides. Fullscreen scenarios go to the
     * overlay window and drop the embedded view; all others drop the overlay and use the embedded
     * view.
     */
    private void applyBatteryBar(View rootView) {
        if (!(rootView instanceof ViewGroup rootGroup)) {
            removeBatteryBarView(rootView);
            return;
        }
        if (isHiddenKeyguardRoot(rootView)) {
            removeBatteryBarView(rootView);
            return;
        }

        Context context = rootView.getContext();
        SbtSettings settings = RuntimeSettingsCache.get(context);
        // A zero size is the normal state right after construction, before the first layout.
        if (rootView.getWidth() <= 0 || rootView.getHeight() <= 0) {
            removeBatteryBarView(rootView);
            return;
        }

        BatteryBarGeometry.Scenario scenario = scenarioForRoot(rootView);
        // A fullscreen scenario on a root that is not a locked phone root switches to the normal
        // or transparent scenario when the status bar is swiped in, still visible and requested
        // hidden, so the bar is drawn inside the root rather than in the overlay.
        if (isFullscreenScenario(scenario) && !isLockedPhoneStatusBarRoot(rootView) && shouldRenderVisibleFullscreenBar(rootView)) {
            scenario = visibleStatusBarScenarioForRoot(rootView);
        }
        if (!isBatteryBarEnabled(settings, scenario)) {
            removeBatteryBarView(rootView);
            return;
        }

        int color = resolveBarColor(rootView, settings);
        if (!shouldRenderOnRoot(rootView)) {
            removeBatteryBarView(rootView);
            return;
        }
        BatteryBarGeometry geometry = BatteryBarGeometry.resolve(settings, scenario);
        if (isFullscreenScenario(scenario)) {
            removeEmbeddedBatteryBarView(rootView);
            applyOverlayBatteryBar(rootView, settings, geometry, scenario, color);
            return;
        }

        removeOverlayBatteryBar(rootView);
        // If the signature matches and the view is still this root's child, only bringToFront
        // runs, since other children may have been added above the bar since the last build.
        RenderSignature signature = RenderSignature.of(rootView, scenario, batteryLevel, plugged, color, geometry, settings);
        BatteryBarView view = batteryBarViews.get(rootView);
        if (!signature.equals(lastSignatures.get(rootView)) || view == null || view.getParent() != rootGroup) {
            applyEmbeddedBatteryBar(rootGroup, settings, geometry, scenario, color);
            return;
        }

        view.bringToFront();
    }

    /**
     * Builds or reuses the child view, lays it out at the root's size, hands it the state to
     * compute its shape, raises it and records the signature that the next applyBatteryBar
     * compares against.
     */
    private void applyEmbeddedBatteryBar(ViewGroup rootGroup,
                                         SbtSettings settings,
                                         BatteryBarGeometry geometry,
                                         BatteryBarGeometry.Scenario scenario,
                                         int color) {
        BatteryBarView view = ensureBatteryBarView(rootGroup);
        // The explicit layout runs before update so buildDrawRect reads the view's own size rather
        // than falling back to the host's.
        layoutBatteryBarView(rootGroup, view);
        view.update(rootGroup, rootGroup, settings, geometry, batteryLevel, plugged, color);
        view.bringToFront();
        view.invalidate();
        lastSignatures.put(rootGroup, RenderSignature.of(rootGroup, scenario, batteryLevel, plugged, color, geometry, settings));
    }

    /**
     * The overlay is created lazily per root and sized to the root. If attaching fails, a retry is
     * scheduled and the overlay is discarded, so the next attempt starts from a fresh window. The
     * view's state is updated on every call, while the window is resized only when the signature
     * differs from the last overlay signature.
     */
    private void applyOverlayBatteryBar(View rootView,
                                        SbtSettings settings,
                                        BatteryBarGeometry geometry,
                                        BatteryBarGeometry.Scenario scenario,
                                        int color) {
        RenderSignature signature = RenderSignature.of(rootView, scenario, batteryLevel, plugged, color, geometry, settings);
        OverlayBatteryBar overlay = overlayBatteryBars.get(rootView);
        if (overlay == null) {
            overlay = new OverlayBatteryBar(rootView.getContext());
            overlayBatteryBars.put(rootView, overlay);
        }
        OverlayBounds bounds = fullscreenOverlayBounds(rootView);
        if (!overlay.ensureAttached(bounds.width(), bounds.height())) {
            scheduleOverlayRetry(rootView);
            removeOverlayBatteryBar(rootView);
            return;
        }
        pendingOverlayRetries.remove(rootView);

        overlay.view.update(overlay.host, rootView, settings, geometry, batteryLevel, plugged, color);
        if (!signature.equals(lastOverlaySignatures.get(rootView))) {
            overlay.updateLayout(bounds.width(), bounds.height());
            lastOverlaySignatures.put(rootView, signature);
        }
        overlay.view.invalidate();
    }

    /**
     * add returns false when a retry is already pending, which caps it at one per root. After 250
     * ms the root is applied again only if it is still tracked and attached.
     */
    private void scheduleOverlayRetry(View rootView) {
        if (rootView == null || !rootView.isAttachedToWindow() || !pendingOverlayRetries.add(rootView)) {
            return;
        }

        rootView.postDelayed(() -> {
            pendingOverlayRetries.remove(rootView);
            if (roots.contains(rootView) && rootView.isAttachedToWindow()) {
                applyBatteryBar(rootView);
            }
        }, 250);
    }

    /**
     * The view is created once per root and kept in batteryBarViews. It is set not clickable and
     * not focusable.
     */
    private BatteryBarView ensureBatteryBarView(ViewGroup rootGroup) {
        BatteryBarView view = batteryBarViews.get(rootGroup);
        if (view == null) {
            view = new BatteryBarView(rootGroup.getContext());
            view.setClickable(false);
            view.setFocusable(false);
            view.setFocusableInTouchMode(false);
            batteryBarViews.put(rootGroup, view);
        }

        ensureAttached(rootGroup, view);
        return view;
    }

    /**
     * When the view is already this root's child, only layout params that are not match-parent in
     * both directions are replaced. Otherwise it is detached from any old parent first, since
     * addView on a view that still has a parent throws.
     */
    private void ensureAttached(ViewGroup rootGroup, BatteryBarView view) {
        if (view.getParent() == rootGroup) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null && params.width == ViewGroup.LayoutParams.MATCH_PARENT
                    && params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                return;
            }
            view.setLayoutParams(createLayoutParams(rootGroup));
            return;
        }

        removeFromParent(view);
        rootGroup.addView(view, createLayoutParams(rootGroup));
        layoutBatteryBarView(rootGroup, view);
    }

    private void layoutBatteryBarView(ViewGroup rootGroup, BatteryBarView view) {
        int width = rootGroup.getWidth();
        int height = rootGroup.getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }

        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        view.measure(widthSpec, heightSpec);
        view.layout(0, 0, width, height);
    }

    /**
     * FrameLayout roots get FrameLayout params; any other ViewGroup gets the base params type,
     * both filling the root.
     */
    private ViewGroup.LayoutParams createLayoutParams(ViewGroup rootGroup) {
        if (rootGroup instanceof FrameLayout) {
            return new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Keyguard roots are always LOCKSCREEN. A phone root counts as LOCKSCREEN only on a lockscreen
     * scene with the keyguard locked, its surface on screen and the status bar requested visible.
     * A phone root is fullscreen when the scene is unlocked or it is a locked fullscreen root, and
     * its surface is hidden or the status bar is requested hidden. The rest split into transparent
     * and unlocked, each in landscape or portrait.
     */
    private BatteryBarGeometry.Scenario scenarioForRoot(View rootView) {
        if (isKeyguardRoot(rootView)) {
            return BatteryBarGeometry.Scenario.LOCKSCREEN;
        }

        SceneKey scene = runtimeContext.getModeStateRepository().getActiveScene();
        if (isPhoneRoot(rootView)
                && scene != null
                && scene.isLockscreen()
                && isKeyguardLocked(rootView.getContext())
                && !isStatusBarSurfaceHidden(rootView)
                && !isFullscreenSystemBarState()) {
            return BatteryBarGeometry.Scenario.LOCKSCREEN;
        }

        boolean fullscreen = isPhoneRoot(rootView)
                && (isUnlockedScene() || isLockedPhoneFullscreenRoot(rootView))
                && (isStatusBarSurfaceHidden(rootView) || isFullscreenSystemBarState());
        // Orientation is taken from window bounds only for the fullscreen case; see
        // isLandscapeForRoot.
        boolean landscape = isLandscapeForRoot(rootView, fullscreen);
        if (fullscreen) {
            return landscape
                    ? BatteryBarGeometry.Scenario.FULLSCREEN_LANDSCAPE
                    : BatteryBarGeometry.Scenario.FULLSCREEN_PORTRAIT;
        }

        if (isPhoneRoot(rootView) && isUnlockedScene() && isTransparentStatusBarActive()) {
            return landscape
                    ? BatteryBarGeometry.Scenario.TRANSPARENT_LANDSCAPE
                    : BatteryBarGeometry.Scenario.TRANSPARENT_PORTRAIT;
        }
        return landscape
                ? BatteryBarGeometry.Scenario.UNLOCKED_LANDSCAPE
                : BatteryBarGeometry.Scenario.UNLOCKED_PORTRAIT;
    }

    /**
     * The two unlocked scenarios follow the main toggle; every other scenario reads its own entry,
     * and a missing entry counts as enabled. Null settings or a null scenario disable the bar.
     */
    private boolean isBatteryBarEnabled(SbtSettings settings, BatteryBarGeometry.Scenario scenario) {
        if (settings == null || scenario == null) {
            return false;
        }
        if (scenario == BatteryBarGeometry.Scenario.UNLOCKED_PORTRAIT
                || scenario == BatteryBarGeometry.Scenario.UNLOCKED_LANDSCAPE) {
            return settings.batteryBarEnabled;
        }
        Boolean scenarioEnabled = settings.batteryBarScenarioEnabled.get(scenario.id);
        return scenarioEnabled == null || scenarioEnabled;
    }

    /**
     * Same choice as the last two branches of scenarioForRoot, with orientation measured from
     * window bounds while the status bar is requested hidden.
     */
    private BatteryBarGeometry.Scenario visibleStatusBarScenarioForRoot(View rootView) {
        boolean landscape = isLandscapeForRoot(rootView, isFullscreenSystemBarState());
        if (isPhoneRoot(rootView) && isUnlockedScene() && isTransparentStatusBarActive()) {
            return landscape
                    ? BatteryBarGeometry.Scenario.TRANSPARENT_LANDSCAPE
                    : BatteryBarGeometry.Scenario.TRANSPARENT_PORTRAIT;
        }
        return landscape
                ? BatteryBarGeometry.Scenario.UNLOCKED_LANDSCAPE
                : BatteryBarGeometry.Scenario.UNLOCKED_PORTRAIT;
    }

    private boolean isFullscreenScenario(BatteryBarGeometry.Scenario scenario) {
        return scenario == BatteryBarGeometry.Scenario.FULLSCREEN_PORTRAIT
                || scenario == BatteryBarGeometry.Scenario.FULLSCREEN_LANDSCAPE;
    }

    /**
     * A keyguard root draws only while the scene is null or not unlocked. A phone root in a scene
     * that is not unlocked draws only when the keyguard is locked and it is either fullscreen or
     * showing its surface with the status bar requested visible. Every other case draws.
     */
    private boolean shouldRenderOnRoot(View rootView) {
        SceneKey scene = runtimeContext.getModeStateRepository().getActiveScene();
        if (isKeyguardRoot(rootView)) {
            return scene == null || !scene.isUnlocked();
        }
        if (isPhoneRoot(rootView) && scene != null && !scene.isUnlocked()) {
            if (isLockedPhoneStatusBarRoot(rootView)) {
                return isLockedPhoneFullscreenRoot(rootView)
                        || (!isStatusBarSurfaceHidden(rootView) && !isFullscreenSystemBarState());
            }
            return false;
        }
        return true;
    }

    /**
     * Any fade below 0.99, e.g. 0.5 or 0, is blocked, but only on a phone root in an unlocked
     * scene with the status bar requested visible and the chip present somewhere in the window.
     */
    private boolean shouldBlockChargingChipRootAlpha(View rootView, float alpha) {
        return alpha < 0.99f
                && isPhoneRoot(rootView)
                && isUnlockedScene()
                && !isFullscreenSystemBarState()
                && hasSamsungBatteryStatusChip(rootView);
    }

    /**
     * A missing scene counts as unlocked, so roots still render before the repository reports one.
     */
    private boolean isUnlockedScene() {
        SceneKey scene = runtimeContext.getModeStateRepository().getActiveScene();
        return scene == null || scene.isUnlocked();
    }

    /**
     * Matches by substring, so any class whose name contains the text counts; the keyguard class
     * name does not contain this text, so the two checks do not overlap.
     */
    private boolean isPhoneRoot(View rootView) {
        return rootView != null && rootView.getClass().getName().contains("PhoneStatusBarView");
    }

    private boolean isKeyguardRoot(View rootView) {
        return rootView != null && rootView.getClass().getName().contains("KeyguardStatusBarView");
    }

    private boolean isLockedPhoneStatusBarRoot(View rootView) {
        return isPhoneRoot(rootView) && isKeyguardLocked(rootView.getContext());
    }

    private boolean isLockedPhoneFullscreenRoot(View rootView) {
        return isLockedPhoneStatusBarRoot(rootView)
                && (isStatusBarSurfaceHidden(rootView) || isFullscreenSystemBarState());
    }

    /**
     * A null context or a missing KeyguardManager counts as unlocked.
     */
    private boolean isKeyguardLocked(Context context) {
        if (context == null) {
            return false;
        }
        KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
        return keyguardManager != null && keyguardManager.isKeyguardLocked();
    }

    /**
     * isShown is false when the view or any ancestor is not visible or when it is not attached to
     * a window.
     */
    private boolean isHiddenKeyguardRoot(View rootView) {
        return isKeyguardRoot(rootView) && !rootView.isShown();
    }

    /**
     * For fullscreen, the current window bounds decide, e.g. 2400x1080 gives landscape. Empty or
     * square bounds, and non-fullscreen cases, fall back to the configuration orientation.
     */
    private boolean isLandscapeForRoot(View rootView, boolean fullscreenScenario) {
        if (rootView == null) {
            return false;
        }

        if (fullscreenScenario) {
            Rect windowBounds = currentWindowBounds(rootView.getContext());
            if (windowBounds.width() > 0 && windowBounds.height() > 0 && windowBounds.width() != windowBounds.height()) {
                return windowBounds.width() > windowBounds.height();
            }
        }

        return rootView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * True when the APPEARANCE_LIGHT_STATUS_BARS bit is set in the last appearance reported for
     * the default display.
     */
    private boolean isTransparentStatusBarActive() {
        return (systemBarAppearance & APPEARANCE_LIGHT_STATUS_BARS) != 0;
    }

    /**
     * Fullscreen means the last reported requested visible types lack the status bar type; before
     * any report the default keeps this false.
     */
    private boolean isFullscreenSystemBarState() {
        return (systemBarRequestedVisibleTypes & WindowInsets.Type.statusBars()) == 0;
    }

    /**
     * All three must hold: the status bar requested hidden, a transient show recorded and the
     * root's insets showing the status bar.
     */
    private boolean shouldRenderVisibleFullscreenBar(View rootView) {
        return rootView != null
                && isFullscreenSystemBarState()
                && statusBarTransientShown
                && isStatusBarWindowVisible(rootView);
    }

    /**
     * Missing insets count as visible, so a root without insets does not block the visible
     * scenario.
     */
    private boolean isStatusBarWindowVisible(View rootView) {
        WindowInsets insets = rootView.getRootWindowInsets();
        return insets == null || insets.isVisible(WindowInsets.Type.statusBars());
    }

    /**
     * Only calls whose first argument is an Integer equal to 0 and whose type list includes the
     * status bar change the flag; any other call is ignored.
     */
    private void updateTransientBarState(List<Object> args, boolean statusBarTransientShown) {
        Integer types = args == null || args.isEmpty() ? null : asInteger(args.get(0));
        boolean affectsStatusBar = transientArgsIncludeStatusBars(args);
        if (types != null && types == 0 && affectsStatusBar) {
            updateStatusBarTransientShown(statusBarTransientShown);
        }
    }

    /**
     * Refreshes only on an actual change, so repeated hides or shows post nothing.
     */
    private void updateStatusBarTransientShown(boolean shown) {
        if (statusBarTransientShown == shown) {
            return;
        }
        statusBarTransientShown = shown;
        postRefreshAllRoots();
    }

    /**
     * A missing or non-int[] second argument is treated as affecting the status bar. Otherwise any
     * entry sharing a bit with the status bar type counts, e.g. an array holding only the
     * navigation bar type returns false.
     */
    private boolean transientArgsIncludeStatusBars(List<Object> args) {
        if (args == null || args.size() < 2 || !(args.get(1) instanceof int[] types)) {
            return true;
        }

        int statusBars = WindowInsets.Type.statusBars();
        for (int type : types) {
            if ((type & statusBars) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The overlay takes the root's current size, not the screen's.
     */
    private OverlayBounds fullscreenOverlayBounds(View rootView) {
        return new OverlayBounds(rootView.getWidth(), rootView.getHeight());
    }

    /**
     * Returns an empty Rect when the context, the WindowManager or the metrics are missing or the
     * call throws; isLandscapeForRoot treats an empty Rect as unknown.
     */
    private static Rect currentWindowBounds(Context context) {
        if (context == null) {
            return new Rect();
        }

        WindowManager windowManager = context.getSystemService(WindowManager.class);
        if (windowManager == null) {
            return new Rect();
        }

        try {
            WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
            return metrics != null ? metrics.getBounds() : new Rect();
        } catch (Throwable t) {
            return new Rect();
        }
    }

    /**
     * Reads display id from argument 0, appearance from 1, behavior from 4, requested visible
     * types from 5 and the package name from 6. Calls for other displays or without an Integer
     * appearance are dropped. changed is computed before the fields are overwritten, and a missing
     * package argument becomes "", which counts as a change when the previous name was not empty.
     */
    private void updateSystemBarState(List<Object> args) {
        if (args == null || args.size() < 2) {
            return;
        }

        Integer displayId = asInteger(args.get(0));
        Integer appearance = asInteger(args.get(1));
        Integer behavior = args.size() > 4 ? asInteger(args.get(4)) : null;
        Integer requestedVisibleTypes = args.size() > 5 ? asInteger(args.get(5)) : null;
        if (displayId == null || displayId != Display.DEFAULT_DISPLAY || appearance == null) {
            return;
        }

        Object packageArg = args.size() > 6 ? args.get(6) : null;
        String packageName = packageArg instanceof String textPackageName ? textPackageName : "";
        boolean changed = systemBarAppearance != appearance
                || (behavior != null && systemBarBehavior != behavior)
                || (requestedVisibleTypes != null && systemBarRequestedVisibleTypes != requestedVisibleTypes)
                || !systemBarPackageName.equals(packageName);
        systemBarAppearance = appearance;
        if (behavior != null) {
            systemBarBehavior = behavior;
        }
        if (requestedVisibleTypes != null) {
            systemBarRequestedVisibleTypes = requestedVisibleTypes;
        }
        systemBarPackageName = packageName;
        if (changed) {
            postRefreshAllRoots();
        }
    }

    /**
     * Posting defers each refresh to the root's message queue, after the current callback returns.
     * Roots that are detached are skipped both when posting and when the posted task runs.
     */
    private void postRefreshAllRoots() {
        for (View rootView : new ArrayList<>(roots)) {
            if (rootView == null || !rootView.isAttachedToWindow()) {
                continue;
            }
            rootView.post(() -> {
                if (roots.contains(rootView) && rootView.isAttachedToWindow()) {
                    applyBatteryBar(rootView);
                }
            });
        }
    }

    /**
     * Hidden means not shown, or the root's rectangle lies wholly off screen. Example: location
     * top 0, translationY -100, height 80 gives top -100 and bottom -20, so bottom <= 0 and the
     * surface counts as hidden.
     */
    private static boolean isStatusBarSurfaceHidden(View rootView) {
        if (rootView == null) {
            return false;
        }

        if (!rootView.isShown()) {
            return true;
        }

        // The location is taken on screen, and translation is then added on top of it.
        int[] location = new int[2];
        rootView.getLocationOnScreen(location);
        float left = location[0] + rootView.getTranslationX();
        float top = location[1] + rootView.getTranslationY();
        float right = left + rootView.getWidth();
        float bottom = top + rootView.getHeight();
        int screenWidth = rootView.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = rootView.getResources().getDisplayMetrics().heightPixels;
        return bottom <= 0 || top >= screenHeight || right <= 0 || left >= screenWidth;
    }

    /**
     * Searches the whole window tree from getRootView, not only the root's own children.
     */
    private boolean hasSamsungBatteryStatusChip(View rootView) {
        if (rootView == null) {
            return false;
        }
        View window = rootView.getRootView();
        return window instanceof ViewGroup group && findSamsungBatteryStatusChip(group) != null;
    }

    /**
     * Depth-first search by class-name substring, returning the first match.
     */
    private View findSamsungBatteryStatusChip(View view) {
        if (view == null) {
            return null;
        }
        if (view.getClass().getName().contains("SamsungBatteryStatusChip")) {
            return view;
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View result = findSamsungBatteryStatusChip(group.getChildAt(i));
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Only boxed Integer values pass; anything else, including null, yields null so callers can
     * skip the argument.
     */
    private static Integer asInteger(Object value) {
        return value instanceof Integer ? (Integer) value : null;
    }

    /**
     * Removes both kinds, since a root can switch between embedded and overlay as scenarios
     * change.
     */
    private void removeBatteryBarView(View rootView) {
        removeEmbeddedBatteryBarView(rootView);
        removeOverlayBatteryBar(rootView);
    }

    /**
     * The signature is dropped even when no view exists, so the next apply always rebuilds.
     */
    private void removeEmbeddedBatteryBarView(View rootView) {
        BatteryBarView view = batteryBarViews.remove(rootView);
        lastSignatures.remove(rootView);
        if (view == null) {
            return;
        }
        removeFromParent(view);
    }

    /**
     * Removing the overlay also drops its signature, so a new overlay gets its layout set on first
     * use.
     */
    private void removeOverlayBatteryBar(View rootView) {
        OverlayBatteryBar overlay = overlayBatteryBars.remove(rootView);
        lastOverlaySignatures.remove(rootView);
        if (overlay != null) {
            overlay.remove();
        }
    }

    /**
     * The clock's text color is passed as both trailing fallback colors to BatteryBarStyle,
     * together with level, plug state, both default colors and the thresholds.
     */
    private int resolveBarColor(View rootView, SbtSettings settings) {
        int clockColor = resolveClockColor(rootView);
        return BatteryBarStyle.resolveColor(
                batteryLevel,
                plugged,
                settings.batteryBarDefaultDischargeColor,
                settings.batteryBarDefaultChargeColor,
                settings.batteryBarThresholds,
                clockColor,
                clockColor);
    }

    /**
     * Uses the first view with the clock id found depth-first; if it is not a TextView or none is
     * found, white is used.
     */
    private int resolveClockColor(View rootView) {
        View clock = findClock(rootView);
        if (clock instanceof TextView textView) {
            return textView.getCurrentTextColor();
        }
        return Color.WHITE;
    }

    /**
     * Pre-order depth-first search, so a matching parent wins over its children and earlier
     * children over later ones.
     */
    private static View findClock(View view) {
        if (matchesClockId(view)) {
            return view;
        }

        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View result = findClock(group.getChildAt(i));
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    private static boolean matchesClockId(View view) {
        return ViewIdNames.hasIdName(view, "clock");
    }

    /**
     * Rounds dp times density, e.g. 3 dp at density 2.75 gives round(8.25) = 8 px.
     */
    private static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A view without a ViewGroup parent is left as is.
     */
    private static void removeFromParent(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup group) {
            group.removeView(view);
        }
    }

    /**
     * Fills its parent and draws the bar shape computed ahead of time in buildDrawRect, which runs
     * on every update and every size change. At most one of drawRect and drawPath is non-empty
     * after a build, and onDraw only paints whichever one is set.
     */
    private static final class BatteryBarView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect drawRect = new Rect();
        private final Path fullCurvePath = new Path();
        private final Path drawPath = new Path();
        private final PathMeasure pathMeasure = new PathMeasure();
        /**
         * host supplies a size when this view has none yet; roundedCornerSource supplies the
         * window insets for the corner radius.
         */
        private ViewGroup host;
        private View roundedCornerSource;
        private SbtSettings settings;
        private BatteryBarGeometry geometry;
        private int batteryLevel = -1;
        private boolean charging;
        /**
         * Zero whenever no curved path was built; set to the thickness in pixels when a segment is
         * drawn.
         */
        private float pathStrokeWidth;

        BatteryBarView(Context context) {
            super(context);
            paint.setStyle(Paint.Style.FILL);
            setWillNotDraw(false);
        }

        /**
         * Stores the state and rebuilds the shape at once. setAlpha after setColor replaces the
         * color's own alpha: 255 while charging, 230 otherwise.
         */
        void update(ViewGroup host,
                    View roundedCornerSource,
                    SbtSettings settings,
                    BatteryBarGeometry geometry,
                    int batteryLevel,
                    boolean charging,
                    int color) {
            this.host = host;
            this.roundedCornerSource = roundedCornerSource;
            this.settings = settings;
            this.geometry = geometry;
            this.batteryLevel = batteryLevel;
            this.charging = charging;
            paint.setColor(color);
            paint.setAlpha(charging ? 255 : 230);
            buildDrawRect();
        }

        /**
         * Clears both shapes first, so any early return leaves an empty bar. Size comes from this
         * view if laid out, else from the host; thickness is at least 1 px and the edge offset at
         * least 0 px.
         */
        private void buildDrawRect() {
            drawRect.setEmpty();
            drawPath.reset();
            pathStrokeWidth = 0f;
            if (host == null || settings == null) {
                return;
            }

            int width = getWidth() > 0 ? getWidth() : host.getWidth();
            int height = getHeight() > 0 ? getHeight() : host.getHeight();
            if (width <= 0 || height <= 0) {
                return;
            }

            BatteryBarGeometry effectiveGeometry = this.geometry != null
                    ? this.geometry
                    : BatteryBarGeometry.global(settings);
            int thicknessPx = Math.max(1, dpToPx(getContext(), effectiveGeometry.thicknessDp));
            int edgeOffsetPx = Math.max(0, dpToPx(getContext(), effectiveGeometry.edgeOffsetDp));
            float fraction = resolveFraction(batteryLevel, settings);
            if (shouldDrawCurvedTop(effectiveGeometry)) {
                buildCurvedPath(width, height, thicknessPx, edgeOffsetPx, fraction, effectiveGeometry.alignment);
                return;
            }

            // The flat bar spans from the edge offset to width minus the offset. Example: width
            // 1080, offset 16 gives availableWidth 1064 and basePx 1048; at fraction 0.5 fillWidth
            // is 524, so left alignment covers 16..540, rtl 540..1064 and center 278..802 around x
            // 540.
            int availableWidth = width - edgeOffsetPx;
            if (availableWidth <= edgeOffsetPx) {
                return;
            }

            // Top edge for any position except bottom; bottom places the bar flush with the lower
            // edge.
            int top = resolveTop(effectiveGeometry, thicknessPx, height);
            int bottom = Math.min(height, top + thicknessPx);
            if (bottom <= top) {
                return;
            }

            int basePx = availableWidth - edgeOffsetPx;
            int fillWidth = Math.round(basePx * fraction);
            if (fillWidth <= 0) {
                return;
            }
            if ("rtl".equals(effectiveGeometry.alignment)) {
                drawRect.set(availableWidth - fillWidth, top, availableWidth, bottom);
            } else if ("center".equals(effectiveGeometry.alignment)) {
                int centerX = (edgeOffsetPx + availableWidth) / 2;
                drawRect.set(centerX - fillWidth / 2, top, centerX - fillWidth / 2 + fillWidth, bottom);
            } else {
                drawRect.set(edgeOffsetPx, top, edgeOffsetPx + fillWidth, bottom);
            }
        }

        /**
         * The curved shape is used for every non-bottom position unless the curved mode is off.
         */
        private boolean shouldDrawCurvedTop(BatteryBarGeometry geometry) {
            return geometry != null
                    && !"bottom".equals(geometry.position)
                    && !"off".equals(geometry.curvedGeometryMode);
        }

        /**
         * Measures the full outline, trims the edge offset from both ends (at most half the
         * length) and fills the fraction of what remains by alignment. Example: length 1200,
         * offset 16 gives start 16 and end 1184; at fraction 0.25 the fill is 292, so left
         * alignment covers 16..308 and rtl 892..1184. getSegment begins the segment with a moveTo.
         */
        private void buildCurvedPath(int width,
                                     int height,
                                     int thicknessPx,
                                     int edgeOffsetPx,
                                     float fraction,
                                     String alignment) {
            if (fraction <= 0f || width <= 0 || height <= 0 || thicknessPx <= 0) {
                return;
            }

            buildFullCurvePath(width, height, thicknessPx);
            pathMeasure.setPath(fullCurvePath, false);
            float length = pathMeasure.getLength();
            if (length <= 0f) {
                return;
            }

            float start = Math.min(Math.max(0f, edgeOffsetPx), length / 2f);
            float end = length - start;
            float available = end - start;
            if (available <= 0f) {
                return;
            }
            float filled = available * fraction;
            if (filled <= 0f) {
                return;
            }
            float clampedFilled = Math.min(available, filled);

            float drawStart;
            float drawEnd;
            if ("rtl".equals(alignment)) {
                drawStart = end - clampedFilled;
                drawEnd = end;
            } else if ("center".equals(alignment)) {
                float center = (start + end) / 2f;
                drawStart = Math.max(start, center - clampedFilled / 2f);
                drawEnd = Math.min(end, center + clampedFilled / 2f);
            } else {
                drawStart = start;
                drawEnd = start + clampedFilled;
            }
            if (drawEnd <= drawStart) {
                return;
            }

            drawPath.reset();
            pathMeasure.getSegment(drawStart, drawEnd, drawPath, true);
            pathStrokeWidth = thicknessPx;
        }

        /**
         * Traces the outline from the bottom-left up, around the top-left arc, along the top,
         * around the top-right arc and down to the bottom-right, inset half a stroke so the stroke
         * stays on screen. The corner radius comes from the display's rounded corners, or the
         * height minus the inset when no insets exist, capped at half the width.
         */
        private void buildFullCurvePath(int width, int height, int thicknessPx) {
            fullCurvePath.reset();
            float inset = thicknessPx / 2f;
            if (width <= thicknessPx) {
                return;
            }

            float xStart = inset;
            float bottomY = Math.max(inset, height - inset);
            float cornerRadius = resolveTopCornerRadius(bottomY - inset + inset);
            float xEnd = width - inset;
            cornerRadius = Math.min(cornerRadius, width / 2f);
            // The stroke is centered on the path, so the arcs sit half a stroke inside the screen corners.
            float cornerInnerRadius = cornerRadius - inset;
            // A zero radius, which resolveTopCornerRadius returns when insets exist but report no
            // rounded corners, leaves no room for an arc, so square corners are used.
            if (cornerInnerRadius <= 0f) {
                buildSharpTopPath(width, inset, bottomY, xStart);
                return;
            }
            // When width is at most twice the radius the two arcs would meet or overlap, so square
            // corners are used.
            float rightArcStartX = width - cornerRadius;
            if (rightArcStartX <= cornerRadius) {
                buildSharpTopPath(width, inset, bottomY, xStart);
                return;
            }

            // Both arc boxes are squares of side 2 × innerRadius, giving circles of radius R -
            // inset centered at (R, R) and (width - R, R).
            float arcBottom = cornerRadius + cornerInnerRadius;
            RectF leftCorner = new RectF(xStart, inset, arcBottom, arcBottom);
            RectF rightCorner = new RectF(rightArcStartX - cornerInnerRadius, inset, xEnd, arcBottom);

            // Example: width 1080, height 80, thickness 6 gives inset 3, bottomY 77; with R 100,
            // inner 97, asin(23/97) is about 13.7°, so the arc starts at 193.7° at about (5.8, 77)
            // and sweeps 76.3° to the top. The right arc mirrors this from 270° to 346.3°.
            float leftStart = leftCornerStartAngle(bottomY, cornerRadius, cornerInnerRadius);
            float startX = cornerX(leftCorner.centerX(), cornerInnerRadius, leftStart);
            float startY = cornerY(leftCorner.centerY(), cornerInnerRadius, leftStart);

            fullCurvePath.moveTo(xStart, bottomY);
            fullCurvePath.lineTo(startX, startY);
            fullCurvePath.arcTo(leftCorner, leftStart, 270f - leftStart);
            fullCurvePath.lineTo(rightArcStartX, inset);
            float rightEnd = rightCornerEndAngle(bottomY, cornerRadius, cornerInnerRadius);
            fullCurvePath.arcTo(rightCorner, 270f, rightEnd - 270f);
            fullCurvePath.lineTo(xEnd, bottomY);
        }

        /**
         * Reads insets from the source view, else from this view. Two positive radii give the
         * smaller, one gives that one, none gives 0; the fallback is used only when no insets are
         * available at all.
         */
        private float resolveTopCornerRadius(float fallback) {
            WindowInsets insets = roundedCornerSource != null ? roundedCornerSource.getRootWindowInsets() : null;
            if (insets == null) {
                insets = getRootWindowInsets();
            }
            if (insets == null) {
                return fallback;
            }

            int top = roundedCornerRadius(insets, RoundedCorner.POSITION_TOP_LEFT);
            int bottom = roundedCornerRadius(insets, RoundedCorner.POSITION_TOP_RIGHT);
            if (top > 0 && bottom > 0) {
                return Math.min(top, bottom);
            }
            if (top > 0 || bottom > 0) {
                return Math.max(top, bottom);
            }
            return 0f;
        }

        /**
         * A position with no rounded corner reports 0; negative radii are raised to 0 before
         * scaling.
         */
        private int roundedCornerRadius(WindowInsets insets, int position) {
            RoundedCorner corner = insets.getRoundedCorner(position);
            if (corner == null) {
                return 0;
            }
            return stableDensityRadius(Math.max(0, corner.getRadius()));
        }

        /**
         * Scales the pixel radius from the current density to the stable device density, e.g. 120
         * px at 480 dpi with a stable 420 dpi gives 105. The result is at least 1; a missing or
         * matching density returns the radius unchanged.
         */
        private int stableDensityRadius(int radius) {
            if (radius <= 0 || getResources() == null) {
                return radius;
            }
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int densityDpi = metrics != null ? metrics.densityDpi : 0;
            int stableDensityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
            if (densityDpi <= 0 || stableDensityDpi <= 0 || densityDpi == stableDensityDpi) {
                return radius;
            }
            return Math.max(1, Math.round(radius * ((float) stableDensityDpi / densityDpi)));
        }

        /**
         * Up the left edge, across the top and down the right edge; width - xStart equals xEnd, so
         * both sides sit half a stroke in.
         */
        private void buildSharpTopPath(int width, float inset, float bottomY, float xStart) {
            fullCurvePath.moveTo(xStart, bottomY);
            fullCurvePath.lineTo(xStart, inset);
            fullCurvePath.lineTo(width - xStart, inset);
            fullCurvePath.lineTo(width - xStart, bottomY);
        }

        /**
         * Screen y grows downward, so angles from 180° to 270° trace the upper-left quarter of a
         * circle and 270° to 360° the upper-right.
         */
        private float cornerX(float centerX, float radius, float angleDegrees) {
            return centerX + radius * (float) Math.cos(Math.toRadians(angleDegrees));
        }

        private float cornerY(float centerY, float radius, float angleDegrees) {
            return centerY + radius * (float) Math.sin(Math.toRadians(angleDegrees));
        }

        /**
         * When the bar is at least as tall as the radius, the arc starts at its leftmost point and
         * the straight line runs up the edge; otherwise the start angle is raised so the arc
         * begins at bottomY.
         */
        private float leftCornerStartAngle(float bottomY, float radius, float innerRadius) {
            if (bottomY >= radius) {
                return 180f;
            }
            return 180f + (float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, (radius - bottomY) / innerRadius))));
        }

        private float rightCornerEndAngle(float bottomY, float radius, float innerRadius) {
            if (bottomY >= radius) {
                return 360f;
            }
            return 360f - (float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, (radius - bottomY) / innerRadius))));
        }

        private int resolveTop(BatteryBarGeometry geometry, int thicknessPx, int height) {
            return geometry != null && "bottom".equals(geometry.position)
                    ? Math.max(0, height - thicknessPx)
                    : 0;
        }

        /**
         * Maps the level linearly between the min and max settings, e.g. min 10, max 90, level 50
         * gives 40/80 = 0.5. With max at or below min the bar is full at or above max and empty
         * below it; a negative level is always empty.
         */
        private float resolveFraction(int level, SbtSettings settings) {
            if (level < 0) {
                return 0f;
            }
            int min = settings.batteryBarMinLevel;
            int max = settings.batteryBarMaxLevel;
            if (max <= min) {
                return level >= max ? 1f : 0f;
            }
            if (level <= min) {
                return 0f;
            }
            if (level >= max) {
                return 1f;
            }
            return (level - min) / (float) (max - min);
        }

        /**
         * The shape depends on the view's size, so it is rebuilt after every size change.
         */
        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            buildDrawRect();
        }

        /**
         * The shared paint switches between fill for the rectangle and stroke for the curved
         * segment on every draw, since both use one Paint.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (!drawRect.isEmpty()) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(drawRect, paint);
            }
            if (!drawPath.isEmpty()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(pathStrokeWidth);
                paint.setStrokeCap(Paint.Cap.SQUARE);
                paint.setStrokeJoin(Paint.Join.ROUND);
                canvas.drawPath(drawPath, paint);
            }
        }
    }

    /**
     * A separate window holding a FrameLayout host with one BatteryBarView, used for fullscreen
     * scenarios. It is attached lazily and remembers its size so unchanged sizes skip the
     * WindowManager call.
     */
    private static final class OverlayBatteryBar {
        private final WindowManager windowManager;
        private final FrameLayout host;
        private final BatteryBarView view;
        private boolean attached;
        private int width;
        private int height;

        /**
         * With a null context windowManager stays null and ensureAttached returns false on every
         * call.
         */
        OverlayBatteryBar(Context context) {
            Context safeContext = context != null ? context : null;
            windowManager = safeContext != null ? safeContext.getSystemService(WindowManager.class) : null;
            host = new FrameLayout(context);
            host.setClickable(false);
            host.setFocusable(false);
            host.setFocusableInTouchMode(false);
            view = new BatteryBarView(context);
            view.setClickable(false);
            view.setFocusable(false);
            view.setFocusableInTouchMode(false);
            host.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        /**
         * Returns true once attached, whether newly added or resized; an addView that throws
         * leaves it detached and returns false so the caller schedules a retry.
         */
        boolean ensureAttached(int width, int height) {
            if (windowManager == null || width <= 0 || height <= 0) {
                return false;
            }

            if (attached) {
                return updateLayout(width, height);
            }

            try {
                windowManager.addView(host, layoutParams(width, height));
                attached = true;
                this.width = width;
                this.height = height;
                layoutHost(width, height);
                return true;
            } catch (Throwable t) {
                attached = false;
                return false;
            }
        }

        /**
         * An unchanged size returns true without calling WindowManager. The host is laid out again
         * after a successful update so the bar view's size follows the window.
         */
        boolean updateLayout(int width, int height) {
            if (!attached || windowManager == null || width <= 0 || height <= 0) {
                return false;
            }
            if (this.width == width && this.height == height) {
                return true;
            }

            this.width = width;
            this.height = height;
            try {
                windowManager.updateViewLayout(host, layoutParams(width, height));
                layoutHost(width, height);
                return true;
            } catch (Throwable t) {
                return false;
            }
        }

        /**
         * attached is cleared on every path, including a failed removal, so the next
         * ensureAttached tries a fresh addView. removeViewImmediate removes the window before
         * returning.
         */
        void remove() {
            if (!attached || windowManager == null) {
                attached = false;
                return;
            }
            try {
                windowManager.removeViewImmediate(host);
            } catch (Throwable t) {
                attached = false;
                return;
            }
            attached = false;
        }

        /**
         * Window type, flags, pixel format and gravity are passed as the raw integers shown; the
         * window sits at offset 0,0, may extend into the display cutout, and carries a title
         * naming it in window listings.
         */
        private WindowManager.LayoutParams layoutParams(int width, int height) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    width,
                    height,
                    2038,
                    525112,
                    -3);
            params.gravity = 0x00800033;
            params.x = 0;
            params.y = 0;
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            params.setTitle("StatusBarTweakBatteryBar");
            return params;
        }

        /**
         * Measures and lays out the host at the window size directly, so the bar view already has
         * its size when update next reads it.
         */
        private void layoutHost(int width, int height) {
            host.measure(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            host.layout(0, 0, width, height);
        }
    }

    /**
     * Record equality compares every field, so a change in size, scenario, level, plug state,
     * color, any geometry value or the level range makes applyBatteryBar rebuild.
     */
    private record RenderSignature(int width,
                                   int height,
                                   BatteryBarGeometry.Scenario scenario,
                                   int batteryLevel,
                                   boolean plugged,
                                   int color,
                                   String position,
                                   String alignment,
                                   int thicknessDp,
                                   int edgeOffsetDp,
                                   String curvedGeometryMode,
                                   int minLevel,
                                   int maxLevel) {
        static RenderSignature of(View view,
                                  BatteryBarGeometry.Scenario scenario,
                                  int batteryLevel,
                                  boolean plugged,
                                  int color,
                                  BatteryBarGeometry geometry,
                                  SbtSettings settings) {
            return new RenderSignature(
                    view.getWidth(),
                    view.getHeight(),
                    scenario,
                    batteryLevel,
                    plugged,
                    color,
                    geometry.position,
                    geometry.alignment,
                    geometry.thicknessDp,
                    geometry.edgeOffsetDp,
                    geometry.curvedGeometryMode,
                    settings.batteryBarMinLevel,
                    settings.batteryBarMaxLevel);
        }
    }

    /**
     * Size for the overlay window, taken from the root's current width and height.
     */
    private record OverlayBounds(int width, int height) {
    }
}
