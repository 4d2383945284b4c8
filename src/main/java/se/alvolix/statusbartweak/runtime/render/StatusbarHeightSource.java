/*
 * Finds the rectangle of the status bar inside a root view, in root-relative pixels. In AOD scenes
 * it searches only for lockscreen container ids. Otherwise it takes the bounds of the anchored
 * status root and falls back to a breadth-first id search. Every candidate must pass isUsable,
 * which means a positive size lying wholly inside the root, or the result is null. The class holds
 * no state.
 */
package se.alvolix.statusbartweak.runtime.render;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayDeque;

import se.alvolix.statusbartweak.runtime.ViewIdNames;
import se.alvolix.statusbartweak.runtime.layoutsolver.StatusBarLayoutSolver.Bounds;
import se.alvolix.statusbartweak.runtime.mode.SceneKey;

final class StatusbarHeightSource {
    private StatusbarHeightSource() {
    }

    /**
     * Returns null when root is null or no candidate is usable; in AOD scenes a failed id search
     * gives null without trying the non-AOD paths.
     */
    static Bounds bounds(View root, SceneKey key, RootAnchors rootAnchors) {
        if (root == null) {
            return null;
        }
        if (key != null && key.isAod()) {
            Bounds aodBounds = firstBoundsForIds(root,
                    "common_battery_statusbar_container",
                    "keyguard_status_bar_container",
                    "keyguard_header");
            return isUsable(root, aodBounds) ? aodBounds : null;
        }
        // When rootAnchors is null or its statusRoot is not under root, boundsRelativeTo returns
        // null and the id search below is used.
        Bounds contentBounds = ViewGeometry.boundsRelativeTo(root,
                rootAnchors == null ? null : rootAnchors.statusRoot);
        if (isUsable(root, contentBounds)) {
            return contentBounds;
        }
        Bounds fallback = firstBoundsForIds(root,
                "system_icon_area",
                "status_bar_contents",
                "status_bar");
        return isUsable(root, fallback) ? fallback : null;
    }

    // Breadth-first search; ids listed earlier take priority over later ones.
    private static Bounds firstBoundsForIds(View root, String... ids) {
        if (!(root instanceof ViewGroup) || ids == null || ids.length == 0) {
            return null;
        }
        ViewGroup viewGroup = (ViewGroup) root;
        // A priority equal to ids.length means nothing matched yet; a lower index is a better
        // match.
        int bestPriority = ids.length;
        Bounds best = null;
        ArrayDeque<View> work = new ArrayDeque<>();
        work.add(viewGroup);
        while (!work.isEmpty()) {
            View view = work.removeFirst();
            String idName = ViewIdNames.idName(view);
            // Only ids ranked better than the current best are tested, so a later or deeper view
            // can replace the best only with a higher-ranked id; e.g. once "b" of (a, b, c)
            // matches, only "a" is checked afterwards.
            for (int i = 0; i < ids.length && i < bestPriority; i++) {
                String id = ids[i];
                if (id.equals(idName)) {
                    // A matching view whose bounds are unusable is ignored, and the search goes on
                    // for another view with the same id.
                    Bounds candidate = ViewGeometry.boundsRelativeTo(root, view);
                    if (isUsable(root, candidate)) {
                        best = candidate;
                        bestPriority = i;
                        break;
                    }
                }
            }
            // Index 0 cannot be beaten, so the walk stops at the first usable match for the first
            // id.
            if (bestPriority == 0) {
                return best;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    if (child != null) {
                        work.addLast(child);
                    }
                }
            }
        }
        return best;
    }

    /**
     * The rectangle must have a positive size and fit inside the root; e.g. in a 1080x100 root,
     * left 0 width 1080 gives right 1080, which is accepted, while left 1 would be rejected.
     */
    private static boolean isUsable(View root, Bounds bounds) {
        if (root == null || bounds == null || bounds.width <= 0 || bounds.height <= 0) {
            return false;
        }
        int right = bounds.left + bounds.width;
        int bottom = bounds.top + bounds.height;
        return bounds.left >= 0
                && bounds.top >= 0
                && right <= root.getWidth()
                && bottom <= root.getHeight();
    }
}
