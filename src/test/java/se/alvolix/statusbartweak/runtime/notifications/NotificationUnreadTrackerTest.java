package se.alvolix.statusbartweak.runtime.notifications;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Set;

/** Unread state as the canvas records it and as the DOT style's placement keys ask for it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationUnreadTrackerTest {
    @Before
    public void forgetEverything() {
        NotificationUnreadTracker.retainActiveKeys(Collections.emptySet());
    }

    @Test
    public void newPostsStayUnreadUntilTheDrawerOpens() {
        StatusBarNotification chat = sbn("com.example.chat", 26, 1_000L, 0);
        int generation = NotificationUnreadTracker.generation();
        assertTrue(NotificationUnreadTracker.record(chat));
        assertFalse(NotificationUnreadTracker.record(chat));
        assertFalse(NotificationUnreadTracker.record(null));
        assertNotEquals(generation, NotificationUnreadTracker.generation());
        // Keys as SnapshotRenderer and the AOD source store build them.
        assertTrue(NotificationUnreadTracker.isUnread(chat.getKey() + "@0x1a2b#1"));
        assertTrue(NotificationUnreadTracker.isUnread("com.example.chat@aodUnread0"));
        assertTrue(NotificationUnreadTracker.isUnread("com.example.chat/0x1a"));
        assertFalse(NotificationUnreadTracker.isUnread("com.example.mail@aodUnread1"));
        assertFalse(NotificationUnreadTracker.isUnread("statusbartweak:aod_drawable@0@0x1a2b"));

        assertTrue(NotificationUnreadTracker.markSeen());
        assertFalse(NotificationUnreadTracker.markSeen());
        assertFalse(NotificationUnreadTracker.isUnread(chat.getKey() + "@0x1a2b"));
        assertFalse(NotificationUnreadTracker.record(chat));
        assertFalse(NotificationUnreadTracker.record(
                sbn("com.example.chat", 26, 2_000L, Notification.FLAG_ONLY_ALERT_ONCE)));
        assertTrue(NotificationUnreadTracker.record(sbn("com.example.chat", 26, 3_000L, 0)));
        assertTrue(NotificationUnreadTracker.isUnread("com.example.chat@aodUnread0"));
    }

    @Test
    public void dismissedNotificationsAreForgotten() {
        StatusBarNotification chat = sbn("com.example.chat", 1, 1_000L, 0);
        StatusBarNotification mail = sbn("com.example.mail", 2, 1_000L, 0);
        NotificationUnreadTracker.record(chat);
        NotificationUnreadTracker.record(mail);

        assertTrue(NotificationUnreadTracker.retainActiveKeys(Set.of(mail.getKey())));
        assertFalse(NotificationUnreadTracker.retainActiveKeys(Set.of(mail.getKey())));
        assertFalse(NotificationUnreadTracker.isUnread("com.example.chat@aodUnread0"));
        assertTrue(NotificationUnreadTracker.isUnread(mail.getKey()));
        // Posted again after it was dismissed, the same key is new.
        NotificationUnreadTracker.markSeen();
        assertTrue(NotificationUnreadTracker.record(chat));
    }

    private static StatusBarNotification sbn(String pkg, int id, long postTime, int flags) {
        Notification notification = new Notification();
        notification.flags = flags;
        return new StatusBarNotification(pkg, pkg, id, null, 10_001, 0, notification,
                UserHandle.getUserHandleForUid(10_001), null, postTime);
    }
}
