/*
 * Keeps the shared list of active status icon slot names behind one lock. Writers pass in a list
 * that is normalized and swapped in only when it differs, and readers get a copy.
 */
package se.alvolix.statusbartweak.runtime.render;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class StatusIconSlotVisibilityStore {
    private static final Object LOCK = new Object();
    private static ArrayList<String> activeSlots = new ArrayList<>();

    private StatusIconSlotVisibilityStore() {}

    public static boolean setActiveSlots(List<String> slots) {
        // Normalizing before taking the lock keeps the locked section down to a compare and a
        // swap.
        ArrayList<String> next = normalize(slots);
        synchronized (LOCK) {
            // For example, setting [a, a] when the stored list is already [a] returns false, and
            // the caller can skip a refresh.
            if (activeSlots.equals(next)) return false;
            activeSlots = next;
            return true;
        }
    }

    static ArrayList<String> activeSlotList() {
        synchronized (LOCK) {
            // Callers get a copy, so changing it cannot alter the shared list.
            return new ArrayList<>(activeSlots);
        }
    }

    private static ArrayList<String> normalize(List<String> slots) {
        if (slots == null) return new ArrayList<>();
        // The LinkedHashSet drops duplicates and keeps first-seen order; for example, [b, null, a,
        // b, ""] becomes [b, a].
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (String slot : slots) {
            if (slot != null && !slot.isEmpty()) {
                values.add(slot);
            }
        }
        return new ArrayList<>(values);
    }
}
