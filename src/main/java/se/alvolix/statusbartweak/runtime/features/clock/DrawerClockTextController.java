/*
 * Replaces the text of one clock and one date TextView inside the notification shade window with
 * user-formatted output, and writes the stock text back when a role is turned off or the scene is
 * AOD. A hook that runs after ViewRootImpl.performTraversals scans a NotificationShadeWindowView
 * root. It scores TextViews by id name, class name and text to pick the two views, and tracks each
 * with a snapshot of its stock text. Hooks on setText and setTextColor re-render tracked views
 * when other code changes them, and two depth counters keep the controller's own writes from
 * triggering them again. Rendered text is cached per view and time bucket, and a broadcast
 * receiver and a per-second ticker refresh it; all per-view state sits in weak-keyed maps so
 * dropped views can be collected.
 */
package se.alvolix.statusbartweak.runtime.features.clock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import io.github.libxposed.api.XposedInterface;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import se.alvolix.statusbartweak.R;
import se.alvolix.statusbartweak.runtime.ViewIdNames;
import se.alvolix.statusbartweak.runtime.features.RuntimeContext;
import se.alvolix.statusbartweak.runtime.hooks.ReflectionSupport;
import se.alvolix.statusbartweak.runtime.hooks.XposedHookSupport;
import se.alvolix.statusbartweak.runtime.mode.SceneKey;
import se.alvolix.statusbartweak.runtime.mode.SurfaceMode;
import se.alvolix.statusbartweak.runtime.settings.BroadcastReceiverSupport;
import se.alvolix.statusbartweak.runtime.settings.RuntimeSettingsCache;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

final class DrawerClockTextController {
    /**
     * The part a tracked TextView plays; trackedRoles maps each view to a single value, and
     * scanAndApply never gives one view both roles.
     */
    private enum Role {
        CLOCK,
        DATE
    }

    /**
     * A cached render is reused only while the pattern, the view's current text color, the first
     * configured locale and the time bucket all match.
     */
    private record RenderCacheKey(String pattern, int referenceColor, String localeKey, long timeBucket) {
    }

    /**
     * cacheHit tells reapplyTrackedText whether the text came from renderCache; a fresh render
     * forces setText even when the plain characters are unchanged, so spans in the new text reach
     * the view.
     */
    private record RenderedText(CharSequence text, String contentDescription, boolean cacheHit) {
    }

    /**
     * Nulls become empty strings so cached text and description can be handed back without checks.
     */
    private static final class RenderCacheEntry {
        final RenderCacheKey key;
        final CharSequence text;
        final String contentDescription;

        RenderCacheEntry(RenderCacheKey key, CharSequence text, String contentDescription) {
            this.key = key;
            this.text = text != null ? text : "";
            this.contentDescription = contentDescription != null ? contentDescription : "";
        }

    }

    /**
     * The text and content description the stock code last set on a view, written back by restore.
     */
    private static final class Snapshot {
        final CharSequence text;
        final CharSequence contentDescription;

        Snapshot(CharSequence text, CharSequence contentDescription) {
            this.text = text != null ? text : "";
            this.contentDescription = contentDescription != null ? contentDescription : "";
        }

    }

    /**
     * Per-root record of the last chosen clock and date views and the surface mode they were
     * chosen under; a different mode invalidates it, and weak references let the shade drop the
     * views.
     */
    private static final class CandidateCache {
        final SurfaceMode surfaceMode;
        final WeakReference<TextView> clockView;
        final WeakReference<TextView> dateView;

        CandidateCache(SurfaceMode surfaceMode, TextView clockView, TextView dateView) {
            this.surfaceMode = surfaceMode;
            this.clockView = new WeakReference<>(clockView);
            this.dateView = new WeakReference<>(dateView);
        }

    }

    /**
     * score is the positive total from scoreClock or scoreDate; findCandidates keeps the highest.
     */
    private record Candidate(TextView view, int score) {
    }

    private record CandidateSelection(Candidate clock, Candidate date) {
    }

    /**
     * Matches an H:MM or H:MM:SS time anywhere in the text, such as "9:41" or "12:05:33"; the word
     * boundaries stop it matching inside a longer digit run such as "123:456".
     */
    private static final Pattern TIME_TEXT_PATTERN = Pattern.compile("\\b\\d{1,2}:\\d{2}(?::\\d{2})?\\b");
    private final RuntimeContext runtimeContext;
    private final ClockPatternParser patternParser = new ClockPatternParser();
    private final ClockTextRenderer textRenderer = new ClockTextRenderer();
    /**
     * Views currently replaced, with their role; every refresh loop walks a copy of the key set
     * because restore and untrack remove entries during the loop.
     */
    private final Map<TextView, Role> trackedRoles = new WeakHashMap<>();
    /**
     * Stock text per tracked view, the only source restore can write back.
     */
    private final Map<TextView, Snapshot> stockSnapshots = new WeakHashMap<>();
    private final Map<TextView, RenderCacheEntry> renderCache = new WeakHashMap<>();
    private final Map<View, CandidateCache> candidateCacheByRoot = new WeakHashMap<>();
    private final Map<TextView, Runnable> tickers = new WeakHashMap<>();
    /**
     * Views whose text currently holds rendered output; restore acts only on these, and the cache
     * checks require membership, so a tracked view that was never written forces a new scan.
     */
    private final Set<TextView> ownedTexts = Collections.newSetFromMap(new WeakHashMap<>());
    private boolean hooksInstalled;
    private boolean receiverRegistered;
    /**
     * Above zero while writeText is inside setText; the hooks and captureSnapshot ignore events
     * while it is.
     */
    private int ownTextWriteDepth;
    /**
     * Counts nested setText hook frames.
     */
    private int setTextHookDepth;

    DrawerClockTextController(RuntimeContext runtimeContext) {
        this.runtimeContext = runtimeContext;
    }

    /**
     * hooksInstalled is set only after all three hooks are registered, so a call with a null
     * loader leaves it false and a later call can still install.
     */
    void install(ClassLoader classLoader) {
        if (hooksInstalled || classLoader == null) return;
        XposedInterface framework = runtimeContext.getFramework();
        XposedHookSupport.hookAllMethods(
                framework,
                ReflectionSupport.requireClass("android.view.ViewRootImpl", classLoader),
                "performTraversals",
                chain -> {
                    // The original traversal runs first so the tree is laid out before the scan;
                    // mView is the root view of this ViewRootImpl.
                    Object result = chain.proceed();
                    Object view = ReflectionSupport.requireFieldValue(chain.getThisObject(), "mView");
                    // Only the notification shade window is scanned; every other window passes
                    // through untouched.
                    if (view instanceof View && isNotificationShadeRoot((View) view)) {
                        scanAndApply((View) view);
                    }
                    return result;
                }
        );
        Class<?> textViewClass = ReflectionSupport.requireClass("android.widget.TextView", classLoader);
        XposedHookSupport.hookAllMethodsIfExists(
                framework,
                textViewClass,
                "setText",
                chain -> {
                    Object result;
                    setTextHookDepth++;
                    try {
                        result = chain.proceed();
                    } finally {
                        setTextHookDepth--;
                    }
                    // The depth is above zero only while writeText is calling setText. Reacting
                    // then would recapture our own rendered text as the stock snapshot and loop
                    // back into another write. Only the outermost setText overload reacts.
                    if (ownTextWriteDepth <= 0 && setTextHookDepth <= 0) {
                        Object receiver = chain.getThisObject();
                        if (receiver instanceof TextView) {
                            // true recaptures the snapshot, so text set by the stock code becomes
                            // the new value to restore before the rendered text replaces it.
                            reapplyTrackedText((TextView) receiver, true, false);
                        }
                    }
                    return result;
                }
        );
        XposedHookSupport.hookAllMethodsIfExists(
                framework,
                textViewClass,
                "setTextColor",
                chain -> {
                    Object result = chain.proceed();
                    if (ownTextWriteDepth <= 0) {
                        Object receiver = chain.getThisObject();
                        if (receiver instanceof TextView) {
                            // The new color becomes referenceColor, so the key misses the cache;
                            // reassertOwnedColor also forces the write when it does hit. No
                            // recapture is needed because the text itself did not change.
                            reapplyTrackedText((TextView) receiver, false, true);
                        }
                    }
                    return result;
                }
        );
        hooksInstalled = true;
    }

    /**
     * Runs after every shade traversal, so it exits early for AOD or when both formats are off,
     * and repeats the tree walk only when the existing choice is no longer usable.
     */
    private void scanAndApply(View root) {
        SbtSettings settings = RuntimeSettingsCache.get(root.getContext());
        SceneKey activeScene = runtimeContext.getModeStateRepository().getActiveScene();
        if (activeScene != null && activeScene.isAod()) {
            // In AOD only tracked views under this root are put back to stock and forgotten.
            restoreTrackedDescendants(root);
            return;
        }
        boolean clockEnabled = isEnabled(settings, Role.CLOCK);
        boolean dateEnabled = isEnabled(settings, Role.DATE);
        if (!clockEnabled && !dateEnabled) {
            // With both roles off, every tracked view is restored and forgotten, whatever root it
            // belongs to.
            for (TextView view : new ArrayList<>(trackedRoles.keySet())) {
                restore(view);
                untrack(view);
            }
            return;
        }
        registerReceiverIfNeeded(root.getContext());
        // A role switched off since the last pass is restored before any candidate work.
        untrackDisabledRoles(clockEnabled, dateEnabled);
        SurfaceMode surfaceMode = activeScene != null ? activeScene.surfaceMode() : null;
        // Only rescan when layout changed or the cached/tracked candidates are no longer usable.
        if ((root.isLayoutRequested() || !hasAttachedCachedCandidates(root, clockEnabled, dateEnabled, surfaceMode))
                && !hasValidTrackedCandidates(root, clockEnabled, dateEnabled, surfaceMode)) {
            // Even on this path the cached views are scored again first; a full findCandidates
            // walk happens only when an enabled role has no usable cached view, and its result,
            // null entries included, replaces the root's cache.
            CandidateSelection candidates = cachedCandidates(root, clockEnabled, dateEnabled, surfaceMode);
            if (candidates == null) {
                candidates = findCandidates(root);
                candidateCacheByRoot.put(
                        root,
                        new CandidateCache(
                                surfaceMode,
                                candidates.clock != null ? candidates.clock.view : null,
                                candidates.date != null ? candidates.date.view : null
                        )
                );
            }
            Candidate clock = candidates.clock;
            Candidate date = candidates.date;
            // Lives only for this pass and marks which tracked views are still chosen.
            Set<TextView> desired = Collections.newSetFromMap(new WeakHashMap<>());
            if (clock != null) {
                desired.add(clock.view);
                track(clock.view, Role.CLOCK);
            }
            // When one view wins both scores it stays the clock and the date role is left without
            // a view, rather than tracking one view twice.
            if (date != null && (clock == null || date.view != clock.view)) {
                desired.add(date.view);
                track(date.view, Role.DATE);
            }
            // Views that lost their place are restored before untrack, because untrack drops the
            // snapshot that restore needs.
            for (TextView previous : new ArrayList<>(trackedRoles.keySet())) {
                if (!desired.contains(previous)) {
                    restore(previous);
                    untrack(previous);
                }
            }
            for (TextView view : new ArrayList<>(trackedRoles.keySet())) {
                // Re-rendering every tracked view here applies the new choice and any settings
                // change in one pass.
                reapplyTrackedText(view, false, false);
            }
        }
    }

    /**
     * Returns how many views were restored and forgotten; a null root matches every tracked view.
     */
    private int restoreTrackedDescendants(View root) {
        int restored = 0;
        for (TextView view : new ArrayList<>(trackedRoles.keySet())) {
            if (view == null || root == null || isDescendantOf(view, root)) {
                restore(view);
                untrack(view);
                restored++;
            }
        }
        return restored;
    }

    /**
     * restore writes back the stock text first, and untrack then drops the snapshot, cache entry
     * and ticker for that view.
     */
    private void untrackDisabledRoles(boolean clockEnabled, boolean dateEnabled) {
        for (TextView view : new ArrayList<>(trackedRoles.keySet())) {
            Role role = trackedRoles.get(view);
            if ((role == Role.CLOCK && !clockEnabled) || (role == Role.DATE && !dateEnabled)) {
                restore(view);
                untrack(view);
            }
        }
    }

    /**
     * True when each enabled role is already held by the view the root's cache recorded and that
     * view passes hasValidTrackedRole; a disabled role is not checked.
     */
    private boolean hasValidTrackedCandidates(View root, boolean clockEnabled, boolean dateEnabled, SurfaceMode surfaceMode) {
        if (clockEnabled && !hasValidTrackedRole(root, Role.CLOCK, surfaceMode)) return false;
        return !dateEnabled || hasValidTrackedRole(root, Role.DATE, surfaceMode);
    }

    /**
     * Takes the cached view for the role, then requires that trackedRoles maps that same view to
     * the role and that it is attached, under this root, not excluded by isStatusbarClock and
     * showing rendered text. A surface mode change or a collected view makes it false.
     */
    private boolean hasValidTrackedRole(View root, Role expectedRole, SurfaceMode surfaceMode) {
        CandidateCache cache = candidateCacheByRoot.get(root);
        if (cache == null || cache.surfaceMode != surfaceMode) return false;
        WeakReference<TextView> viewRef = expectedRole == Role.CLOCK ? cache.clockView : cache.dateView;
        TextView cachedView = viewRef != null ? viewRef.get() : null;
        if (cachedView == null) return false;
        for (Map.Entry<TextView, Role> entry : trackedRoles.entrySet()) {
            TextView view = entry.getKey();
            Role role = entry.getValue();
            if (role != expectedRole || view != cachedView) continue;
            if (view.isAttachedToWindow()
                    && isDescendantOf(view, root)
                    && !isStatusbarClock(view)
                    && ownedTexts.contains(view)) return true;
        }
        return false;
    }

    /**
     * A lighter check than hasValidTrackedCandidates: the cached views only need to be attached,
     * tracked in the right role and showing rendered text, with no ancestry or class test.
     */
    private boolean hasAttachedCachedCandidates(View root, boolean clockEnabled, boolean dateEnabled, SurfaceMode surfaceMode) {
        CandidateCache cache = candidateCacheByRoot.get(root);
        if (cache == null || cache.surfaceMode != surfaceMode) return false;
        return (!clockEnabled || isAttachedCachedCandidate(cache.clockView, Role.CLOCK))
                && (!dateEnabled || isAttachedCachedCandidate(cache.dateView, Role.DATE));
    }

    private boolean isAttachedCachedCandidate(WeakReference<TextView> viewRef, Role expectedRole) {
        TextView view = viewRef != null ? viewRef.get() : null;
        return view != null
                && view.isAttachedToWindow()
                && trackedRoles.get(view) == expectedRole
                && ownedTexts.contains(view);
    }

    /**
     * Tags the view with its role name and captures a snapshot only when the view is new, changes
     * role or has none. Tracking happens on each rescan while the view already shows rendered
     * text, so capturing every time would save that output as the stock text.
     */
    private void track(TextView view, Role role) {
        if (view == null || role == null) return;
        Role previous = trackedRoles.put(view, role);
        view.setTag(R.id.sbt_debug_drawer_clock_container, role.name());
        if (previous == null || previous != role || !stockSnapshots.containsKey(view)) {
            captureSnapshot(view);
        }
    }

    /**
     * Drops all per-view state and the ticker without writing any text; callers that want the
     * stock text back call restore first.
     */
    private void untrack(TextView view) {
        trackedRoles.remove(view);
        stockSnapshots.remove(view);
        renderCache.remove(view);
        ownedTexts.remove(view);
        if (view != null) view.setTag(R.id.sbt_debug_drawer_clock_container, null);
        stopTicker(view);
    }

    /**
     * The only path that writes rendered text. Untracked views are ignored, AOD restores and
     * forgets the view, and a disabled role restores it but leaves it tracked. Otherwise the
     * cached or fresh render is written, the view is marked owned, and the ticker is started for
     * seconds patterns or stopped otherwise.
     */
    private void reapplyTrackedText(TextView view, boolean recaptureSnapshot, boolean reassertOwnedColor) {
        Role role = trackedRoles.get(view);
        if (role == null) return;
        SceneKey activeScene = runtimeContext.getModeStateRepository().getActiveScene();
        if (activeScene != null && activeScene.isAod()) {
            restore(view);
            untrack(view);
            return;
        }
        if (recaptureSnapshot) captureSnapshot(view);
        SbtSettings settings = RuntimeSettingsCache.get(view.getContext());
        if (!isEnabled(settings, role)) {
            restore(view);
            return;
        }
        String pattern = pattern(settings, role);
        RenderedText rendered = renderCached(view, view.getContext(), pattern, view.getCurrentTextColor());
        if (rendered != null) {
            // The write is skipped when the plain text already matches, unless the render is fresh
            // or a color reassert was asked for.
            writeText(view, rendered.text, reassertOwnedColor || !rendered.cacheHit);
            if (!TextUtils.equals(view.getContentDescription(), rendered.contentDescription)) {
                view.setContentDescription(rendered.contentDescription);
            }
            ownedTexts.add(view);
            if (ClockMarkupSupport.containsSecondsPattern(pattern)) {
                startTicker(view);
            } else {
                stopTicker(view);
            }
        }
    }

    private RenderedText renderCached(TextView view, Context context, String pattern, int referenceColor) {
        // A null context or empty pattern returns null, and reapplyTrackedText then leaves the
        // view as it is.
        if (context == null || TextUtils.isEmpty(pattern)) return null;
        RenderCacheKey key = new RenderCacheKey(
                pattern,
                referenceColor,
                localeKey(context),
                timeBucket(pattern)
        );
        RenderCacheEntry cached = renderCache.get(view);
        if (cached != null && cached.key.equals(key)) {
            return new RenderedText(cached.text, cached.contentDescription, true);
        }
        RenderedText rendered = render(context, pattern, referenceColor);
        if (rendered != null) {
            // Only a non-null render is stored.
            renderCache.put(view, new RenderCacheEntry(key, rendered.text, rendered.contentDescription));
        }
        return rendered;
    }

    /**
     * Parses the pattern, renders each row against the reference color, and joins the rows with
     * newlines in both text and description, so the rows "12:05" and "Mon 3" become "12:05\nMon
     * 3". No rows give empty strings rather than null, so the view is blanked, not left unchanged.
     */
    private RenderedText render(Context context, String pattern, int referenceColor) {
        if (context == null || TextUtils.isEmpty(pattern)) return null;
        ClockParsedPattern parsed = patternParser.parse(pattern);
        ArrayList<ClockTextRenderer.RowResult> rows = textRenderer.renderRows(context, parsed, referenceColor);
        if (rows.isEmpty()) return new RenderedText("", "", false);
        SpannableStringBuilder text = new SpannableStringBuilder();
        StringBuilder description = new StringBuilder();
        for (int index = 0; index < rows.size(); index++) {
            if (index > 0) {
                text.append('\n');
                description.append('\n');
            }
            ClockTextRenderer.RowResult row = rows.get(index);
            text.append(row.text);
            description.append(row.contentDescription);
        }
        return new RenderedText(text, description.toString(), false);
    }

    private void restore(TextView view) {
        // Views not showing rendered text are left alone, so restoring a view that was never
        // written changes nothing.
        if (view == null || !ownedTexts.contains(view)) return;
        Snapshot snapshot = stockSnapshots.get(view);
        // Without a snapshot there is nothing to write back, so only ownership and the cache entry
        // are cleared.
        if (snapshot == null) {
            ownedTexts.remove(view);
            renderCache.remove(view);
            return;
        }
        // With force off, no setText happens when the stock text already equals the current
        // characters.
        writeText(view, snapshot.text, false);
        if (!TextUtils.equals(view.getContentDescription(), snapshot.contentDescription)) {
            view.setContentDescription(snapshot.contentDescription);
        }
        ownedTexts.remove(view);
        renderCache.remove(view);
        stopTicker(view);
    }

    private void captureSnapshot(TextView view) {
        if (view == null) return;
        // Ignored during our own write, so rendered text never becomes the stock snapshot.
        if (ownTextWriteDepth > 0) return;
        stockSnapshots.put(view, new Snapshot(view.getText(), view.getContentDescription()));
    }

    // The depth counter keeps the setText hook from reacting to our own writes.
    private void writeText(TextView view, CharSequence text, boolean force) {
        // The comparison is on plain strings, so a difference in spans alone is skipped unless
        // force is set.
        if (!force && sameText(view.getText(), text)) return;
        ownTextWriteDepth++;
        try {
            view.setText(text);
        } finally {
            ownTextWriteDepth--;
        }
    }

    private void registerReceiverIfNeeded(Context context) {
        // Registers at most once per controller; receiverRegistered is set only after the
        // registration call returns.
        if (context == null || receiverRegistered) return;
        BroadcastReceiverSupport.registerExportedOnApplicationContext(
                context,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context receiverContext, Intent intent) {
                        // Clearing first makes every view miss the cache, so a settings, locale or
                        // time zone change shows up even when the time bucket has not moved.
                        // ACTION_TIME_TICK arrives each minute, which keeps minute patterns
                        // current without a ticker.
                        renderCache.clear();
                        refreshTrackedTexts();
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
                        Intent.ACTION_CONFIGURATION_CHANGED
                )
        );
        receiverRegistered = true;
    }

    private void refreshTrackedTexts() {
        for (TextView view : new ArrayList<>(trackedRoles.keySet())) {
            reapplyTrackedText(view, false, false);
        }
    }

    private void startTicker(TextView view) {
        // One runnable per view is reused, and any pending post of it is removed before the next
        // one is scheduled, so repeated calls from reapplyTrackedText do not pile up posts.
        Runnable runnable = tickers.get(view);
        if (runnable == null) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    // A detached view, or one without a handler, stops its own ticker instead of
                    // posting into nothing.
                    if (view.getHandler() == null || !view.isAttachedToWindow()) {
                        stopTicker(view);
                        return;
                    }
                    reapplyTrackedText(view, false, false);
                    // Rescheduling only while this runnable is still registered lets stopTicker,
                    // called from reapplyTrackedText, restore or untrack, end the loop.
                    if (tickers.get(view) == this) {
                        scheduleNextTick(view, this);
                    }
                }
            };
            tickers.put(view, runnable);
        }
        view.removeCallbacks(runnable);
        scheduleNextTick(view, runnable);
    }

    private void stopTicker(TextView view) {
        Runnable runnable = tickers.remove(view);
        if (runnable != null) view.removeCallbacks(runnable);
    }

    // Fires just after the next whole second.
    private void scheduleNextTick(TextView view, Runnable runnable) {
        // At now = 12,345,678 ms, now % 1,000 is 678, so the delay is 322 and the tick lands on
        // 12,346,000; the formula already gives 1 to 1,000 ms, and Math.max keeps the delay
        // positive.
        long now = System.currentTimeMillis();
        long delay = 1_000L - (now % 1_000L);
        view.postDelayed(runnable, Math.max(1L, delay));
    }

    private long timeBucket(String pattern) {
        // Seconds patterns change bucket every second and all others every minute, which sets how
        // long a cached render stays valid.
        long divisor = ClockMarkupSupport.containsSecondsPattern(pattern) ? 1_000L : 60_000L;
        return System.currentTimeMillis() / divisor;
    }

    private String localeKey(Context context) {
        // Takes the first locale of the context's configuration and falls back to the JVM default
        // when resources or that locale are missing, so a language change alters the cache key.
        if (context == null || context.getResources() == null) return Locale.getDefault().toLanguageTag();
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return locale != null ? locale.toLanguageTag() : Locale.getDefault().toLanguageTag();
    }

    private boolean sameText(CharSequence first, CharSequence second) {
        // Null counts as empty text, so a null and an empty text are equal.
        String firstText = first != null ? first.toString() : "";
        String secondText = second != null ? second.toString() : "";
        return TextUtils.equals(firstText, secondText);
    }

    private boolean isEnabled(SbtSettings settings, Role role) {
        // A role is on only with its switch set and a non-empty pattern; the pattern check comes
        // first, so null settings give false before any field is read.
        if (TextUtils.isEmpty(pattern(settings, role))) return false;
        return role == Role.CLOCK
                ? settings.drawerClockCustomFormatEnabled
                : settings.drawerDateCustomFormatEnabled;
    }

    private String pattern(SbtSettings settings, Role role) {
        if (settings == null || role == null) return "";
        return role == Role.CLOCK ? settings.drawerClockCustomFormat : settings.drawerDateCustomFormat;
    }

    /**
     * Walks the whole tree breadth-first, with children added at the tail and views taken from the
     * head, and scores every TextView not excluded by isStatusbarClock for both roles. Only a
     * strictly higher score replaces the best, so on a tie the view met first wins. A role with no
     * positive score stays null.
     */
    private CandidateSelection findCandidates(View root) {
        ArrayDeque<View> stack = new ArrayDeque<>();
        stack.add(root);
        Candidate bestClock = null;
        Candidate bestDate = null;
        while (!stack.isEmpty()) {
            View view = stack.removeFirst();
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                if (!isStatusbarClock(textView)) {
                    String metadata = metadata(textView);
                    int clockScore = scoreClock(textView, metadata);
                    if (clockScore > 0 && (bestClock == null || clockScore > bestClock.score)) {
                        bestClock = new Candidate(textView, clockScore);
                    }
                    int dateScore = scoreDate(textView, metadata);
                    if (dateScore > 0 && (bestDate == null || dateScore > bestDate.score)) {
                        bestDate = new Candidate(textView, dateScore);
                    }
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int index = 0; index < group.getChildCount(); index++) {
                    View child = group.getChildAt(index);
                    if (child != null) stack.add(child);
                }
            }
        }
        return new CandidateSelection(bestClock, bestDate);
    }

    /**
     * Scores the cached views again; a surface mode change, or an enabled role without a usable
     * view, discards the root's cache and returns null so the caller walks the tree.
     */
    private CandidateSelection cachedCandidates(View root, boolean clockEnabled, boolean dateEnabled, SurfaceMode surfaceMode) {
        CandidateCache cache = candidateCacheByRoot.get(root);
        if (cache == null) return null;
        if (cache.surfaceMode != surfaceMode) {
            candidateCacheByRoot.remove(root);
            return null;
        }
        Candidate clock = candidateFromCache(root, cache.clockView, Role.CLOCK, clockEnabled);
        Candidate date = candidateFromCache(root, cache.dateView, Role.DATE, dateEnabled);
        // && binds tighter than ||, so this reads (clockEnabled && clock == null) || (dateEnabled
        // && date == null).
        if (clockEnabled && clock == null || dateEnabled && date == null) {
            candidateCacheByRoot.remove(root);
            return null;
        }
        return new CandidateSelection(clock, date);
    }

    private Candidate candidateFromCache(View root, WeakReference<TextView> viewRef, Role role, boolean enabled) {
        // A disabled role yields null here, which cachedCandidates accepts for that role.
        if (!enabled) return null;
        TextView view = viewRef != null ? viewRef.get() : null;
        if (view == null || !view.isAttachedToWindow() || !isDescendantOf(view, root) || isStatusbarClock(view)) return null;
        String metadata = metadata(view);
        int score = role == Role.CLOCK ? scoreClock(view, metadata) : scoreDate(view, metadata);
        return score > 0 ? new Candidate(view, score) : null;
    }

    /**
     * Climbs parents until it reaches root or a parent that is not a View, such as ViewRootImpl; a
     * view counts as its own descendant.
     */
    private boolean isDescendantOf(View view, View root) {
        View current = view;
        while (current != null) {
            if (current == root) return true;
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * "date", "day" or any keyguard or AOD word rules a view out. Otherwise metadata with
     * "header_clock" and no other keyword, on a 14.4 px view showing "9:41", scores 120 + 70 + 40
     * = 230 plus round(14.4) = 14, giving 244. Text size is added only after another rule matched,
     * so large text alone never qualifies.
     */
    private int scoreClock(TextView view, String metadata) {
        if (metadata.contains("date") || metadata.contains("day") || isKeyguardOrAodText(metadata)) return 0;
        int score = 0;
        if (metadata.contains("shade") || metadata.contains("qs") || metadata.contains("quick")) score += 90;
        if (metadata.contains("header_clock") || metadata.contains("clock_header")) score += 120;
        if (metadata.contains("clock")) score += 70;
        CharSequence text = view.getText();
        if (text != null && TIME_TEXT_PATTERN.matcher(text).find()) score += 40;
        if (score <= 0) return 0;
        return score + Math.round(view.getTextSize());
    }

    /**
     * "clock" or any keyguard or AOD word rules a view out. For metadata with "date" but no "day",
     * showing "Mon, Jan 6" at 12 px, the score is 100 + 30 + 12 = 142.
     */
    private int scoreDate(TextView view, String metadata) {
        if (metadata.contains("clock") || isKeyguardOrAodText(metadata)) return 0;
        int score = 0;
        if (metadata.contains("date")) score += 100;
        if (metadata.contains("day")) score += 40;
        CharSequence text = view.getText();
        if (text != null && looksLikeDate(text.toString())) score += 30;
        if (score <= 0) return 0;
        return score + Math.round(view.getTextSize());
    }

    /**
     * Any comma counts, as does an English weekday or month abbreviation as a whole word: "mon" in
     * "mon 6" matches, but not inside "monday".
     */
    private boolean looksLikeDate(String text) {
        if (TextUtils.isEmpty(text)) return false;
        String lower = text.toLowerCase(Locale.ROOT);
        return lower.contains(",")
                || lower.matches(".*\\b(mon|tue|wed|thu|fri|sat|sun)\\b.*")
                || lower.matches(".*\\b(jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)\\b.*");
    }

    /**
     * The id name and class name lowercased together, so each keyword test matches either source
     * whatever its case.
     */
    private String metadata(TextView view) {
        return (ViewIdNames.idName(view) + " " + view.getClass().getName()).toLowerCase(Locale.ROOT);
    }

    private boolean isStatusbarClock(TextView view) {
        // Matched by a class name substring; views it matches are never scored or tracked.
        return view.getClass().getName().contains("QSClockIndicatorView");
    }

    private boolean isKeyguardOrAodText(String metadata) {
        // Any of these words rules a view out for both roles.
        return metadata.contains("keyguard")
                || metadata.contains("aod")
                || metadata.contains("plugin")
                || metadata.contains("facewidget");
    }

    private boolean isNotificationShadeRoot(View view) {
        // Matched by a class name substring, so subclasses whose names contain it are scanned too.
        return view != null && view.getClass().getName().contains("NotificationShadeWindowView");
    }
}
