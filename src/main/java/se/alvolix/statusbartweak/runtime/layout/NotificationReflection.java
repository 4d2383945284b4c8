/*
 * Resolves a StatusBarNotification from an object that may already be one or may expose one. A
 * getSbn method is tried first, then a fixed list of field names. statusBarNotificationEntry also
 * tries a getStatusBarNotification method between those two steps.
 */
package se.alvolix.statusbartweak.runtime.layout;

import android.service.notification.StatusBarNotification;

import se.alvolix.statusbartweak.runtime.hooks.ReflectionSupport;

final class NotificationReflection {
    /**
     * The names are tried in order, and the first field holding a StatusBarNotification is
     * returned.
     */
    private static final String[] SBN_FIELD_NAMES = {
            "mSbn",
            "sbn",
            "mStatusBarNotification",
            "statusBarNotification"
    };

    private NotificationReflection() {
    }

    static StatusBarNotification statusBarNotification(Object statusBarNotificationOrNotificationEntry) {
        StatusBarNotification direct = directStatusBarNotification(statusBarNotificationOrNotificationEntry);
        if (direct != null) return direct;
        return statusBarNotificationField(statusBarNotificationOrNotificationEntry);
    }

    static StatusBarNotification statusBarNotificationEntry(Object notificationEntry) {
        StatusBarNotification direct = directStatusBarNotification(notificationEntry);
        if (direct != null) return direct;
        Object method = ReflectionSupport.invokeMethod(notificationEntry, "getStatusBarNotification");
        if (method instanceof StatusBarNotification) return (StatusBarNotification) method;
        return statusBarNotificationField(notificationEntry);
    }

    private static StatusBarNotification directStatusBarNotification(Object object) {
        // The instanceof check also rejects null before any reflective call is attempted.
        if (object instanceof StatusBarNotification) return (StatusBarNotification) object;
        Object sbn = ReflectionSupport.invokeMethod(object, "getSbn");
        if (sbn instanceof StatusBarNotification) return (StatusBarNotification) sbn;
        return null;
    }

    private static StatusBarNotification statusBarNotificationField(Object object) {
        for (String name : SBN_FIELD_NAMES) {
            Object sbn = ReflectionSupport.getFieldValue(object, name);
            if (sbn instanceof StatusBarNotification) return (StatusBarNotification) sbn;
        }
        return null;
    }
}
