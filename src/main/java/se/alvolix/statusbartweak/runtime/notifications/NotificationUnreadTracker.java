package se.alvolix.statusbartweak.runtime.notifications;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import se.alvolix.statusbartweak.runtime.NotificationKeyReflection;

/**
 * Tracks which notifications arrived since the drawer was last opened, for the DOT style, which
 * shows only unread ones. A notification is unread when its key is new, or when it is posted
 * again with a later post time and without FLAG_ONLY_ALERT_ONCE. Opening the drawer marks all as
 * seen. All state is static and every method is synchronized.
 */
public final class NotificationUnreadTracker {
    private static final Map<String, Long> POST_TIME_BY_KEY = new HashMap<>();
    private static final Map<String, String> UNREAD_PACKAGE_BY_KEY = new HashMap<>();
    private static int generation;

    private NotificationUnreadTracker() {
    }

    /**
     * Returns true when the notification became unread. A null notification or one without a key
     * changes nothing.
     */
    public static synchronized boolean record(StatusBarNotification notification) {
        String key = notification != null ? notification.getKey() : null;
        if (key == null) {
            return false;
        }
        long postTime = notification.getPostTime();
        Long previous = POST_TIME_BY_KEY.put(key, postTime);
        Notification content = notification.getNotification();
        boolean alertsAgain = content == null || (content.flags & Notification.FLAG_ONLY_ALERT_ONCE) == 0;
        boolean fresh = previous == null || (postTime > previous && alertsAgain);
        if (!fresh || UNREAD_PACKAGE_BY_KEY.containsKey(key)) {
            return false;
        }
        UNREAD_PACKAGE_BY_KEY.put(key, notification.getPackageName());
        generation++;
        return true;
    }

    /**
     * Forgets every notification whose key is not in the collection; null counts as empty.
     * Returns true when that removed an unread one.
     */
    public static synchronized boolean retainActiveKeys(Collection<String> activeKeys) {
        Collection<String> keep = activeKeys != null ? activeKeys : Collections.emptySet();
        POST_TIME_BY_KEY.keySet().retainAll(keep);
        boolean changed = UNREAD_PACKAGE_BY_KEY.keySet().retainAll(keep);
        if (changed) {
            generation++;
        }
        return changed;
    }

    /**
     * Marks everything as seen. Post times are kept, so a later record of the same post stays
     * seen. Returns true when anything was unread.
     */
    public static synchronized boolean markSeen() {
        if (UNREAD_PACKAGE_BY_KEY.isEmpty()) {
            return false;
        }
        UNREAD_PACKAGE_BY_KEY.clear();
        generation++;
        return true;
    }

    /**
     * A change counter, bumped whenever the unread set changes.
     */
    public static synchronized int generation() {
        return generation;
    }

    /**
     * Takes a placement key: a notification key with an optional "@0x&lt;hash&gt;" view suffix, a
     * "&lt;package&gt;@aod..." key or an icon slot such as "&lt;package&gt;/0x1a", each with an
     * optional "#n" duplicate suffix. A known notification key answers for itself; any other key
     * is unread when its package has an unread notification.
     */
    public static synchronized boolean isUnread(String placementKey) {
        if (placementKey == null || placementKey.isEmpty()) {
            return false;
        }
        String key = placementKey.replaceFirst("#\\d+$", "").replaceFirst("@0x[0-9a-fA-F]+$", "");
        if (UNREAD_PACKAGE_BY_KEY.containsKey(key)) {
            return true;
        }
        if (POST_TIME_BY_KEY.containsKey(key)) {
            return false;
        }
        String packageName = NotificationKeyReflection.packageFromNotificationKey(key);
        return packageName != null && UNREAD_PACKAGE_BY_KEY.containsValue(packageName);
    }
}
