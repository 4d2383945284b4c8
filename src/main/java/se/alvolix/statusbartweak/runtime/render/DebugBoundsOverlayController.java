/*
 * Collects colored rectangles from the display cutout, from host views tagged with StatusBarTweak
 * strings, from descendants tagged with the drawer clock id and from the AOD source stores, then
 * hands them to one overlay view kept as the last child of the target group. apply gathers the
 * specs that the settings flags select and removes overlays from the host groups. It then creates
 * or reuses the overlay on the root, lays it out to the target size and raises it. sourceSignature
 * hashes the same geometry, so its value changes when hosts, children or AOD anchors move or
 * change visibility. All bounds are in the target's coordinates, found by walking each view's
 * parent chain.
 */
package se.alvolix.statusbartweak.runtime.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import se.alvolix.statusbartweak.R;
import se.alvolix.statusbartweak.runtime.layoutsolver.StatusBarLayoutSolver.Bounds;
import se.alvolix.statusbartweak.runtime.mode.NotificationDisplayStyle;
import se.alvolix.statusbartweak.runtime.mode.SceneKey;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

/**
 * Draws debugging outlines above applied StatusBarTweak views.
 *
 * <p>The visualizer is diagnostic-only. It reads existing StatusBarTweak tagged hosts and
 * records, then draws translucent overlays for the camera cutout, the tagged host containers,
 * and the AOD source bounds together with the AOD status-bar rectangle derived from them.</p>
 */
public final class DebugBoundsOverlayController {
    /**
     * String tag that marks the overlay view; findDirectTaggedChild matches it with equals against
     * getTag(), both on the root and inside host groups.
     */
    private static final String TAG_OVERLAY_HOST = "statusbartweak.debug.bounds.host";

    /**
     * Alpha stays between 80 and 112 so the real views remain visible under the fills.
     */
    private static final int COLOR_NOTIFICATION = Color.argb(96, 0, 128, 255);
    private static final int COLOR_STATUS = Color.argb(96, 255, 64, 64);
    private static final int COLOR_CLOCK = Color.argb(96, 64, 220, 96);
    private static final int COLOR_CHIP = Color.argb(112, 255, 0, 220);
    private static final int COLOR_CUTOUT = Color.argb(112, 255, 180, 0);
    private static final int COLOR_AOD_DERIVED_STATUSBAR = Color.argb(80, 255, 220, 0);

    /**
     * The cutout flag works even when enabled is false; every other flag needs enabled, and the
     * AOD stock flag also needs isAod. Example: enabled false with only the cutout flag set
     * returns true.
     */
    public boolean hasEnabledVisualizer(boolean enabled, SbtSettings s, boolean isAod) {
        if (s == null) return false;
        return s.debugVisualizeCameraCutout
                || (enabled && (s.debugVisualizeNotificationContainer
                || s.debugVisualizeStatusContainer
                || s.debugVisualizeClockContainer
                || s.debugVisualizeChipContainer
                || (isAod && s.debugVisualizeAodStockContainers)));
    }

    public void apply(View target, boolean enabled, SbtSettings s, boolean isAod, SceneKey sceneKey) {
        // A target that is not a ViewGroup, or missing settings, leaves any existing overlay in
        // place.
        if (!(target instanceof ViewGroup root) || s == null) return;

        // Clearing here means that switching off the last flag also wipes overlays from the root
        // and every host group.
        if (!hasEnabledVisualizer(enabled, s, isAod)) {
            removeOverlays(root);
            return;
        }

        // Specs are drawn in list order, so later entries such as host containers paint over the
        // cutout and AOD rectangles.
        ArrayList<OverlaySpec> specs = new ArrayList<>();

        if (s.debugVisualizeCameraCutout) addCutoutSpecs(root, specs);
        if (enabled && isAod && s.debugVisualizeAodStockContainers) {
            addAodSourceSpecs(root, s, specs, sceneKey);
        }
        if (enabled && s.debugVisualizeNotificationContainer) {
            addHostContainerSpecs(root, root, "statusbartweak.unlocked.notification.host", COLOR_NOTIFICATION, specs);
        }
        if (enabled && s.debugVisualizeStatusContainer) {
            addHostContainerSpecs(root, root, "statusbartweak.unlocked.status.host", COLOR_STATUS, specs);
        }
        if (enabled && s.debugVisualizeClockContainer) {
            // The clock host gives one rectangle per visible child from its opaque bitmap pixels,
            // not a union. Views tagged with the drawer clock id anywhere in the tree are added as
            // full view bounds.
            addHostChildSpecs(root, root, "statusbartweak.unlocked.clock.host", COLOR_CLOCK, specs);
            addTaggedDescendantSpecs(root, root, R.id.sbt_debug_drawer_clock_container, COLOR_CLOCK, specs);
        }
        if (enabled && s.debugVisualizeChipContainer) {
            addHostContainerSpecs(root, root, "statusbartweak.unlocked.chip.host", COLOR_CHIP, specs);
        }

        // Flags can be on and still yield nothing, for example with no cutout and no host views
        // present; the overlays are then removed rather than drawn empty.
        if (specs.isEmpty()) {
            removeOverlays(root);
            return;
        }

        // Only the overlay attached directly to the root is used for drawing, so any overlay left
        // inside a host group is dropped first.
        removeOverlaysFromOwnedHosts(root);

        OverlayView overlay = ensureOverlay(root);
        if (overlay == null) return;
        // Width and height are 0 before the first layout; Math.max keeps them from going negative.
        int width = Math.max(0, target.getWidth());
        int height = Math.max(0, target.getHeight());
        // The overlay is laid out by hand because it may be added after the parent's layout pass;
        // it is laid out again only when its frame differs from the target size.
        if (overlay.getLeft() != 0
                || overlay.getTop() != 0
                || overlay.getRight() != width
                || overlay.getBottom() != height) {
            overlay.layout(0, 0, width, height);
        }
        overlay.setSpecs(specs);
        // Being the last child makes the overlay draw above its siblings.
        if (root.getChildAt(root.getChildCount() - 1) != overlay) {
            overlay.bringToFront();
        }
    }

    /**
     * Combines hashes as 31 * h + part, starting from 17, and returns 0 when disabled or when
     * inputs are null. The cutout is not included. The four host signatures are added whatever the
     * host flags say, but the drawer clock descendants are added only under the clock flag.
     */
    public int sourceSignature(View target, boolean enabled, SbtSettings s, boolean isAod, SceneKey sceneKey) {
        if (!enabled || target == null || s == null) return 0;
        int h = 17;
        if (isAod && s.debugVisualizeAodStockContainers) {
            // The container is looked up once and passed on, where it serves only as the key for
            // the stored fallback status bounds.
            ViewGroup notificationContainer = aodNotificationContainer(target, sceneKey);
            h = 31 * h + signature(aodNotificationBounds(target, sceneKey));
            h = 31 * h + signature(liveAodStatusIconsBounds(target));
            h = 31 * h + signature(derivedAodStatusbarBounds(target, notificationContainer, s, sceneKey));
        }
        h = 31 * h + hostSignature(target, "statusbartweak.unlocked.notification.host");
        h = 31 * h + hostSignature(target, "statusbartweak.unlocked.status.host");
        h = 31 * h + hostSignature(target, "statusbartweak.unlocked.clock.host");
        if (s.debugVisualizeClockContainer) {
            h = 31 * h + taggedDescendantSignature(target, target, R.id.sbt_debug_drawer_clock_container);
        }
        h = 31 * h + hostSignature(target, "statusbartweak.unlocked.chip.host");
        return h;
    }

    public void remove(View target) {
        if (target instanceof ViewGroup root) removeOverlays(root);
    }

    /**
     * Re-raises the overlay on the root and on each listed host group that holds one. The carrier
     * host is listed here, although apply never builds specs for it.
     */
    public void bringToFront(View target) {
        if (!(target instanceof ViewGroup root)) return;
        bringOverlayToFront(root);
        bringOverlayToFront(directTaggedViewGroup(root, "statusbartweak.unlocked.status.host"));
        bringOverlayToFront(directTaggedViewGroup(root, "statusbartweak.unlocked.notification.host"));
        bringOverlayToFront(directTaggedViewGroup(root, "statusbartweak.unlocked.clock.host"));
        bringOverlayToFront(directTaggedViewGroup(root, "statusbartweak.unlocked.carrier.host"));
        bringOverlayToFront(directTaggedViewGroup(root, "statusbartweak.unlocked.chip.host"));
    }

    /**
     * Returns whether anything was added. The derived status-bar rectangle goes in first and as an
     * outline, so the filled source rectangles added after it stay visible.
     */
    private boolean addAodSourceSpecs(View root, SbtSettings s, ArrayList<OverlaySpec> specs, SceneKey sceneKey) {
        if (root == null || s == null || specs == null) return false;
        boolean changed = false;
        Bounds derivedStatus = derivedAodStatusbarBounds(root, aodNotificationContainer(root, sceneKey), s, sceneKey);
        if (derivedStatus != null) {
            specs.add(new OverlaySpec(derivedStatus, COLOR_AOD_DERIVED_STATUSBAR, false));
            changed = true;
        }
        changed |= addBoundsSpec(aodNotificationBounds(root, sceneKey), COLOR_NOTIFICATION, true, specs);
        changed |= addBoundsSpec(liveAodStatusIconsBounds(root), COLOR_STATUS, true, specs);
        return changed;
    }

    /**
     * Null, zero-width and zero-height bounds are rejected, so the overlay never draws empty
     * rectangles.
     */
    private boolean addBoundsSpec(Bounds bounds, int color, boolean fill, ArrayList<OverlaySpec> specs) {
        if (bounds == null || bounds.width <= 0 || bounds.height <= 0 || specs == null) return false;
        specs.add(new OverlaySpec(bounds, color, fill));
        return true;
    }

    /**
     * Spans from the notification anchor's left edge to the status icons' right edge, inset by the
     * layout paddings, from y 0 down to the lower of the two bottoms. Example: notification
     * (40,10,w,30), status (600,5,120,40), padding 8 left and 12 right gives start 48, end 708 and
     * bottom max(40,45)=45, so Bounds(48,0,660,45).
     */
    private Bounds derivedAodStatusbarBounds(View root, View notificationContainer, SbtSettings s, SceneKey sceneKey) {
        Bounds notificationBounds = aodNotificationBounds(root, sceneKey);
        Bounds statusBounds = liveAodStatusIconsBounds(root);
        // Live status bounds win. The stored bounds for this root and container are used only when
        // the live ones are missing or unusable.
        if (!isUsableAodAnchor(root, statusBounds)) {
            statusBounds = AodStatusbarSourceStore.statusBoundsForRoot(root, notificationContainer);
        }
        boolean hasNotification = isUsableAodAnchor(root, notificationBounds);
        boolean hasStatus = isUsableAodAnchor(root, statusBounds);
        if (!hasNotification && !hasStatus) return null;

        // A missing notification anchor starts the span at 0; a missing status anchor ends it at
        // the root width.
        int contentStart = hasNotification ? notificationBounds.left : 0;
        int statusEnd = hasStatus ? statusBounds.left + statusBounds.width : root.getWidth();
        int paddedStart = contentStart + (s != null ? s.layoutPaddingLeftPx : 0);
        int paddedEnd = statusEnd - (s != null ? s.layoutPaddingRightPx : 0);
        int bottom = Math.max(
                hasNotification ? notificationBounds.top + notificationBounds.height : 0,
                hasStatus ? statusBounds.top + statusBounds.height : 0);
        // Null when the paddings collapse the span, or when neither anchor reaches below y 0.
        if (paddedEnd <= paddedStart || bottom <= 0) return null;
        return new Bounds(paddedStart, 0, paddedEnd - paddedStart, bottom);
    }

    private Bounds aodNotificationBounds(View root, SceneKey sceneKey) {
        // In CARDS style there are no notification source bounds, so the derived rectangle rests
        // on the status anchor and the left edge alone.
        if (sceneKey != null && sceneKey.notificationDisplayStyle() == NotificationDisplayStyle.CARDS) {
            return null;
        }
        return LockscreenCardsNotificationIconSourceStore.sourceContainerBoundsForAodIconsRoot(root);
    }

    private ViewGroup aodNotificationContainer(View root, SceneKey sceneKey) {
        // CARDS uses the cards source container; other styles use the AOD icons root container.
        if (sceneKey != null && sceneKey.notificationDisplayStyle() == NotificationDisplayStyle.CARDS) {
            return LockscreenCardsNotificationIconSourceStore.sourceContainerForRoot(root);
        }
        return LockscreenCardsNotificationIconSourceStore.sourceContainerForAodIconsRoot(root);
    }

    /**
     * An anchor must be non-empty and inside the root, but must not start at the origin and cover
     * the whole root. Example: with a 1080x200 root, (0,0,1080,200) is rejected and (0,0,1080,50)
     * is accepted.
     */
    private boolean isUsableAodAnchor(View root, Bounds bounds) {
        if (root == null || bounds == null || bounds.width <= 0 || bounds.height <= 0) return false;
        int right = bounds.left + bounds.width;
        int bottom = bounds.top + bounds.height;
        boolean coversRoot = bounds.left == 0
                && bounds.top == 0
                && bounds.width >= root.getWidth()
                && bounds.height >= root.getHeight();
        if (coversRoot) return false;
        return bounds.left >= 0
                && bounds.top >= 0
                && right <= root.getWidth()
                && bottom <= root.getHeight();
    }

    private int signature(Bounds bounds) {
        return bounds != null ? bounds.signature() : 0;
    }

    private Bounds liveAodStatusIconsBounds(View root) {
        return AodLiveStatusbarSource.boundsForRoot(root);
    }

    private void addCutoutSpecs(View root, ArrayList<OverlaySpec> specs) {
        // Insets are null until the view is attached and insets have been dispatched; in that case
        // no cutout is drawn. The cutout rects are used as root coordinates.
        WindowInsets insets = root.getRootWindowInsets();
        DisplayCutout cutout = insets != null ? insets.getDisplayCutout() : null;
        List<Rect> rects = cutout != null ? cutout.getBoundingRects() : null;
        if (rects == null || rects.isEmpty()) return;

        for (Rect r : rects) {
            Bounds bounds = clampToRoot(root, r);
            if (bounds != null) specs.add(new OverlaySpec(bounds, COLOR_CUTOUT));
        }
    }

    /**
     * Clips each edge into the root. Example: with a 1080-wide root, (500,-10,580,80) becomes
     * Bounds(500,0,80,80). A rect lying wholly right of the root clamps both edges to 1080 and
     * returns null.
     */
    private Bounds clampToRoot(View root, Rect r) {
        if (root == null || r == null || r.isEmpty()) return null;
        int left = clamp(r.left, 0, root.getWidth());
        int top = clamp(r.top, 0, root.getHeight());
        int right = clamp(r.right, 0, root.getWidth());
        int bottom = clamp(r.bottom, 0, root.getHeight());
        if (right <= left || bottom <= top) return null;
        return new Bounds(left, top, right - left, bottom - top);
    }

    private void addHostContainerSpecs(View root,
                                       ViewGroup targetRoot,
                                       String hostTag,
                                       int color,
                                       ArrayList<OverlaySpec> specs) {
        // In apply, root and targetRoot are the same group, so bounds are relative to the group
        // that holds the host.
        View hostView = findDirectTaggedChild(targetRoot, hostTag);
        if (!(hostView instanceof ViewGroup host)) return;

        // Bounds that the host stored under the container-bounds tag take priority, and each
        // becomes its own rectangle; the children are unioned only when none are stored.
        ArrayList<Bounds> tagged = taggedContainerBounds(hostView);
        if (!tagged.isEmpty()) {
            for (Bounds bounds : tagged) {
                if (bounds.width > 0 && bounds.height > 0) {
                    specs.add(new OverlaySpec(bounds, color));
                }
            }
            return;
        }

        Bounds containerBounds = null;
        for (int i = 0; i < host.getChildCount(); i++) {
            View child = host.getChildAt(i);
            if (child == null || child.getVisibility() == View.GONE) continue;
            // Passing false makes image children contribute only their opaque pixel area to the
            // union.
            Bounds childBounds = overlayBoundsRelativeTo(root, child, false);
            if (childBounds == null || childBounds.width <= 0 || childBounds.height <= 0) continue;
            containerBounds = containerBounds != null ? containerBounds.union(childBounds) : childBounds;
        }

        if (containerBounds != null) {
            specs.add(new OverlaySpec(containerBounds, color));
        }
    }

    /**
     * A missing or non-list tag gives an empty list, and non-Bounds items are skipped. The list is
     * new, but its Bounds objects are the stored ones.
     */
    private ArrayList<Bounds> taggedContainerBounds(View host) {
        Object value = host != null
                ? host.getTag(R.id.sbt_debug_container_bounds)
                : null;
        if (!(value instanceof ArrayList<?> raw)) return new ArrayList<>();
        ArrayList<Bounds> bounds = new ArrayList<>();
        for (Object item : raw) {
            if (item instanceof Bounds b) bounds.add(b);
        }
        return bounds;
    }

    /**
     * Overflow dots are recognised only by a String tag with this prefix, not by view type.
     */
    private boolean isOverflowDot(View view) {
        Object tag = view != null ? view.getTag() : null;
        return tag instanceof String s && s.startsWith("statusbartweak:overflow_dot");
    }

    /**
     * For overflow dots the horizontal extent comes from the opaque pixels and the vertical extent
     * from the whole view, so the dot keeps its row height. Other views use content bounds when
     * preferViewBounds is false and full view bounds when it is true.
     */
    private Bounds overlayBoundsRelativeTo(View root, View view, boolean preferViewBounds) {
        if (!preferViewBounds || isOverflowDot(view)) {
            Bounds contentBounds = contentBoundsRelativeTo(root, view);
            Bounds viewBounds = boundsRelativeTo(root, view);
            if (isOverflowDot(view) && contentBounds != null && viewBounds != null) {
                return new Bounds(contentBounds.left, viewBounds.top, contentBounds.width, viewBounds.height);
            }
            return contentBounds;
        }
        return boundsRelativeTo(root, view);
    }

    private void addHostChildSpecs(View root,
                                   ViewGroup targetRoot,
                                   String hostTag,
                                   int color,
                                   ArrayList<OverlaySpec> specs) {
        View hostView = findDirectTaggedChild(targetRoot, hostTag);
        if (!(hostView instanceof ViewGroup host) || specs == null) return;
        for (int i = 0; i < host.getChildCount(); i++) {
            View child = host.getChildAt(i);
            if (child == null || child.getVisibility() == View.GONE) continue;
            Bounds bounds = contentBoundsRelativeTo(root, child);
            if (bounds == null || bounds.width <= 0 || bounds.height <= 0) continue;
            specs.add(new OverlaySpec(bounds, color));
        }
    }

    /**
     * Depth-first walk from node. A matching view and its matching descendants each add their own
     * full view bounds; GONE views are skipped, but their children are still visited.
     */
    private void addTaggedDescendantSpecs(View root,
                                          View node,
                                          int tagId,
                                          int color,
                                          ArrayList<OverlaySpec> specs) {
        if (root == null || node == null || specs == null) return;
        if (node.getTag(tagId) != null && node.getVisibility() != View.GONE) {
            Bounds bounds = boundsRelativeTo(root, node);
            if (bounds != null && bounds.width > 0 && bounds.height > 0) {
                specs.add(new OverlaySpec(bounds, color));
            }
        }
        if (node instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                addTaggedDescendantSpecs(root, group.getChildAt(i), tagId, color, specs);
            }
        }
    }

    /**
     * An overlay already on this group is reused, so repeated apply calls never stack overlays. A
     * new one is kept out of clicks, focus and accessibility. Its MATCH_PARENT params are
     * overridden by the manual layout in apply.
     */
    private OverlayView ensureOverlay(ViewGroup root) {
        View existing = findDirectTaggedChild(root, TAG_OVERLAY_HOST);
        if (existing instanceof OverlayView overlay) return overlay;

        OverlayView overlay = new OverlayView(root.getContext());
        overlay.setTag(TAG_OVERLAY_HOST);
        overlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        overlay.setClickable(false);
        overlay.setFocusable(false);
        root.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return overlay;
    }

    /**
     * Unlike removeOverlays, this leaves the root's own overlay in place so that it can be reused.
     */
    private void removeOverlaysFromOwnedHosts(ViewGroup root) {
        if (root == null) return;
        removeOverlay(directTaggedViewGroup(root, "statusbartweak.unlocked.status.host"));
        removeOverlay(directTaggedViewGroup(root, "statusbartweak.unlocked.notification.host"));
        removeOverlay(directTaggedViewGroup(root, "statusbartweak.unlocked.clock.host"));
        removeOverlay(directTaggedViewGroup(root, "statusbartweak.unlocked.carrier.host"));
        removeOverlay(directTaggedViewGroup(root, "statusbartweak.unlocked.chip.host"));
    }

    private void removeOverlays(ViewGroup root) {
        if (root == null) return;
        removeOverlay(root);
        removeOverlay(directTaggedViewGroup(root, "statusbartweak.unlocked.status.host"));
        removeOverlay(directTaggedViewGroup(root, "statusbartweak.unlocked.notification.host"));
        removeOverlay(directTaggedViewGroup(root, "statusbartweak.unlocked.clock.host"));
        removeOverlay(directTaggedViewGroup(root, "statusbartweak.unlocked.carrier.host"));
        removeOverlay(directTaggedViewGroup(root, "statusbartweak.unlocked.chip.host"));
    }

    /**
     * Removes only the first tagged child, which is the only one ensureOverlay ever adds.
     */
    private void removeOverlay(ViewGroup root) {
        if (root == null) return;
        View existing = findDirectTaggedChild(root, TAG_OVERLAY_HOST);
        if (existing != null) root.removeView(existing);
    }

    private void bringOverlayToFront(ViewGroup root) {
        if (root == null || root.getChildCount() == 0) return;
        View existing = findDirectTaggedChild(root, TAG_OVERLAY_HOST);
        if (existing != null && root.getChildAt(root.getChildCount() - 1) != existing) {
            existing.bringToFront();
        }
    }

    private ViewGroup directTaggedViewGroup(ViewGroup parent, String tag) {
        View child = findDirectTaggedChild(parent, tag);
        return child instanceof ViewGroup g ? g : null;
    }

    /**
     * Compares only the plain tag set by setTag(Object), not keyed tags, on direct children only,
     * and returns the first match.
     */
    private View findDirectTaggedChild(ViewGroup parent, String tag) {
        if (parent == null || tag == null) return null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (tag.equals(child.getTag())) return child;
        }
        return null;
    }

    /**
     * Mixes in the host's bounds, its child count, each child's visibility and full view bounds,
     * and the stored container-bounds list. A missing host still gives a constant value. Changes
     * inside a bitmap's pixels do not change it.
     */
    private int hostSignature(View root, String hostTag) {
        if (!(root instanceof ViewGroup parent)) return 0;
        View hostView = findDirectTaggedChild(parent, hostTag);
        int h = 17;
        h = 31 * h + signature(boundsRelativeTo(root, hostView));
        h = 31 * h + (hostView instanceof ViewGroup g ? g.getChildCount() : 0);
        if (hostView instanceof ViewGroup host) {
            for (int i = 0; i < host.getChildCount(); i++) {
                View child = host.getChildAt(i);
                if (child == null) continue;
                h = 31 * h + child.getVisibility();
                h = 31 * h + signature(boundsRelativeTo(root, child));
            }
        }
        h = 31 * h + taggedContainerBounds(hostView).hashCode();
        return h;
    }

    /**
     * Follows the same walk as addTaggedDescendantSpecs, and also mixes in each tag value's hash,
     * so a changed tag on an unmoved view changes the result.
     */
    private int taggedDescendantSignature(View root, View node, int tagId) {
        if (root == null || node == null) return 0;
        int h = 17;
        Object tag = node.getTag(tagId);
        if (tag != null && node.getVisibility() != View.GONE) {
            h = 31 * h + signature(boundsRelativeTo(root, node));
            h = 31 * h + tag.hashCode();
        }
        if (node instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                h = 31 * h + taggedDescendantSignature(root, group.getChildAt(i), tagId);
            }
        }
        return h;
    }

    /**
     * Sums each view's position and rounded translation up the chain, and subtracts each parent's
     * scroll. Example: a view at left 10 in a parent at left 100 with scrollX 20 gives 10 - 20 +
     * 100 = 90. Returns null when the chain never reaches root.
     */
    private Bounds boundsRelativeTo(View root, View view) {
        if (root == null || view == null) return null;

        int left = 0;
        int top = 0;
        View current = view;
        while (current != null && current != root) {
            left += current.getLeft() + Math.round(current.getTranslationX());
            top += current.getTop() + Math.round(current.getTranslationY());

            ViewParent parent = current.getParent();
            if (parent instanceof View parentView) {
                left -= parentView.getScrollX();
                top -= parentView.getScrollY();
                current = parentView;
            } else {
                current = null;
            }
        }

        if (current != root) return null;

        // Measured size is used when the view has not been laid out yet.
        int width = view.getWidth() > 0 ? view.getWidth() : view.getMeasuredWidth();
        int height = view.getHeight() > 0 ? view.getHeight() : view.getMeasuredHeight();
        return new Bounds(left, top, Math.max(0, width), Math.max(0, height));
    }

    /**
     * The bitmap's pixel offsets are added to the view's origin as they are; the image matrix and
     * the padding are not applied.
     */
    private Bounds contentBoundsRelativeTo(View root, View view) {
        Bounds viewBounds = boundsRelativeTo(root, view);
        if (viewBounds == null) return null;
        Bounds contentBounds = bitmapContentBounds(view);
        if (contentBounds == null) return viewBounds;
        return new Bounds(
                viewBounds.left + contentBounds.left,
                viewBounds.top + contentBounds.top,
                contentBounds.width,
                contentBounds.height);
    }

    /**
     * Scans every pixel for nonzero alpha and keeps the smallest box that holds them, at a cost
     * that grows with bitmap area. Example: in a 10x10 bitmap opaque only at (2,3) and (5,7) the
     * result is Bounds(2,3,4,5). A fully transparent bitmap, or a non-bitmap drawable, returns
     * null, and the caller then uses view bounds.
     */
    private Bounds bitmapContentBounds(View view) {
        if (!(view instanceof ImageView image)) return null;
        Drawable drawable = image.getDrawable();
        if (!(drawable instanceof BitmapDrawable bitmapDrawable)) return null;
        Bitmap bitmap = bitmapDrawable.getBitmap();
        if (bitmap == null || bitmap.isRecycled()) return null;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int left = width;
        int top = height;
        int right = -1;
        int bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int alpha = Color.alpha(bitmap.getPixel(x, y));
                if (alpha == 0) continue;
                if (x < left) left = x;
                if (y < top) top = y;
                if (x > right) right = x;
                if (y > bottom) bottom = y;
            }
        }
        if (right < left || bottom < top) return null;
        return new Bounds(left, top, right - left + 1, bottom - top + 1);
    }

    /**
     * Expects min <= max; callers pass 0 and the root size, so a zero-size root clamps everything
     * to 0.
     */
    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Record equality over bounds, color and fill lets setSpecs skip redraws when nothing changed;
     * the two-argument form draws filled.
     */
    private record OverlaySpec(Bounds bounds, int color, boolean fill) {
        private OverlaySpec(Bounds bounds, int color) {
            this(bounds, color, true);
        }
    }

    private static final class OverlayView extends View {
        private final Paint paint = new Paint();
        private ArrayList<OverlaySpec> specs = new ArrayList<>();

        OverlayView(Context context) {
            super(context);
            // Makes sure onDraw is called for this view.
            setWillNotDraw(false);
        }

        /**
         * A copy is kept so that later changes to the caller's list do not alter what is drawn; an
         * equal list skips invalidate().
         */
        void setSpecs(ArrayList<OverlaySpec> specs) {
            ArrayList<OverlaySpec> copy = specs != null ? new ArrayList<>(specs) : new ArrayList<>();
            if (Objects.equals(this.specs, copy)) return;
            this.specs = copy;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            for (OverlaySpec spec : specs) {
                Bounds bounds = spec.bounds();
                paint.setColor(spec.color());
                paint.setStyle(spec.fill() ? Paint.Style.FILL : Paint.Style.STROKE);
                // Stroke width is one density unit and at least 1 px; it matters only for outline
                // specs such as the derived AOD status bar.
                paint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
                canvas.drawRect(bounds.left, bounds.top,
                        bounds.left + bounds.width,
                        bounds.top + bounds.height,
                        paint);
            }
        }
    }
}
