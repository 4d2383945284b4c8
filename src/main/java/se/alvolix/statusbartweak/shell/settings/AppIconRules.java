/*
 * Keeps per-app rules that hide status-bar icons in three display modes (AOD, lock screen,
 * unlocked), ordered regex exception rules, and a record of when each package was seen, persisting
 * each as a StringSet of pipe-delimited lines in SharedPreferences. Callers load a map through a
 * load method, edit it in memory with setModeBlocked, setExceptionRules or noteSeen, then write it
 * back with the matching save method. Each load builds a new map, so edits are persisted only by
 * an explicit save. Package names are checked with isValidPackageName on load, save and edit
 * paths, and parsers skip malformed lines instead of failing. A null prefs makes reads return
 * empty data and writes do nothing.
 */
package se.alvolix.statusbartweak.shell.settings;

import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Per-app status-bar icon suppression rules, stored as StringSets in SharedPreferences.
 */
public final class AppIconRules {
    /**
     * Keys for the four StringSets: blocked modes use package|aod|lock|unlock lines, the seen
     * session uses package|first|last|offset, exception rules use package|index|mask|base64 regex,
     * and the active session stores bare package names.
     */
    public static final String PREF_KEY_BLOCKED_MODES = "app_icon_blocked_modes";
    public static final String PREF_KEY_SEEN_SESSION = "app_icon_seen_session";
    public static final String PREF_KEY_ACTIVE_SESSION = "app_icon_active_session";
    public static final String PREF_KEY_EXCEPTION_RULES = "app_icon_exception_rules";

    /**
     * Bit flags combined into one int per package; a mask of 0 means nothing is blocked and is
     * never stored by the setters, parser or encoder.
     */
    public static final int MODE_AOD = 1 << 0;
    public static final int MODE_LOCK = 1 << 1;
    public static final int MODE_UNLOCK = 1 << 2;
    /**
     * Equals 7; sanitizeModeMask ANDs with it to drop any other bits.
     */
    private static final int ALL_MODES = MODE_AOD | MODE_LOCK | MODE_UNLOCK;

    /**
     * Canonical names that normalizeModeName returns; UNKNOWN leads modeMask to return 0.
     */
    private static final String MODE_NAME_AOD = "AOD";
    private static final String MODE_NAME_LOCK = "LOCK";
    private static final String MODE_NAME_UNLOCK = "UNLOCK";
    private static final String MODE_NAME_UNKNOWN = "UNKNOWN";

    public static final String EXTRA_PACKAGE = "package";
    public static final String EXTRA_FIRST_SEEN_MS = "first_seen_ms";
    public static final String EXTRA_LAST_SEEN_MS = "last_seen_ms";
    public static final String EXTRA_LAST_SEEN_TIMEZONE_OFFSET_MINUTES =
            "last_seen_timezone_offset_minutes";

    // dotted package name with at least two segments, each starting with a letter
    private static final Pattern PACKAGE_NAME_PATTERN =
            Pattern.compile("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$");
    private AppIconRules() {}

    /**
     * Maps a mode name to its single bit after normalizeModeName accepts aliases and any case; for
     * example " lockscreen " becomes LOCK and returns 2, while null, blank or unrecognised names
     * return 0, which isBlocked and blocksMode treat as never blocked.
     */
    public static int modeMask(String modeName) {
        String normalizedMode = normalizeModeName(modeName);
        if (MODE_NAME_AOD.equals(normalizedMode)) {
            return MODE_AOD;
        }
        if (MODE_NAME_LOCK.equals(normalizedMode)) {
            return MODE_LOCK;
        }
        if (MODE_NAME_UNLOCK.equals(normalizedMode)) {
            return MODE_UNLOCK;
        }
        return 0;
    }

    /**
     * The pattern needs two or more dot-separated segments, each starting with an ASCII letter:
     * "a.b" passes, while "ab", "1a.b" and "a..b" fail. The null check must come first because
     * Pattern.matcher throws on null.
     */
    public static boolean isValidPackageName(String packageName) {
        return packageName != null
                && !packageName.isEmpty()
                && PACKAGE_NAME_PATTERN.matcher(packageName).matches();
    }

    /**
     * Returns a mutable map from package to mask; packages with no bits set are absent.
     */
    public static Map<String, Integer> loadBlockedModes(SharedPreferences prefs) {
        return parseBlockedModes(readStringSet(prefs, PREF_KEY_BLOCKED_MODES));
    }

    /**
     * Replaces the whole stored set; invalid packages and zero masks are dropped while encoding,
     * and apply() commits asynchronously.
     */
    public static void saveBlockedModes(
            SharedPreferences prefs,
            Map<String, Integer> rules) {
        writeStringSet(prefs, PREF_KEY_BLOCKED_MODES, encodeBlockedModes(rules));
    }

    /**
     * Lines stored for the same package are merged into one entry by parseSeenSession.
     */
    public static Map<String, SeenApp> loadSeenSession(SharedPreferences prefs) {
        return parseSeenSession(readStringSet(prefs, PREF_KEY_SEEN_SESSION));
    }

    /**
     * Each package's list comes back in the order it was saved in, restored from the stored index
     * fields.
     */
    public static Map<String, ArrayList<ExceptionRule>> loadExceptionRules(
            SharedPreferences prefs) {
        return parseExceptionRules(readStringSet(prefs, PREF_KEY_EXCEPTION_RULES));
    }

    public static void saveExceptionRules(
            SharedPreferences prefs,
            Map<String, ArrayList<ExceptionRule>> rules) {
        writeStringSet(prefs, PREF_KEY_EXCEPTION_RULES, encodeExceptionRules(rules));
    }

    /**
     * Entries without a positive first-seen time are not written.
     */
    public static void saveSeenSession(
            SharedPreferences prefs,
            Map<String, SeenApp> seenApps) {
        writeStringSet(prefs, PREF_KEY_SEEN_SESSION, encodeSeenSession(seenApps));
    }

    /**
     * Removes the key entirely, so a later loadSeenSession returns an empty map.
     */
    public static void clearSeenSession(SharedPreferences prefs) {
        if (prefs == null) {
            return;
        }
        prefs.edit().remove(PREF_KEY_SEEN_SESSION).apply();
    }

    /**
     * Loads the persisted active-session package names, dropping invalid ones.
     */
    public static Set<String> loadActiveSession(SharedPreferences prefs) {
        // Copies into a new set instead of returning the instance from getStringSet, which Android
        // says must not be modified.
        HashSet<String> validPackages = new HashSet<>();
        for (String packageName : readStringSet(prefs, PREF_KEY_ACTIVE_SESSION)) {
            if (isValidPackageName(packageName)) {
                validPackages.add(packageName);
            }
        }
        return validPackages;
    }

    public static void saveActiveSession(
            SharedPreferences prefs,
            Set<String> activePackages) {
        // A null input stores an empty set, which replaces any stored value without removing the
        // key.
        HashSet<String> validPackages = new HashSet<>();
        if (activePackages != null) {
            for (String packageName : activePackages) {
                if (isValidPackageName(packageName)) {
                    validPackages.add(packageName);
                }
            }
        }
        writeStringSet(prefs, PREF_KEY_ACTIVE_SESSION, validPackages);
    }

    /**
     * Never returns null: null prefs or a missing key gives an immutable empty set, so parsers can
     * iterate it without checks but must not add to it.
     */
    private static Set<String> readStringSet(SharedPreferences prefs, String key) {
        if (prefs == null) {
            return Collections.emptySet();
        }
        return prefs.getStringSet(key, Collections.emptySet());
    }

    /**
     * Null prefs is a silent no-op, matching readStringSet.
     */
    private static void writeStringSet(
            SharedPreferences prefs,
            String key,
            Set<String> value) {
        if (prefs == null) {
            return;
        }
        prefs.edit().putStringSet(key, value).apply();
    }

    /**
     * Records one package sighting in the seen-session map; returns true if the map changed.
     */
    public static boolean noteSeen(
            Map<String, SeenApp> seenApps,
            String packageName,
            long timestamp,
            int timezoneOffsetMinutes) {
        if (seenApps == null || !isValidPackageName(packageName)) {
            return false;
        }

        // A non-positive timestamp is treated as unknown, and the current clock is used instead.
        long seenAt = timestamp > 0 ? timestamp : System.currentTimeMillis();
        SeenApp existing = seenApps.get(packageName);
        // The first sighting sets both first and last seen to the same time.
        if (existing == null) {
            seenApps.put(packageName, new SeenApp(packageName, seenAt, seenAt, timezoneOffsetMinutes));
            return true;
        }

        // The earliest time wins for first seen; a stored value of 0 or less counts as missing and
        // is replaced.
        long firstSeen = existing.firstSeenMs > 0
                ? Math.min(existing.firstSeenMs, seenAt)
                : seenAt;
        long lastSeen = existing.lastSeenMs > 0 ? existing.lastSeenMs : seenAt;
        int lastOffset = existing.lastSeenTimezoneOffsetMinutes;
        // The offset follows whichever sighting is latest, and ties take the new offset. Example:
        // stored last 1000 with offset 60 and a new sighting at 900 with offset 120 keeps 1000 and
        // 60, while a new sighting at 1000 with offset 120 gives 1000 and 120.
        if (lastSeen <= 0 || seenAt >= lastSeen) {
            lastSeen = seenAt;
            lastOffset = timezoneOffsetMinutes;
        }

        // The entry is only replaced when a field changed, so the return value tells the caller
        // whether a save is needed; SeenApp is immutable, so a new instance is put.
        if (firstSeen != existing.firstSeenMs
                || lastSeen != existing.lastSeenMs
                || lastOffset != existing.lastSeenTimezoneOffsetMinutes) {
            seenApps.put(
                    packageName,
                    new SeenApp(packageName, firstSeen, lastSeen, lastOffset)
            );
            return true;
        }
        return false;
    }

    /**
     * True only when the package has a stored mask that contains the named mode's bit; for example
     * mask 5 (AOD|UNLOCK) blocks "aod" and "unlocked" but not "lock".
     */
    public static boolean isBlocked(Map<String, Integer> rules, String packageName,
            String modeName) {
        if (rules == null || !isValidPackageName(packageName)) {
            return false;
        }

        Integer mask = rules.get(packageName);
        if (mask == null) {
            return false;
        }

        int mode = modeMask(modeName);
        if (mode == 0) {
            return false;
        }

        return (mask & mode) != 0;
    }

    /**
     * Replaces the package's mask with exactly the given flags rather than merging them; if all
     * three are false the entry is removed, so a zero mask is never stored.
     */
    public static void setModeBlocked(
            Map<String, Integer> rules,
            String packageName,
            boolean aod,
            boolean lockscreen,
            boolean unlocked) {
        if (rules == null || !isValidPackageName(packageName)) {
            return;
        }

        int mask = 0;
        if (aod) {
            mask |= MODE_AOD;
        }
        if (lockscreen) {
            mask |= MODE_LOCK;
        }
        if (unlocked) {
            mask |= MODE_UNLOCK;
        }
        if (mask == 0) {
            rules.remove(packageName);
            return;
        }
        rules.put(packageName, mask);
    }

    /**
     * Builds a new list of new ExceptionRule objects with trimmed regex text and masked bits,
     * dropping null rules and blank regexes; null input gives an empty list. The regex text is
     * neither compiled nor checked here.
     */
    public static ArrayList<ExceptionRule> copyExceptionRules(
            List<ExceptionRule> rules) {
        ArrayList<ExceptionRule> copy = new ArrayList<>();
        if (rules == null) {
            return copy;
        }
        for (ExceptionRule rule : rules) {
            if (rule == null || rule.regex == null) {
                continue;
            }
            String cleanRegex = rule.regex.trim();
            if (cleanRegex.isEmpty()) {
                continue;
            }
            copy.add(new ExceptionRule(cleanRegex, sanitizeModeMask(rule.modeMask)));
        }
        return copy;
    }

    /**
     * Stores a cleaned copy, so later changes to entries do not reach the map; if nothing survives
     * cleaning, the package's entry is removed.
     */
    public static void setExceptionRules(
            Map<String, ArrayList<ExceptionRule>> rules,
            String packageName,
            List<ExceptionRule> entries) {
        if (rules == null || !isValidPackageName(packageName)) {
            return;
        }

        ArrayList<ExceptionRule> cleanEntries = copyExceptionRules(entries);
        if (cleanEntries.isEmpty()) {
            rules.remove(packageName);
            return;
        }
        rules.put(packageName, cleanEntries);
    }

    public static Map<String, Integer> parseBlockedModes(Set<String> encoded) {
        Map<String, Integer> rules = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return rules;
        }

        // snapshot copies the set, so the loop does not iterate the caller's or SharedPreferences'
        // own instance.
        for (String line : snapshot(encoded)) {
            if (line == null || line.isEmpty()) {
                continue;
            }
            // Limit -1 keeps trailing empty fields, so "a.b|1|0|" still splits into 4 parts and
            // passes the count check; the default split would give 3 and reject the line.
            String[] parts = line.split("\\|", -1);
            if (parts.length != 4) {
                continue;
            }
            String packageName = parts[0];
            if (!isValidPackageName(packageName)) {
                continue;
            }
            int mask = 0;
            // Only the exact string "1" sets a bit, and any other value counts as off; for example
            // "a.b|1|0|1" gives 1|4 = 5.
            if ("1".equals(parts[1])) {
                mask |= MODE_AOD;
            }
            if ("1".equals(parts[2])) {
                mask |= MODE_LOCK;
            }
            if ("1".equals(parts[3])) {
                mask |= MODE_UNLOCK;
            }
            // A line with all flags off adds nothing; if two lines name the same package,
            // whichever is iterated last wins, and HashSet order is not defined.
            if (mask != 0) {
                rules.put(packageName, mask);
            }
        }
        return rules;
    }

    /**
     * Writes each bit as a 0/1 field in AOD, LOCK, UNLOCK order, the order parseBlockedModes
     * reads; for example mask 6 gives "a.b|0|1|1". Bits outside the three modes are not written.
     */
    public static Set<String> encodeBlockedModes(Map<String, Integer> rules) {
        HashSet<String> encoded = new HashSet<>();
        if (rules == null || rules.isEmpty()) {
            return encoded;
        }

        for (Map.Entry<String, Integer> entry : rules.entrySet()) {
            String packageName = entry.getKey();
            Integer mask = entry.getValue();
            if (!isValidPackageName(packageName) || mask == null) {
                continue;
            }
            int value = mask;
            if (value == 0) {
                continue;
            }
            encoded.add(packageName
                    + "|" + ((value & MODE_AOD) != 0 ? "1" : "0")
                    + "|" + ((value & MODE_LOCK) != 0 ? "1" : "0")
                    + "|" + ((value & MODE_UNLOCK) != 0 ? "1" : "0"));
        }
        return encoded;
    }

    public static Map<String, ArrayList<ExceptionRule>> parseExceptionRules(
            Set<String> encoded) {
        // Rules are first gathered with their saved index, because a StringSet keeps no order;
        // they are sorted per package afterwards.
        Map<String, ArrayList<IndexedExceptionRule>> tmp = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return new HashMap<>();
        }

        for (String line : snapshot(encoded)) {
            if (line == null || line.isEmpty()) {
                continue;
            }
            // Limit 4 yields at most four parts, so only lines with fewer fields are rejected.
            String[] parts = line.split("\\|", 4);
            if (parts.length != 4) {
                continue;
            }
            String packageName = parts[0];
            if (!isValidPackageName(packageName)) {
                continue;
            }
            int index;
            int modeMask;
            try {
                index = Integer.parseInt(parts[1]);
                // The mask is cut to the three known bits; for example 15 becomes 7.
                modeMask = sanitizeModeMask(Integer.parseInt(parts[2]));
            } catch (NumberFormatException e) {
                continue;
            }
            if (index < 0) {
                continue;
            }
            String regex;
            try {
                // Android's Base64.decode throws IllegalArgumentException on bad input, which
                // skips the line. The bytes are read as UTF-8 and trimmed, so a regex of only
                // spaces is dropped next.
                byte[] raw = Base64.decode(parts[3], Base64.NO_WRAP);
                regex = new String(raw, StandardCharsets.UTF_8).trim();
            } catch (IllegalArgumentException e) {
                continue;
            }
            if (regex.isEmpty()) {
                continue;
            }

            ArrayList<IndexedExceptionRule> entries = tmp.computeIfAbsent(
                    packageName,
                    ignored -> new ArrayList<>()
            );
            entries.add(new IndexedExceptionRule(index, new ExceptionRule(regex, modeMask)));
        }

        Map<String, ArrayList<ExceptionRule>> rules = new HashMap<>();
        for (Map.Entry<String, ArrayList<IndexedExceptionRule>> entry : tmp.entrySet()) {
            ArrayList<IndexedExceptionRule> entries = entry.getValue();
            // Sorting by saved index turns indexes 2, 0, 5 into the order 0, 2, 5. The indexes
            // themselves are then discarded, so the next save renumbers the list from 0.
            entries.sort((a, b) -> Integer.compare(a.index, b.index));
            ArrayList<ExceptionRule> sortedRules = new ArrayList<>(entries.size());
            for (IndexedExceptionRule indexedRule : entries) {
                sortedRules.add(indexedRule.rule);
            }
            if (!sortedRules.isEmpty()) {
                rules.put(entry.getKey(), sortedRules);
            }
        }
        return rules;
    }

    /**
     * Each rule's list position becomes its index field. The regex is Base64 encoded so that a '|'
     * inside it cannot break the field split. Skipped null or blank rules leave gaps in the
     * indexes, which the parser's sort handles.
     */
    public static Set<String> encodeExceptionRules(
            Map<String, ArrayList<ExceptionRule>> rules) {
        HashSet<String> encoded = new HashSet<>();
        if (rules == null || rules.isEmpty()) {
            return encoded;
        }

        for (Map.Entry<String, ArrayList<ExceptionRule>> entry : rules.entrySet()) {
            String packageName = entry.getKey();
            if (!isValidPackageName(packageName) || entry.getValue() == null) {
                continue;
            }
            ArrayList<ExceptionRule> entries = entry.getValue();
            for (int index = 0; index < entries.size(); index++) {
                ExceptionRule rule = entries.get(index);
                if (rule == null || rule.regex == null) {
                    continue;
                }
                String regex = rule.regex.trim();
                if (regex.isEmpty()) {
                    continue;
                }
                String regexEncoded = Base64.encodeToString(
                        regex.getBytes(StandardCharsets.UTF_8),
                        Base64.NO_WRAP
                );
                encoded.add(packageName
                        + "|" + index
                        + "|" + sanitizeModeMask(rule.modeMask)
                        + "|" + regexEncoded);
            }
        }
        return encoded;
    }

    /**
     * Copying isolates iteration from later changes to the input set.
     */
    private static HashSet<String> snapshot(Set<String> input) {
        return new HashSet<>(input);
    }

    /**
     * Trims and upper-cases with Locale.ROOT so the result does not depend on the device locale;
     * LOCKSCREEN and UNLOCKED are accepted as aliases.
     */
    private static String normalizeModeName(String modeName) {
        if (modeName == null) {
            return MODE_NAME_UNKNOWN;
        }
        String normalized = modeName.trim().toUpperCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            return MODE_NAME_UNKNOWN;
        }
        if (MODE_NAME_AOD.equals(normalized)) {
            return MODE_NAME_AOD;
        }
        if (MODE_NAME_LOCK.equals(normalized) || "LOCKSCREEN".equals(normalized)) {
            return MODE_NAME_LOCK;
        }
        if (MODE_NAME_UNLOCK.equals(normalized) || "UNLOCKED".equals(normalized)) {
            return MODE_NAME_UNLOCK;
        }
        return MODE_NAME_UNKNOWN;
    }

    /**
     * For example 9 (binary 1001) & 7 gives 1, keeping only AOD.
     */
    private static int sanitizeModeMask(int modeMask) {
        return modeMask & ALL_MODES;
    }

    /**
     * Immutable record of one package's sightings. noteSeen falls back to
     * System.currentTimeMillis, so the times are treated as epoch milliseconds, and the offset is
     * the zone offset in minutes at the last sighting.
     */
    public static final class SeenApp {
        public final String packageName;
        public final long firstSeenMs;
        public final long lastSeenMs;
        public final int lastSeenTimezoneOffsetMinutes;

        public SeenApp(
                String packageName,
                long firstSeenMs,
                long lastSeenMs,
                int lastSeenTimezoneOffsetMinutes) {
            this.packageName = packageName;
            this.firstSeenMs = firstSeenMs;
            this.lastSeenMs = lastSeenMs;
            this.lastSeenTimezoneOffsetMinutes = lastSeenTimezoneOffsetMinutes;
        }
    }

    public static Map<String, SeenApp> parseSeenSession(Set<String> encoded) {
        Map<String, SeenApp> seenApps = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return seenApps;
        }

        for (String line : snapshot(encoded)) {
            if (line == null || line.isEmpty()) {
                continue;
            }
            // Limit -1 keeps an empty trailing offset field, so the line fails parseInt and is
            // skipped instead of failing the part count.
            String[] parts = line.split("\\|", -1);
            if (parts.length != 4) {
                continue;
            }

            String packageName = parts[0];
            if (!isValidPackageName(packageName)) {
                continue;
            }

            long firstSeenMs;
            long lastSeenMs;
            int lastSeenTimezoneOffsetMinutes;
            try {
                firstSeenMs = Long.parseLong(parts[1]);
                lastSeenMs = Long.parseLong(parts[2]);
                lastSeenTimezoneOffsetMinutes = Integer.parseInt(parts[3]);
            } catch (NumberFormatException e) {
                continue;
            }
            // Lines with a non-positive time are dropped; nothing checks that first seen is not
            // after last seen.
            if (firstSeenMs <= 0 || lastSeenMs <= 0) {
                continue;
            }

            SeenApp existing = seenApps.get(packageName);
            if (existing == null) {
                seenApps.put(
                        packageName,
                        new SeenApp(packageName, firstSeenMs, lastSeenMs, lastSeenTimezoneOffsetMinutes)
                );
                continue;
            }

            // Duplicate lines for one package are merged to the earliest first seen and the latest
            // last seen with its offset. For example 100|500|60 and 50|400|0 give 50|500|60 in
            // either iteration order.
            long mergedFirstSeen = Math.min(existing.firstSeenMs, firstSeenMs);
            long mergedLastSeen = existing.lastSeenMs;
            int mergedTimezoneOffset = existing.lastSeenTimezoneOffsetMinutes;
            if (lastSeenMs >= mergedLastSeen) {
                mergedLastSeen = lastSeenMs;
                mergedTimezoneOffset = lastSeenTimezoneOffsetMinutes;
            }
            seenApps.put(
                    packageName,
                    new SeenApp(packageName, mergedFirstSeen, mergedLastSeen, mergedTimezoneOffset)
            );
        }

        return seenApps;
    }

    public static Set<String> encodeSeenSession(Map<String, SeenApp> seenApps) {
        HashSet<String> encoded = new HashSet<>();
        if (seenApps == null || seenApps.isEmpty()) {
            return encoded;
        }

        for (Map.Entry<String, SeenApp> entry : seenApps.entrySet()) {
            String packageName = entry.getKey();
            SeenApp seenApp = entry.getValue();
            if (!isValidPackageName(packageName) || seenApp == null) {
                continue;
            }

            long firstSeenMs = seenApp.firstSeenMs;
            long lastSeenMs = seenApp.lastSeenMs;
            // An entry without a positive first-seen time is skipped. A missing last-seen time is
            // written as the first-seen time, because parseSeenSession rejects non-positive
            // values.
            if (firstSeenMs <= 0) {
                continue;
            }
            if (lastSeenMs <= 0) {
                lastSeenMs = firstSeenMs;
            }

            encoded.add(packageName
                    + "|" + firstSeenMs
                    + "|" + lastSeenMs
                    + "|" + seenApp.lastSeenTimezoneOffsetMinutes);
        }
        return encoded;
    }

    /**
     * Returns a new list of valid entries in ascending firstSeenMs order; the map itself is not
     * changed.
     */
    public static List<SeenApp> sortSeenOldestFirst(Map<String, SeenApp> seenApps) {
        ArrayList<SeenApp> entries = new ArrayList<>();
        if (seenApps == null || seenApps.isEmpty()) {
            return entries;
        }
        for (Map.Entry<String, SeenApp> entry : seenApps.entrySet()) {
            String packageName = entry.getKey();
            SeenApp seenApp = entry.getValue();
            if (!isValidPackageName(packageName) || seenApp == null) {
                continue;
            }
            if (seenApp.firstSeenMs <= 0) {
                continue;
            }
            entries.add(seenApp);
        }
        entries.sort((a, b) -> Long.compare(a.firstSeenMs, b.firstSeenMs));
        return entries;
    }

    /**
     * getOffset(now) includes any daylight saving in effect now, and integer division truncates
     * toward zero; for example -12600000 ms (UTC-3:30) gives -210.
     */
    public static int currentTimezoneOffsetMinutes() {
        long now = System.currentTimeMillis();
        TimeZone timezone = TimeZone.getDefault();
        int offsetMs = timezone.getOffset(now);
        return offsetMs / 60000;
    }

    /**
     * Pairs a regex string with the modes for which blocksMode returns true. The constructor masks
     * the bits itself, so modeMask never holds bits outside the three modes.
     */
    public static final class ExceptionRule {
        public final String regex;
        public final int modeMask;

        public ExceptionRule(String regex, int modeMask) {
            this.regex = regex;
            this.modeMask = sanitizeModeMask(modeMask);
        }

        /**
         * Uses the same lookup as isBlocked but against this rule's own mask; unknown mode names
         * give false.
         */
        public boolean blocksMode(String modeName) {
            int mode = modeMask(modeName);
            if (mode == 0) {
                return false;
            }
            return (modeMask & mode) != 0;
        }
    }

    /**
     * Pairs a parsed rule with its saved index so that parseExceptionRules can restore list order.
     */
    private static final class IndexedExceptionRule {
        final int index;
        final ExceptionRule rule;

        IndexedExceptionRule(int index, ExceptionRule rule) {
            this.index = index;
            this.rule = rule;
        }
    }
}
