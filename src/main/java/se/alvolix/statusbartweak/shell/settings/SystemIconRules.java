/*
 * Converts per-slot hide rules between a stored string set and a map from slot name to a bitmask
 * of modes, and queries or edits that map in place. parseBlockedModes turns stored "slot|mask"
 * strings into the map and encodeBlockedModes turns the map back. isBlocked and setModeBlocked
 * work on the map in between. Slots are trimmed and masks are cut to the three known bits, and a
 * slot whose mask becomes zero is left out, so parsed, encoded and edited data holds only nonzero
 * masks.
 */
package se.alvolix.statusbartweak.shell.settings;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Parse/encode rules for hiding system icons by slot+mode.
 *
 * <p>Encoding:
 * - entry: "slot|bitmask"
 * - mask bits: AOD=1, LOCK=2, UNLOCK=4
 */
public final class SystemIconRules {
    public static final String PREF_KEY_BLOCKED_MODES = "system_icon_blocked_modes";

    public static final int MODE_AOD = 1;
    public static final int MODE_LOCK = 1 << 1;
    public static final int MODE_UNLOCK = 1 << 2;
    /**
     * Union of the three mode bits, 7; every mask read or written is ANDed with it, so unknown
     * bits are dropped.
     */
    private static final int ALL_MODES = MODE_AOD | MODE_LOCK | MODE_UNLOCK;

    private static final String MODE_NAME_AOD = "AOD";
    private static final String MODE_NAME_LOCK = "LOCK";
    private static final String MODE_NAME_UNLOCK = "UNLOCK";

    private static final String ENTRY_SEPARATOR = "|";

    private SystemIconRules() {}

    public static Map<String, Integer> parseBlockedModes(Set<String> rawEntries) {
        if (rawEntries == null || rawEntries.isEmpty()) return Collections.emptyMap();
        Map<String, Integer> parsed = new HashMap<>();
        for (String raw : rawEntries) {
            if (raw == null || raw.trim().isEmpty()) continue;
            // Limit 2 splits only at the first bar, so "a|b|c" gives mask text "b|c", which fails
            // to parse, and the entry is skipped.
            String[] parts = raw.split("\\|", 2);
            if (parts.length != 2) continue;
            String slot = normalizeSlot(parts[0]);
            if (slot == null) continue;
            int mask;
            try {
                // Extra bits are masked off: "wifi|13" keeps 13 & 7 = 5 (AOD and UNLOCK), and "-1"
                // becomes 7.
                mask = Integer.parseInt(parts[1].trim()) & ALL_MODES;
            } catch (NumberFormatException ignored) {
                continue;
            }
            if (mask == 0) continue;
            Integer previous = parsed.get(slot);
            // Entries that trim to the same slot are merged by OR, so "wifi|1" and " wifi |2" give
            // wifi mapped to 3.
            if (previous != null) mask |= previous.intValue();
            parsed.put(slot, Integer.valueOf(mask));
        }
        return parsed.isEmpty() ? Collections.emptyMap() : parsed;
    }

    public static Set<String> encodeBlockedModes(Map<String, Integer> blockedModes) {
        if (blockedModes == null || blockedModes.isEmpty()) return Collections.emptySet();
        HashSet<String> out = new HashSet<>();
        for (Map.Entry<String, Integer> entry : blockedModes.entrySet()) {
            String slot = normalizeSlot(entry.getKey());
            if (slot == null) continue;
            Integer maskValue = entry.getValue();
            if (maskValue == null) continue;
            int mask = maskValue.intValue() & ALL_MODES;
            if (mask == 0) continue;
            out.add(slot + ENTRY_SEPARATOR + mask);
        }
        return out.isEmpty() ? Collections.emptySet() : out;
    }

    public static boolean isBlocked(Map<String, Integer> blockedModes, String slot, String modeName) {
        if (blockedModes == null || blockedModes.isEmpty()) return false;
        String normalizedSlot = normalizeSlot(slot);
        if (normalizedSlot == null) return false;
        int mode = modeMaskFromName(modeName);
        if (mode == 0) return false;
        Integer mask = blockedModes.get(normalizedSlot);
        // A missing slot counts as mask 0 and returns false before the bit test runs.
        return (mask == null ? 0 : mask.intValue()) != 0 && (mask.intValue() & mode) != 0;
    }

    public static void setModeBlocked(Map<String, Integer> blockedModes, String slot, int modeMask, boolean blocked) {
        if (blockedModes == null) return;
        String normalizedSlot = normalizeSlot(slot);
        if (normalizedSlot == null) return;
        int normalizedMode = modeMask & ALL_MODES;
        if (normalizedMode == 0) return;
        Integer currentValue = blockedModes.get(normalizedSlot);
        int current = currentValue == null ? 0 : currentValue.intValue();
        // Blocking ORs the mode bits in and unblocking ANDs them out; e.g. current 3 with LOCK
        // cleared gives 1, and clearing AOD after that gives 0.
        int next = blocked ? (current | normalizedMode) : (current & ~normalizedMode);
        // A result of 0 removes the slot instead of storing 0, matching what parse and encode
        // keep.
        if (next == 0) {
            blockedModes.remove(normalizedSlot);
        } else {
            blockedModes.put(normalizedSlot, Integer.valueOf(next));
        }
    }

    public static int modeMaskFromName(String modeName) {
        if (modeName == null) return 0;
        // Matching ignores case and surrounding spaces, and "LOCKSCREEN" and "UNLOCKED" are
        // accepted as aliases; any other name yields 0, which isBlocked treats as not blocked.
        String normalized = modeName.trim().toUpperCase(Locale.ROOT);
        if (MODE_NAME_AOD.equals(normalized)) return MODE_AOD;
        if (MODE_NAME_LOCK.equals(normalized) || "LOCKSCREEN".equals(normalized)) return MODE_LOCK;
        if (MODE_NAME_UNLOCK.equals(normalized) || "UNLOCKED".equals(normalized)) return MODE_UNLOCK;
        return 0;
    }

    /**
     * Trims the slot and maps null or blank to null, which every caller treats as a reason to skip
     * the entry.
     */
    private static String normalizeSlot(String slot) {
        if (slot == null) return null;
        String trimmed = slot.trim();
        if (trimmed.isEmpty()) return null;
        return trimmed;
    }
}
