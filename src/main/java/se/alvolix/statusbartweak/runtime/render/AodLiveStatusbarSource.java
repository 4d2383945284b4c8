package se.alvolix.statusbartweak.runtime.render;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayDeque;

import se.alvolix.statusbartweak.runtime.ViewIdNames;
import se.alvolix.statusbartweak.runtime.layoutsolver.StatusBarLayoutSolver.Bounds;

/**
 * Reads where the AOD plugin's status bar is drawn right now. The plugin moves its inner
 * container around the screen (burn-in protection), so the bounds are read live from the view
 * tree, translation included, and never cached. Every result is relative to root, or null.
 */
final class AodLiveStatusbarSource {
    private static final String MOVING_CONTAINER_ID = "common_statusbar_battery_container_internal";
    private static final String[] OUTER_CONTAINER_IDS = {
        "common_statusbar_battery_container",
        "common_battery_statusbar_container"
    };

    private AodLiveStatusbarSource() {
    }

    /**
     * The moving container, else the plugin's outer status bar container.
     */
    static Bounds boundsForRoot(View root) {
        Bounds moving = movingBoundsForRoot(root);
        return moving != null ? moving : sizedBounds(root, find(root, OUTER_CONTAINER_IDS));
    }

    static Bounds movingBoundsForRoot(View root) {
        return sizedBounds(root, find(root, MOVING_CONTAINER_ID));
    }

    /**
     * The union of the visible, sized leaf views inside the moving container: the icons and the
     * battery text without the container's padding.
     */
    static Bounds movingIconContentBoundsForRoot(View root) {
        View container = find(root, MOVING_CONTAINER_ID);
        if (!(container instanceof ViewGroup)) {
            return null;
        }
        Bounds union = null;
        ArrayDeque<View> queue = new ArrayDeque<>();
        queue.add(container);
        while (!queue.isEmpty()) {
            View view = queue.removeFirst();
            // Hidden subtrees draw nothing. Alpha is not checked, because the runtime hides the
            // stock views it redraws by alpha.
            if (view.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    if (group.getChildAt(i) != null) {
                        queue.addLast(group.getChildAt(i));
                    }
                }
            } else if (view != container) {
                Bounds bounds = sizedBounds(root, view);
                if (bounds != null) {
                    union = union == null ? bounds : union.union(bounds);
                }
            }
        }
        return union;
    }

    private static Bounds sizedBounds(View root, View view) {
        Bounds bounds = ViewGeometry.boundsRelativeTo(root, view);
        return bounds != null && bounds.width > 0 && bounds.height > 0 ? bounds : null;
    }

    /**
     * Breadth-first, so the shallowest match wins.
     */
    private static View find(View root, String... idNames) {
        if (root == null) {
            return null;
        }
        ArrayDeque<View> queue = new ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            View view = queue.removeFirst();
            String idName = ViewIdNames.idName(view);
            for (String candidate : idNames) {
                if (candidate.equals(idName)) {
                    return view;
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    if (group.getChildAt(i) != null) {
                        queue.addLast(group.getChildAt(i));
                    }
                }
            }
        }
        return null;
    }
}
