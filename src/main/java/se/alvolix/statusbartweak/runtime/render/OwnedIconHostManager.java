/*
 * Creates, finds and adjusts full-size FrameLayout hosts that are added as direct children of a
 * given parent view, identifying each host only by its String tag. ensureHost reuses an existing
 * direct child with the tag or adds a new one on top. The other methods look hosts up by the same
 * tag and then remove, show, hide, transform or reorder them. Unlocked hosts are handled as a
 * group in a fixed order. The instance keeps no state, so the view tree is the only record of
 * which hosts exist.
 */
package se.alvolix.statusbartweak.runtime.render;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class OwnedIconHostManager
{
    public static final String TAG_UNLOCKED_STATUS_HOST = "statusbartweak.unlocked.status.host";
    public static final String TAG_UNLOCKED_NOTIFICATION_HOST =
            "statusbartweak.unlocked.notification.host";
    public static final String TAG_UNLOCKED_CHIP_HOST = "statusbartweak.unlocked.chip.host";
    public static final String TAG_UNLOCKED_CLOCK_HOST = "statusbartweak.unlocked.clock.host";
    public static final String TAG_UNLOCKED_CARRIER_HOST = "statusbartweak.unlocked.carrier.host";
    public static final String TAG_LOCKSCREEN_CARDS_NOTIFICATION_HOST =
            "statusbartweak.lockscreen.cards.notification.host";
    public static final String TAG_AOD_CARDS_NOTIFICATION_HOST =
            "statusbartweak.aod.cards.notification.host";

    /**
     * isOwnedHost and removeOwnedHosts use exactly this list, so a host whose tag is not listed
     * here is neither recognised nor removed.
     */
    private static final String[] OWNED_HOST_TAGS = new String[] {
            TAG_UNLOCKED_STATUS_HOST,
            TAG_UNLOCKED_NOTIFICATION_HOST,
            TAG_UNLOCKED_CLOCK_HOST,
            TAG_UNLOCKED_CARRIER_HOST,
            TAG_UNLOCKED_CHIP_HOST,
            TAG_LOCKSCREEN_CARDS_NOTIFICATION_HOST,
            TAG_AOD_CARDS_NOTIFICATION_HOST,
    };

    /**
     * Order matters because bringUnlockedHostsToFront raises hosts in this sequence: among
     * existing hosts the chip host ends topmost and the status host lowest.
     */
    private static final String[] UNLOCKED_HOST_ORDER = new String[] {
            TAG_UNLOCKED_STATUS_HOST,
            TAG_UNLOCKED_NOTIFICATION_HOST,
            TAG_UNLOCKED_CLOCK_HOST,
            TAG_UNLOCKED_CARRIER_HOST,
            TAG_UNLOCKED_CHIP_HOST,
    };

    public FrameLayout ensureUnlockedStatusHost(View parent)
    {
        return ensureHost(parent, TAG_UNLOCKED_STATUS_HOST);
    }

    public FrameLayout ensureUnlockedNotificationHost(View parent)
    {
        return ensureHost(parent, TAG_UNLOCKED_NOTIFICATION_HOST);
    }

    public FrameLayout ensureUnlockedChipHost(View parent)
    {
        return ensureHost(parent, TAG_UNLOCKED_CHIP_HOST);
    }

    public FrameLayout ensureUnlockedClockHost(View parent)
    {
        return ensureHost(parent, TAG_UNLOCKED_CLOCK_HOST);
    }

    public FrameLayout ensureUnlockedCarrierHost(View parent)
    {
        return ensureHost(parent, TAG_UNLOCKED_CARRIER_HOST);
    }

    public FrameLayout ensureLockscreenCardsNotificationHost(View parent)
    {
        return ensureHost(parent, TAG_LOCKSCREEN_CARDS_NOTIFICATION_HOST);
    }

    public FrameLayout ensureAodCardsNotificationHost(View parent)
    {
        return ensureHost(parent, TAG_AOD_CARDS_NOTIFICATION_HOST);
    }

    /**
     * Returns null when parent is not a ViewGroup, so callers must handle a missing host. Repeated
     * calls with the same tag return the same child instead of adding duplicates.
     */
    private FrameLayout ensureHost(View parent, String tag)
    {
        Objects.requireNonNull(tag, "tag");
        if (!(parent instanceof ViewGroup)) return null;

        ViewGroup vg = (ViewGroup)parent;
        FrameLayout existing = findDirectHost(vg, tag);
        if (existing != null) return existing;

        FrameLayout host = new FrameLayout(vg.getContext());
        host.setTag(tag);
        // Clipping is turned off so children drawn or translated past the host's bounds are not
        // cut off by the host.
        host.setClipChildren(false);
        host.setClipToPadding(false);
        host.setClipToOutline(false);
        // Only the host itself is excluded from accessibility; its children keep their own
        // settings.
        host.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        vg.addView(host, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A newly added host is raised above the parent's existing children.
        host.bringToFront();
        return host;
    }

    public void removeHost(View parent, String tag)
    {
        if (!(parent instanceof ViewGroup) || tag == null) return;

        ViewGroup vg = (ViewGroup)parent;
        FrameLayout host = findDirectHost(vg, tag);
        if (host != null) vg.removeView(host);
    }

    public void removeOwnedHosts(View parent)
    {
        for (String tag : OWNED_HOST_TAGS)
            removeHost(parent, tag);
    }

    public void setUnlockedHostsVisible(View parent, boolean visible)
    {
        for (String tag : UNLOCKED_HOST_ORDER)
            setHostVisible(parent, tag, visible);
    }

    public void setUnlockedHostsTransform(View parent, float alpha,
            float translationX, float translationY)
    {
        for (String tag : UNLOCKED_HOST_ORDER)
            setHostTransform(parent, tag, alpha, translationX, translationY);
    }

    public void bringUnlockedHostsToFront(View parent)
    {
        if (!(parent instanceof ViewGroup)) return;
        ViewGroup vg = (ViewGroup)parent;
        ArrayList<View> hosts = unlockedHosts(vg);
        // Skipping when the hosts already form the tail of the child list in order avoids a
        // reorder, and the layout request that comes with bringToFront, on every call.
        if (hosts.isEmpty() || unlockedHostsAreAlreadyAtFront(vg, hosts)) return;
        // Raising each host in turn leaves them as the last children in UNLOCKED_HOST_ORDER
        // sequence. For example, with only the status, notification and clock hosts present, clock
        // ends last.
        for (View host : hosts) host.bringToFront();
    }

    public boolean isOwnedHost(View view)
    {
        if (view == null) return false;

        Object tag = view.getTag();
        for (String ownedTag : OWNED_HOST_TAGS)
            if (ownedTag.equals(tag)) return true;
        return false;
    }

    /**
     * Only direct children that are FrameLayouts are searched. A tagged host nested deeper, or a
     * non-FrameLayout with the same tag, is not found, and ensureHost would then add another.
     */
    private FrameLayout findDirectHost(ViewGroup parent, String tag)
    {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!(child instanceof FrameLayout)) continue;

            FrameLayout host = (FrameLayout)child;
            if (tag.equals(child.getTag())) return host;
        }
        return null;
    }

    private void setHostVisible(View parent, String tag, boolean visible)
    {
        if (!(parent instanceof ViewGroup) || tag == null) return;

        ViewGroup vg = (ViewGroup)parent;
        FrameLayout host = findDirectHost(vg, tag);
        if (host == null) return;

        int target = visible ? View.VISIBLE : View.INVISIBLE;
        // Hiding uses INVISIBLE rather than GONE, so the host keeps its layout. The comparison
        // avoids calling the setter when nothing changes.
        if (host.getVisibility() != target) host.setVisibility(target);
    }

    private void setHostTransform(View parent, String tag, float alpha,
            float translationX, float translationY)
    {
        if (!(parent instanceof ViewGroup) || tag == null) return;

        ViewGroup vg = (ViewGroup)parent;
        FrameLayout host = findDirectHost(vg, tag);
        if (host == null) return;
        // Each property is set only when it differs, so applying the same transform repeatedly
        // does not trigger needless redraws.
        if (host.getAlpha() != alpha) host.setAlpha(alpha);
        if (host.getTranslationX() != translationX) host.setTranslationX(translationX);
        if (host.getTranslationY() != translationY) host.setTranslationY(translationY);
    }

    private ArrayList<View> unlockedHosts(ViewGroup parent)
    {
        ArrayList<View> hosts = new ArrayList<>();
        for (String tag : UNLOCKED_HOST_ORDER) {
            FrameLayout host = findDirectHost(parent, tag);
            if (host != null) hosts.add(host);
        }
        return hosts;
    }

    /**
     * True only when the hosts, in list order, are exactly the last children. For example, with 6
     * children and 2 hosts, indices 4 and 5 must hold those hosts in that order.
     */
    private boolean unlockedHostsAreAlreadyAtFront(ViewGroup parent, List<View> hosts)
    {
        if (parent == null || hosts == null || hosts.isEmpty()) return false;
        if (parent.getChildCount() < hosts.size()) return false;

        int start = parent.getChildCount() - hosts.size();
        for (int i = 0; i < hosts.size(); i++) {
            if (parent.getChildAt(start + i) != hosts.get(i)) return false;
        }
        return true;
    }
}
