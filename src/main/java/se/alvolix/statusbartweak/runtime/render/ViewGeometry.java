/*
 * Root-relative geometry helpers that walk a view's parent chain. They place a view in a root's
 * coordinates and test ancestry and string-tag prefixes. They also clamp rectangles to the root
 * and multiply alpha along the chain. middleCutout finds a display cutout clear of both side edges
 * and converts it into root coordinates. The class holds no state.
 */
package se.alvolix.statusbartweak.runtime.render;

import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowInsets;

import java.util.List;

import se.alvolix.statusbartweak.runtime.layoutsolver.StatusBarLayoutSolver.Bounds;

final class ViewGeometry {
    /**
     * Any view whose own tag or an ancestor's string tag starts with this prefix counts as owned.
     */
    private static final String OWNED_RUNTIME_TAG_PREFIX = "statusbartweak.";

    private ViewGeometry() {
    }

    /**
     * Sums each view's left/top, minus scroll, plus rounded translation, up to but not including
     * root. It returns null if root is not an ancestor; with a null root the walk runs to the top
     * of the hierarchy and that sum is returned. For target == root the result is (0, 0, width,
     * height).
     */
    static Bounds boundsRelativeTo(View root, View target) {
        if (target == null) {
            return null;
        }
        int left = 0;
        int top = 0;
        View view = target;
        while (view != null && view != root) {
            left += view.getLeft() - view.getScrollX() + Math.round(view.getTranslationX());
            top += view.getTop() - view.getScrollY() + Math.round(view.getTranslationY());
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        if (view != root) {
            return null;
        }
        // Falls back to the measured size before layout; negative sizes become 0.
        int width = target.getWidth() > 0 ? target.getWidth() : target.getMeasuredWidth();
        int height = target.getHeight() > 0 ? target.getHeight() : target.getMeasuredHeight();
        return new Bounds(left, top, Math.max(0, width), Math.max(0, height));
    }

    /**
     * A view counts as inside itself.
     */
    static boolean isDescendantOf(View view, View container) {
        if (view == null || container == null) {
            return false;
        }
        View current = view;
        while (current != null) {
            if (current == container) {
                return true;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * The view's own tag is checked before those of its ancestors; non-String tags are skipped.
     */
    static boolean hasAncestorTagPrefix(View view, String prefix) {
        if (view == null || prefix == null) {
            return false;
        }
        View current = view;
        while (current != null) {
            Object tag = current.getTag();
            if (tag instanceof String && ((String) tag).startsWith(prefix)) {
                return true;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    static boolean isOwnedRuntimeView(View view) {
        return hasAncestorTagPrefix(view, OWNED_RUNTIME_TAG_PREFIX);
    }

    /**
     * Intersects with (0, 0, rootWidth, rootHeight); e.g. left -10 width 50 in a 1080-wide root
     * gives left 0, width 40. Null when nothing remains.
     */
    static Bounds clampToRoot(View root, Bounds bounds) {
        if (root == null || bounds == null || root.getWidth() <= 0 || root.getHeight() <= 0) {
            return null;
        }
        int left = Math.max(0, bounds.left);
        int top = Math.max(0, bounds.top);
        int right = Math.min(root.getWidth(), bounds.left + bounds.width);
        int bottom = Math.min(root.getHeight(), bounds.top + bounds.height);
        if (right <= left || bottom <= top) {
            return null;
        }
        return new Bounds(left, top, right - left, bottom - top);
    }

    static float effectiveAlpha(View view) {
        return effectiveAlphaFrom(view);
    }

    static float effectiveAncestorAlpha(View view) {
        // Excludes the view's own alpha, giving only the fade applied by its parents.
        return view == null ? 1f : effectiveAlphaFrom(view.getParent());
    }

    /**
     * Multiplies alpha along the chain and clamps to 0..1; a null start gives 1.
     */
    private static float effectiveAlphaFrom(Object object) {
        float alpha = 1f;
        while (object instanceof View) {
            View current = (View) object;
            alpha *= current.getAlpha();
            object = current.getParent();
        }
        return Math.max(0f, Math.min(1f, alpha));
    }

    // Returns the first cutout that touches neither the left nor the right edge of the root.
    static Rect middleCutout(View root) {
        if (root == null || root.getWidth() <= 0) {
            return null;
        }
        WindowInsets insets = root.getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        List<Rect> rects = cutout == null ? null : cutout.getBoundingRects();
        if (rects == null || rects.isEmpty()) {
            return null;
        }
        int rootWidth = root.getWidth();
        for (Rect rect : rects) {
            Rect local = localCutoutRect(root, rect);
            if (local == null || local.isEmpty()) {
                continue;
            }
            // A cutout that touches or crosses either side edge, such as a corner cutout, is
            // skipped.
            if (local.left <= 0 || local.right >= rootWidth) {
                continue;
            }
            // The chosen cutout is clipped to the root's bounds.
            return new Rect(
                    Math.max(0, local.left),
                    Math.max(0, local.top),
                    Math.min(rootWidth, local.right),
                    Math.min(root.getHeight(), local.bottom));
        }
        return null;
    }

    /**
     * Bounding rects are in screen coordinates, so the root's screen position is subtracted. If
     * that result misses the root but the raw rect overlaps it, the raw rect is returned as a
     * copy. Otherwise the translated rect is returned even when it does not overlap.
     */
    private static Rect localCutoutRect(View root, Rect screenRect) {
        if (root == null || screenRect == null || screenRect.isEmpty()) {
            return null;
        }
        int[] rootScreenPos = new int[2];
        root.getLocationOnScreen(rootScreenPos);
        Rect local = new Rect(
                screenRect.left - rootScreenPos[0],
                screenRect.top - rootScreenPos[1],
                screenRect.right - rootScreenPos[0],
                screenRect.bottom - rootScreenPos[1]);
        if (intersectsRoot(root, local)) {
            return local;
        }
        return intersectsRoot(root, screenRect) ? new Rect(screenRect) : local;
    }

    /**
     * The overlap test is strict, so a rect that only touches the root's edge does not count.
     */
    private static boolean intersectsRoot(View root, Rect rect) {
        return rect != null
                && rect.right > 0
                && rect.bottom > 0
                && rect.left < root.getWidth()
                && rect.top < root.getHeight();
    }
}
