/*
 * Mirrors status bar views as image proxies: each source view is located relative to a host, given
 * a stable key, drawn into a bitmap, and shown by an ImageView that is added to that host.
 * rawPlacements turns sources into placements carrying bounds, a key, a signal flag and either a
 * held bitmap or trimmed content bounds, and renderPlacements then creates, reuses, redraws and
 * lays out one proxy per key and removes proxies whose keys have gone. Weak maps hold the proxies
 * for each host, the last render state of each proxy and per-view signature and content-bounds
 * caches, so a proxy is redrawn only when a computed state changes. While a transition hold is
 * active, an unsettled wifi or mobile signal is drawn from the last bitmap saved for its key.
 * Drawing can temporarily change a source view's visibility, alpha, size and text settings, and
 * these are restored inside RuntimeMutationGuard enter/exit pairs.
 */
package se.alvolix.statusbartweak.runtime.render;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import se.alvolix.statusbartweak.runtime.NotificationKeyReflection;
import se.alvolix.statusbartweak.runtime.RuntimeMutationGuard;
import se.alvolix.statusbartweak.runtime.ViewIdNames;
import se.alvolix.statusbartweak.runtime.hooks.ReflectionSupport;
import se.alvolix.statusbartweak.runtime.layoutsolver.StatusBarLayoutSolver;
import se.alvolix.statusbartweak.runtime.settings.BroadcastReceiverSupport;

/**
 * The caches live on the instance, so content bounds measured by rawPlacements and states stored
 * by renderPlacements are only reused by later calls on the same renderer.
 */
final class SnapshotRenderer {
    /**
     * Length of the window opened by beginTransitionHold, measured on the elapsedRealtime clock.
     */
    private static final long TRANSITION_SIGNAL_HOLD_MS = 700L;

    /**
     * Proxies for each host, keyed by placement key. The weak host keys let a discarded host be
     * collected along with its map; the weak values mean a proxy that is no longer referenced can
     * be collected, and it is then recreated on the next render.
     */
    private final WeakHashMap<ViewGroup, LinkedHashMap<String, WeakReference<ImageView>>> proxiesByHost =
            new WeakHashMap<>();
    /**
     * Render state last drawn into each proxy. An equal state on the next pass means the proxy's
     * bitmap is already current, so drawing is skipped.
     */
    private final WeakHashMap<ImageView, SnapshotRenderState> statesByProxy = new WeakHashMap<>();
    /**
     * Cached sourceTreeSignature for each view, valid for as long as sourceSignatureStamp returns
     * the same stamp for that view.
     */
    private final WeakHashMap<View, SourceSignatureCache> sourceSignaturesByView =
            new WeakHashMap<>();
    /**
     * Trimmed content bounds for each source view, reused while the signature, raw size and mode
     * all match, so a bitmap draw and full pixel scan can be skipped.
     */
    private final WeakHashMap<View, ContentBoundsCache> contentBoundsByView = new WeakHashMap<>();
    /**
     * Last drawn bitmap copy for each signal key. Each entry owns its bitmap, and the bitmap is
     * recycled when the entry is replaced, pruned or cleared.
     */
    private final LinkedHashMap<String, HeldSignal> heldSignals = new LinkedHashMap<>();
    private final boolean holdSignalsDuringTransition;
    private final boolean sortPlacementsByX;
    private final boolean trimViewContentForCollision;
    /**
     * Deadline on the elapsedRealtime clock. The hold counts as active while the clock is at or
     * before this value, so the initial zero, which clearHeldSignals also restores, leaves the
     * hold inactive.
     */
    private long holdSignalsUntilElapsedMs;
    /**
     * When true, the tint target recolors every source except app icons and status chips, and the
     * target's signature becomes part of each render state.
     */
    private boolean statusBarTintTargetEnabled;

    SnapshotRenderer(
            boolean holdSignalsDuringTransition,
            boolean sortPlacementsByX,
            boolean trimViewContentForCollision) {
        this.holdSignalsDuringTransition = holdSignalsDuringTransition;
        this.sortPlacementsByX = sortPlacementsByX;
        this.trimViewContentForCollision = trimViewContentForCollision;
    }

    /**
     * Has no effect unless holding was enabled at construction. Calling again pushes the deadline
     * forward from the current time: a call at 10,000 ms holds until 10,700 ms.
     */
    void beginTransitionHold() {
        if (holdSignalsDuringTransition) {
            holdSignalsUntilElapsedMs =
                    SystemClock.elapsedRealtime() + TRANSITION_SIGNAL_HOLD_MS;
        }
    }

    void setStatusBarTintTargetEnabled(boolean enabled) {
        statusBarTintTargetEnabled = enabled;
    }

    /**
     * Returns zero while the tint target is disabled, otherwise the color that
     * applyStatusBarTintTarget paints with.
     */
    int statusBarTintColor() {
        return statusBarTintTargetEnabled ? StatusBarTintTarget.color() : 0;
    }

    ArrayList<SnapshotPlacement> rawPlacements(View host, ArrayList<SnapshotSource> sources) {
        return rawPlacements(host, sources, sortPlacementsByX);
    }

    /**
     * Produces at most one placement per source. A source whose bounds are null or have no area is
     * skipped, and so is a trimmed source with no visible pixels. Keys come from normalizedKeyFor
     * and are made unique for this call, so the same source order yields the same keys on every
     * call.
     */
    ArrayList<SnapshotPlacement> rawPlacements(
            View host,
            ArrayList<SnapshotSource> sources,
            boolean sortByX) {
        ArrayList<SnapshotPlacement> placements = new ArrayList<>();
        LinkedHashMap<String, Integer> keyCounters = new LinkedHashMap<>();
        int index = 0;
        for (SnapshotSource source : sources) {
            // An explicit override takes priority. Otherwise the bounds come from walking the
            // parent chain up to the host, and the result is null when the source is not inside
            // the host.
            StatusBarLayoutSolver.Bounds bounds = source.boundsOverride() != null
                    ? source.boundsOverride()
                    : visualBoundsRelativeTo(host, source.view());
            if (bounds != null && bounds.width > 0 && bounds.height > 0) {
                // A notification drawable is placed in the centered square of its view rather than
                // across the whole view.
                if (source.mode() == SnapshotMode.NOTIFICATION_DRAWABLE) {
                    bounds = notificationDrawableBounds(bounds);
                }
                // Duplicate keys get a numbered suffix, so every placement in the list has a
                // distinct key and later maps to its own proxy.
                String key = uniqueKey(normalizedKeyFor(source, index), keyCounters);
                boolean signal = isSignalKey(key);
                // Signals are never trimmed, so their bounds stay the full view bounds before
                // width normalization.
                boolean trimContent = !signal && shouldTrimContent(source);
                StatusBarLayoutSolver.Bounds sourceContentBounds = trimContent
                        ? snapshotContentBounds(source, bounds)
                        : null;
                // A source selected for trimming whose snapshot has no non-transparent pixel is
                // dropped entirely, so it gets no placement and no proxy.
                if (trimContent && sourceContentBounds == null) {
                    continue;
                }
                // Returns non-null only while the hold window is active and a bitmap was saved
                // earlier for this exact key.
                HeldSignal held = heldSignalForTransition(key);
                // An unsettled live signal, meaning one faded below 0.10 alpha or wider than its
                // stable width, is replaced by the held bitmap. The held placement has a null
                // source, so its drawing never reads the changing view.
                if (signal && held != null && !isSignalSettled(source.view(), key, bounds)) {
                    // Keeps the current row's position and height and scales the held width to
                    // match.
                    bounds = heldBoundsForCurrentRow(held, bounds);
                    placements.add(
                            new SnapshotPlacement(
                                    null,
                                    bounds,
                                    key,
                                    true,
                                    false,
                                    held,
                                    null,
                                    0));
                } else {
                    // A settled signal, or any signal shown while no bitmap is held, has its width
                    // capped by normalizedStatusBounds. The temporary placement only passes the
                    // key and bounds to that method.
                    if (signal) {
                        SnapshotPlacement candidate = new SnapshotPlacement(
                                source,
                                bounds,
                                key,
                                true,
                                false,
                                null,
                                null,
                                0);
                        bounds = normalizedStatusBounds(candidate);
                    }
                    placements.add(
                            new SnapshotPlacement(
                                    source,
                                    bounds,
                                    key,
                                    signal,
                                    false,
                                    null,
                                    sourceContentBounds,
                                    0));
                }
            }
            // Not reached after the empty-trim continue above, so a dropped source does not
            // advance the index used in generated keys.
            index++;
        }
        // List.sort is stable, so placements that share a left edge keep their source order.
        if (sortByX) {
            placements.sort(Comparator.comparingInt(placement -> placement.bounds().left));
        }
        return placements;
    }

    /**
     * Adds a numbered suffix to repeated keys: the first "signal:wifi" is returned as is and the
     * second becomes "signal:wifi#1". The suffixed key still starts with "signal:", so it still
     * counts as a signal. A null key or null counter map is returned unchanged.
     */
    private String uniqueKey(String key, LinkedHashMap<String, Integer> keyCounters) {
        if (key == null || keyCounters == null) {
            return key;
        }
        int occurrence = keyCounters.getOrDefault(key, 0);
        keyCounters.put(key, occurrence + 1);
        return occurrence == 0 ? key : key + "#" + occurrence;
    }

    /**
     * Returns the tight box of non-transparent pixels, relative to a snapshot drawn at the raw
     * width and height. It returns null for invalid input or a fully transparent snapshot. Only
     * non-null results are cached, so an empty source is drawn and scanned again on every call.
     */
    StatusBarLayoutSolver.Bounds snapshotContentBounds(
            SnapshotSource source,
            StatusBarLayoutSolver.Bounds rawBounds) {
        if (source == null || rawBounds == null || rawBounds.width <= 0 || rawBounds.height <= 0) {
            return null;
        }
        // The signature covers the view tree, the override size and the tint, so any visible
        // change forces a new measurement instead of a cache hit.
        int signature = sourceSignature(source);
        View sourceView = source.view();
        if (sourceView != null) {
            ContentBoundsCache cached = contentBoundsByView.get(sourceView);
            if (cached != null
                    && cached.signature == signature
                    && cached.width == rawBounds.width
                    && cached.height == rawBounds.height
                    && cached.mode == source.mode()) {
                return cached.bounds;
            }
        }
        // This scratch bitmap exists only for measuring. The finally block recycles it whether
        // drawing or scanning succeeds or fails.
        Bitmap bitmap = Bitmap.createBitmap(rawBounds.width, rawBounds.height, Bitmap.Config.ARGB_8888);
        try {
            drawSnapshot(source, bitmap);
            StatusBarLayoutSolver.Bounds bounds = bitmapContentBounds(bitmap);
            if (sourceView != null && bounds != null) {
                contentBoundsByView.put(
                        sourceView,
                        new ContentBoundsCache(
                                signature,
                                rawBounds.width,
                                rawBounds.height,
                                source.mode(),
                                bounds));
            }
            return bounds;
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Synchronizes the host's proxies with the placements and returns the union of the drawn
     * bounds in host coordinates. It returns null when the list is empty, which also clears every
     * proxy of the host, or when every placement has no area.
     */
    StatusBarLayoutSolver.Bounds renderPlacements(
            ViewGroup host,
            ArrayList<SnapshotPlacement> renderPlacements) {
        if (renderPlacements == null || renderPlacements.isEmpty()) {
            clear(host);
            return null;
        }
        // This map is the same object stored in proxiesByHost, so adding and removing entries here
        // directly updates the cached proxies for the host.
        LinkedHashMap<String, WeakReference<ImageView>> proxies = proxiesFor(host);
        HashSet<String> liveKeys = new HashSet<>();
        boolean treeChanged = false;
        StatusBarLayoutSolver.Bounds contentBounds = null;
        for (SnapshotPlacement placement : renderPlacements) {
            StatusBarLayoutSolver.Bounds bounds = placement.bounds();
            // A placement with no area does not add its key to liveKeys, so any existing proxy for
            // that key is removed by removeMissing below.
            if (bounds == null || bounds.width <= 0 || bounds.height <= 0) {
                continue;
            }
            String key = placement.key();
            liveKeys.add(key);
            boolean changed = false;
            WeakReference<ImageView> proxyRef = proxies.get(key);
            ImageView proxy = proxyRef != null ? proxyRef.get() : null;
            // A proxy that is missing or has been collected is recreated and hidden from
            // accessibility. A proxy that currently sits under another parent is moved to this
            // host.
            if (proxy == null) {
                proxy = new ImageView(host.getContext());
                proxy.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                proxies.put(key, new WeakReference<>(proxy));
                host.addView(proxy);
                treeChanged = true;
                changed = true;
            } else if (proxy.getParent() != host) {
                detachFromParent(proxy);
                host.addView(proxy);
                treeChanged = true;
                changed = true;
            }
            // The proxy's tag records the key it currently shows, and a changed tag counts as a
            // change that needs invalidation.
            if (!Objects.equals(proxy.getTag(), key)) {
                proxy.setTag(key);
                changed = true;
            }

            // The state captures every input that affects the proxy's pixels, and equality with
            // the stored state is what decides whether to redraw.
            SnapshotRenderState state = renderStateFor(placement);
            // Non-null only for a notification drawable whose source ImageView holds an
            // AnimationDrawable. In that case the proxy shows its own drawable instance instead of
            // a bitmap.
            Drawable animatedDrawable = animatedNotificationDrawable(placement);
            if (animatedDrawable != null) {
                SnapshotRenderState previous = statesByProxy.get(proxy);
                // A new instance is installed when the proxy does not show an animation, or when
                // any state field other than the source signature differs. A change to the source
                // signature alone therefore keeps the running copy.
                if (!(proxy.getDrawable() instanceof AnimationDrawable)
                        || !canReuseAnimatedProxy(previous, state)) {
                    proxy.setImageDrawable(newDrawableInstance(animatedDrawable));
                    changed = true;
                }
                startAnimationIfNeeded(proxy.getDrawable());
                // The state is stored even when the proxy is reused, so the next comparison is
                // made against the current values.
                if (!state.equals(previous)) {
                    statesByProxy.put(proxy, state);
                }
            } else {
                // bitmapFor reuses the proxy's bitmap when its size still matches. A newly created
                // bitmap is blank, so it is drawn even when the state is unchanged.
                BitmapResult bitmapResult = bitmapFor(proxy, bounds);
                Bitmap bitmap = bitmapResult.bitmap();
                // Branches are checked in order: overflow dot, held signal, app icon, general
                // snapshot, and finally a transparent fill for a placement that has no source.
                if (bitmapResult.created() || !state.equals(statesByProxy.get(proxy))) {
                    if (placement.overflowDot()) {
                        drawOverflowDot(
                                bitmap,
                                placement.overflowDotColor(),
                                placement.sourceOffsetX());
                    } else if (placement.heldSignal() != null) {
                        drawHeldSignal(placement.heldSignal(), bitmap);
                    } else if (placement.source() != null
                            && placement.source().mode() == SnapshotMode.APP_ICON) {
                        drawAppIcon(host.getContext(), placement.source(), bitmap);
                    } else if (placement.source() != null) {
                        // Tinting comes before the dark-icon normalization, and the held copy is
                        // saved last, so the held bitmap holds exactly the pixels that are
                        // displayed.
                        drawSnapshot(placement, bitmap);
                        applyStatusBarTintTarget(placement.source(), bitmap);
                        normalizeSemiTransparentDarkIcon(bitmap);
                        if (placement.signal()) {
                            // Runs only on a redraw, so while the state is unchanged the bitmap
                            // saved earlier remains the held one.
                            saveHeldSignal(key, bounds, bitmap);
                        }
                    } else {
                        bitmap.eraseColor(Color.TRANSPARENT);
                    }
                    statesByProxy.put(proxy, state);
                    changed = true;
                }
                if (proxy.getDrawable() == null) {
                    proxy.setImageBitmap(bitmap);
                    changed = true;
                }
            }
            // Alpha and visibility are forced back every pass, and any correction counts as a
            // change.
            if (proxy.getAlpha() != 1f) {
                proxy.setAlpha(1f);
                changed = true;
            }
            if (proxy.getVisibility() != View.VISIBLE) {
                proxy.setVisibility(View.VISIBLE);
                changed = true;
            }
            // New layout params change the tree, which later triggers requestLayout on the host.
            if (applyLayoutParamsIfChanged(host, proxy, bounds)) {
                treeChanged = true;
                changed = true;
            }
            // Also lays the proxy out directly at its host-relative bounds, so it shows in place
            // before the host's next layout pass.
            if (proxy.getLeft() != bounds.left
                    || proxy.getTop() != bounds.top
                    || proxy.getRight() != bounds.left + bounds.width
                    || proxy.getBottom() != bounds.top + bounds.height) {
                proxy.layout(
                        bounds.left,
                        bounds.top,
                        bounds.left + bounds.width,
                        bounds.top + bounds.height);
                changed = true;
            }
            if (changed) {
                proxy.invalidate();
            }
            contentBounds = contentBounds == null ? bounds : contentBounds.union(bounds);
        }
        // Proxies whose keys were not rendered in this pass are detached and forgotten.
        if (removeMissing(proxies, liveKeys) > 0) {
            treeChanged = true;
        }
        // Pruning happens only after the hold window has closed. The early return for an empty
        // list means held signals survive a pass that renders nothing.
        pruneHeldSignals(renderPlacements);
        // Layout and invalidation of the host are requested only when a child was added, moved,
        // removed or given new params.
        if (treeChanged) {
            host.requestLayout();
            host.invalidate();
        }
        return contentBounds;
    }

    /**
     * Compares every render-state field except the source signature, and returns false when either
     * state is null.
     */
    private boolean canReuseAnimatedProxy(
            SnapshotRenderState previous,
            SnapshotRenderState next) {
        return previous != null
                && next != null
                && Objects.equals(previous.key(), next.key())
                && previous.width() == next.width()
                && previous.height() == next.height()
                && previous.signal() == next.signal()
                && previous.overflowDot() == next.overflowDot()
                && previous.overflowDotColor() == next.overflowDotColor()
                && previous.sourceOffsetX() == next.sourceOffsetX()
                && previous.sourceRenderBoundsSignature() == next.sourceRenderBoundsSignature()
                && Objects.equals(previous.heldSignalKey(), next.heldSignalKey())
                && previous.heldBitmapId() == next.heldBitmapId()
                && previous.sourceMode() == next.sourceMode()
                && previous.tintSignature() == next.tintSignature();
    }

    /**
     * Only the source view itself is checked. A notification drawable nested deeper in a group is
     * drawn as a static bitmap through findDrawable instead.
     */
    private Drawable animatedNotificationDrawable(SnapshotPlacement placement) {
        if (placement == null
                || placement.source() == null
                || placement.source().mode() != SnapshotMode.NOTIFICATION_DRAWABLE) {
            return null;
        }
        View sourceView = placement.source().view();
        if (!(sourceView instanceof ImageView)) {
            return null;
        }
        Drawable drawable = ((ImageView) sourceView).getDrawable();
        return drawable instanceof AnimationDrawable ? drawable : null;
    }

    /**
     * A drawable with constant state yields a new, mutated instance. Without constant state the
     * source drawable is mutated and returned itself, so the proxy and the source then hold the
     * same object.
     */
    private Drawable newDrawableInstance(Drawable drawable) {
        Drawable.ConstantState constantState = drawable != null ? drawable.getConstantState() : null;
        return constantState != null
                ? constantState.newDrawable().mutate()
                : (drawable != null ? drawable.mutate() : null);
    }

    /**
     * Starts only an animation that is not already running, so calling this on every render does
     * not reset frames. setVisible with restart true begins the animation from its first frame.
     */
    private void startAnimationIfNeeded(Drawable drawable) {
        if (drawable instanceof AnimationDrawable) {
            AnimationDrawable animation = (AnimationDrawable) drawable;
            if (!animation.isRunning()) {
                animation.setVisible(true, true);
                animation.start();
            }
        }
    }

    /**
     * Removing the map entry first means a later render starts with a fresh proxy map. Collected
     * references give null, which detachFromParent ignores. An unknown host returns without
     * requesting layout, and held signals are left untouched.
     */
    void clear(ViewGroup host) {
        LinkedHashMap<String, WeakReference<ImageView>> proxies = proxiesByHost.remove(host);
        if (proxies == null) {
            return;
        }
        for (WeakReference<ImageView> ref : proxies.values()) {
            ImageView proxy = ref.get();
            detachFromParent(proxy);
            statesByProxy.remove(proxy);
        }
        host.requestLayout();
        host.invalidate();
    }

    /**
     * Iterates over a copy because clear removes entries from proxiesByHost while the loop runs.
     */
    void clearAll() {
        for (ViewGroup host : new ArrayList<>(proxiesByHost.keySet())) {
            clear(host);
        }
    }

    /**
     * Recycles every held bitmap and closes the hold window. Proxies that already showed a held
     * signal keep their pixels, because drawHeldSignal copied them into each proxy's own bitmap.
     */
    void clearHeldSignals() {
        for (HeldSignal held : heldSignals.values()) {
            held.recycle();
        }
        heldSignals.clear();
        holdSignalsUntilElapsedMs = 0L;
    }

    /**
     * Example: bounds (10,0,40,24) give a size of 24 and a left of 10+8=18, so the result is
     * (18,0,24,24). The minimum of 1 keeps the square from having no area.
     */
    private StatusBarLayoutSolver.Bounds notificationDrawableBounds(
            StatusBarLayoutSolver.Bounds bounds) {
        int size = Math.max(1, Math.min(bounds.width, bounds.height));
        int left = bounds.left + Math.max(0, (bounds.width - size) / 2);
        int top = bounds.top + Math.max(0, (bounds.height - size) / 2);
        return new StatusBarLayoutSolver.Bounds(left, top, size, size);
    }

    /**
     * Trimming applies only when enabled at construction and only in VIEW or STATUS_CHIP mode. The
     * synthetic charging chip is excluded because it is drawn to fill its whole bitmap.
     */
    private boolean shouldTrimContent(SnapshotSource source) {
        return trimViewContentForCollision
                && source != null
                && !"statusbartweak:charging_battery_chip".equals(source.keyHint())
                && (source.mode() == SnapshotMode.VIEW
                        || source.mode() == SnapshotMode.STATUS_CHIP);
    }

    /**
     * Scans every pixel with getPixel. Example: visible pixels spanning x 3..7 and y 2..9 give
     * (3,2,5,8). If no pixel is visible, right stays at -1 and the result is null.
     */
    private StatusBarLayoutSolver.Bounds bitmapContentBounds(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int left = width;
        int top = height;
        int right = -1;
        int bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int alpha = Color.alpha(bitmap.getPixel(x, y));
                if (alpha == 0) {
                    continue;
                }
                left = Math.min(left, x);
                top = Math.min(top, y);
                right = Math.max(right, x);
                bottom = Math.max(bottom, y);
            }
        }
        if (right < left || bottom < top) {
            return null;
        }
        return new StatusBarLayoutSolver.Bounds(left, top, right - left + 1, bottom - top + 1);
    }

    /**
     * Keeps the current left, top and height and scales the held width to the held aspect ratio.
     * Example: a held 30x20 bitmap in a 24-high row becomes round(30*24/20)=36 wide.
     */
    private StatusBarLayoutSolver.Bounds heldBoundsForCurrentRow(
            HeldSignal held,
            StatusBarLayoutSolver.Bounds bounds) {
        int height = Math.max(1, bounds.height);
        int width = held.bounds.width;
        if (held.bounds.height > 0) {
            width = Math.round((float) held.bounds.width * height / held.bounds.height);
        }
        return new StatusBarLayoutSolver.Bounds(bounds.left, bounds.top, Math.max(1, width), height);
    }

    /**
     * Caps the width of signals by stableSignalWidth. Placements that are not signals keep their
     * width, and the result is always at least 1 wide.
     */
    private StatusBarLayoutSolver.Bounds normalizedStatusBounds(SnapshotPlacement placement) {
        StatusBarLayoutSolver.Bounds bounds = placement.bounds();
        int width = bounds.width;
        if (placement.signal()) {
            width = Math.min(width, stableSignalWidth(placement.key(), bounds.height));
        }
        return new StatusBarLayoutSolver.Bounds(bounds.left, bounds.top, Math.max(1, width), bounds.height);
    }

    /**
     * Keys containing "wifi" get 1.25 times the height (24 gives 30), keys containing "mobile" get
     * no cap, and any other key gets a square. The matching is case-sensitive, which suits the
     * lowercase "signal:" keys built by normalizedKeyFor.
     */
    private int stableSignalWidth(String key, int height) {
        if (key.contains("wifi")) {
            return Math.max(1, Math.round(height * 1.25f));
        }
        if (key.contains("mobile")) {
            return Integer.MAX_VALUE;
        }
        return Math.max(1, height);
    }

    /**
     * Creates and registers an empty map the first time a host is seen, so later renders and clear
     * work on the same map.
     */
    private LinkedHashMap<String, WeakReference<ImageView>> proxiesFor(ViewGroup host) {
        LinkedHashMap<String, WeakReference<ImageView>> proxies = proxiesByHost.get(host);
        if (proxies != null) {
            return proxies;
        }
        proxies = new LinkedHashMap<>();
        proxiesByHost.put(host, proxies);
        return proxies;
    }

    /**
     * Priority order: a non-empty keyHint; for a missing view, the lowercase mode name plus the
     * index; then the slot read by reflection (the getSlot method, then the mSlot and slot
     * fields); then the notification key; and finally the class name plus the index.
     */
    private String keyFor(SnapshotSource source, int index) {
        View view = source.view();
        String keyHint = source.keyHint();
        if (keyHint != null && !keyHint.isEmpty()) {
            return keyHint;
        }
        if (view == null) {
            return source.mode().name().toLowerCase(Locale.ROOT) + "#" + index;
        }
        String slot = reflectString(view, "getSlot", "mSlot", "slot");
        if (!slot.isEmpty()) {
            return slot;
        }
        String notificationKey = NotificationKeyReflection.keyForIconView(view);
        if (notificationKey != null && !notificationKey.isEmpty()) {
            return notificationKey;
        }
        return view.getClass().getName() + "#" + index;
    }

    /**
     * Signals collapse to "signal:<kind>", so one signal keeps the same key, and therefore the
     * same proxy and held bitmap, across different view objects. Notification drawables get the
     * view's identity hash appended, so separate views that share a key still get separate
     * proxies.
     */
    private String normalizedKeyFor(SnapshotSource source, int index) {
        String key = keyFor(source, index);
        String signalKind = signalKind(source.view(), key);
        if (signalKind != null) {
            return "signal:" + signalKind;
        }
        if (source.mode() == SnapshotMode.NOTIFICATION_DRAWABLE) {
            return key + "@0x" + Integer.toHexString(System.identityHashCode(source.view()));
        }
        return key;
    }

    /**
     * The key is checked first, then the view id name and class name. "mobile2" is tested before
     * "mobile" because it contains "mobile". A null view returns null even when the key mentions a
     * signal.
     */
    private String signalKind(View view, String key) {
        if (view == null || key == null) {
            return null;
        }
        String lower = key.toLowerCase(Locale.ROOT);
        if (lower.contains("wifi")) {
            return "wifi";
        }
        if (lower.contains("mobile2")) {
            return "mobile2";
        }
        if (lower.contains("mobile")) {
            return "mobile";
        }
        String ids = ViewIdNames.idName(view).toLowerCase(Locale.ROOT);
        String className = view.getClass().getName().toLowerCase(Locale.ROOT);
        if (ids.contains("wifi") || className.contains("wifi")) {
            return "wifi";
        }
        if (ids.contains("mobile2") || className.contains("mobile2")) {
            return "mobile2";
        }
        if (ids.contains("mobile") || className.contains("mobile")) {
            return "mobile";
        }
        return null;
    }

    /**
     * Also matches uniquified keys such as "signal:wifi#1".
     */
    private boolean isSignalKey(String key) {
        return key.startsWith("signal:");
    }

    private HeldSignal heldSignalForTransition(String key) {
        return isTransitionHoldActive() ? heldSignals.get(key) : null;
    }

    /**
     * The comparison is inclusive, so the hold is still active at exactly the deadline
     * millisecond.
     */
    private boolean isTransitionHoldActive() {
        return holdSignalsDuringTransition
                && SystemClock.elapsedRealtime() <= holdSignalsUntilElapsedMs;
    }

    /**
     * A view faded below 0.10 alpha is unsettled. Otherwise a width up to 2 pixels over the stable
     * width counts as settled: a wifi signal 24 high is stable at 30, so widths up to 32 pass.
     */
    private boolean isSignalSettled(
            View view,
            String key,
            StatusBarLayoutSolver.Bounds bounds) {
        if (view.getAlpha() < 0.10f) {
            return false;
        }
        return bounds.width <= stableSignalWidth(key, bounds.height) + 2;
    }

    /**
     * Stores an immutable copy, because the proxy's bitmap is reused and redrawn in place. Any
     * previous copy for the key is recycled once it is replaced.
     */
    private void saveHeldSignal(
            String key,
            StatusBarLayoutSolver.Bounds bounds,
            Bitmap bitmap) {
        if (!holdSignalsDuringTransition || !isSignalKey(key)) {
            return;
        }
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        HeldSignal replaced = heldSignals.put(key, new HeldSignal(key, bounds, copy));
        if (replaced != null) {
            replaced.recycle();
        }
    }

    /**
     * Keeps a held signal only if its key had a placement with a real source in this pass.
     * Placements drawn from a held bitmap have a null source, so they do not keep their own entry
     * alive.
     */
    private void pruneHeldSignals(ArrayList<SnapshotPlacement> placements) {
        if (!holdSignalsDuringTransition || isTransitionHoldActive() || heldSignals.isEmpty()) {
            return;
        }
        HashSet<String> liveSignals = new HashSet<>();
        for (SnapshotPlacement placement : placements) {
            if (placement.signal() && placement.source() != null) {
                liveSignals.add(placement.key());
            }
        }
        Iterator<Map.Entry<String, HeldSignal>> iterator = heldSignals.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, HeldSignal> entry = iterator.next();
            if (liveSignals.contains(entry.getKey())) {
                continue;
            }
            HeldSignal held = entry.getValue();
            iterator.remove();
            if (held != null) {
                held.recycle();
            }
        }
    }

    /**
     * Returns the number of entries removed, so the caller can tell whether the view tree changed.
     */
    private int removeMissing(LinkedHashMap<String, WeakReference<ImageView>> proxies, HashSet<String> liveKeys) {
        int removed = 0;
        Iterator<Map.Entry<String, WeakReference<ImageView>>> iterator = proxies.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, WeakReference<ImageView>> entry = iterator.next();
            if (liveKeys.contains(entry.getKey())) {
                continue;
            }
            ImageView proxy = entry.getValue().get();
            detachFromParent(proxy);
            statesByProxy.remove(proxy);
            iterator.remove();
            removed++;
        }
        return removed;
    }

    /**
     * Reuses the proxy's current bitmap only if it is a BitmapDrawable's bitmap that is not
     * recycled and has exactly the requested size. Otherwise it allocates an ARGB_8888 bitmap and
     * installs it on the proxy immediately.
     */
    private BitmapResult bitmapFor(ImageView proxy, StatusBarLayoutSolver.Bounds bounds) {
        Drawable currentDrawable = proxy.getDrawable();
        if (currentDrawable instanceof BitmapDrawable) {
            Bitmap current = ((BitmapDrawable) currentDrawable).getBitmap();
            if (current != null
                    && !current.isRecycled()
                    && current.getWidth() == bounds.width
                    && current.getHeight() == bounds.height) {
                return new BitmapResult(current, false);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(bounds.width, bounds.height, Bitmap.Config.ARGB_8888);
        proxy.setImageBitmap(bitmap);
        return new BitmapResult(bitmap, true);
    }

    /**
     * The identity hash of the held bitmap changes whenever saveHeldSignal stores a new copy, so a
     * new held frame forces a redraw. A null heldSignal, source or render bounds maps to an empty
     * string, null or zero.
     */
    private SnapshotRenderState renderStateFor(SnapshotPlacement placement) {
        StatusBarLayoutSolver.Bounds bounds = placement.bounds();
        StatusBarLayoutSolver.Bounds sourceRenderBounds = placement.sourceRenderBounds();
        return new SnapshotRenderState(
                placement.key(),
                bounds.width,
                bounds.height,
                placement.signal(),
                placement.overflowDot(),
                placement.overflowDotColor(),
                placement.sourceOffsetX(),
                sourceRenderBounds != null ? sourceRenderBounds.signature() : 0,
                placement.heldSignal() != null ? placement.heldSignal().key : "",
                placement.heldSignal() != null ? System.identityHashCode(placement.heldSignal().bitmap) : 0,
                placement.source() != null ? placement.source().mode() : null,
                placement.source() != null ? sourceSignature(placement.source()) : 0,
                tintSignatureFor(placement.source()));
    }

    /**
     * Combines the tree signature, the size of the bounds override and the tint signature using
     * the usual 17/31 hash pattern. A null source gives 0.
     */
    private int sourceSignature(SnapshotSource source) {
        if (source == null) {
            return 0;
        }
        int result = 17;
        result = 31 * result + sourceTreeSignature(source.view());
        result = 31 * result + boundsSizeSignature(source.boundsOverride());
        result = 31 * result + tintSignatureFor(source);
        return result;
    }

    /**
     * Uses only the size of the override. A change in the override's position does not change the
     * signature, so it does not cause a redraw.
     */
    private int boundsSizeSignature(StatusBarLayoutSolver.Bounds bounds) {
        if (bounds == null) {
            return 0;
        }
        int result = 17;
        result = 31 * result + bounds.width;
        result = 31 * result + bounds.height;
        return result;
    }

    private int tintSignatureFor(SnapshotSource source) {
        return shouldApplyStatusBarTintTarget(source) ? StatusBarTintTarget.signature() : 0;
    }

    private boolean isStatusBarIconView(View view) {
        return view != null && view.getClass().getName().contains("StatusBarIconView");
    }

    /**
     * Recomputes the signature only when the view's stamp differs from the cached one. Child
     * signatures are fetched through this same cache, so unchanged subtrees reuse their stored
     * values.
     */
    private int sourceTreeSignature(View view) {
        if (view == null) {
            return 0;
        }
        int stamp = sourceSignatureStamp(view);
        SourceSignatureCache cached = sourceSignaturesByView.get(view);
        if (cached != null && cached.stamp == stamp) {
            return cached.signature;
        }
        int signature = computeSourceTreeSignature(view);
        sourceSignaturesByView.put(view, new SourceSignatureCache(stamp, signature));
        return signature;
    }

    /**
     * Includes the view's identity, so two different views never share a cached value by design.
     * Text content, color and size are hashed for TextViews, the appearance of the drawable for
     * ImageViews, and the child count plus every child's cached signature for groups.
     */
    private int computeSourceTreeSignature(View view) {
        int result = 17;
        result = 31 * result + System.identityHashCode(view);
        result = 31 * result + view.getVisibility();
        result = 31 * result + Float.floatToIntBits(view.getAlpha());
        result = 31 * result + view.getWidth();
        result = 31 * result + view.getHeight();
        result = 31 * result + view.getScrollX();
        result = 31 * result + view.getScrollY();
        CharSequence contentDescription = view.getContentDescription();
        result = 31 * result + (contentDescription != null ? contentDescription.toString().hashCode() : 0);
        result = 31 * result + Arrays.hashCode(view.getDrawableState());
        result = 31 * result + SnapshotAppearanceSignature.view(view);
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence value = text.getText();
            result = 31 * result + (value != null ? value.toString().hashCode() : 0);
            result = 31 * result + text.getCurrentTextColor();
            result = 31 * result + Float.floatToIntBits(text.getTextSize());
        }
        if (view instanceof ImageView) {
            result = 31 * result + SnapshotAppearanceSignature.drawable(((ImageView) view).getDrawable());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            result = 31 * result + group.getChildCount();
            for (int index = 0; index < group.getChildCount(); index++) {
                result = 31 * result + sourceTreeSignature(group.getChildAt(index));
            }
        }
        return result;
    }

    /**
     * Walks the whole subtree on every call and has no cache of its own. For ImageViews it hashes
     * the drawable's identity, level, alpha and state, along with the tint list and the identity
     * of the color filter.
     */
    private int sourceSignatureStamp(View view) {
        if (view == null) {
            return 0;
        }
        int result = 17;
        result = 31 * result + System.identityHashCode(view);
        result = 31 * result + view.getVisibility();
        result = 31 * result + Float.floatToIntBits(view.getAlpha());
        result = 31 * result + view.getWidth();
        result = 31 * result + view.getHeight();
        result = 31 * result + view.getScrollX();
        result = 31 * result + view.getScrollY();
        result = 31 * result + Arrays.hashCode(view.getDrawableState());
        result = 31 * result + SnapshotAppearanceSignature.view(view);
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence value = text.getText();
            result = 31 * result + (value != null ? value.toString().hashCode() : 0);
            result = 31 * result + text.getCurrentTextColor();
            result = 31 * result + Float.floatToIntBits(text.getTextSize());
        }
        if (view instanceof ImageView) {
            ImageView image = (ImageView) view;
            Drawable drawable = image.getDrawable();
            result = 31 * result + System.identityHashCode(drawable);
            if (drawable != null) {
                result = 31 * result + drawable.getLevel();
                result = 31 * result + drawable.getAlpha();
                result = 31 * result + Arrays.hashCode(drawable.getState());
            }
            result = 31 * result + (image.getImageTintList() != null ? image.getImageTintList().hashCode() : 0);
            result = 31 * result + (image.getColorFilter() != null ? System.identityHashCode(image.getColorFilter()) : 0);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            result = 31 * result + group.getChildCount();
            for (int index = 0; index < group.getChildCount(); index++) {
                result = 31 * result + sourceSignatureStamp(group.getChildAt(index));
            }
        }
        return result;
    }

    private void drawSnapshot(SnapshotSource source, Bitmap bitmap) {
        drawSnapshot(source, bitmap, 0);
    }

    /**
     * Erases the bitmap first, so every path starts from transparent pixels. A positive offset
     * shifts drawing left, so the source column at sourceOffsetX lands at x=0.
     */
    private void drawSnapshot(SnapshotSource source, Bitmap bitmap, int sourceOffsetX) {
        bitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(bitmap);
        if (sourceOffsetX != 0) {
            canvas.translate(-sourceOffsetX, 0f);
        }
        if (isChargingBatteryChipSource(source)) {
            drawChargingBatteryChip(source, bitmap);
            return;
        }
        View view = source.view();
        if (view == null) {
            return;
        }
        // The originals are captured before any mutation, and the outer finally restores them even
        // when a notification-drawable path returns early.
        int originalVisibility = view.getVisibility();
        float originalAlpha = view.getAlpha();
        try {
            // In VIEW mode, a status bar icon view is drawn through its drawable fitted to the
            // aspect ratio. If no drawable is found, drawing falls through to a normal view draw.
            if (source.mode() == SnapshotMode.VIEW
                    && isStatusBarIconView(view)
                    && drawNotificationDrawable(view, canvas, bitmap.getWidth(), bitmap.getHeight())) {
                return;
            }
            if (source.mode() == SnapshotMode.NOTIFICATION_DRAWABLE
                    && drawNotificationDrawable(view, canvas, bitmap.getWidth(), bitmap.getHeight())) {
                return;
            }
            // The view is forced visible and opaque, so a hidden or faded source still produces
            // pixels. The finally block keeps every enter paired with an exit even if drawing
            // throws.
            RuntimeMutationGuard.enterSnapshotRenderMutation();
            try {
                view.setVisibility(View.VISIBLE);
                view.setAlpha(1f);
                // A status chip is measured and laid out at the bitmap size just for this draw,
                // while other views draw at their current size.
                if (source.mode() == SnapshotMode.STATUS_CHIP) {
                    drawTemporarilySizedView(view, canvas, bitmap.getWidth(), bitmap.getHeight());
                } else {
                    view.draw(canvas);
                }
            } finally {
                RuntimeMutationGuard.exitSnapshotRenderMutation();
            }
        } finally {
            RuntimeMutationGuard.enterSnapshotRenderMutation();
            try {
                view.setAlpha(originalAlpha);
                view.setVisibility(originalVisibility);
            } finally {
                RuntimeMutationGuard.exitSnapshotRenderMutation();
            }
        }
    }

    /**
     * For chips and views that carry render bounds, the source is drawn at the render size and
     * then scaled to the bitmap's height. Example: render bounds 120x40 into a 60x20 bitmap give a
     * scale of 0.5 and a drawn width of 60. When the sizes already match, the source is drawn
     * directly with the offset.
     */
    private void drawSnapshot(SnapshotPlacement placement, Bitmap bitmap) {
        SnapshotSource source = placement.source();
        if (source == null) {
            bitmap.eraseColor(Color.TRANSPARENT);
            return;
        }
        StatusBarLayoutSolver.Bounds sourceRenderBounds = placement.sourceRenderBounds();
        if ((source.mode() == SnapshotMode.STATUS_CHIP || source.mode() == SnapshotMode.VIEW)
                && sourceRenderBounds != null
                && sourceRenderBounds.width > 0
                && sourceRenderBounds.height > 0
                && bitmap.getWidth() > 0
                && bitmap.getHeight() > 0) {
            // For status chips this may narrow the render width, so that the scaled content
            // matches the placement's content width.
            sourceRenderBounds = effectiveSourceRenderBounds(
                    placement,
                    sourceRenderBounds,
                    bitmap.getWidth(),
                    bitmap.getHeight());
            if (sourceRenderBounds.width != bitmap.getWidth()
                    || sourceRenderBounds.height != bitmap.getHeight()) {
                Bitmap expanded = Bitmap.createBitmap(
                        sourceRenderBounds.width,
                        sourceRenderBounds.height,
                        Bitmap.Config.ARGB_8888);
                try {
                    drawSnapshot(source, expanded, 0);
                    bitmap.eraseColor(Color.TRANSPARENT);
                    Canvas canvas = new Canvas(bitmap);
                    Paint paint = new Paint(
                            Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
                    // Only the height sets the scale. Scaled content wider than the bitmap is cut
                    // off at the right edge, after the shift by sourceOffsetX.
                    float renderedScale = bitmap.getHeight() / (float) sourceRenderBounds.height;
                    int renderedWidth =
                            Math.max(1, Math.round(sourceRenderBounds.width * renderedScale));
                    canvas.translate(-placement.sourceOffsetX(), 0f);
                    canvas.drawBitmap(
                            expanded,
                            null,
                            new Rect(0, 0, renderedWidth, bitmap.getHeight()),
                            paint);
                    return;
                } finally {
                    expanded.recycle();
                }
            }
        }
        drawSnapshot(source, bitmap, placement.sourceOffsetX());
    }

    /**
     * SRC_IN keeps each pixel's alpha and replaces its color with the target. A notification
     * drawable is recolored only when it is nearly monochrome, so colorful icons keep their own
     * colors.
     */
    private void applyStatusBarTintTarget(SnapshotSource source, Bitmap bitmap) {
        if (!shouldApplyStatusBarTintTarget(source)
                || bitmap == null
                || bitmap.isRecycled()
                || bitmap.getWidth() <= 0
                || bitmap.getHeight() <= 0) {
            return;
        }
        if (source.mode() == SnapshotMode.NOTIFICATION_DRAWABLE
                && !isTintableMonochrome(bitmap)) {
            return;
        }
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(StatusBarTintTarget.color(), PorterDuff.Mode.SRC_IN);
    }

    /**
     * App icons and status chips are never recolored, and their tint signature is always zero.
     */
    private boolean shouldApplyStatusBarTintTarget(SnapshotSource source) {
        return statusBarTintTargetEnabled
                && source != null
                && source.mode() != SnapshotMode.APP_ICON
                && source.mode() != SnapshotMode.STATUS_CHIP;
    }

    private boolean isChargingBatteryChipSource(SnapshotSource source) {
        return source != null
                && "statusbartweak:charging_battery_chip".equals(source.keyHint());
    }

    /**
     * Draws a stadium-shaped pill inset by 5% of the height, fills it from the left in proportion
     * to the level, outlines it, and draws a bolt and right-aligned text on top. Example with a
     * 100x20 bitmap: inset 1, pill 98x18, radius 9, full fill width min(98, max(27, 41.16))=41.16,
     * so level 50 fills to x 21.58.
     */
    private void drawChargingBatteryChip(SnapshotSource source, Bitmap bitmap) {
        if (source == null || bitmap == null || bitmap.isRecycled()
                || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return;
        }
        bitmap.eraseColor(Color.TRANSPARENT);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float inset = Math.max(1f, height * 0.05f);
        RectF pill = new RectF(inset, inset, width - inset, height - inset);
        float radius = pill.height() / 2f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setColor(Color.argb(235, 42, 45, 49));
        Canvas canvas = new Canvas(bitmap);
        canvas.drawRoundRect(pill, radius, radius, paint);

        int level = chargingBatteryLevel(source.view());
        float fillWidth = Math.min(
                pill.width(),
                Math.max(height * 1.35f, pill.width() * 0.42f));
        float fillRight = pill.left + fillWidth
                * Math.max(0f, Math.min(100f, level)) / 100f;
        // The fill is clipped to the rounded pill, so its square right edge never shows outside
        // the curve at low levels.
        if (fillRight > pill.left) {
            Path clip = new Path();
            clip.addRoundRect(pill, radius, radius, Path.Direction.CW);
            int save = canvas.save();
            canvas.clipPath(clip);
            paint.setColor(Color.rgb(42, 220, 103));
            canvas.drawRect(pill.left, pill.top, fillRight, pill.bottom, paint);
            canvas.restoreToCount(save);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, height * 0.035f));
        paint.setColor(Color.argb(120, 255, 255, 255));
        canvas.drawRoundRect(pill, radius, radius, paint);
        paint.setStyle(Paint.Style.FILL);

        // The bolt is placed a fixed fraction of the height in from the pill's left edge.
        float boltCenterX = pill.left + height * 0.48f;
        float centerY = height / 2f;
        drawChargingBolt(canvas, paint, boltCenterX, centerY, height * 0.55f);

        String text = chargingBatteryText(source.view(), level);
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setFakeBoldText(true);
        paint.setColor(Color.WHITE);
        paint.setTextSize(Math.max(1f, height * 0.42f));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // The ascent is negative, so subtracting half of ascent plus descent centers the text box
        // on centerY.
        float baseline = centerY - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(text, pill.right - Math.max(2f, height * 0.18f), baseline, paint);
        paint.setFakeBoldText(false);
    }

    /**
     * Six points centered on (centerX, centerY) and scaled by half of size form a filled bolt
     * outline.
     */
    private void drawChargingBolt(Canvas canvas, Paint paint, float centerX, float centerY, float size) {
        float half = size / 2f;
        Path bolt = new Path();
        bolt.moveTo(centerX + half * 0.10f, centerY - half);
        bolt.lineTo(centerX - half * 0.42f, centerY + half * 0.08f);
        bolt.lineTo(centerX - half * 0.04f, centerY + half * 0.08f);
        bolt.lineTo(centerX - half * 0.18f, centerY + half);
        bolt.lineTo(centerX + half * 0.44f, centerY - half * 0.18f);
        bolt.lineTo(centerX + half * 0.04f, centerY - half * 0.18f);
        bolt.close();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(bolt, paint);
    }

    /**
     * Prefers the source's own text when it contains a digit. Otherwise it falls back to the level
     * clamped to 0..100 followed by "%".
     */
    private String chargingBatteryText(View source, int level) {
        CharSequence sourceText = findChargingBatteryText(source);
        if (sourceText != null && sourceText.length() > 0) {
            return sourceText.toString();
        }
        int value = Math.max(0, Math.min(100, level));
        return value + "%";
    }

    /**
     * Uses the first number found in the source's text. Otherwise it reads the sticky battery
     * broadcast, and if that gives nothing the level defaults to 100.
     */
    private int chargingBatteryLevel(View source) {
        int parsed = parsePercent(findChargingBatteryText(source));
        if (parsed >= 0) {
            return parsed;
        }
        Integer batteryLevel = stickyBatteryLevel(source != null ? source.getContext() : null);
        return batteryLevel != null ? batteryLevel : 100;
    }

    /**
     * Scales the raw level to a percentage and clamps it: raw 37 on a scale of 50 gives 74. A
     * missing intent, a negative raw value or a scale that is not positive gives null.
     */
    private Integer stickyBatteryLevel(android.content.Context context) {
        if (context == null) {
            return null;
        }
        Intent battery = BroadcastReceiverSupport.readExportedSticky(
                context,
                BroadcastReceiverSupport.filter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return null;
        }
        int raw = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        if (raw < 0 || scale <= 0) {
            return null;
        }
        return Math.max(0, Math.min(100, Math.round(raw * 100f / scale)));
    }

    /**
     * Depth-first search. A TextView is accepted only when its text contains a digit, and a group
     * returns the first descendant that matches.
     */
    private CharSequence findChargingBatteryText(View source) {
        if (source == null) {
            return null;
        }
        if (source instanceof TextView) {
            CharSequence text = ((TextView) source).getText();
            if (parsePercent(text) >= 0) {
                return text;
            }
        }
        if (source instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) source;
            for (int index = 0; index < group.getChildCount(); index++) {
                CharSequence child = findChargingBatteryText(group.getChildAt(index));
                if (child != null && child.length() > 0) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Reads the first run of consecutive digits and clamps it to 0..100: "Battery 87%" gives 87,
     * "250" gives 100. Text with no digit gives -1.
     */
    private int parsePercent(CharSequence text) {
        if (text == null) {
            return -1;
        }
        int value = 0;
        boolean found = false;
        for (int index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);
            if (ch >= '0' && ch <= '9') {
                found = true;
                value = value * 10 + (ch - '0');
            } else if (found) {
                break;
            }
        }
        return found ? Math.max(0, Math.min(100, value)) : -1;
    }

    /**
     * Counts every pixel that is not fully transparent, classing chroma (max minus min channel) of
     * 18 or less as monochrome. The bitmap passes when chromatic pixels are at most max(2,
     * total/20): with 400 counted pixels, up to 20 may be chromatic. A bitmap with no counted
     * pixels returns false.
     */
    private boolean isTintableMonochrome(Bitmap bitmap) {
        int opaqueChromatic = 0;
        int opaqueMonochrome = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.alpha(pixel) == 0) {
                    continue;
                }
                int red = Color.red(pixel);
                int green = Color.green(pixel);
                int blue = Color.blue(pixel);
                int chroma = Math.max(red, Math.max(green, blue))
                        - Math.min(red, Math.min(green, blue));
                if (chroma <= 18) {
                    opaqueMonochrome++;
                } else {
                    opaqueChromatic++;
                }
            }
        }
        int opaqueTotal = opaqueChromatic + opaqueMonochrome;
        if (opaqueTotal == 0) {
            return false;
        }
        return opaqueChromatic <= Math.max(2, opaqueTotal / 20);
    }

    /**
     * A pixel is dark when every channel is at most 48. The method acts only when dark pixels
     * dominate (other pixels at most one eighth of them) and the strongest dark alpha lies in [64,
     * 250). It then stretches alpha by 255/maxDarkAlpha and makes those pixels pure black: with a
     * maximum of 128, alpha 128 becomes 255 and 64 becomes 128.
     */
    private void normalizeSemiTransparentDarkIcon(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int darkPixels = 0;
        int maxDarkAlpha = 0;
        int otherPixels = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                int alpha = Color.alpha(pixel);
                if (alpha == 0) {
                    continue;
                }
                int red = Color.red(pixel);
                int green = Color.green(pixel);
                int blue = Color.blue(pixel);
                if (red <= 48 && green <= 48 && blue <= 48) {
                    darkPixels++;
                    maxDarkAlpha = Math.max(maxDarkAlpha, alpha);
                } else {
                    otherPixels++;
                }
            }
        }
        if (darkPixels == 0
                || otherPixels > darkPixels / 8
                || maxDarkAlpha < 64
                || maxDarkAlpha >= 250) {
            return;
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                int alpha = Color.alpha(pixel);
                if (alpha == 0
                        || Color.red(pixel) > 48
                        || Color.green(pixel) > 48
                        || Color.blue(pixel) > 48) {
                    continue;
                }
                int boosted = Math.min(255, Math.round(alpha * 255f / maxDarkAlpha));
                bitmap.setPixel(x, y, Color.argb(boosted, 0, 0, 0));
            }
        }
    }

    /**
     * Only for status chips that have positive content bounds. It searches for a source width
     * whose drawn content, after scaling to the requested height, matches the placement's content
     * width. Example: requested 60x20 from source height 40 gives a scale of 0.5, a content width
     * of 50 becomes a target of 100, and the candidate starts at min(source width, 120).
     */
    private StatusBarLayoutSolver.Bounds effectiveSourceRenderBounds(
            SnapshotPlacement placement,
            StatusBarLayoutSolver.Bounds sourceRenderBounds,
            int requestedWidth,
            int requestedHeight) {
        if (placement == null
                || sourceRenderBounds == null
                || placement.source() == null
                || placement.source().mode() != SnapshotMode.STATUS_CHIP
                || placement.contentBounds() == null
                || placement.contentBounds().width <= 0
                || requestedWidth <= 0
                || requestedHeight <= 0
                || sourceRenderBounds.width <= 0
                || sourceRenderBounds.height <= 0) {
            return sourceRenderBounds;
        }
        float scale = requestedHeight / (float) sourceRenderBounds.height;
        if (scale <= 0f) {
            return sourceRenderBounds;
        }
        int targetContentWidth = Math.max(
                1,
                Math.round(placement.contentBounds().width / scale));
        int requestedSourceWidth = Math.max(1, Math.round(requestedWidth / scale));
        int candidateWidth = Math.max(1, Math.min(sourceRenderBounds.width, requestedSourceWidth));
        // At most three measurements, each drawing the source into a fresh bitmap and scanning it.
        // The loop stops on no content, an error within 1 pixel, or a step that is clamped to the
        // current width.
        for (int attempt = 0; attempt < 3; attempt++) {
            StatusBarLayoutSolver.Bounds measured =
                    sourceContentBoundsAtWidth(
                            placement.source(),
                            candidateWidth,
                            sourceRenderBounds.height);
            if (measured == null || measured.width <= 0) {
                break;
            }
            int error = targetContentWidth - measured.width;
            if (Math.abs(error) <= 1) {
                break;
            }
            // The next width moves by the content error but never goes past the requested source
            // width, so the render never grows wider than the request.
            int nextWidth = Math.max(
                    1,
                    Math.min(requestedSourceWidth, candidateWidth + error));
            if (nextWidth == candidateWidth) {
                break;
            }
            candidateWidth = nextWidth;
        }
        return new StatusBarLayoutSolver.Bounds(
                sourceRenderBounds.left,
                sourceRenderBounds.top,
                candidateWidth,
                sourceRenderBounds.height);
    }

    /**
     * Draws the source at the given size with no offset and returns its non-transparent box. The
     * scratch bitmap is always recycled.
     */
    private StatusBarLayoutSolver.Bounds sourceContentBoundsAtWidth(
            SnapshotSource source,
            int width,
            int height) {
        if (source == null || width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try {
            drawSnapshot(source, bitmap, 0);
            return bitmapContentBounds(bitmap);
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Captures every frame and text setting in the subtree, measures and lays out the view exactly
     * at the bitmap size from its original top-left, shrinks any overflowing children, and draws.
     * Restoring runs in reverse: text settings first, then every descendant's frame, and finally
     * the root's original measure and layout.
     */
    private void drawTemporarilySizedView(
            View view,
            Canvas canvas,
            int width,
            int height) {
        int originalLeft = view.getLeft();
        int originalTop = view.getTop();
        int originalRight = view.getRight();
        int originalBottom = view.getBottom();
        int originalMeasuredWidth = view.getMeasuredWidth();
        int originalMeasuredHeight = view.getMeasuredHeight();
        ViewFrameState frameState = captureFrameState(view);
        IdentityHashMap<TextView, TextSnapshotState> textStates =
                prepareTextSnapshotState(view);
        try {
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(Math.max(1, width), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(Math.max(1, height), View.MeasureSpec.EXACTLY));
            view.layout(originalLeft, originalTop, originalLeft + Math.max(1, width), originalTop + Math.max(1, height));
            clampDescendantsToParent(view);
            view.draw(canvas);
        } finally {
            restoreTextSnapshotState(textStates);
            restoreFrameState(frameState);
            if (originalMeasuredWidth > 0 && originalMeasuredHeight > 0) {
                view.measure(
                        View.MeasureSpec.makeMeasureSpec(originalMeasuredWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(originalMeasuredHeight, View.MeasureSpec.EXACTLY));
            }
            view.layout(originalLeft, originalTop, originalRight, originalBottom);
        }
    }

    /**
     * Shrinks any child that extends past its parent's right padding edge, then recurses. Example:
     * parent width 100 with right padding 4 gives an edge of 96, so a child at left 80 that is 30
     * wide is remeasured to 16. A child starting at or past the edge is left as it is.
     */
    private void clampDescendantsToParent(View view) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        int parentRight = Math.max(0, group.getWidth() - group.getPaddingRight());
        for (int index = 0; index < group.getChildCount(); index++) {
            View child = group.getChildAt(index);
            if (child == null || child.getVisibility() == View.GONE) {
                continue;
            }
            int availableWidth = Math.max(0, parentRight - child.getLeft());
            int width = child.getWidth() > 0 ? child.getWidth() : child.getMeasuredWidth();
            int height = child.getHeight() > 0 ? child.getHeight() : child.getMeasuredHeight();
            if (availableWidth > 0 && width > availableWidth && height > 0) {
                child.measure(
                        View.MeasureSpec.makeMeasureSpec(availableWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                child.layout(
                        child.getLeft(),
                        child.getTop(),
                        child.getLeft() + availableWidth,
                        child.getTop() + height);
            }
            clampDescendantsToParent(child);
        }
    }

    private ViewFrameState captureFrameState(View view) {
        ViewFrameState state = new ViewFrameState();
        captureFrameState(view, state);
        return state;
    }

    /**
     * Records views in pre-order, so every parent comes before its descendants in the list.
     */
    private void captureFrameState(View view, ViewFrameState state) {
        if (view == null) {
            return;
        }
        state.views.add(view);
        state.frames.put(
                view,
                new ViewFrame(
                        view.getLeft(),
                        view.getTop(),
                        view.getRight(),
                        view.getBottom(),
                        view.getMeasuredWidth(),
                        view.getMeasuredHeight(),
                        view.getVisibility(),
                        view.getAlpha()));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                captureFrameState(group.getChildAt(index), state);
            }
        }
    }

    /**
     * Restores in reverse pre-order, so each parent is re-laid out after its children.
     * Re-measuring happens only for recorded sizes that are positive, and alpha and visibility are
     * set only where they differ.
     */
    private void restoreFrameState(ViewFrameState state) {
        if (state == null) {
            return;
        }
        for (int index = state.views.size() - 1; index >= 0; index--) {
            View view = state.views.get(index);
            ViewFrame frame = state.frames.get(view);
            if (view == null || frame == null) {
                continue;
            }
            if (frame.measuredWidth > 0 && frame.measuredHeight > 0) {
                view.measure(
                        View.MeasureSpec.makeMeasureSpec(frame.measuredWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(frame.measuredHeight, View.MeasureSpec.EXACTLY));
            }
            view.layout(frame.left, frame.top, frame.right, frame.bottom);
            if (view.getAlpha() != frame.alpha) {
                view.setAlpha(frame.alpha);
            }
            if (view.getVisibility() != frame.visibility) {
                view.setVisibility(frame.visibility);
            }
        }
    }

    /**
     * Removes limits on max width, ellipsizing, fading edges and selection (marquee), so text is
     * drawn in full at the temporary width. The original values are kept in the returned map for
     * restoreTextSnapshotState.
     */
    private IdentityHashMap<TextView, TextSnapshotState> prepareTextSnapshotState(View view) {
        IdentityHashMap<TextView, TextSnapshotState> states = new IdentityHashMap<>();
        collectTextSnapshotState(view, states);
        for (Map.Entry<TextView, TextSnapshotState> entry : states.entrySet()) {
            TextView textView = entry.getKey();
            textView.setMaxWidth(Integer.MAX_VALUE);
            textView.setHorizontalFadingEdgeEnabled(false);
            textView.setSelected(false);
            textView.setEllipsize(null);
        }
        return states;
    }

    private void collectTextSnapshotState(
            View view,
            IdentityHashMap<TextView, TextSnapshotState> states) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            states.put(
                    textView,
                    new TextSnapshotState(
                            textView.getMaxWidth(),
                            textView.isHorizontalFadingEdgeEnabled(),
                            textView.isSelected(),
                            textView.getEllipsize()));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                collectTextSnapshotState(group.getChildAt(index), states);
            }
        }
    }

    private void restoreTextSnapshotState(
            IdentityHashMap<TextView, TextSnapshotState> states) {
        for (Map.Entry<TextView, TextSnapshotState> entry : states.entrySet()) {
            TextView textView = entry.getKey();
            TextSnapshotState state = entry.getValue();
            textView.setMaxWidth(state.maxWidth);
            textView.setHorizontalFadingEdgeEnabled(state.horizontalFadingEdgeEnabled);
            textView.setSelected(state.selected);
            textView.setEllipsize(state.ellipsize);
        }
    }

    /**
     * Treats the keyHint as a package name, cut at the first '@' when that is not the first
     * character: "pkg.name@1" gives "pkg.name". A package that is not found leaves the bitmap
     * transparent.
     */
    private void drawAppIcon(Context context, SnapshotSource source, Bitmap bitmap) {
        bitmap.eraseColor(Color.TRANSPARENT);
        if (context == null || source == null || source.keyHint() == null) {
            return;
        }
        try {
            String keyHint = source.keyHint();
            int separator = keyHint.indexOf('@');
            String packageName = separator > 0 ? keyHint.substring(0, separator) : keyHint;
            Drawable icon = context.getPackageManager().getApplicationIcon(packageName);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            icon.draw(canvas);
        } catch (PackageManager.NameNotFoundException ignored) {
            // An unavailable app keeps the normal blank/transparent slot state.
        }
    }

    /**
     * Stretches the whole held bitmap over the proxy bitmap. The null paint means no filtering is
     * applied when the sizes differ.
     */
    private void drawHeldSignal(HeldSignal held, Bitmap bitmap) {
        bitmap.eraseColor(Color.TRANSPARENT);
        if (held.bitmap == null || held.bitmap.isRecycled()) {
            return;
        }
        Canvas canvas = new Canvas(bitmap);
        Rect src = new Rect(0, 0, held.bitmap.getWidth(), held.bitmap.getHeight());
        Rect dst = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawBitmap(held.bitmap, src, dst, null);
    }

    /**
     * The radius is min(width/2, height/8), with a minimum of 1, and the center is shifted by
     * sourceOffsetX and clamped so the dot stays inside. Example for 12x24: the radius is 3, and
     * an offset of 10 moves cx to 16, which is clamped to 9.
     */
    private void drawOverflowDot(Bitmap bitmap, int color, int sourceOffsetX) {
        bitmap.eraseColor(Color.TRANSPARENT);
        if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return;
        }
        float radius = Math.max(1f, Math.min(bitmap.getWidth() / 2f, bitmap.getHeight() * 0.125f));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        Canvas canvas = new Canvas(bitmap);
        float cx = bitmap.getWidth() / 2f + sourceOffsetX;
        float cy = bitmap.getHeight() / 2f;
        cx = Math.max(radius, Math.min(bitmap.getWidth() - radius, cx));
        canvas.drawCircle(cx, cy, radius, paint);
    }

    /**
     * Draws the first drawable found depth-first, temporarily giving it aspect-fit bounds, then
     * puts its original bounds back. It returns false when no drawable or size exists, so the
     * caller can fall back to drawing the view.
     */
    private boolean drawNotificationDrawable(View sourceRow, Canvas canvas, int width, int height) {
        Drawable drawable = findDrawable(sourceRow);
        if (drawable == null || width <= 0 || height <= 0) {
            return false;
        }
        Rect originalBounds = new Rect(drawable.getBounds());
        Rect bounds = aspectFitBounds(drawable, originalBounds, width, height);
        drawable.setBounds(bounds);
        drawable.draw(canvas);
        drawable.setBounds(originalBounds);
        return true;
    }

    /**
     * Uses the intrinsic size, else the current bounds, else a centered square. Example: a 48x24
     * drawable into 20x20 is wider than the target, so it becomes 20x10 with top 5.
     */
    private Rect aspectFitBounds(Drawable drawable, Rect fallback, int width, int height) {
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
            intrinsicWidth = fallback != null ? fallback.width() : 0;
            intrinsicHeight = fallback != null ? fallback.height() : 0;
        }
        if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
            int size = Math.max(1, Math.min(width, height));
            int left = Math.max(0, (width - size) / 2);
            int top = Math.max(0, (height - size) / 2);
            return new Rect(left, top, left + size, top + size);
        }
        float sourceAspect = intrinsicWidth / (float) intrinsicHeight;
        float targetAspect = width / (float) height;
        int fittedWidth;
        int fittedHeight;
        if (sourceAspect > targetAspect) {
            fittedWidth = width;
            fittedHeight = Math.max(1, Math.round(width / sourceAspect));
        } else {
            fittedHeight = height;
            fittedWidth = Math.max(1, Math.round(height * sourceAspect));
        }
        int left = Math.max(0, (width - fittedWidth) / 2);
        int top = Math.max(0, (height - fittedHeight) / 2);
        return new Rect(left, top, left + fittedWidth, top + fittedHeight);
    }

    private Drawable findDrawable(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            return ((ImageView) view).getDrawable();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                Drawable drawable = findDrawable(group.getChildAt(index));
                if (drawable != null) {
                    return drawable;
                }
            }
        }
        return null;
    }

    /**
     * Puts the bounds' position into the left and top margins. FrameLayout hosts get their own
     * params type.
     */
    private ViewGroup.LayoutParams layoutParamsFor(
            ViewGroup host,
            StatusBarLayoutSolver.Bounds bounds) {
        if (host instanceof FrameLayout) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bounds.width, bounds.height);
            params.leftMargin = bounds.left;
            params.topMargin = bounds.top;
            return params;
        }
        ViewGroup.MarginLayoutParams params =
                new ViewGroup.MarginLayoutParams(bounds.width, bounds.height);
        params.leftMargin = bounds.left;
        params.topMargin = bounds.top;
        return params;
    }

    /**
     * Keeps the existing params only when they are margin params that already carry the same size
     * and margins. In every other case new params are set and true is returned.
     */
    private boolean applyLayoutParamsIfChanged(
            ViewGroup host,
            ImageView proxy,
            StatusBarLayoutSolver.Bounds bounds) {
        ViewGroup.LayoutParams params = proxy.getLayoutParams();
        if (params != null
                && params.width == bounds.width
                && params.height == bounds.height
                && params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
            if (margins.leftMargin == bounds.left && margins.topMargin == bounds.top) {
                return false;
            }
        }
        proxy.setLayoutParams(layoutParamsFor(host, bounds));
        return true;
    }

    /**
     * Adds each view's left minus scroll plus rounded translation on the way up to the host, but
     * not the host's own offset. Example: a source at left 5 inside a parent at left 20 with
     * translationX 3 ends at x 28. Scale and rotation are not applied, and a chain that never
     * reaches the host gives null.
     */
    private StatusBarLayoutSolver.Bounds visualBoundsRelativeTo(View statusBarView, View source) {
        if (source == null) {
            return null;
        }
        int left = 0;
        int top = 0;
        View current = source;
        while (current != null && current != statusBarView) {
            left += current.getLeft() - current.getScrollX()
                    + Math.round(current.getTranslationX());
            top += current.getTop() - current.getScrollY()
                    + Math.round(current.getTranslationY());
            android.view.ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        if (current != statusBarView) {
            return null;
        }
        int width = source.getWidth() > 0 ? source.getWidth() : source.getMeasuredWidth();
        int height = source.getHeight() > 0 ? source.getHeight() : source.getMeasuredHeight();
        return new StatusBarLayoutSolver.Bounds(left, top, Math.max(0, width), Math.max(0, height));
    }

    /**
     * Tries the method first and then each field in order, returning the first non-empty String.
     * The empty string means none was found.
     */
    private static String reflectString(
            Object target,
            String methodName,
            String... fieldNames) {
        Object value = ReflectionSupport.invokeMethod(target, methodName);
        if (value instanceof String && !((String) value).isEmpty()) {
            return (String) value;
        }
        for (String fieldName : fieldNames) {
            value = ReflectionSupport.getFieldValue(target, fieldName);
            if (value instanceof String && !((String) value).isEmpty()) {
                return (String) value;
            }
        }
        return "";
    }

    private static void detachFromParent(View view) {
        if (view == null) {
            return;
        }
        android.view.ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    /**
     * The list keeps capture order for the reverse restore, and the identity map holds the saved
     * frame for each view.
     */
    private static final class ViewFrameState {
        private final ArrayList<View> views = new ArrayList<>();
        private final IdentityHashMap<View, ViewFrame> frames = new IdentityHashMap<>();
    }

    private record ViewFrame(int left, int top, int right, int bottom, int measuredWidth, int measuredHeight,
            int visibility, float alpha) {
    }

    private record TextSnapshotState(
            int maxWidth,
            boolean horizontalFadingEdgeEnabled,
            boolean selected,
            TextUtils.TruncateAt ellipsize) {
    }

    /**
     * Ties a cached tree signature to the stamp that was current when it was computed.
     */
    private record SourceSignatureCache(int stamp, int signature) {
    }

    /**
     * Every field other than bounds must match the current request before the cached bounds are
     * reused.
     */
    private record ContentBoundsCache(
            int signature,
            int width,
            int height,
            SnapshotMode mode,
            StatusBarLayoutSolver.Bounds bounds) {
    }

    /**
     * created is true when the bitmap was newly allocated, so it holds no pixels yet.
     */
    private record BitmapResult(Bitmap bitmap, boolean created) {
    }
}
