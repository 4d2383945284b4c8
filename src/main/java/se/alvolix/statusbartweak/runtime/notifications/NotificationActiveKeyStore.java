package se.alvolix.statusbartweak.runtime.notifications;

import java.util.Collection;
import java.util.HashSet;

/**
 * Holds the keys of the notifications that are currently posted, so icon views left behind by
 * dismissed notifications can be dropped. Each notification is stored under its system key and
 * its "&lt;package&gt;/&lt;id&gt;" and "&lt;package&gt;/0x&lt;hex id&gt;" slot forms. Until the
 * first replace there is no snapshot, and callers keep every view.
 */
public final class NotificationActiveKeyStore {
    private static HashSet<String> activeKeys = new HashSet<>();
    private static boolean snapshot;
    private static int generation;

    private NotificationActiveKeyStore() {
    }

    /**
     * Null and empty keys are dropped; null counts as an empty collection. Returns true, and bumps
     * the generation, when the key set changed or this is the first snapshot.
     */
    public static synchronized boolean replace(Collection<String> keys) {
        HashSet<String> next = new HashSet<>();
        if (keys != null) {
            for (String key : keys) {
                if (key != null && !key.isEmpty()) {
                    next.add(key);
                }
            }
        }
        if (snapshot && activeKeys.equals(next)) {
            return false;
        }
        activeKeys = next;
        snapshot = true;
        generation++;
        return true;
    }

    public static synchronized int generation() {
        return generation;
    }

    public static synchronized boolean hasSnapshot() {
        return snapshot;
    }

    public static synchronized boolean isActive(String key) {
        return key != null && activeKeys.contains(key);
    }
}
