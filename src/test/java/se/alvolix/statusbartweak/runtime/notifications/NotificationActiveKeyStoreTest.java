/*
 * Checks NotificationActiveKeyStore, a static store of the active notification keys. replace()
 * swaps in the whole set and reports whether it changed, isActive() looks up one key, and
 * generation() moves only on a real change.
 */
package se.alvolix.statusbartweak.runtime.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

public class NotificationActiveKeyStoreTest {
    @Test
    public void iconViewsMatchByKeyOrSlotUntilTheNotificationGoes() {
        // The three forms the canvas stores per notification: system key, "pkg/id", "pkg/0x<hex>".
        ArrayList<String> keys = new ArrayList<>(Arrays.asList(
                "0|com.example|26|null|10001", "com.example/26", "com.example/0x1a", null, ""));
        // The null and empty entries go in with the rest. Lookups match the exact stored strings,
        // so "com.example/0x1b" is not active and null never is.
        NotificationActiveKeyStore.replace(keys);
        assertTrue(NotificationActiveKeyStore.hasSnapshot());
        assertTrue(NotificationActiveKeyStore.isActive("com.example/0x1a"));
        assertTrue(NotificationActiveKeyStore.isActive("0|com.example|26|null|10001"));
        assertFalse(NotificationActiveKeyStore.isActive("com.example/0x1b"));
        assertFalse(NotificationActiveKeyStore.isActive(null));

        int generation = NotificationActiveKeyStore.generation();
        // The same keys, reversed and placed in a HashSet, are not a change: replace returns false
        // and the generation stays put, so order does not count.
        Collections.reverse(keys);
        assertFalse(NotificationActiveKeyStore.replace(new HashSet<>(keys)));
        assertEquals(generation, NotificationActiveKeyStore.generation());

        // An empty set is a change and clears every key, yet hasSnapshot stays true, so an empty
        // snapshot is distinct from having none.
        assertTrue(NotificationActiveKeyStore.replace(Collections.emptySet()));
        assertFalse(NotificationActiveKeyStore.isActive("com.example/0x1a"));
        assertTrue(NotificationActiveKeyStore.hasSnapshot());
    }
}
