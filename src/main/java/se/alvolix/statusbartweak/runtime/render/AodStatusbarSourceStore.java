package se.alvolix.statusbartweak.runtime.render;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import se.alvolix.statusbartweak.runtime.layoutsolver.StatusBarLayoutSolver.Bounds;

/**
 * Remembers where the AOD status bar icons come from: either the one moving container of the AOD
 * plugin, or a list of named source views. Views are held weakly, so a dropped AOD window is not
 * kept alive, and each replace call drops what the previous one stored.
 */
public final class AodStatusbarSourceStore {
    private static WeakReference<View> statusContainer;
    private static final ArrayList<WeakReference<View>> STATUS_SOURCES = new ArrayList<>();

    private AodStatusbarSourceStore() {
    }

    public static void replaceStatusContainer(View container) {
        STATUS_SOURCES.clear();
        statusContainer = container != null ? new WeakReference<>(container) : null;
    }

    /**
     * Any of the views may be null. The status icons and battery views are stored when either is
     * present; system_icons is used only without them, since it usually holds both.
     */
    public static void replaceStatusSources(View systemIcons, View statusIcons, View battery) {
        ArrayList<View> sources = new ArrayList<>();
        if (statusIcons != null || battery != null) {
            sources.add(statusIcons);
            sources.add(battery);
        } else {
            sources.add(systemIcons);
        }
        replaceStatusSources(sources);
    }

    /**
     * Null entries and repeats are dropped, keeping the first occurrence.
     */
    public static void replaceStatusSources(List<View> sources) {
        statusContainer = null;
        STATUS_SOURCES.clear();
        if (sources == null) {
            return;
        }
        ArrayList<View> seen = new ArrayList<>();
        for (View view : sources) {
            if (view != null && !seen.contains(view)) {
                seen.add(view);
                STATUS_SOURCES.add(new WeakReference<>(view));
            }
        }
    }

    public static void clear() {
        statusContainer = null;
        STATUS_SOURCES.clear();
    }

    /**
     * The stored sources that lie under root, never null. A source inside the notification source
     * container, or one that holds it, is left out, so notification icons are never taken as
     * status icons.
     */
    static List<View> statusSourcesForRoot(View root, View sourceContainer) {
        ArrayList<View> out = new ArrayList<>();
        if (root == null) {
            return out;
        }
        ArrayList<WeakReference<View>> refs = new ArrayList<>(STATUS_SOURCES);
        if (statusContainer != null) {
            refs.add(statusContainer);
        }
        for (WeakReference<View> ref : refs) {
            View view = ref.get();
            if (view == null
                    || view == root
                    || !ViewGeometry.isDescendantOf(view, root)
                    || ViewGeometry.isDescendantOf(view, sourceContainer)
                    || ViewGeometry.isDescendantOf(sourceContainer, view)) {
                continue;
            }
            out.add(view);
        }
        return out;
    }

    /**
     * The union of the sized sources' bounds relative to root, or null when none has a size.
     */
    static Bounds statusBoundsForRoot(View root, View sourceContainer) {
        Bounds union = null;
        for (View view : statusSourcesForRoot(root, sourceContainer)) {
            Bounds bounds = ViewGeometry.boundsRelativeTo(root, view);
            if (bounds != null && bounds.width > 0 && bounds.height > 0) {
                union = union == null ? bounds : union.union(bounds);
            }
        }
        return union;
    }
}
