package se.alvolix.statusbartweak.runtime.layout;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import se.alvolix.statusbartweak.platform.SystemUiCapabilities;
import se.alvolix.statusbartweak.runtime.features.RuntimeContext;
import se.alvolix.statusbartweak.runtime.mode.NotificationDisplayStyle;
import se.alvolix.statusbartweak.runtime.mode.SceneKey;
import se.alvolix.statusbartweak.runtime.mode.SystemNotificationDisplayStyleDetector;
import se.alvolix.statusbartweak.runtime.render.OwnedIconHostManager;
import se.alvolix.statusbartweak.runtime.render.UnlockedIconSnapshotRenderController;
import se.alvolix.statusbartweak.runtime.settings.RuntimeSettingsCache;

/**
 * Per-root state for stock status bar, lockscreen and AOD roots. Every per-view map and set is
 * weak-keyed, so a detached root or view drops out once collected, with no explicit cleanup
 * needed.
 */
final class StockLayoutCanvasController {

    private final RuntimeContext runtimeContext;
    private final UnlockedIconSnapshotRenderController unlockedIconRenderController;
    private final Map<View, Integer> settingsIdentityByRoot = new WeakHashMap<>();
    private final Map<View, Integer> lockscreenCardsRowFilterSignatures = new WeakHashMap<>();
    private final Set<View> confirmedAodPluginViews =
            Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> pendingUnlockedAppearanceRefreshRoots =
            Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> dirtyUnlockedLayoutRoots =
            Collections.newSetFromMap(new WeakHashMap<>());
    private final Map<View, UnlockedHosts> unlockedHostsByRoot = new WeakHashMap<>();
    private final OwnedIconHostManager ownedIconHostManager = new OwnedIconHostManager();

    private boolean isUnlockedStatusBarRoot(View root) {
        if (root == null) {
            return false;
        }
        String className = root.getClass().getName();
        return className.contains("PhoneStatusBarView")
                || className.contains("KeyguardStatusBarView")
                || className.contains("StatusBarWindowView");
    }

    private boolean isStatusBarLayoutRoot(View root, SceneKey scene) {
        return isUnlockedStatusBarRoot(root)
                || (scene != null
                && scene.isLockscreen()
                && isNotificationShadeWindowRoot(root)
                && SystemUiCapabilities.supportsLockscreenShadeWindowRoot());
    }

    @FunctionalInterface
    private interface ViewVisitor {
        void visit(View view);
    }

    private record UnlockedHosts(
            ViewGroup clockHost,
            ViewGroup carrierHost,
            ViewGroup chipHost,
            ViewGroup statusHost,
            ViewGroup notificationHost
    ) {
    }

    /**
     * Returns the five owned hosts for a root, or null when the root is not a layout root for this
     * scene. A cached set is reused only while all five are still direct children of the root.
     * Otherwise every host is ensured again, and the cache is rebuilt.
     */
    private UnlockedHosts updateUnlockedOwnedHosts(View root, SceneKey scene) {
        if (!isStatusBarLayoutRoot(root, scene)
                && !(scene != null && scene.isAod() && isAodLayoutRoot(root, scene))) {
            return null;
        }
        // Reached only for a qualifying root whose scene is none of unlocked, lockscreen or AOD,
        // or is null. All cached state keyed by this root is dropped, so a later return to a
        // supported scene starts from scratch.
        if (scene == null || (!scene.isUnlocked() && !scene.isLockscreen() && !scene.isAod())) {
            // Scene no longer uses owned hosts: drop them and all per-root state.
            unlockedIconRenderController.clearAll();
            ownedIconHostManager.removeOwnedHosts(root);
            unlockedHostsByRoot.remove(root);
            pendingUnlockedAppearanceRefreshRoots.remove(root);
            dirtyUnlockedLayoutRoots.remove(root);
            settingsIdentityByRoot.remove(root);
            lockscreenCardsRowFilterSignatures.remove(root);
            clearUnlockedClockRefreshState(root);
            return null;
        }

        UnlockedHosts existing = unlockedHostsByRoot.get(root);
        if (areUnlockedHostsAttached(root, existing)) {
            return existing;
        }

        FrameLayout statusHost = ownedIconHostManager.ensureUnlockedStatusHost(root);
        FrameLayout notificationHost = ownedIconHostManager.ensureUnlockedNotificationHost(root);
        FrameLayout clockHost = ownedIconHostManager.ensureUnlockedClockHost(root);
        FrameLayout carrierHost = ownedIconHostManager.ensureUnlockedCarrierHost(root);
        FrameLayout chipHost = ownedIconHostManager.ensureUnlockedChipHost(root);
        if (statusHost instanceof ViewGroup
                && notificationHost instanceof ViewGroup
                && clockHost instanceof ViewGroup
                && carrierHost instanceof ViewGroup
                && chipHost instanceof ViewGroup) {
            UnlockedHosts hosts = new UnlockedHosts(
                    (ViewGroup) clockHost,
                    (ViewGroup) carrierHost,
                    (ViewGroup) chipHost,
                    (ViewGroup) statusHost,
                    (ViewGroup) notificationHost
            );
            unlockedHostsByRoot.put(root, hosts);
            return hosts;
        }

        // Drops a stale cache entry so the next call retries host creation instead of reusing
        // detached hosts.
        unlockedHostsByRoot.remove(root);
        return null;
    }

    /**
     * Any single host detached or reparented counts as not attached. This forces a full re-ensure
     * of all five hosts.
     */
    private boolean areUnlockedHostsAttached(View root, UnlockedHosts hosts) {
        return hosts != null
                && hosts.clockHost().getParent() == root
                && hosts.carrierHost().getParent() == root
                && hosts.chipHost().getParent() == root
                && hosts.statusHost().getParent() == root
                && hosts.notificationHost().getParent() == root;
    }

    /**
     * Without a status bar state from SystemUI, the scene is inferred here from keyguard and power
     * state. Locked and non-interactive, or an AOD-named root, means AOD. Locked alone means
     * lockscreen. Anything else means unlocked.
     */
    private void updateActiveScene(View root, Context context) {
        if (root == null) {
            return;
        }
        if (!runtimeContext.getModeStateRepository().hasSystemUiStatusBarState()) {
            NotificationDisplayStyle displayStyle =
                    SystemNotificationDisplayStyleDetector.read(context);
            boolean keyguardLocked = isKeyguardLocked(context);
            boolean interactive = isInteractive(context);
            if (isAodRoot(root) || (keyguardLocked && !interactive)) {
                runtimeContext.getModeStateRepository().setAod(displayStyle);
            } else if (keyguardLocked) {
                runtimeContext.getModeStateRepository().setLockscreen(displayStyle);
            } else {
                runtimeContext.getModeStateRepository().setUnlocked();
            }
            return;
        }
        // Once SystemUI reports state, only the notification shade root may override it, and only
        // while locked and not going away. This keeps an unlock in progress from being pulled back
        // to lockscreen or AOD.
        if (!isNotificationShadeWindowRoot(root)
                || !isKeyguardLocked(context)
                || runtimeContext.getModeStateRepository().isKeyguardGoingAway()) {
            return;
        }
        NotificationDisplayStyle displayStyle =
                SystemNotificationDisplayStyleDetector.read(context);
        if (isInteractive(context)) {
            runtimeContext.getModeStateRepository().setLockscreen(displayStyle);
        } else {
            runtimeContext.getModeStateRepository().setAod(displayStyle);
        }
    }

    /**
     * Matches "aod" anywhere in the class name, case-insensitively, so any class whose name
     * contains those letters counts.
     */
    private boolean isAodRoot(View root) {
        return root != null && root.getClass().getName()
                .toLowerCase(Locale.ROOT)
                .contains("aod");
    }

    private boolean isAodLayoutRoot(View root) {
        return isAodLayoutRoot(root, null);
    }

    private boolean isAodLayoutRoot(View root, SceneKey scene) {
        return isAodRoot(root)
                || hasConfirmedAodPluginDescendant(root)
                || isExperimentalAodStatusBarRoot(root, scene);
    }

    /**
     * A plain status bar root counts as an AOD root only in an AOD scene and when the
     * settings-gated capability allows it.
     */
    private boolean isExperimentalAodStatusBarRoot(View root, SceneKey scene) {
        return root != null
                && scene != null
                && scene.isAod()
                && isUnlockedStatusBarRoot(root)
                && SystemUiCapabilities.supportsExperimentalGenericAodStatusbarRoot(
                RuntimeSettingsCache.get(root.getContext()));
    }

    /**
     * Only plugin views still attached to a window count. Stale entries in the weak set are
     * skipped rather than removed.
     */
    private boolean hasConfirmedAodPluginDescendant(View root) {
        if (root == null || confirmedAodPluginViews.isEmpty()) {
            return false;
        }
        for (View aodView : confirmedAodPluginViews) {
            if (aodView != null
                    && aodView.isAttachedToWindow()
                    && isDescendantOf(aodView, root)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects ImageViews that have a drawable, either passed directly or held in an Iterable
     * argument. Iterables are searched one level deep only.
     */
    private ArrayList<ImageView> imageViewsFromArgs(List<Object> args) {
        ArrayList<ImageView> out = new ArrayList<>();
        if (args == null) {
            return out;
        }
        for (Object arg : args) {
            // An argument that is both an ImageView and an Iterable is checked both ways, so it
            // could be added twice.
            if (arg instanceof ImageView && ((ImageView) arg).getDrawable() != null) {
                out.add((ImageView) arg);
            }
            if (arg instanceof Iterable<?>) {
                for (Object item : (Iterable<?>) arg) {
                    if (item instanceof ImageView && ((ImageView) item).getDrawable() != null) {
                        out.add((ImageView) item);
                    }
                }
            }
        }
        return out;
    }

    private View castView(Object value) {
        return value instanceof View ? (View) value : null;
    }

    private Object firstArg(List<Object> args) {
        return args == null || args.isEmpty() ? null : args.get(0);
    }

    /**
     * A null context, or no KeyguardManager, is treated as unlocked.
     */
    private boolean isKeyguardLocked(Context context) {
        if (context == null) {
            return false;
        }
        KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
        return keyguardManager != null && keyguardManager.isKeyguardLocked();
    }

    /**
     * A null context, or no PowerManager, is treated as interactive. Combined with the unlocked
     * default, a missing service leans toward the unlocked scene.
     */
    private boolean isInteractive(Context context) {
        if (context == null) {
            return true;
        }
        PowerManager powerManager = context.getSystemService(PowerManager.class);
        return powerManager == null || powerManager.isInteractive();
    }

    /**
     * True only on the main looper, and only if the view's handler, when it has one, runs on that
     * same looper. A view not yet attached, with no handler, passes on the main thread.
     */
    private boolean isViewThread(View view) {
        Looper current = Looper.myLooper();
        if (current == null || current != Looper.getMainLooper()) {
            return false;
        }
        if (view != null && view.getHandler() != null) {
            Looper viewLooper = view.getHandler().getLooper();
            return viewLooper == null || viewLooper == current;
        }
        return true;
    }

    /**
     * Layout is gated on the clockEnabled setting.
     */
    private boolean isLayoutEnabled(Context context) {
        return RuntimeSettingsCache.get(context).clockEnabled;
    }

    @FunctionalInterface
    private interface NotifCollectionAccessor {
        Object get(Object collection);
    }

    /**
     * Any reflective failure yields null instead of propagating.
     */
    private record FieldNotifCollectionAccessor(Field field)
            implements NotifCollectionAccessor {
        @Override
        public Object get(Object collection) {
            try {
                return field.get(collection);
            } catch (Throwable ignored) {
                return null;
            }
        }
    }

    private record MethodNotifCollectionAccessor(Method method)
            implements NotifCollectionAccessor {
        @Override
        public Object get(Object collection) {
            try {
                return method.invoke(collection);
            } catch (Throwable ignored) {
                return null;
            }
        }
    }

    private record DrawableFingerprintCache(
            Drawable drawable,
            IconFingerprint fingerprint
    ) {
    }

    /**
     * A fingerprint is a boolean mask plus a count of filled cells. Masks of different length, or
     * a missing mask, are never comparable and give MAX_VALUE.
     */
    private record IconFingerprint(String packageName, boolean[] mask, int filled) {
        /**
         * This is a Hamming distance: the number of positions where the two masks differ.
         */
        int distance(IconFingerprint other) {
            if (other == null || other.mask == null || mask == null || other.mask.length != mask.length) {
                return Integer.MAX_VALUE;
            }
            int distance = 0;
            for (int i = 0; i < mask.length; i++) {
                if (mask[i] != other.mask[i]) {
                    distance++;
                }
            }
            return distance;
        }

        int maxAcceptableDistance() {
            // The tolerance is a quarter of the filled count, but never below 18. For example,
            // filled 40 gives 10, so 18 is used; filled 200 gives 50.
            return Math.max(18, Math.max(1, filled) / 4);
        }
    }

    private record AodSourceGeometry(
            int left,
            int top,
            int width,
            int height
    ) {
    }

    private record AodLayoutBounds(
            int left,
            int top,
            int right,
            int bottom
    ) {
    }

    private record RootGeometry(int width, int height, int rotation) {
    }

    /**
     * Holds the visibility and alpha a view had before being hidden.
     */
    private static final class HiddenViewState {
        final int visibility;
        final float alpha;

        HiddenViewState(int visibility, float alpha) {
            this.visibility = visibility;
            this.alpha = alpha;
        }
    }
}
