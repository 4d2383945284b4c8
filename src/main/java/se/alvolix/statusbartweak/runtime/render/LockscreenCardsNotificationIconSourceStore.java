/*
 * Keeps the notification icon sources that lockscreen and AOD rendering mirror, recorded per
 * container view, and turns them into SnapshotSource lists on demand. Callers publish data through
 * put, putPackages, putAodDrawables and putAodNotificationPackages, and remove it through the
 * clearAodSources overloads. Each call that really changes stored data increments a shared
 * generation counter, so readers can tell when to rebuild. When a snapshot is requested, AOD
 * drawables take priority, then live source views filtered against visible cards and the shelf,
 * then package names rendered as app icons. The two signature methods let callers compare state
 * cheaply without rebuilding the snapshot.
 */
package se.alvolix.statusbartweak.runtime.render;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import se.alvolix.statusbartweak.runtime.NotificationKeyReflection;
import se.alvolix.statusbartweak.runtime.ViewIdNames;
import se.alvolix.statusbartweak.runtime.hooks.ReflectionSupport;
import se.alvolix.statusbartweak.runtime.layoutsolver.StatusBarLayoutSolver;
import se.alvolix.statusbartweak.shell.settings.AppIconRules;

public final class LockscreenCardsNotificationIconSourceStore {
    /**
     * One recorded icon: the view is held weakly so the store never keeps it alive, and the key
     * may be null; entries are compared by view identity plus key equality, not by object
     * identity.
     */
    public static final class SourceEntry {
        final WeakReference<View> view;
        final String key;

        private SourceEntry(View view, String key) {
            this.view = new WeakReference<>(view);
            this.key = key;
        }
    }

    /**
     * All three maps are keyed weakly by container and hold its views weakly, so an entry goes away
     * once its container view is no longer referenced elsewhere.
     */
    private static final WeakHashMap<ViewGroup, ArrayList<SourceEntry>> SOURCES_BY_CONTAINER = new WeakHashMap<>();
    /**
     * Package names per container, index-aligned with that container's AOD drawables; a name that
     * fails validation is stored as null so later positions keep their index.
     */
    private static final WeakHashMap<ViewGroup, ArrayList<String>> PACKAGES_BY_CONTAINER = new WeakHashMap<>();
    /**
     * AOD icon views per container, held weakly, in the order they were published; only ImageViews
     * that had a drawable when published are kept.
     */
    private static final WeakHashMap<ViewGroup, ArrayList<WeakReference<View>>> AOD_DRAWABLES_BY_CONTAINER = new WeakHashMap<>();
    /**
     * A single list for all containers: validated, deduplicated package names in first-seen order,
     * rendered as extra app-icon sources.
     */
    private static final ArrayList<String> AOD_NOTIFICATION_PACKAGES = new ArrayList<>();
    /**
     * Width and height of every synthesized icon bound, and the size given to a zero-size dot
     * container and to the normalized AOD band.
     */
    private static final int VIRTUAL_ICON_SIZE_PX = 39;
    /**
     * Incremented only when stored data actually changes; readers compare it between calls, and
     * the lightweight signature folds it in.
     */
    private static int generation;

    private LockscreenCardsNotificationIconSourceStore() {
    }

    /**
     * An empty or null list removes the container's entry; otherwise the list is cleaned and the
     * generation moves only if the cleaned list differs from the stored one.
     */
    public static void put(ViewGroup container, ArrayList<SourceEntry> sources) {
        if (container == null || sources == null || sources.isEmpty()) {
            if (container != null && SOURCES_BY_CONTAINER.remove(container) != null) {
                bumpGeneration();
            }
            return;
        }
        // Entries with a cleared view are dropped, and duplicates by view identity keep only their
        // first occurrence and its key; for example [A(k1), B, A(k2)] becomes [A(k1), B].
        ArrayList<SourceEntry> clean = new ArrayList<>();
        IdentityHashMap<View, Boolean> seen = new IdentityHashMap<>();
        for (SourceEntry entry : sources) {
            View view = entry != null ? entry.view.get() : null;
            if (view != null && seen.put(view, Boolean.TRUE) == null) {
                clean.add(entry);
            }
        }
        if (clean.isEmpty()) {
            if (SOURCES_BY_CONTAINER.remove(container) != null) {
                bumpGeneration();
            }
        } else {
            ArrayList<SourceEntry> previous = SOURCES_BY_CONTAINER.get(container);
            // The comparison runs before the put so the fresh list can replace the old one even
            // when nothing changed, in which case the generation is left alone.
            boolean changed = !sameSourceEntries(previous, clean);
            SOURCES_BY_CONTAINER.put(container, clean);
            if (changed) {
                bumpGeneration();
            }
        }
    }

    /**
     * Returns true only when the stored packages for the container were added, replaced or
     * removed.
     */
    public static boolean putPackages(ViewGroup container, ArrayList<String> packageNames) {
        if (container == null || packageNames == null || packageNames.isEmpty()) {
            boolean changed = container != null && PACKAGES_BY_CONTAINER.remove(container) != null;
            if (changed) {
                bumpGeneration();
            }
            return changed;
        }
        // Failing names become null placeholders instead of being skipped; with a failing second
        // name in [a, bad, c], the stored list is [a, null, c], so c keeps index 2 and still pairs
        // with drawable 2.
        ArrayList<String> clean = new ArrayList<>();
        boolean hasValidPackage = false;
        for (String packageName : packageNames) {
            if (AppIconRules.isValidPackageName(packageName)) {
                clean.add(packageName);
                hasValidPackage = true;
            } else {
                clean.add(null);
            }
        }
        // A list with no valid name at all is handled like an empty one and removes the entry.
        if (!hasValidPackage) {
            boolean changed = PACKAGES_BY_CONTAINER.remove(container) != null;
            if (changed) {
                bumpGeneration();
            }
            return changed;
        }
        ArrayList<String> previous = PACKAGES_BY_CONTAINER.get(container);
        // ArrayList.equals compares element by element in order with null equal to null, so a
        // reorder counts as a change.
        if (previous != null && previous.equals(clean)) {
            return false;
        }
        PACKAGES_BY_CONTAINER.put(container, clean);
        bumpGeneration();
        return true;
    }

    /**
     * Returns true only when the stored drawable list for the container changed; like the other
     * setters, null or empty input removes the entry.
     */
    public static boolean putAodDrawables(ViewGroup container, ArrayList<? extends View> drawables) {
        if (container == null || drawables == null || drawables.isEmpty()) {
            boolean changed = container != null && AOD_DRAWABLES_BY_CONTAINER.remove(container) != null;
            if (changed) {
                bumpGeneration();
            }
            return changed;
        }
        ArrayList<View> clean = new ArrayList<>();
        IdentityHashMap<View, Boolean> seen = new IdentityHashMap<>();
        for (View view : drawables) {
            // Views that are not ImageViews or have no drawable are discarded, and duplicates are
            // removed by identity, not equals.
            if (view instanceof ImageView
                    && ((ImageView) view).getDrawable() != null
                    && seen.put(view, Boolean.TRUE) == null) {
                clean.add(view);
            }
        }
        if (clean.isEmpty()) {
            boolean changed = AOD_DRAWABLES_BY_CONTAINER.remove(container) != null;
            if (changed) {
                bumpGeneration();
            }
            return changed;
        }
        ArrayList<WeakReference<View>> previous = AOD_DRAWABLES_BY_CONTAINER.get(container);
        // Compares the still-referenced views against the new list by identity; a reference
        // cleared since the last put never matches, so the list is stored again.
        if (sameViews(previous, clean)) {
            return false;
        }
        // Wrapping in weak references means that a drawable view removed from the UI drops out of
        // snapshots once it is collected.
        ArrayList<WeakReference<View>> refs = new ArrayList<>();
        for (View view : clean) {
            refs.add(new WeakReference<>(view));
        }
        AOD_DRAWABLES_BY_CONTAINER.put(container, refs);
        bumpGeneration();
        return true;
    }

    /**
     * Drops all AOD data (per-container packages, drawables and the global package list) but keeps
     * SOURCES_BY_CONTAINER; the generation moves only if something was present.
     */
    public static void clearAodSources() {
        if (!PACKAGES_BY_CONTAINER.isEmpty()
                || !AOD_DRAWABLES_BY_CONTAINER.isEmpty()
                || !AOD_NOTIFICATION_PACKAGES.isEmpty()) {
            bumpGeneration();
        }
        PACKAGES_BY_CONTAINER.clear();
        AOD_DRAWABLES_BY_CONTAINER.clear();
        AOD_NOTIFICATION_PACKAGES.clear();
    }

    /**
     * Removes only this container's packages and drawables; the global package list and its view
     * sources stay.
     */
    public static void clearAodSources(ViewGroup container) {
        if (container == null) {
            return;
        }
        boolean changed = PACKAGES_BY_CONTAINER.remove(container) != null;
        changed |= AOD_DRAWABLES_BY_CONTAINER.remove(container) != null;
        if (changed) {
            bumpGeneration();
        }
    }

    /**
     * Replaces the global list wholesale; a copy of the old contents is taken first so the
     * generation moves only on a real difference, for example [x, y, x] is stored as [x, y] and
     * equals a previous [x, y].
     */
    public static void putAodNotificationPackages(ArrayList<String> packageNames) {
        ArrayList<String> before = new ArrayList<>(AOD_NOTIFICATION_PACKAGES);
        AOD_NOTIFICATION_PACKAGES.clear();
        if (packageNames != null && !packageNames.isEmpty()) {
            for (String packageName : packageNames) {
                if (AppIconRules.isValidPackageName(packageName)
                        && !AOD_NOTIFICATION_PACKAGES.contains(packageName)) {
                    AOD_NOTIFICATION_PACKAGES.add(packageName);
                }
            }
        }
        if (!before.equals(AOD_NOTIFICATION_PACKAGES)) {
            bumpGeneration();
        }
    }

    /**
     * Read by callers to detect any change to the store since their last look.
     */
    public static int generation() {
        return generation;
    }

    private static void bumpGeneration() {
        generation++;
    }

    /**
     * Order-sensitive equality: same size, and at each index the same referenced view (two cleared
     * references both read null and match) and equal keys.
     */
    private static boolean sameSourceEntries(ArrayList<SourceEntry> left, ArrayList<SourceEntry> right) {
        if (left == right) {
            return true;
        }
        if (left == null || right == null || left.size() != right.size()) {
            return false;
        }
        for (int i = 0; i < left.size(); i++) {
            SourceEntry leftEntry = left.get(i);
            SourceEntry rightEntry = right.get(i);
            if (leftEntry == rightEntry) {
                continue;
            }
            if (leftEntry == null || rightEntry == null) {
                return false;
            }
            if (leftEntry.view.get() != rightEntry.view.get()) {
                return false;
            }
            if (leftEntry.key == null ? rightEntry.key != null : !leftEntry.key.equals(rightEntry.key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Cheap fingerprint of the source state for a root: the store generation,
     * the source container bounds and whether the container has a hidden
     * ancestor, without building the SnapshotSource list.
     */
    public static int lightweightSourceSignatureForRoot(View root) {
        // Starts from the generation, then mixes in the same bounds sourceContainerBoundsForRoot
        // would report, including the 39x39 substitute for a zero-size dot container, so a change
        // the caller would see changes the value. The dot test returns false for null bounds, so
        // bounds.left is never read on null.
        int sig = 17 * 31 + generation();
        ViewGroup container = sourceContainerForRoot(root);
        StatusBarLayoutSolver.Bounds bounds = sourceBoundsRelativeTo(root, container);
        if (isZeroSizeDotContainer(container, bounds)) {
            bounds = new StatusBarLayoutSolver.Bounds(
                    bounds.left,
                    bounds.top,
                    VIRTUAL_ICON_SIZE_PX,
                    VIRTUAL_ICON_SIZE_PX);
        }
        // No container under the root or no bounds contributes 0.
        sig = sig * 31 + (bounds != null ? bounds.signature() : 0);
        sig = sig * 31 + (sourceContainerHasHiddenAncestor(root, container) ? 1 : 0);
        return sig;
    }

    /**
     * No stored list counts as different, so the first publish for a container is always stored.
     */
    private static boolean sameViews(ArrayList<WeakReference<View>> left, ArrayList<View> right) {
        if (left == null || right == null || left.size() != right.size()) {
            return false;
        }
        for (int i = 0; i < left.size(); i++) {
            if (left.get(i).get() != right.get(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the sources for one container in three tiers and returns the first tier that yields
     * anything.
     */
    static ArrayList<SnapshotSource> snapshotSources(ViewGroup container, View root) {
        ArrayList<SnapshotSource> out = new ArrayList<>();
        ArrayList<WeakReference<View>> aodDrawables = AOD_DRAWABLES_BY_CONTAINER.get(container);
        // Tier one: each live AOD drawable gets a 39x39 box at left 0 and the container's
        // normalized top. A container at top 100 with height 60 gives top 100 + 30 - 19 = 111.
        if (aodDrawables != null && !aodDrawables.isEmpty()) {
            ArrayList<String> packageNames = PACKAGES_BY_CONTAINER.get(container);
            StatusBarLayoutSolver.Bounds containerBounds = sourceBoundsRelativeTo(root, container);
            int baseTop = containerBounds != null ? containerBounds.top : 0;
            for (int i = 0; i < aodDrawables.size(); i++) {
                View view = aodDrawables.get(i).get();
                if (view == null) {
                    continue;
                }
                // The key comes from the package at the same index when valid, so drawable i and
                // package i share a key.
                out.add(new SnapshotSource(
                        view,
                        SnapshotMode.NOTIFICATION_DRAWABLE,
                        aodDrawableKey(packageNames, i, view),
                        new StatusBarLayoutSolver.Bounds(0, baseTop, VIRTUAL_ICON_SIZE_PX, VIRTUAL_ICON_SIZE_PX)));
            }
            // If every drawable reference has been cleared, the method falls through to the next
            // tiers instead of returning empty.
            if (!out.isEmpty()) {
                return out;
            }
        }
        ArrayList<SourceEntry> sources = SOURCES_BY_CONTAINER.get(container);
        if (sources != null && !sources.isEmpty()) {
            // Tier two: entries before the first visible shelf icon are skipped, as are entries
            // whose key already shows as a card above the container; these sources carry no bounds
            // override, so their position comes from the view itself.
            int visibleShelfStartIndex = visibleShelfStartIndex(container, sources);
            HashSet<String> visibleCardKeys = visibleCardKeys(root, container);
            for (int i = 0; i < sources.size(); i++) {
                if (i < visibleShelfStartIndex) {
                    continue;
                }
                SourceEntry entry = sources.get(i);
                if (entry.key != null && visibleCardKeys.contains(entry.key)) {
                    continue;
                }
                View view = entry.view.get();
                if (view == null || !view.isAttachedToWindow()) {
                    continue;
                }
                // The measured size stands in while a view has not been laid out, so a freshly
                // added icon still counts.
                int width = view.getWidth() > 0 ? view.getWidth() : view.getMeasuredWidth();
                int height = view.getHeight() > 0 ? view.getHeight() : view.getMeasuredHeight();
                if (width > 0 && height > 0) {
                    out.add(new SnapshotSource(view, SnapshotMode.NOTIFICATION_DRAWABLE, entry.key));
                }
            }
        }
        // Tier three, only when nothing else was found: each valid package becomes an app icon
        // with no view. Keys keep the stored index, so [a, null, c] yields a@aod0 and c@aod2,
        // matching the keys tier one would give.
        if (out.isEmpty()) {
            ArrayList<String> packageNames = PACKAGES_BY_CONTAINER.get(container);
            if (packageNames != null) {
                StatusBarLayoutSolver.Bounds containerBounds = sourceBoundsRelativeTo(root, container);
                int baseTop = containerBounds != null ? containerBounds.top : 0;
                for (int i = 0; i < packageNames.size(); i++) {
                    String packageName = packageNames.get(i);
                    if (AppIconRules.isValidPackageName(packageName)) {
                        out.add(new SnapshotSource(
                                null,
                                SnapshotMode.APP_ICON,
                                packageName + "@aod" + i,
                                new StatusBarLayoutSolver.Bounds(0, baseTop, VIRTUAL_ICON_SIZE_PX, VIRTUAL_ICON_SIZE_PX)));
                    }
                }
            }
        }
        return out;
    }

    /**
     * For a drawable with no valid package at its index, the fallback key combines the index with
     * the view's identity hash in hex, so it stays the same for the same view object.
     */
    private static String aodDrawableKey(ArrayList<String> packageNames, int index, View view) {
        if (packageNames != null
                && index >= 0
                && index < packageNames.size()) {
            String packageName = packageNames.get(index);
            if (AppIconRules.isValidPackageName(packageName)) {
                return packageName + "@aod" + index;
            }
        }
        return "statusbartweak:aod_drawable@" + index
                + "@0x" + Integer.toHexString(System.identityHashCode(view));
    }

    /**
     * Breadth-first walk from the root itself; the first container in that order that has stored
     * data and a non-empty snapshot wins. A container whose snapshot is empty does not stop the
     * search, and its children are still visited.
     */
    static ArrayList<SnapshotSource> snapshotSourcesForRoot(View root) {
        ArrayList<SnapshotSource> out = new ArrayList<>();
        if (!(root instanceof ViewGroup)) {
            return out;
        }
        ArrayList<View> queue = new ArrayList<>();
        queue.add((ViewGroup) root);
        // The queue is an ArrayList walked by index and never shrunk, so each view is visited once
        // in level order.
        for (int i = 0; i < queue.size(); i++) {
            View current = queue.get(i);
            if (!(current instanceof ViewGroup)) {
                continue;
            }
            ViewGroup group = (ViewGroup) current;
            if (hasSources(group)) {
                out = snapshotSources(group, root);
                if (!out.isEmpty()) {
                    return out;
                }
            }
            for (int child = 0; child < group.getChildCount(); child++) {
                View childView = group.getChildAt(child);
                if (childView != null) {
                    queue.add(childView);
                }
            }
        }
        return out;
    }

    /**
     * Builds the full snapshot and mixes each source's signature in list order, so reordering,
     * adding or removing a source changes the result.
     */
    public static int snapshotSourceSignatureForRoot(View root) {
        int sig = 17;
        for (SnapshotSource source : snapshotSourcesForRoot(root)) {
            sig = sig * 31 + snapshotSourceSignature(root, source);
        }
        return sig;
    }

    /**
     * Combines the view's identity, key, mode, bounds override and current bounds under the root;
     * visibility and alpha are mixed in only when a view exists, which is not the case for
     * app-icon sources.
     */
    private static int snapshotSourceSignature(View root, SnapshotSource source) {
        if (source == null) {
            return 0;
        }
        View view = source.view();
        int sig = 17;
        sig = sig * 31 + System.identityHashCode(view);
        sig = sig * 31 + (source.keyHint() != null ? source.keyHint().hashCode() : 0);
        sig = sig * 31 + (source.mode() != null ? source.mode().hashCode() : 0);
        sig = sig * 31 + (source.boundsOverride() != null ? source.boundsOverride().signature() : 0);
        StatusBarLayoutSolver.Bounds bounds = ViewGeometry.boundsRelativeTo(root, view);
        sig = sig * 31 + (bounds != null ? bounds.signature() : 0);
        if (view != null) {
            sig = sig * 31 + view.getVisibility();
            // Using the raw float bits means any alpha change, even from 1.0f to 0.99f, alters the
            // signature.
            sig = sig * 31 + Float.floatToIntBits(view.getAlpha());
        }
        return sig;
    }

    /**
     * Only drawable or package containers with one of the icon-only id names are considered; the
     * chosen container then goes through the same three tiers as snapshotSources.
     */
    static ArrayList<SnapshotSource> snapshotSourcesForAodIconsRoot(View root) {
        ArrayList<SnapshotSource> out = new ArrayList<>();
        ViewGroup indexed = sourceContainerForAodIconsRoot(root);
        if (indexed != null) {
            return snapshotSources(indexed, root);
        }
        return out;
    }

    /**
     * Synthesize SnapshotSources for each entry in
     * {@link #AOD_NOTIFICATION_PACKAGES}, each with mode APP_ICON. Returns an
     * empty list when no package names were published.
     *
     * All sources share left 0 and the container's top, with width/height
     * VIRTUAL_ICON_SIZE_PX.
     *
     * Keys use the form "<package>@aodUnread<index>".
     */
    static ArrayList<SnapshotSource> snapshotAodNotificationPackageSources(View root) {
        ArrayList<SnapshotSource> out = new ArrayList<>();
        if (AOD_NOTIFICATION_PACKAGES.isEmpty()) {
            return out;
        }
        // The top comes from the icon-only AOD container found under the root, or 0 when there is
        // none; the "@aodUnread" suffix keeps these keys apart from the "@aod" keys of
        // per-container packages, and the index is the position in the deduplicated list.
        StatusBarLayoutSolver.Bounds containerBounds
                = sourceContainerBoundsForAodIconsRoot(root);
        int baseTop = containerBounds != null ? containerBounds.top : 0;
        for (int i = 0; i < AOD_NOTIFICATION_PACKAGES.size(); i++) {
            String packageName = AOD_NOTIFICATION_PACKAGES.get(i);
            out.add(new SnapshotSource(
                    null,
                    SnapshotMode.APP_ICON,
                    packageName + "@aodUnread" + i,
                    new StatusBarLayoutSolver.Bounds(
                            0, baseTop,
                            VIRTUAL_ICON_SIZE_PX, VIRTUAL_ICON_SIZE_PX)));
        }
        return out;
    }

    /**
     * Looks for a container under the root in fixed map order: drawables, then view sources, then
     * packages. Within one map the pick is the first match in WeakHashMap iteration order.
     */
    static ViewGroup sourceContainerForRoot(View root) {
        ViewGroup drawableContainer = sourceContainerForRoot(root, AOD_DRAWABLES_BY_CONTAINER.keySet());
        if (drawableContainer != null) {
            return drawableContainer;
        }
        ViewGroup viewContainer = sourceContainerForRoot(root, SOURCES_BY_CONTAINER.keySet());
        if (viewContainer != null) {
            return viewContainer;
        }
        return sourceContainerForRoot(root, PACKAGES_BY_CONTAINER.keySet());
    }

    /**
     * Unlike sourceContainerForRoot, this skips the view-source map and accepts only containers
     * with an icon-only id name.
     */
    static ViewGroup sourceContainerForAodIconsRoot(View root) {
        ViewGroup drawableContainer = sourceContainerForRoot(root, AOD_DRAWABLES_BY_CONTAINER.keySet(), true);
        if (drawableContainer != null) {
            return drawableContainer;
        }
        return sourceContainerForRoot(root, PACKAGES_BY_CONTAINER.keySet(), true);
    }

    /**
     * Returns null when no container is attached under the root; a zero-size dot container is
     * reported as a 39x39 box at its own left and top.
     */
    public static StatusBarLayoutSolver.Bounds sourceContainerBoundsForRoot(View root) {
        ViewGroup container = sourceContainerForRoot(root);
        StatusBarLayoutSolver.Bounds bounds = sourceBoundsRelativeTo(root, container);
        if (isZeroSizeDotContainer(container, bounds)) {
            return new StatusBarLayoutSolver.Bounds(
                    bounds.left,
                    bounds.top,
                    VIRTUAL_ICON_SIZE_PX,
                    VIRTUAL_ICON_SIZE_PX);
        }
        return bounds;
    }

    public static boolean sourceContainerHasHiddenAncestorForRoot(View root) {
        return sourceContainerHasHiddenAncestor(root, sourceContainerForRoot(root));
    }

    /**
     * Walks up from the container, stopping before the root, and reports true at the first view
     * that is INVISIBLE or GONE. A null container gives false.
     */
    private static boolean sourceContainerHasHiddenAncestor(View root, ViewGroup container) {
        View current = container;
        if (current == null) {
            return false;
        }
        while (current != null && current != root) {
            if (current.getVisibility() != View.VISIBLE) {
                return true;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        // Reaching the root with every view visible gives false; running off the tree without
        // meeting the root gives true, treating a container outside the root as hidden.
        return current != root;
    }

    /**
     * Same lookup and dot-container substitution as sourceContainerBoundsForRoot, but restricted
     * to icon-only AOD containers.
     */
    public static StatusBarLayoutSolver.Bounds sourceContainerBoundsForAodIconsRoot(View root) {
        ViewGroup container = sourceContainerForAodIconsRoot(root);
        StatusBarLayoutSolver.Bounds bounds = sourceBoundsRelativeTo(root, container);
        if (isZeroSizeDotContainer(container, bounds)) {
            return new StatusBarLayoutSolver.Bounds(
                    bounds.left,
                    bounds.top,
                    VIRTUAL_ICON_SIZE_PX,
                    VIRTUAL_ICON_SIZE_PX);
        }
        return bounds;
    }

    private static StatusBarLayoutSolver.Bounds sourceBoundsRelativeTo(View root, ViewGroup container) {
        return normalizeSourceBounds(container, rawSourceBoundsRelativeTo(root, container));
    }

    /**
     * For containers holding AOD data, keeps left and width and replaces the vertical extent with
     * a 39 px band centered in the container. Null bounds, a zero-size dot container, containers
     * without AOD data and non-positive heights pass through unchanged.
     */
    private static StatusBarLayoutSolver.Bounds normalizeSourceBounds(
            ViewGroup container,
            StatusBarLayoutSolver.Bounds bounds) {
        if (bounds == null
                || isZeroSizeDotContainer(container, bounds)
                || !hasAodSources(container)
                || bounds.height <= 0) {
            return bounds;
        }
        // Integer halves: top 50 and height 20 give 50 + 10 - 19 = 41, so a container shorter than
        // 39 px yields a band that reaches above it.
        int top = bounds.top + bounds.height / 2 - VIRTUAL_ICON_SIZE_PX / 2;
        return new StatusBarLayoutSolver.Bounds(
                bounds.left,
                top,
                bounds.width,
                VIRTUAL_ICON_SIZE_PX);
    }

    private static StatusBarLayoutSolver.Bounds rawSourceBoundsRelativeTo(View root, ViewGroup container) {
        return container == null ? null : ViewGeometry.boundsRelativeTo(root, container);
    }

    /**
     * True if the container has stored drawables or packages, even when they hold no live entry.
     */
    private static boolean hasAodSources(ViewGroup container) {
        return container != null
                && (AOD_DRAWABLES_BY_CONTAINER.containsKey(container)
                || PACKAGES_BY_CONTAINER.containsKey(container));
    }

    /**
     * Both dimensions must be non-positive, and the id name must match exactly; a dot container
     * with any real size is left as is.
     */
    private static boolean isZeroSizeDotContainer(
            ViewGroup container,
            StatusBarLayoutSolver.Bounds bounds) {
        return container != null
                && bounds != null
                && bounds.width <= 0
                && bounds.height <= 0
                && "notification_dot_container".equals(ViewIdNames.idName(container));
    }

    private static ViewGroup sourceContainerForRoot(View root, Set<ViewGroup> candidates) {
        return sourceContainerForRoot(root, candidates, false);
    }

    /**
     * Skips null, detached and out-of-tree candidates; when iconOnlyOnly is set, containers
     * without an icon-only id name are skipped too.
     */
    private static ViewGroup sourceContainerForRoot(
            View root,
            Set<ViewGroup> candidates,
            boolean iconOnlyOnly) {
        if (root == null || candidates == null || candidates.isEmpty()) {
            return null;
        }
        for (ViewGroup container : candidates) {
            if (container == null
                    || !container.isAttachedToWindow()
                    || !ViewGeometry.isDescendantOf(container, root)) {
                continue;
            }
            if (iconOnlyOnly && !isAodIconOnlyContainer(container)) {
                continue;
            }
            return container;
        }
        return null;
    }

    private static boolean isAodIconOnlyContainer(View view) {
        if (view == null) {
            return false;
        }
        String id = ViewIdNames.idName(view);
        return "keyguard_icononly_container_view".equals(id)
                || "notification_icononly_container".equals(id)
                || "notification_icononly_area".equals(id);
    }

    /**
     * Membership in any of the three per-container maps; the global package list does not count.
     */
    private static boolean hasSources(ViewGroup container) {
        return SOURCES_BY_CONTAINER.containsKey(container)
                || AOD_DRAWABLES_BY_CONTAINER.containsKey(container)
                || PACKAGES_BY_CONTAINER.containsKey(container);
    }

    /**
     * Collects the keys of notification rows that show as cards and sit above the container's top.
     * Without a container or its bounds, the limit is Integer.MAX_VALUE, so every visible card row
     * counts.
     */
    private static HashSet<String> visibleCardKeys(View root, View container) {
        HashSet<String> keys = new HashSet<>();
        if (!(root instanceof ViewGroup)) {
            return keys;
        }
        int containerTop = Integer.MAX_VALUE;
        if (container != null) {
            StatusBarLayoutSolver.Bounds containerBounds = ViewGeometry.boundsRelativeTo(root, container);
            if (containerBounds != null) {
                containerTop = containerBounds.top;
            }
        }
        ArrayList<View> queue = new ArrayList<>();
        queue.add((ViewGroup) root);
        // The walk goes on into each row's children, so rows nested inside other rows are checked
        // as well.
        for (int i = 0; i < queue.size(); i++) {
            View current = queue.get(i);
            if (isNotificationRow(current) && isVisibleCardRow(current)) {
                StatusBarLayoutSolver.Bounds rowBounds = ViewGeometry.boundsRelativeTo(root, current);
                // Only rows above the shelf can suppress shelf mirrors.
                if (rowBounds != null && rowBounds.top < containerTop) {
                    String key = keyForRow(current);
                    if (key != null && !key.isEmpty()) {
                        keys.add(key);
                    }
                }
            }
            if (!(current instanceof ViewGroup)) {
                continue;
            }
            ViewGroup group = (ViewGroup) current;
            for (int i2 = 0; i2 < group.getChildCount(); i2++) {
                View child = group.getChildAt(i2);
                if (child != null) {
                    queue.add(child);
                }
            }
        }
        return keys;
    }

    /**
     * Maps the shelf's first visible icon to an index in sources, matching by view identity or by
     * key. Visible icons are tried in breadth-first order, and the first one with any match
     * decides: with [A, B, C, D] and C first on screen, the result is 2 and A and B are skipped;
     * with no match, nothing is skipped.
     */
    private static int visibleShelfStartIndex(ViewGroup container, ArrayList<SourceEntry> sources) {
        if (container == null || sources == null || sources.isEmpty()) {
            return 0;
        }
        ArrayList<View> visibleShelfViews = visibleShelfIcons(container);
        for (View visibleView : visibleShelfViews) {
            String visibleKey = NotificationKeyReflection.keyForIconView(visibleView);
            for (int i = 0; i < sources.size(); i++) {
                SourceEntry entry = sources.get(i);
                if (entry == null) {
                    continue;
                }
                if (entry.view.get() == visibleView
                        || (visibleKey != null
                        && entry.key != null
                        && visibleKey.equals(entry.key))) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Breadth-first search under the container, excluding the container itself; once a view
     * qualifies as an icon, its children are not searched.
     */
    private static ArrayList<View> visibleShelfIcons(ViewGroup container) {
        ArrayList<View> out = new ArrayList<>();
        ArrayList<View> queue = new ArrayList<>();
        queue.add(container);
        for (int i = 0; i < queue.size(); i++) {
            View current = queue.get(i);
            if (current != container && isVisibleShelfIcon(current)) {
                out.add(current);
                continue;
            }
            if (!(current instanceof ViewGroup)) {
                continue;
            }
            ViewGroup group = (ViewGroup) current;
            for (int child = 0; child < group.getChildCount(); child++) {
                View childView = group.getChildAt(child);
                if (childView != null) {
                    queue.add(childView);
                }
            }
        }
        return out;
    }

    /**
     * Only the view's own visibility is checked, not its ancestors'; size falls back to the
     * measured size, and the class-name tests are plain substring matches.
     */
    private static boolean isVisibleShelfIcon(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (isOverflowDotCandidate(view)) {
            return false;
        }
        int width = view.getWidth() > 0 ? view.getWidth() : view.getMeasuredWidth();
        int height = view.getHeight() > 0 ? view.getHeight() : view.getMeasuredHeight();
        if (width <= 0 || height <= 0) {
            return false;
        }
        String name = view.getClass().getName();
        return name.contains("StatusBarIconView")
                || name.contains("IconView")
                || view instanceof ImageView;
    }

    /**
     * Case-insensitive substring match on both the id name and the class name, so any id
     * containing "dot" or "overflow" is excluded from shelf icons.
     */
    private static boolean isOverflowDotCandidate(View view) {
        String id = ViewIdNames.idName(view).toLowerCase(Locale.ROOT);
        String className = view.getClass().getName().toLowerCase(Locale.ROOT);
        return id.contains("overflow")
                || id.contains("dot")
                || className.contains("overflow")
                || className.contains("dot");
    }

    /**
     * The only way to build a SourceEntry from outside, since its constructor is private.
     */
    public static SourceEntry source(View view, String key) {
        return new SourceEntry(view, key);
    }

    /**
     * Prefers the key of the row's primary entry and falls back to an icon-view lookup on the row
     * itself; the result can be null.
     */
    private static String keyForRow(View row) {
        Object primary = NotificationKeyReflection.primaryEntryForRow(row);
        String key = NotificationKeyReflection.keyForEntry(primary);
        if (key != null && !key.isEmpty()) {
            return key;
        }
        return NotificationKeyReflection.keyForIconView(row);
    }

    /**
     * Matches by class-name substring, so subclasses whose names contain it match too.
     */
    private static boolean isNotificationRow(View view) {
        if (view == null) {
            return false;
        }
        String className = view.getClass().getName();
        return className.contains("ExpandableNotificationRow");
    }

    /**
     * Rejects rows that are gone, not shown, nearly transparent (effective alpha at or below 0.05)
     * or flagged as in or moving into the shelf, and rows whose view state says hidden or gone; a
     * missing field reads as false.
     */
    private static boolean isVisibleCardRow(View row) {
        if (row == null
                || row.getVisibility() == View.GONE
                || !row.isShown()
                || ViewGeometry.effectiveAlpha(row) <= 0.05f
                || ReflectionSupport.getBooleanField(row, "mInShelf", false)
                || ReflectionSupport.getBooleanField(row, "mTransformingInShelf", false)) {
            return false;
        }
        Object viewState = ReflectionSupport.getFieldValue(row, "mViewState");
        if (viewState != null) {
            if (ReflectionSupport.getBooleanField(viewState, "hidden", false)
                    || ReflectionSupport.getBooleanField(viewState, "gone", false)) {
                return false;
            }
        }
        // Measured size stands in when the row has no laid-out size yet.
        int width = row.getWidth() > 0 ? row.getWidth() : row.getMeasuredWidth();
        int height = row.getHeight() > 0 ? row.getHeight() : row.getMeasuredHeight();
        if (width <= 0 || height <= 0) {
            return false;
        }
        int actualHeight = actualHeight(row, height);
        return actualHeight > 0;
    }

    /**
     * Tries the getActualHeight method, then the mActualHeight field, and accepts only a positive
     * Integer from either; otherwise it returns the fallback.
     */
    private static int actualHeight(View row, int fallback) {
        Object value = ReflectionSupport.invokeMethod(row, "getActualHeight");
        if (value instanceof Integer && (Integer) value > 0) {
            return (Integer) value;
        }
        value = ReflectionSupport.getFieldValue(row, "mActualHeight");
        if (value instanceof Integer && (Integer) value > 0) {
            return (Integer) value;
        }
        return fallback;
    }
}
