/*
 * Keeps a separate key/value map for each object, made on the first put and dropped once its last
 * key is removed. All access locks the store, and keys are matched by equals, so equal instances
 * share one map.
 */
package se.alvolix.statusbartweak.runtime.hooks;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class InstanceStateStore {
    // Per-instance key/value state; entries go away once the instance is garbage collected.
    private final WeakHashMap<Object, Map<String, Object>> state = new WeakHashMap<>();

    public synchronized Object get(Object instance, String key) {
        if (instance == null || key == null) return null;
        Map<String, Object> m = state.get(instance);
        return m == null ? null : m.get(key);
    }

    public synchronized void put(Object instance, String key, Object value) {
        if (instance == null || key == null) return;
        // A null value is stored as an entry, but get returns null either way.
        state.computeIfAbsent(instance, k -> new HashMap<>()).put(key, value);
    }

    public synchronized void remove(Object instance, String key) {
        if (instance == null || key == null) return;
        Map<String, Object> m = state.get(instance);
        if (m == null) return;
        m.remove(key);
        // Removing the empty map keeps the store from holding empty maps.
        if (m.isEmpty()) state.remove(instance);
    }
}
