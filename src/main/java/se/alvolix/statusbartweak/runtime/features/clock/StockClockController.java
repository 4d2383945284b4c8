/*
 * Replaces the text of SystemUI status-bar clock views with text built from user settings, and
 * puts the stock text back when those settings no longer ask for it. Hooks on each clock class run
 * the stock method first and then send the view to trackAndApply or applyClockText. applyClockText
 * decides, in a fixed order, whether to leave the clock alone, restore it, or rewrite it. When it
 * rewrites, the last layout row becomes the clock's own text and every earlier row is drawn as a
 * TextView in a ViewGroupOverlay stacked above it. All per-clock state lives in weak-keyed maps
 * and sets that share the clock view as key. A broadcast receiver and a layout-mode listener
 * refresh every tracked clock, and a per-second ticker keeps clocks that show seconds current.
 */
package se.alvolix.statusbartweak.runtime.features.clock;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import io.github.libxposed.api.XposedInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import se.alvolix.statusbartweak.runtime.features.RuntimeContext;
import se.alvolix.statusbartweak.runtime.hooks.ReflectionSupport;
import se.alvolix.statusbartweak.runtime.hooks.XposedHookSupport;
import se.alvolix.statusbartweak.runtime.mode.SceneKey;
import se.alvolix.statusbartweak.runtime.settings.BroadcastReceiverSupport;
import se.alvolix.statusbartweak.runtime.settings.RuntimeSettingsCache;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

final class StockClockController {
    /**
     * Each name is looked up on its own and missing classes are skipped, so install still hooks
     * whichever of the two exists.
     */
    private static final String[] CLOCK_CLASS_NAMES = {
            "com.android.systemui.statusbar.policy.QSClockIndicatorView",
            "com.android.systemui.statusbar.policy.Clock"
    };

    private final RuntimeContext runtimeContext;
    /**
     * Clocks seen outside the notification shade; refreshAllClocks walks this set. Weak keys let a
     * view drop out once it is collected, even if the detach hook never ran.
     */
    private final Set<TextView> trackedClocks = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Clocks whose text this controller has written. Membership blocks stock-snapshot capture, so
     * custom text is never saved as stock, and it decides whether restore writes anything.
     */
    private final Set<TextView> ownedClocks = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * At most one pending per-second Runnable per clock. The Runnable compares itself with this
     * entry to decide whether it may reschedule.
     */
    private final Map<TextView, Runnable> tickers = new WeakHashMap<>();
    /**
     * Overlay holding the upper rows for each clock that currently shows more than one row.
     */
    private final Map<TextView, ClockRowsOverlay> rowOverlays = new WeakHashMap<>();
    /**
     * Pre-draw listener per clock that re-positions its overlay rows before each frame; kept here
     * so it can be removed from the same observer.
     */
    private final Map<TextView, ViewTreeObserver.OnPreDrawListener> rowOverlaySyncListeners = new WeakHashMap<>();
    /**
     * Last known stock text and content description per clock, used when custom text is turned
     * off.
     */
    private final Map<TextView, StockClockSnapshot> stockSnapshots = new WeakHashMap<>();
    /**
     * Once-only guards for hook installation, receiver registration and the layout-mode listener.
     */
    private boolean hooksInstalled;
    private boolean receiverRegistered;
    private boolean layoutModeListenerRegistered;

    StockClockController(RuntimeContext runtimeContext) {
        this.runtimeContext = runtimeContext;
    }

    /**
     * Does nothing if already installed or the loader is null. hooksInstalled is set even when
     * neither class exists, so later calls skip the lookup. The layout-mode listener is registered
     * before the lookup and therefore exists even with no clock class.
     */
    void install(ClassLoader classLoader) {
        if (hooksInstalled || classLoader == null) {
            return;
        }
        registerLayoutModeListenerIfNeeded();
        ArrayList<Class<?>> classes = new ArrayList<>();
        for (String className : CLOCK_CLASS_NAMES) {
            Class<?> clockClass = ReflectionSupport.findClassIfExists(className, classLoader);
            if (clockClass != null) {
                classes.add(clockClass);
            }
        }
        if (classes.isEmpty()) {
            hooksInstalled = true;
            return;
        }
        XposedInterface api = runtimeContext.getFramework();
        for (Class<?> clockClass : classes) {
            hookClockClass(api, clockClass);
        }
        hooksInstalled = true;
    }

    /**
     * Every hook calls chain.proceed() first and returns its result unchanged, so the stock method
     * runs fully before this controller adjusts the view.
     */
    private void hookClockClass(
            XposedInterface api, Class<?> clockClass) {
        XposedHookSupport.hookAllMethodsIfExists(api, clockClass, "onAttachedToWindow",
                chain -> {
                    // Proceeding first means any text the stock code writes is already in place
                    // and is overwritten here, rather than the other way round.
                    Object object = chain.proceed();
                    Object thisObject = chain.getThisObject();
                    if (thisObject instanceof TextView) {
                        trackAndApply((TextView) thisObject, null);
                    }
                    return object;
                });
        XposedHookSupport.hookAllMethodsIfExists(api, clockClass, "onDetachedFromWindow",
                chain -> {
                    Object object = chain.proceed();
                    Object thisObject = chain.getThisObject();
                    if (thisObject instanceof TextView) {
                        untrackClock((TextView) thisObject);
                    }
                    return object;
                });
        // A clock that becomes visible is re-applied. Any visibility change also re-syncs its
        // overlay rows, which copy visibility from the clock.
        XposedHookSupport.hookAllMethodsIfExists(api, clockClass, "setVisibility",
                chain -> {
                    Object object = chain.proceed();
                    Object thisObject = chain.getThisObject();
                    if (thisObject instanceof TextView) {
                        TextView clock = (TextView) thisObject;
                        if (clock.getVisibility() == View.VISIBLE) {
                            trackAndApply(clock, null);
                        }
                        if (rowOverlays.containsKey(clock)) {
                            syncRowOverlayVisuals(clock);
                        }
                    }
                    return object;
                });
        // Overlay rows take the product of alphas from the clock up to the host, so an alpha
        // change on the clock must be pushed to them.
        XposedHookSupport.hookAllMethodsIfExists(api, clockClass, "setAlpha",
                chain -> {
                    Object object = chain.proceed();
                    Object thisObject = chain.getThisObject();
                    if (thisObject instanceof TextView) {
                        TextView clock = (TextView) thisObject;
                        if (rowOverlays.containsKey(clock)) {
                            syncRowOverlayVisuals(clock);
                        }
                    }
                    return object;
                });
        // Argument 0 is read reflectively for its TimeText, TimeContentDescription and demo
        // fields. Its values are stored as the stock snapshot before the demo check, with no
        // ownership check, because they come from the stock code rather than from the view.
        XposedHookSupport.hookAllMethodsIfExists(api, clockClass, "notifyTimeChanged",
                chain -> {
                    Object object = chain.proceed();
                    Object thisObject = chain.getThisObject();
                    if (!(thisObject instanceof TextView)) {
                        return object;
                    }
                    TextView clock = (TextView) thisObject;
                    List<Object> args = chain.getArgs();
                    // A missing or empty argument list gives null, which skips the snapshot and
                    // the demo check and falls back to a snapshot of the view's current text.
                    Object bellSound = args != null && !args.isEmpty() ? args.get(0) : null;
                    captureBellSoundSnapshot(clock, bellSound);
                    if (isDemoBellSound(bellSound)) {
                        // Demo mode: leave the stock text untouched.
                        stopTicker(clock);
                        return object;
                    }
                    trackAndApply(clock, bellSound);
                    return object;
                });
        XposedHookSupport.hookAllMethodsIfExists(api, clockClass, "updateClock",
                chain -> {
                    Object object = chain.proceed();
                    Object thisObject = chain.getThisObject();
                    if (thisObject instanceof TextView) {
                        trackAndApply((TextView) thisObject, null);
                    }
                    return object;
                });
        // A new color has to reach the overlay rows. applyClockText reaches overlay.update, which
        // copies the clock's current text color to each row.
        XposedHookSupport.hookAllMethodsIfExists(api, clockClass, "setTextColor",
                chain -> {
                    Object object = chain.proceed();
                    Object thisObject = chain.getThisObject();
                    if (thisObject instanceof TextView) {
                        reapplyClockIfCustomOrOwned((TextView) thisObject);
                    }
                    return object;
                });
        XposedHookSupport.hookAllMethodsIfExists(api, clockClass, "onDarkChanged",
                chain -> {
                    Object object = chain.proceed();
                    Object thisObject = chain.getThisObject();
                    if (thisObject instanceof TextView) {
                        reapplyClockIfCustomOrOwned((TextView) thisObject);
                    }
                    return object;
                });
    }

    /**
     * Owned clocks are re-applied even when custom text is now off, so that applyClockText's
     * restore branch puts their stock text back.
     */
    private void reapplyClockIfCustomOrOwned(TextView clockView) {
        SbtSettings prefs = RuntimeSettingsCache.get(clockView.getContext());
        if (hasCustomClockTextEnabled(prefs) || ownedClocks.contains(clockView)) {
            applyClockText(clockView);
        }
    }

    /**
     * While layout mode is on, only the second tickers of owned clocks stop and the custom text
     * stays on screen. Turning layout mode off re-applies every tracked clock.
     */
    private void registerLayoutModeListenerIfNeeded() {
        if (layoutModeListenerRegistered) {
            return;
        }
        runtimeContext.getModeStateRepository()
                .addLayoutEnabledListener(enabled -> {
                    if (enabled) {
                        // Stop second tickers for owned clocks; re-apply occurs
                        // when layout mode is turned off.
                        suspendOwnedClockTickers();
                    } else {
                        refreshAllClocks();
                    }
                });
        layoutModeListenerRegistered = true;
    }

    /**
     * Clocks inside the notification shade are never added to trackedClocks. With an argument the
     * snapshot comes from its fields; without one it comes from the view, which is skipped once
     * the clock is owned.
     */
    private void trackAndApply(TextView clockView, Object bellSound) {
        if (isNotificationShadeDescendant(clockView)) {
            // Clocks inside the notification shade are left untouched.
            return;
        }
        trackedClocks.add(clockView);
        registerReceiverIfNeeded(clockView.getContext());
        if (bellSound != null) {
            captureBellSoundSnapshot(clockView, bellSound);
        } else {
            captureCurrentStockSnapshot(clockView);
        }
        applyClockText(clockView);
    }

    /**
     * Drops every piece of per-clock state and stops the ticker but leaves the view's text as it
     * is. The second sync stop finds nothing, because removeRowOverlay already removed the
     * listener.
     */
    private void untrackClock(TextView clockView) {
        trackedClocks.remove(clockView);
        ownedClocks.remove(clockView);
        removeRowOverlay(clockView);
        stopRowOverlayVisualSync(clockView);
        stockSnapshots.remove(clockView);
        stopTicker(clockView);
    }

    /**
     * Registered once, on the application context, with a null context skipped. Every action in
     * the filter refreshes all tracked clocks; only the settings action and user unlock also clear
     * the settings cache first.
     */
    private void registerReceiverIfNeeded(Context context) {
        if (context == null || receiverRegistered) {
            return;
        }
        BroadcastReceiverSupport.registerExportedOnApplicationContext(
                context,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context receiverContext, Intent intent) {
                        // On a settings change or unlock the cache is cleared first, so the clocks
                        // read the new values and not the stale copy.
                        if ("se.alvolix.statusbartweak.action.SETTINGS_CHANGED".equals(intent.getAction())
                                || Intent.ACTION_USER_UNLOCKED.equals(intent.getAction())) {
                            RuntimeSettingsCache.invalidate();
                        }
                        refreshAllClocks();
                    }
                },
                BroadcastReceiverSupport.filter(
                        "se.alvolix.statusbartweak.action.SETTINGS_CHANGED",
                        Intent.ACTION_USER_UNLOCKED,
                        Intent.ACTION_BATTERY_CHANGED,
                        Intent.ACTION_TIME_TICK,
                        Intent.ACTION_TIME_CHANGED,
                        Intent.ACTION_TIMEZONE_CHANGED,
                        Intent.ACTION_LOCALE_CHANGED,
                        Intent.ACTION_CONFIGURATION_CHANGED));
        receiverRegistered = true;
    }

    /**
     * Iterates a copy so the weak-backed set can change during the loop without breaking the
     * iteration.
     */
    private void refreshAllClocks() {
        for (TextView clockView : new ArrayList<>(trackedClocks)) {
            applyClockText(clockView);
        }
    }

    private void suspendOwnedClockTickers() {
        for (TextView clockView : new ArrayList<>(ownedClocks)) {
            stopTicker(clockView);
        }
    }

    /**
     * Order matters. A clock in the shade is restored; with clockEnabled set, only an owned
     * clock's ticker is stopped and its text is not touched; with no custom option it is restored;
     * otherwise it is rewritten. Example: seconds on and clockEnabled off gives rewritten text,
     * ownership and a running ticker.
     */
    private void applyClockText(TextView clockView) {
        if (isNotificationShadeDescendant(clockView)) {
            restoreOwnedClock(clockView);
            return;
        }
        SbtSettings prefs = RuntimeSettingsCache.get(clockView.getContext());
        if (prefs.clockEnabled) {
            if (ownedClocks.contains(clockView)) {
                stopTicker(clockView);
            }
            return;
        }
        if (!hasCustomClockTextEnabled(prefs)) {
            restoreOwnedClock(clockView);
            return;
        }

        // Stores stock text only while the clock is not yet owned, that is on the first pass
        // before any rewrite.
        captureCurrentStockSnapshot(clockView);
        ClockLayoutTextFactory.Model model = ClockLayoutTextFactory.build(clockView, prefs);
        ArrayList<ClockTextRenderer.LayoutRowResult> rowResults = layoutRowsFromModel(model);
        // The last row becomes the view's own text and earlier rows go to the overlay. An empty
        // model gives the text of an empty row result.
        CharSequence targetText = rowResults.isEmpty()
                ? new ClockTextRenderer.LayoutRowResult("", "", "", "", 0, 0).text
                : rowResults.get(rowResults.size() - 1).text;
        String contentDescription = model.contentDescription;
        boolean showSeconds = model.containsSeconds;

        applyClockLineMode(clockView);
        // The text is written only when the plain text or any tracked span attribute differs, so
        // per-second and color passes with identical styled text do not re-set it.
        if (!sameTextSignature(clockView.getText(), targetText)) {
            clockView.setText(targetText);
        }
        applyRowOverlay(clockView, rowResults);
        // Only write the content description when it changed.
        if (!TextUtils.equals(clockView.getContentDescription(), contentDescription)) {
            clockView.setContentDescription(contentDescription);
        }
        // Ownership is granted after the first write. From here on, snapshot capture is skipped
        // and restore is allowed.
        ownedClocks.add(clockView);
        if (showSeconds) {
            startTicker(clockView);
        } else {
            stopTicker(clockView);
        }
    }

    /**
     * Any clock loses its ticker, but only an owned clock gets its stock text back. Ownership is
     * then dropped so the next custom pass captures a fresh snapshot.
     */
    private void restoreOwnedClock(TextView clockView) {
        stopTicker(clockView);
        if (ownedClocks.contains(clockView)) {
            restoreStockText(clockView);
            ownedClocks.remove(clockView);
        }
    }

    /**
     * Copies each model row into a renderer row and adds a plain-string copy of the text, or ""
     * for null text. A null model or row list yields an empty list.
     */
    private ArrayList<ClockTextRenderer.LayoutRowResult> layoutRowsFromModel(ClockLayoutTextFactory.Model model) {
        ArrayList<ClockTextRenderer.LayoutRowResult> rows = new ArrayList<>();
        if (model == null || model.rows == null) {
            return rows;
        }
        for (ClockLayoutTextFactory.Row row : model.rows) {
            rows.add(new ClockTextRenderer.LayoutRowResult(
                    row.text,
                    row.leftText,
                    row.rightText,
                    row.text != null ? row.text.toString() : "",
                    row.pipeCount,
                    row.gapBeforePx));
        }
        return rows;
    }

    /**
     * With no snapshot, nothing is changed. Otherwise overlay rows are removed and the stored text
     * and description are written only where they differ.
     */
    private void restoreStockText(TextView clockView) {
        StockClockSnapshot snapshot = stockSnapshots.get(clockView);
        if (snapshot == null) {
            return;
        }
        removeRowOverlay(clockView);
        applyClockLineMode(clockView);
        if (!sameTextSignature(clockView.getText(), snapshot.text)) {
            clockView.setText(snapshot.text);
        }
        if (!TextUtils.equals(clockView.getContentDescription(), snapshot.contentDescription)) {
            clockView.setContentDescription(snapshot.contentDescription);
        }
    }

    private void captureCurrentStockSnapshot(TextView clockView) {
        if (ownedClocks.contains(clockView)) {
            return;
        }
        stockSnapshots.put(
                clockView,
                new StockClockSnapshot(clockView.getText(),
                        stringValue(clockView.getContentDescription())));
    }

    /**
     * Both fields go through stringValue, so a missing field stays null. If both are null the
     * previous snapshot is kept; if only one is null it is stored as "".
     */
    private void captureBellSoundSnapshot(TextView clockView, Object bellSound) {
        if (bellSound == null) {
            return;
        }
        String timeText = stringValue(
                ReflectionSupport.getFieldValue(bellSound, "TimeText"));
        String contentDescription = stringValue(
                ReflectionSupport.getFieldValue(bellSound, "TimeContentDescription"));
        if (timeText == null && contentDescription == null) {
            return;
        }
        stockSnapshots.put(clockView, new StockClockSnapshot(timeText, contentDescription));
    }

    /**
     * True if seconds or a date prefix is on, or a custom format is enabled and non-empty.
     * Example: a custom format enabled but null becomes "" and counts as off.
     */
    private boolean hasCustomClockTextEnabled(SbtSettings prefs) {
        String customFormat = prefs.clockCustomFormat != null ? prefs.clockCustomFormat : "";
        return prefs.clockShowSeconds
                || prefs.clockShowDatePrefix
                || (prefs.clockCustomFormatEnabled && !customFormat.isEmpty());
    }

    /**
     * Matches the class-name substring on the view and each View ancestor; the walk ends at the
     * first parent that is not a View.
     */
    private boolean isNotificationShadeDescendant(View view) {
        View current = view;
        while (current != null) {
            String className = current.getClass().getName();
            if (className.contains("NotificationShadeWindowView")) {
                return true;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * Both the custom path and the restore path force one line, so extra rows are drawn only by
     * the overlay and never as wrapped text.
     */
    private void applyClockLineMode(TextView clockView) {
        clockView.setSingleLine(true);
        clockView.setHorizontallyScrolling(false);
        clockView.setMaxLines(1);
    }

    /**
     * The overlay is used only for two or more rows, with layout mode off, the keyguard unlocked
     * and an unlocked scene. Example: three rows leave row 2 in the clock and put rows 0 and 1 in
     * two overlay views.
     */
    private void applyRowOverlay(TextView clockView,
                                 ArrayList<ClockTextRenderer.LayoutRowResult> rowResults) {
        if (rowResults == null || rowResults.size() <= 1
                || runtimeContext.getModeStateRepository().isLayoutEnabled()
                || !isUnlockedForOverlay(clockView.getContext())) {
            removeRowOverlay(clockView);
            stopRowOverlayVisualSync(clockView);
            return;
        }

        ViewGroup host = findOverlayHost(clockView);
        if (host == null) {
            removeRowOverlay(clockView);
            stopRowOverlayVisualSync(clockView);
            return;
        }
        // Rows sit above the clock and may fall outside its parents' bounds, so clipping is turned
        // off starting at the host.
        disableAncestorClipping(host);

        ClockRowsOverlay overlay = rowOverlays.get(clockView);
        // When the host changes, the old overlay is removed first so its views do not linger in
        // the previous host's overlay.
        if (overlay == null || overlay.host != host) {
            removeRowOverlay(clockView);
            overlay = new ClockRowsOverlay(host);
            rowOverlays.put(clockView, overlay);
        }
        overlay.update(clockView, rowResults);
        ensureRowOverlayVisualSync(clockView);
    }

    /**
     * A locked keyguard, a null scene or a scene that is not unlocked all give false.
     */
    private boolean isUnlockedForOverlay(Context context) {
        if (isKeyguardLocked(context)) {
            return false;
        }
        SceneKey scene = runtimeContext.getModeStateRepository().getActiveScene();
        return scene != null && scene.isUnlocked();
    }

    /**
     * A null context, a missing service or a RuntimeException from the service lookup all count as
     * not locked.
     */
    private boolean isKeyguardLocked(Context context) {
        if (context == null) {
            return false;
        }
        try {
            KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
            return keyguardManager != null && keyguardManager.isKeyguardLocked();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Depth 0 is the given view itself, so at most 12 consecutive ViewGroups are changed, ending
     * early at the first parent that is not a ViewGroup.
     */
    private void disableAncestorClipping(View view) {
        Object current = view;
        for (int depth = 0; current instanceof ViewGroup && depth < 12; depth++) {
            ViewGroup group = (ViewGroup) current;
            group.setClipChildren(false);
            group.setClipToPadding(false);
            group.setClipToOutline(false);
            current = group.getParent();
        }
    }

    // Walks up to 12 parents and returns the topmost ViewGroup reached.
    private ViewGroup findOverlayHost(TextView clockView) {
        // Returns null when the clock's parent is not a ViewGroup, for example when it is
        // detached; applyRowOverlay then drops the overlay.
        ViewParent parent = clockView.getParent();
        ViewGroup best = null;
        int depth = 0;
        while (parent instanceof ViewGroup && depth < 12) {
            best = (ViewGroup) parent;
            parent = best.getParent();
            depth++;
        }
        return best;
    }

    /**
     * overlay.remove() sets the overlay's removed flag, which also cancels any deferred update it
     * has posted.
     */
    private void removeRowOverlay(TextView clockView) {
        ClockRowsOverlay overlay = rowOverlays.remove(clockView);
        if (overlay != null) {
            overlay.remove();
        }
        stopRowOverlayVisualSync(clockView);
    }

    /**
     * Registers at most one listener per clock, and only on a live observer. The listener returns
     * true so the frame still draws after the rows are re-positioned.
     */
    private void ensureRowOverlayVisualSync(TextView clockView) {
        if (clockView == null || rowOverlaySyncListeners.containsKey(clockView)) {
            return;
        }
        ViewTreeObserver observer = clockView.getViewTreeObserver();
        if (observer == null || !observer.isAlive()) {
            return;
        }
        ViewTreeObserver.OnPreDrawListener listener = () -> {
            syncRowOverlayVisuals(clockView);
            return true;
        };
        observer.addOnPreDrawListener(listener);
        rowOverlaySyncListeners.put(clockView, listener);
    }

    /**
     * Removes the stored listener from the clock's current observer if that observer is alive; the
     * map entry is dropped either way.
     */
    private void stopRowOverlayVisualSync(TextView clockView) {
        ViewTreeObserver.OnPreDrawListener listener = rowOverlaySyncListeners.remove(clockView);
        if (listener == null) {
            return;
        }
        ViewTreeObserver observer = clockView.getViewTreeObserver();
        if (observer != null && observer.isAlive()) {
            observer.removeOnPreDrawListener(listener);
        }
    }

    /**
     * With no overlay left, the pre-draw listener has nothing to sync, so it is removed.
     */
    private void syncRowOverlayVisuals(TextView clockView) {
        ClockRowsOverlay overlay = rowOverlays.get(clockView);
        if (overlay == null) {
            stopRowOverlayVisualSync(clockView);
            return;
        }
        overlay.syncFromSource(clockView);
    }

    /**
     * Reuses the clock's existing Runnable and clears any pending post before scheduling, so at
     * most one tick is queued. A tick on a detached view, or one without a handler, stops itself.
     * After applyClockText it reschedules only if it is still the map's entry, because
     * applyClockText may have called stopTicker.
     */
    private void startTicker(TextView clockView) {
        Runnable ticker = tickers.get(clockView);
        if (ticker == null) {
            ticker = new Runnable() {
                @Override
                public void run() {
                    if (clockView.getHandler() == null || !clockView.isAttachedToWindow()) {
                        stopTicker(clockView);
                        return;
                    }
                    applyClockText(clockView);
                    if (tickers.get(clockView) == this) {
                        scheduleNextTick(clockView, this);
                    }
                }
            };
            tickers.put(clockView, ticker);
        }
        clockView.removeCallbacks(ticker);
        scheduleNextTick(clockView, ticker);
    }

    private void stopTicker(TextView clockView) {
        Runnable ticker = tickers.remove(clockView);
        if (ticker != null) {
            clockView.removeCallbacks(ticker);
        }
    }

    /**
     * Aims at the next whole second. Example: now % 1000 = 250 gives 750 ms; exactly on a boundary
     * gives 1000 ms.
     */
    private void scheduleNextTick(TextView clockView, Runnable ticker) {
        long now = System.currentTimeMillis();
        long delay = Math.max(1L, 1000L - (now % 1000L));
        clockView.postDelayed(ticker, delay);
    }

    /**
     * Only a field named demo holding Boolean true counts; a null argument, a missing field or
     * another type give false.
     */
    private boolean isDemoBellSound(Object bellSound) {
        if (bellSound == null) {
            return false;
        }
        Object demo = ReflectionSupport.getFieldValue(bellSound, "demo");
        return demo instanceof Boolean && (Boolean) demo;
    }

    private boolean sameTextSignature(CharSequence first, CharSequence second) {
        return TextUtils.equals(buildTextSignature(first), buildTextSignature(second));
    }

    /**
     * Builds a key from the plain text plus, for each span, its class, start, end and flags, and
     * for five span types their main value. Spans are sorted by start, end and class name, so
     * getSpans order does not matter. Example: "12:34" with a ForegroundColorSpan over 0–2 appends
     * "|android.text.style.ForegroundColorSpan@0:2:" then the flags and the color.
     */
    private String buildTextSignature(CharSequence text) {
        if (text == null) {
            return "<null>";
        }
        StringBuilder builder = new StringBuilder();
        builder.append(text);
        if (!(text instanceof Spanned)) {
            return builder.toString();
        }
        Spanned spanned = (Spanned) text;
        Object[] spans = spanned.getSpans(0, spanned.length(), Object.class);
        if (spans == null || spans.length == 0) {
            return builder.toString();
        }
        Arrays.sort(spans, Comparator
                .comparingInt(spanned::getSpanStart)
                .thenComparingInt(spanned::getSpanEnd)
                .thenComparing(span -> span.getClass().getName()));
        for (Object span : spans) {
            int start = spanned.getSpanStart(span);
            int end = spanned.getSpanEnd(span);
            int flags = spanned.getSpanFlags(span);
            builder.append('|').append(span.getClass().getName())
                    .append('@').append(start)
                    .append(':').append(end)
                    .append(':').append(flags);
            if (span instanceof ForegroundColorSpan) {
                builder.append(':').append(((ForegroundColorSpan) span).getForegroundColor());
            } else if (span instanceof TypefaceSpan) {
                builder.append(':').append(((TypefaceSpan) span).getFamily());
            } else if (span instanceof RelativeSizeSpan) {
                builder.append(':').append(((RelativeSizeSpan) span).getSizeChange());
            } else if (span instanceof StyleSpan) {
                builder.append(':').append(((StyleSpan) span).getStyle());
            } else if (span instanceof UnderlineSpan) {
                builder.append(":u");
            }
        }
        return builder.toString();
    }

    /**
     * Keeps null as null instead of turning it into the string "null", which the callers test for.
     */
    private String stringValue(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Stored fields are never null; a null input is stored as "".
     */
    private static final class StockClockSnapshot {
        final CharSequence text;
        final String contentDescription;

        StockClockSnapshot(CharSequence text, String contentDescription) {
            this.text = text != null ? text : "";
            this.contentDescription = contentDescription != null ? contentDescription : "";
        }
    }

    /**
     * One overlay per clock, holding one TextView for each row above the clock's own. The removed
     * flag is one-way: once set, update and syncFromSource only clear the views.
     */
    private final class ClockRowsOverlay {
        final ViewGroup host;
        private final ViewGroupOverlay overlay;
        private final ArrayList<TextView> rowViews = new ArrayList<>();
        private ArrayList<ClockTextRenderer.LayoutRowResult> lastRows;
        private boolean removed;

        ClockRowsOverlay(ViewGroup host) {
            this.host = host;
            this.overlay = host.getOverlay();
        }

        /**
         * If the clock is not attached, has no baseline, or has no width yet, the same rows are
         * retried in a post, which is skipped once removed is set. lastRows is stored first so
         * syncFromSource can replay them.
         */
        void update(TextView source, ArrayList<ClockTextRenderer.LayoutRowResult> rowResults) {
            if (removed || rowResults.size() <= 1) {
                remove();
                return;
            }
            lastRows = new ArrayList<>(rowResults);
            if (!source.isAttachedToWindow() || source.getBaseline() < 0 || source.getWidth() <= 0) {
                source.post(() -> {
                    if (!removed) {
                        update(source, rowResults);
                    }
                });
                return;
            }

            // One view fewer than rows, because the last row is shown by the clock itself.
            ensureViewCount(source, rowResults.size() - 1);
            int[] sourceLocation = new int[2];
            int[] hostLocation = new int[2];
            source.getLocationOnScreen(sourceLocation);
            host.getLocationOnScreen(hostLocation);
            // The clock's baseline in host coordinates. Example: clock at screen y 40, host at 0,
            // baseline 30 gives 70.
            int baselineY = sourceLocation[1] - hostLocation[1] + source.getBaseline();
            ArrayList<RowMetrics> rowMetricsList = measureRows(source, rowResults);
            // The bottom row cannot move, so every row's left edge is reduced by the bottom row's
            // pipe offset. Example: pipes at 50 in row 0 and 30 at the bottom give max 50 and
            // topInset 20; row 0 starts at clockX−20, putting its pipe at clockX+30, the same as
            // the bottom row's.
            int topInset = rowMetricsList.get(rowResults.size() - 1) != null
                    ? alignmentOffset(rowMetricsList.get(rowResults.size() - 1), rowMetricsList)
                    : 0;

            RowMetrics bottomMetrics = rowMetricsList.get(rowResults.size() - 1);
            // Starts at the bottom of the clock row. The loop only subtracts gaps, never a row's
            // height, so each row is placed from that bottom minus the gaps of all rows below it.
            int previousRowBottomY = baselineY
                    - bottomMetrics.baseline()
                    + bottomMetrics.height();
            for (int i = rowResults.size() - 2; i >= 0; i--) {
                ClockTextRenderer.LayoutRowResult previousResult = rowResults.get(i + 1);
                // The gap used is the one declared on the row beneath the row being placed.
                int gapBeforePx = resolveGap(
                        previousResult != null ? previousResult.gapBeforePx : 0,
                        source);
                previousRowBottomY -= gapBeforePx;
                TextView rowView = rowViews.get(i);
                ClockTextRenderer.LayoutRowResult rowResult = rowResults.get(i);
                RowMetrics metrics = rowMetricsList.get(i);
                rowView.setText(rowResult != null ? rowResult.text : "");
                copyTextViewStyle(source, rowView);
                int rowLeftX = sourceLocation[0] - hostLocation[0]
                        + alignmentOffset(rowMetricsList.get(i), rowMetricsList)
                        - topInset;
                // This is a baseline position rather than a top edge; positionRowView subtracts
                // the row view's own baseline to get its layout top.
                int rowTopY = previousRowBottomY - metrics.height() + metrics.baseline();
                positionRowView(source, rowView, rowLeftX, rowTopY);
            }
        }

        /**
         * Replays the last rows, for example on pre-draw or a visibility change. After remove()
         * lastRows is null, so this just clears again.
         */
        void syncFromSource(TextView source) {
            if (lastRows == null || lastRows.size() <= 1) {
                remove();
                return;
            }
            update(source, lastRows);
        }

        /**
         * A throwaway TextView styled like the clock measures every row, so widths match the
         * clock's font and padding.
         */
        private ArrayList<RowMetrics> measureRows(TextView source,
                                                  ArrayList<ClockTextRenderer.LayoutRowResult> rows) {
            ArrayList<RowMetrics> metrics = new ArrayList<>();
            TextView measurer = new TextView(source.getContext());
            measurer.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            copyTextViewStyle(source, measurer);
            for (ClockTextRenderer.LayoutRowResult row : rows) {
                metrics.add(measureRowMetrics(measurer, row));
            }
            return metrics;
        }

        /**
         * With pipes, the pipe position is the leftText width for one pipe. For more than one it
         * is the midpoint between the leftText width and the full width minus the rightText width.
         * Example: full 100, left 30, right 20 gives 80 and a midpoint of 55.
         */
        private RowMetrics measureRowMetrics(TextView measurer,
                                             ClockTextRenderer.LayoutRowResult row) {
            TextMetrics full = measureText(measurer, row != null ? row.text : "");
            if (row == null || row.pipeCount <= 0) {
                return new RowMetrics(full.width(), full.height(), full.baseline(), 0, 0);
            }
            int leftWidth = measureText(measurer, row.leftText).width();
            int rightWidth = full.width() - measureText(measurer, row.rightText).width();
            int pipePosition = row.pipeCount > 1
                    ? Math.round((leftWidth + rightWidth) / 2f)
                    : leftWidth;
            return new RowMetrics(
                    full.width(),
                    full.height(),
                    full.baseline(),
                    pipePosition,
                    row.pipeCount);
        }

        /**
         * Measured with no size limits; height is clamped to at least 1, and width and a missing
         * baseline (−1) are clamped to 0.
         */
        private ClockRowsOverlay.TextMetrics measureText(TextView measurer, CharSequence text) {
            measurer.setText(text != null ? text : "");
            int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            measurer.measure(widthSpec, heightSpec);
            return new TextMetrics(
                    Math.max(0, measurer.getMeasuredWidth()),
                    Math.max(1, measurer.getMeasuredHeight()),
                    Math.max(0, measurer.getBaseline()));
        }

        /**
         * How far right a row must move so its pipe lines up with the rightmost pipe among rows
         * that have one; rows without pipes get 0.
         */
        private int alignmentOffset(RowMetrics row,
                                    ArrayList<RowMetrics> allRows) {
            if (row == null || row.pipeCount() <= 0) {
                return 0;
            }
            int maxPipePosition = 0;
            for (RowMetrics candidate : allRows) {
                if (candidate != null && candidate.pipeCount() > 0) {
                    maxPipePosition = Math.max(maxPipePosition, candidate.pipePosition());
                }
            }
            return maxPipePosition - row.pipePosition();
        }

        void remove() {
            removed = true;
            lastRows = null;
            for (TextView rowView : rowViews) {
                overlay.remove(rowView);
            }
            rowViews.clear();
        }

        /**
         * Trims extra views from the end and appends new ones until the count is reached. New
         * views are single-line, horizontally scrolling so text is not wrapped, and hidden from
         * accessibility.
         */
        private void ensureViewCount(TextView source, int count) {
            while (rowViews.size() > count) {
                TextView extra = rowViews.remove(rowViews.size() - 1);
                overlay.remove(extra);
            }
            while (rowViews.size() < count) {
                TextView rowView = new TextView(source.getContext());
                rowView.setBackgroundColor(Color.TRANSPARENT);
                // Keep overlay metrics aligned with the source TextView instead of the layout default.
                rowView.setIncludeFontPadding(source.getIncludeFontPadding());
                rowView.setSingleLine(true);
                rowView.setMaxLines(1);
                rowView.setHorizontallyScrolling(true);
                rowView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                rowViews.add(rowView);
                overlay.add(rowView);
            }
        }

        /**
         * Shared by the measurer and the row views, so measurement and drawing use the same text
         * style. Visibility and alpha follow the clock's effective state within the host.
         */
        private void copyTextViewStyle(TextView source, TextView target) {
            target.setTextColor(source.getCurrentTextColor());
            target.setTextSize(TypedValue.COMPLEX_UNIT_PX, source.getTextSize());
            target.setTypeface(source.getTypeface());
            target.setGravity(source.getGravity());
            target.setIncludeFontPadding(source.getIncludeFontPadding());
            target.setPadding(
                    source.getPaddingLeft(),
                    source.getPaddingTop(),
                    source.getPaddingRight(),
                    source.getPaddingBottom());
            target.setLetterSpacing(source.getLetterSpacing());
            target.setFontFeatureSettings(source.getFontFeatureSettings());
            VisualState visualState = resolveVisualState(source);
            target.setVisibility(visualState.visible() ? View.VISIBLE : View.INVISIBLE);
            target.setAlpha(visualState.alpha());
        }

        /**
         * Number of overlay views currently held.
         */
        int rowCount() {
            return rowViews.size();
        }

        /**
         * Visible only if the clock is shown and every view from the clock up to, but not
         * including, the host is VISIBLE. Alpha is the product along that path. Example: 1.0 × 0.5
         * × 0.5 gives 0.25.
         */
        private VisualState resolveVisualState(TextView source) {
            boolean visible = source.isShown();
            float alpha = 1f;
            View current = source;
            while (current != null && current != host) {
                if (current.getVisibility() != View.VISIBLE) {
                    visible = false;
                }
                alpha *= current.getAlpha();
                ViewParent parent = current.getParent();
                current = parent instanceof View ? (View) parent : null;
            }
            return new VisualState(visible, alpha);
        }

        /**
         * topY is the baseline target, so the layout top is topY minus the measured baseline; the
         * view is laid out at its measured size.
         */
        private void positionRowView(TextView source, TextView rowView, int left, int topY) {
            int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            rowView.measure(widthSpec, heightSpec);
            int baseline = Math.max(0, rowView.getBaseline());
            int layoutTop = topY - baseline;
            rowView.layout(left, layoutTop, left + rowView.getMeasuredWidth(), layoutTop + rowView.getMeasuredHeight());
        }

        /**
         * Integer.MIN_VALUE selects one line height of the clock, at least 1 px; any other value
         * is a percentage of the status-bar height.
         */
        private int resolveGap(int gapBeforePercent, TextView source) {
            if (gapBeforePercent == Integer.MIN_VALUE) {
                return Math.max(1, source.getLineHeight());
            }
            return stepsToPx(gapBeforePercent, statusbarHeight(source));
        }

        /**
         * Uses the clock's bottom edge relative to the root view as the height. It falls back to
         * top plus height when the root has no height, and to 1 when the clock is not measured.
         */
        private int statusbarHeight(TextView source) {
            if (source == null || source.getHeight() <= 0) {
                return 1;
            }
            View root = source.getRootView();
            if (root == null || root.getHeight() <= 0) {
                return Math.max(1, source.getTop() + source.getHeight());
            }
            int[] sourceLocation = new int[2];
            int[] rootLocation = new int[2];
            source.getLocationOnScreen(sourceLocation);
            root.getLocationOnScreen(rootLocation);
            int bottom = sourceLocation[1] - rootLocation[1] + source.getHeight();
            return Math.max(1, bottom);
        }

        /**
         * Rounds stepValue percent of the height. Example: 50 with 80 px gives 40 px; a negative
         * value gives a negative gap, which moves rows down.
         */
        private int stepsToPx(int stepValue, int statusbarHeight) {
            if (stepValue == 0 || statusbarHeight <= 0) {
                return 0;
            }
            return Math.round(stepValue * statusbarHeight / 100f);
        }

        /**
         * Measured size and baseline of one row, plus its pipe x offset and pipe count; a pipe
         * count of 0 means the row has no pipe alignment.
         */
        private record RowMetrics(
                int width,
                int height,
                int baseline,
                int pipePosition,
                int pipeCount) {
        }

        /**
         * Effective visibility and accumulated alpha that overlay rows copy from the clock.
         */
        private record VisualState(boolean visible, float alpha) {
        }

        /**
         * Raw size and baseline from one unconstrained measure pass.
         */
        private record TextMetrics(
                int width,
                int height,
                int baseline) {
        }
    }
}
