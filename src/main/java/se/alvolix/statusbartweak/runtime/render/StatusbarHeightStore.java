/*
 * Remembers the last measured status bar height for each root width in one static, process-wide
 * map. It keeps up to four widths and drops the oldest first. A lookup for an unknown width, or
 * with an invalid root, returns 0.
 */
package se.alvolix.statusbartweak.runtime.render;

import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

final class StatusbarHeightStore {
    private static final int MAX_ENTRIES = 4;
    /**
     * Kept in insertion order, so re-putting an existing width updates its height but does not
     * make it newer for eviction.
     */
    private static final Map<Integer, Integer> HEIGHT_BY_ROOT_WIDTH = new LinkedHashMap<>();

    private StatusbarHeightStore() {
    }

    static void put(View root, int heightPx) {
        if (root == null || root.getWidth() <= 0 || heightPx <= 0) {
            return;
        }
        HEIGHT_BY_ROOT_WIDTH.put(root.getWidth(), heightPx);
        // Evict the oldest entries beyond the limit.
        while (HEIGHT_BY_ROOT_WIDTH.size() > MAX_ENTRIES) {
            Integer key = HEIGHT_BY_ROOT_WIDTH.keySet().iterator().next();
            HEIGHT_BY_ROOT_WIDTH.remove(key);
        }
    }

    static int get(View root) {
        if (root == null || root.getWidth() <= 0) {
            return 0;
        }
        Integer height = HEIGHT_BY_ROOT_WIDTH.get(root.getWidth());
        return height == null || height <= 0 ? 0 : height;
    }
}
