package se.alvolix.statusbartweak.runtime.layout;
import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import se.alvolix.statusbartweak.runtime.ViewIdNames;
import se.alvolix.statusbartweak.runtime.features.RuntimeContext;
import se.alvolix.statusbartweak.runtime.hooks.ReflectionSupport;
import se.alvolix.statusbartweak.runtime.hooks.XposedHookSupport;
import se.alvolix.statusbartweak.runtime.mode.NotificationDisplayStyle;
import se.alvolix.statusbartweak.runtime.mode.SceneKey;
import se.alvolix.statusbartweak.runtime.render.LockscreenCardsNotificationIconSourceStore;
import se.alvolix.statusbartweak.runtime.render.UnlockedIconSnapshotRenderController;
import se.alvolix.statusbartweak.shell.settings.AppIconRules;

final class StockLayoutCanvasController {
    private final RuntimeContext runtimeContext;
    private final UnlockedIconSnapshotRenderController unlockedIconRenderController;
    private final Map<View, HiddenViewState> hiddenViewStates = new WeakHashMap<>();
    private final Map<String, IconFingerprint> notificationFingerprintByCacheKey = new HashMap<>();
    private final Map<ImageView, DrawableFingerprintCache> viewFingerprintCacheByImageView = new WeakHashMap<>();
    private final Set<View> confirmedAodPluginViews = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> trackedStatusChipSources = Collections.newSetFromMap(new WeakHashMap<>());
    private final Map<View, Integer> statusChipLifecycleLayoutSignatureByView = new WeakHashMap<>();
    private final Map<View, Integer> aodBeforeDrawSignatureByRoot = new WeakHashMap<>();
    private final Set<View> trackedUnlockedStockSurfaces = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> trackedLockedStatusBarIconSurfaces = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<View> dirtyUnlockedLayoutRoots = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<ViewGroup> knownAodNotificationContainers = Collections.newSetFromMap(new WeakHashMap<>());
    private final Map<View, AodSourceGeometry> aodSourceGeometryByView = new WeakHashMap<>();
    private static final Set<String> LAYOUT_OFF_UNLOCKED_ONLY_IDS = Set.of(
        "clock",
        "left_clock_container",
        "notification_icon_area",
        "notification_icon_area_inner",
        "notificationIcons"
    );
    private int aodNotificationSourceGeneration;
    private int aodVisualAlphaGeneration;
    private int ownHiddenViewAlphaWriteDepth;
    private ArrayList<ImageView> latestAodIconImageViews = new ArrayList<>();
    private ArrayList<StatusBarNotification> latestAodNotifications = new ArrayList<>();
    private final Map<ImageView, Drawable> stockPreparedAodIconDrawableByView = new WeakHashMap<>();

    private static final class HiddenViewState {
        final int visibility;
        final float alpha;

        HiddenViewState(int visibility, float alpha) {
            this.visibility = visibility;
            this.alpha = alpha;
        }
    }

    private void hookAodNotificationListenerMethod(Class<?> targetClass, String method) {
        XposedHookSupport.hookAllMethodsIfExists(runtimeContext.getFramework(), targetClass, method, chain -> {
            captureAodNotificationListenerCall(chain.getThisObject(), method, chain.getArgs());
            return chain.proceed();
        });
    }

    /**
     * Captures the latest AOD icon views from the hooked listener call while layout is enabled; an
     * empty view list leaves the previous views and caches untouched.
     */
    private void captureAodNotificationListenerCall(Object self, String method, List<Object> args) {
        if (runtimeContext.getModeStateRepository().isLayoutEnabled()) {
            Object listener = ReflectionSupport.getFieldValue(self, "a");
            Object callback = ReflectionSupport.getFieldValue(listener, "notificationCallback");
            captureAodPackagesFromNotificationCallback(callback);
            ArrayList<ImageView> imageViews = imageViewsFromArgs(args);
            if (!imageViews.isEmpty()) {
                latestAodIconImageViews = imageViews;
                pruneViewFingerprintCache(imageViews);
                // Layout state is checked a second time because the work above may already have
                // changed it.
                if (runtimeContext.getModeStateRepository().isLayoutEnabled()) {
                    updateKnownAodNotificationSources();
                }
            }
        }
    }

    private void updateAodNotificationPackageSources(View view) {
        if (!(view instanceof ViewGroup container)) {
            return;
        }
        SceneKey scene = runtimeContext.getModeStateRepository().getActiveScene();
        if (scene == null || scene.isUnlocked()) {
            return;
        }
        // When layout is off for this context the container is forgotten and its stored sources
        // cleared, so no stale packages or drawables stay behind.
        if (!isLayoutEnabled(container.getContext())) {
            knownAodNotificationContainers.remove(container);
            LockscreenCardsNotificationIconSourceStore.clearAodSources(container);
            return;
        }
        boolean changed = refreshAodNotificationSources(container);
        // The container is remembered even when nothing changed, so later listener calls can
        // refresh it through updateKnownAodNotificationSources.
        knownAodNotificationContainers.add(container);
        if (changed) {
            invalidateAodNotificationRoot(container.getRootView());
        }
    }

    private void updateKnownAodNotificationSources() {
        if (knownAodNotificationContainers.isEmpty()) {
            return;
        }
        SceneKey scene = runtimeContext.getModeStateRepository().getActiveScene();
        if (scene == null || scene.isUnlocked()) {
            return;
        }
        for (ViewGroup container : knownAodNotificationContainers) {
            if (container == null || !container.isAttachedToWindow()) {
                continue;
            }
            if (!isLayoutEnabled(container.getContext())) {
                LockscreenCardsNotificationIconSourceStore.clearAodSources(container);
                continue;
            }
            if (refreshAodNotificationSources(container)) {
                invalidateAodNotificationRoot(container.getRootView());
            }
        }
    }

    private boolean refreshAodNotificationSources(ViewGroup container) {
        ArrayList<String> packages = alignedAodIconPackages(container.getContext());
        // Drawable matching gives nothing when no icon could be paired; only the dot style then
        // falls back to listing packages in notification order, since positions need not line up
        // with icons in the other styles.
        if (packages.isEmpty() && isAodDotScene()) {
            packages = aodNotificationPackages();
        }
        boolean changed = false;
        if (!packages.isEmpty()) {
            changed |= LockscreenCardsNotificationIconSourceStore.putPackages(container, packages);
        }
        changed |= prepareAodNotificationIconSources(container);
        // The three updates are combined with |= rather than ||, so every store update runs even
        // after an earlier one has already reported a change.
        changed |= LockscreenCardsNotificationIconSourceStore.putAodDrawables(
            container,
            latestAodIconImageViews
        );
        return changed;
    }

    private boolean prepareAodNotificationIconSources(ViewGroup container) {
        if (container == null || latestAodIconImageViews.isEmpty()) {
            return false;
        }
        boolean changed = false;
        ArrayList<ImageView> icons = new ArrayList<>(latestAodIconImageViews);
        for (ImageView icon : icons) {
            Drawable drawable = icon == null ? null : icon.getDrawable();
            if (drawable == null) {
                continue;
            }
            Drawable previous = stockPreparedAodIconDrawableByView.get(icon);
            // A view is passed through the container's setChildProperty only once per drawable
            // instance; a new drawable object on the same view triggers it again, an unchanged one
            // is skipped.
            if (previous == drawable) {
                continue;
            }
            changed = true;
            ReflectionSupport.invokeMethod(
                container,
                "setChildProperty",
                new Class<?>[] {View.class},
                icon
            );
            // The drawable is read again after the call, so the recorded value is whatever the
            // view holds once setChildProperty has run.
            stockPreparedAodIconDrawableByView.put(icon, icon.getDrawable());
        }
        return changed;
    }

    private boolean isAodDotScene() {
        SceneKey scene = runtimeContext.getModeStateRepository().getActiveScene();
        return scene != null
            && scene.isAod()
            && scene.notificationDisplayStyle() == NotificationDisplayStyle.DOT;
    }

    private ArrayList<String> aodNotificationPackages() {
        ArrayList<String> packages = new ArrayList<>();
        for (StatusBarNotification statusBarNotification : latestAodNotifications) {
            if (statusBarNotification == null || !AppIconRules.isValidPackageName(statusBarNotification.getPackageName())) {
                continue;
            }
            packages.add(statusBarNotification.getPackageName());
        }
        return packages;
    }

    private ArrayList<String> alignedAodIconPackages(Context context) {
        if (latestAodIconImageViews.isEmpty()) {
            return new ArrayList<>();
        }
        ArrayList<String> drawablePackages = alignAodPackagesByDrawable(context);
        if (!drawablePackages.isEmpty()) {
            return drawablePackages;
        }
        return new ArrayList<>();
    }

    private ArrayList<String> alignAodPackagesByDrawable(Context context) {
        ArrayList<String> aligned = new ArrayList<>();
        if (context == null || latestAodIconImageViews.isEmpty() || latestAodNotifications.isEmpty()) {
            return aligned;
        }

        ArrayList<IconFingerprint> notificationFingerprints = new ArrayList<>();
        for (StatusBarNotification statusBarNotification : latestAodNotifications) {
            IconFingerprint fingerprint = notificationFingerprint(context, statusBarNotification);
            if (fingerprint != null) {
                notificationFingerprints.add(fingerprint);
            }
        }

        int matches = 0;
        for (ImageView imageView : latestAodIconImageViews) {
            IconFingerprint iconFingerprint = viewFingerprint(imageView);
            String bestPackage = null;
            if (iconFingerprint != null) {
                int bestDistance = Integer.MAX_VALUE;
                for (IconFingerprint notificationFingerprint : notificationFingerprints) {
                    int distance = iconFingerprint.distance(notificationFingerprint);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        bestPackage = notificationFingerprint.packageName;
                    }
                }
                // The closest notification is still rejected when it is further away than the
                // view's own tolerance, so an icon with no real counterpart maps to null instead
                // of to whatever happened to be nearest.
                if (bestDistance > iconFingerprint.maxAcceptableDistance()) {
                    bestPackage = null;
                } else {
                    matches++;
                }
            }
            // A null entry is added for every unmatched view, so the result stays index-aligned
            // with latestAodIconImageViews; position i always describes the i-th icon view.
            aligned.add(bestPackage);
        }
        // With zero matches the whole list is discarded, so callers see an empty list and can fall
        // back to the plain notification order instead of a list made only of nulls.
        return matches > 0 ? aligned : new ArrayList<>();
    }

    private IconFingerprint notificationFingerprint(Context hostContext, StatusBarNotification statusBarNotification) {
        if (hostContext == null
            || statusBarNotification == null
            || statusBarNotification.getNotification() == null
            || statusBarNotification.getNotification().getSmallIcon() == null
            || !AppIconRules.isValidPackageName(statusBarNotification.getPackageName())) {
            return null;
        }
        // The key joins notification key, package, id, post time, when and the identity of the
        // small Icon object, so a repost or a replaced Icon gives a new key and a fresh
        // fingerprint.
        String cacheKey = notificationFingerprintCacheKey(statusBarNotification);
        IconFingerprint cached = notificationFingerprintByCacheKey.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        try {
            Drawable drawable = statusBarNotification.getNotification()
                .getSmallIcon()
                .loadDrawable(hostContext);
            IconFingerprint fingerprint = fingerprintForDrawable(drawable, statusBarNotification.getPackageName());
            if (fingerprint != null) {
                // Failed fingerprints are not cached, so a notification whose icon could not be
                // loaded or drew nothing is tried again on the next pass.
                notificationFingerprintByCacheKey.put(cacheKey, fingerprint);
            }
            return fingerprint;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private IconFingerprint viewFingerprint(ImageView imageView) {
        if (imageView == null || imageView.getDrawable() == null) {
            return null;
        }
        Drawable drawable = imageView.getDrawable();
        DrawableFingerprintCache cached = viewFingerprintCacheByImageView.get(imageView);
        // The cached fingerprint is reused only while the view still holds the very same drawable
        // instance; any swap forces a re-render.
        if (cached != null && cached.drawable == drawable) {
            return cached.fingerprint;
        }
        IconFingerprint fingerprint = fingerprintForDrawable(drawable, null);
        if (fingerprint != null) {
            viewFingerprintCacheByImageView.put(imageView, new DrawableFingerprintCache(drawable, fingerprint));
        } else {
            // Dropping the entry when fingerprinting fails keeps a stale fingerprint of an older
            // drawable from being returned later.
            viewFingerprintCacheByImageView.remove(imageView);
        }
        return fingerprint;
    }

    private String notificationFingerprintCacheKey(StatusBarNotification statusBarNotification) {
        Notification notification = statusBarNotification == null
            ? null
            : statusBarNotification.getNotification();
        Icon smallIcon = notification == null ? null : notification.getSmallIcon();
        return statusBarNotification.getKey()
            + "|"
            + statusBarNotification.getPackageName()
            + "|"
            + statusBarNotification.getId()
            + "|"
            + statusBarNotification.getPostTime()
            + "|"
            + (notification == null ? 0L : notification.when)
            + "|"
            + System.identityHashCode(smallIcon);
    }

    private void pruneNotificationFingerprintCache(ArrayList<StatusBarNotification> notifications) {
        if (notificationFingerprintByCacheKey.isEmpty()) {
            return;
        }
        HashSet<String> liveKeys = new HashSet<>();
        if (notifications != null) {
            for (StatusBarNotification statusBarNotification : notifications) {
                if (statusBarNotification != null && statusBarNotification.getNotification() != null) {
                    liveKeys.add(notificationFingerprintCacheKey(statusBarNotification));
                }
            }
        }
        // Entries whose key is not built from a current notification are dropped; passing null or
        // an empty list clears the whole cache.
        notificationFingerprintByCacheKey.keySet().removeIf(key -> !liveKeys.contains(key));
    }

    private void pruneViewFingerprintCache(ArrayList<ImageView> imageViews) {
        if (viewFingerprintCacheByImageView.isEmpty()) {
            return;
        }
        HashSet<ImageView> liveViews = new HashSet<>(imageViews);
        // Only image views from the latest listener call keep their cached fingerprints.
        viewFingerprintCacheByImageView.keySet().removeIf(view -> !liveViews.contains(view));
    }

    // Renders the drawable into a 32x32 bitmap and records which pixels are visibly inked.
    private IconFingerprint fingerprintForDrawable(Drawable drawable, String packageName) {
        if (drawable == null) {
            return null;
        }
        // Icons are compared at a fixed 32x32 grid so that fingerprints taken from drawables of
        // any intrinsic size have the same length (1024 cells) and can be compared cell by cell.
        int size = 32;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The drawable may be shared with a live ImageView, so its bounds are saved here and put
        // back on both the success and the failure path; leaving them at 32x32 would change how
        // the view draws it.
        int oldLeft = drawable.getBounds().left;
        int oldTop = drawable.getBounds().top;
        int oldRight = drawable.getBounds().right;
        int oldBottom = drawable.getBounds().bottom;
        try {
            drawable.setBounds(0, 0, size, size);
            drawable.draw(canvas);
        } catch (Throwable throwable) {
            drawable.setBounds(oldLeft, oldTop, oldRight, oldBottom);
            return null;
        }
        drawable.setBounds(oldLeft, oldTop, oldRight, oldBottom);
        boolean[] ink = new boolean[size * size];
        int inkCount = 0;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int alpha = Color.alpha(bitmap.getPixel(x, y));
                // A pixel counts as ink only above alpha 32 of 255 (about 12.5% opacity), so faint
                // anti-aliased edges and near-transparent shadows do not make two different icons
                // look alike.
                boolean mark = alpha > 32;
                ink[y * size + x] = mark;
                if (mark) {
                    inkCount++;
                }
            }
        }
        bitmap.recycle();
        // A fully transparent render gives no shape to match on, so it yields no fingerprint
        // rather than one that would be equally close to every other blank icon.
        if (inkCount <= 0) {
            return null;
        }
        return new IconFingerprint(packageName, ink, inkCount);
    }

    private void invalidateAodNotificationRoot(View root) {
        if (root == null) {
            return;
        }
        // The generation counter moves forward on every invalidation so consumers holding an older
        // value can tell their AOD source data is outdated.
        aodNotificationSourceGeneration++;
        unlockedIconRenderController.clearRoot(root);
        dirtyUnlockedLayoutRoots.add(root);
    }

    private void markKnownAodNotificationRootsDirty() {
        for (ViewGroup container : knownAodNotificationContainers) {
            if (container == null || !container.isAttachedToWindow()) {
                continue;
            }
            View root = container.getRootView();
            if (root == null) {
                continue;
            }
            dirtyUnlockedLayoutRoots.add(root);
            root.requestLayout();
            root.invalidate();
        }
    }

    private void markAodLayoutDirty(View view) {
        if (view == null || !view.isAttachedToWindow()) {
            return;
        }
        AodSourceGeometry geometry = aodSourceGeometry(view);
        AodSourceGeometry previous = aodSourceGeometryByView.put(view, geometry);
        // A null geometry never equals the previous one, so a view with no geometry always marks
        // its root dirty; otherwise only a change in position or size does.
        if (geometry == null || !geometry.equals(previous)) {
            View root = view.getRootView();
            if (root != null) {
                dirtyUnlockedLayoutRoots.add(root);
            }
        }
    }

    private AodSourceGeometry aodSourceGeometry(View view) {
        if (view == null) {
            return null;
        }
        // Before the first layout pass width and height are 0, so the measured size is used
        // instead.
        int width = view.getWidth() > 0 ? view.getWidth() : view.getMeasuredWidth();
        int height = view.getHeight() > 0 ? view.getHeight() : view.getMeasuredHeight();
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new AodSourceGeometry(location[0], location[1], width, height);
    }

    /**
     * The first non-null view decides, using its own context; with no usable view the
     * repository-wide layout flag is used.
     */
    private boolean shouldApplyLayoutPolicy(View... views) {
        if (views != null) {
            for (View view : views) {
                if (view != null) {
                    return isLayoutEnabled(view.getContext());
                }
            }
        }
        return runtimeContext.getModeStateRepository().isLayoutEnabled();
    }

    private void applyConfirmedAodPluginPolicy(View view) {
        if (view == null) {
            return;
        }
        // Views inside the keyguard icon-only hierarchy are always restored and leave the
        // confirmed set, whatever the layout setting.
        if (isKeyguardIconOnlyLayoutAncestor(view)) {
            if (confirmedAodPluginViews.remove(view)) {
                aodVisualAlphaGeneration++;
                aodBeforeDrawSignatureByRoot.clear();
            }
            restoreView(view);
            return;
        }
        if (!isLayoutEnabled(view.getContext())) {
            if (confirmedAodPluginViews.remove(view)) {
                aodVisualAlphaGeneration++;
                aodBeforeDrawSignatureByRoot.clear();
            }
            restoreView(view);
            return;
        }
        // Any change to the confirmed set bumps the alpha generation and clears the per-root
        // before-draw signatures, so those signatures are recomputed against the new set.
        if (confirmedAodPluginViews.add(view)) {
            aodVisualAlphaGeneration++;
            aodBeforeDrawSignatureByRoot.clear();
        }
        rememberAodPluginVisualAlphaChain(view);
        // Icon-only and battery containers stay VISIBLE at alpha 0 so they keep taking part in
        // layout; other plugin views are set to GONE.
        hideView(view, keepConfirmedAodPluginViewLaidOut(view));
    }

    private boolean keepConfirmedAodPluginViewLaidOut(View view) {
        return isKeyguardIconOnlyContainerView(view) || isAodStatusbarPluginContainerView(view);
    }

    private boolean isKeyguardIconOnlyLayoutAncestor(View view) {
        if (view == null) {
            return false;
        }
        String id = ViewIdNames.idName(view);
        return "common_notification_widget".equals(id)
            || "status_bar_area".equals(id)
            || "notification_icononly_area".equals(id)
            || "notification_icononly_container".equals(id);
    }

    private boolean isKeyguardIconOnlyContainerView(View view) {
        if (view == null || !"keyguard_icononly_container_view".equals(ViewIdNames.idName(view))) {
            return false;
        }
        for (ViewParent parent = view.getParent(); parent instanceof View parentView; parent = parentView.getParent()) {
            String id = ViewIdNames.idName(parentView);
            if ("notification_icononly_container".equals(id)
                || "notification_icononly_area".equals(id)
                || "status_bar_area".equals(id)
                || "common_notification_widget".equals(id)) {
                return true;
            }
        }
        return false;
    }

    private boolean isAodStatusbarPluginContainerView(View view) {
        if (view == null) {
            return false;
        }
        String id = ViewIdNames.idName(view);
        return "common_statusbar_battery_container".equals(id)
            || "common_battery_statusbar_container".equals(id)
            || "common_statusbar_battery_container_internal".equals(id);
    }

    private boolean isMovingAodStatusbarSource(View view) {
        return view != null && "common_statusbar_battery_container_internal".equals(ViewIdNames.idName(view));
    }

    private boolean hideView(View view, boolean keepLaidOut) {
        if (view == null || !isViewThread(view)) {
            return false;
        }
        int targetVisibility = keepLaidOut ? View.VISIBLE : View.GONE;
        // Nothing is written when the view is already recorded and already shows the target
        // visibility at alpha 0, which avoids a needless layout or redraw.
        if (hiddenViewStates.containsKey(view)
            && view.getVisibility() == targetVisibility
            && view.getAlpha() == 0f) {
            return false;
        }
        // computeIfAbsent keeps the state saved the first time, so hiding an already hidden view
        // never overwrites the real pre-hide values with alpha 0.
        hiddenViewStates.computeIfAbsent(view, ignored -> hiddenStateFor(view, keepLaidOut));
        // The depth counter is raised around our own writes so alpha changes made here can be told
        // apart from changes made by other code.
        ownHiddenViewAlphaWriteDepth++;
        try {
            view.setAlpha(0f);
            view.setVisibility(targetVisibility);
        } finally {
            ownHiddenViewAlphaWriteDepth--;
        }
        return true;
    }

    private HiddenViewState hiddenStateFor(View view, boolean keepLaidOut) {
        int visibility = view.getVisibility();
        float alpha = view.getAlpha();
        // A recoverable stock surface that is hidden while kept laid out is remembered as VISIBLE
        // with at least alpha 1, so restoring it never brings back an invisible state.
        if (keepLaidOut && isRecoverableStockStatusBarSurface(view)) {
            visibility = View.VISIBLE;
            if (alpha <= 0f) {
                alpha = 1f;
            }
        }
        return new HiddenViewState(visibility, alpha);
    }

    private boolean isRecoverableStockStatusBarSurface(View view) {
        String id = ViewIdNames.idName(view);
        return trackedUnlockedStockSurfaces.contains(view)
            || trackedLockedStatusBarIconSurfaces.contains(view)
            || LAYOUT_OFF_UNLOCKED_ONLY_IDS.contains(id);
    }

    private boolean restoreView(View view) {
        if (view == null || !isViewThread(view)) {
            return false;
        }
        // Removing the state before writing means a view is restored at most once; a view that was
        // never hidden is left alone.
        HiddenViewState previousState = hiddenViewStates.remove(view);
        if (previousState == null) {
            return false;
        }
        ownHiddenViewAlphaWriteDepth++;
        try {
            view.setAlpha(previousState.alpha);
            view.setVisibility(previousState.visibility);
        } finally {
            ownHiddenViewAlphaWriteDepth--;
        }
        return true;
    }

    private void restoreAllHiddenViews(View currentRoot, SceneKey scene) {
        // The keys are copied first because restoreView and forgetInactiveTrackedStatusChip remove
        // entries from hiddenViewStates while this loop runs.
        ArrayDeque<View> hiddenViews = new ArrayDeque<>(hiddenViewStates.keySet());
        while (!hiddenViews.isEmpty()) {
            View hiddenView = hiddenViews.removeFirst();
            if (forgetInactiveTrackedStatusChip(hiddenView)) {
                continue;
            }
            if (shouldDeferLayoutOffRestore(currentRoot, scene, hiddenView)) {
                keepViewHidden(hiddenView);
                continue;
            }
            restoreView(hiddenView);
        }
    }

    /**
     * A tracked view that is no longer a chip source or chip shell has all its state dropped
     * without being restored, and true tells the caller to skip it.
     */
    private boolean forgetInactiveTrackedStatusChip(View view) {
        if (view == null
            || !trackedStatusChipSources.contains(view)
            || isStatusChipSource(view)
            || isStatusChipShell(view)) {
            return false;
        }
        forgetTrackedStatusChip(view);
        return true;
    }

    private void forgetTrackedStatusChip(View view) {
        forgetTrackedStatusChipState(view);
        trackedStatusChipSources.remove(view);
    }

    private void forgetTrackedStatusChipState(View view) {
        hiddenViewStates.remove(view);
        trackedUnlockedStockSurfaces.remove(view);
        statusChipLifecycleLayoutSignatureByView.remove(view);
    }
}
