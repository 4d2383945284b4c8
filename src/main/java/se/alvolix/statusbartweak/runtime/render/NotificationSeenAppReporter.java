/*
 * Tracks which apps currently have notification icons placed, and records through the shared
 * settings when an app's icon is newly seen. Each report call rebuilds a package-to-keys map from
 * the placements. It notes a package only when one of its keys was absent from the previous pass
 * and the package was not noted within the last minute. It then publishes the full set of active
 * packages. Both maps carry over between calls, so each pass is compared against the one before
 * it.
 */
package se.alvolix.statusbartweak.runtime.render;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import se.alvolix.statusbartweak.shell.settings.SbtSettings;

final class NotificationSeenAppReporter
{
    private static final long MIN_REPORT_INTERVAL_MS = 60_000L;

    private final Map<String, Long> lastReportedMs = new HashMap<>();
    private final Map<String, HashSet<String>> activeKeysByPackage = new HashMap<>();

    void report(Context context, ArrayList<SnapshotPlacement> placements) {
        if (context == null || placements == null || placements.isEmpty()) {
            // Empty or missing input forgets the previous pass, so on the next non-empty call
            // every key counts as newly seen.
            activeKeysByPackage.clear();
            SbtSettings.setActiveIconApps(context, Collections.emptySet());
            return;
        }
        long now = System.currentTimeMillis();
        Map<String, HashSet<String>> nextActiveKeys = new HashMap<>();
        // Packages already considered for reporting during this pass
        Set<String> handledPackages = new HashSet<>();
        for (SnapshotPlacement placement : placements) {
            String key = placement != null ? placement.key : null;
            String pkg = SnapshotIconFilter.notificationPackage(key);
            if (pkg == null || key == null) continue;
            nextActiveKeys.computeIfAbsent(pkg, unused -> new HashSet<>()).add(key);
            // Keys already present in the previous pass skip the check without marking their
            // package as handled. For example, with old key a1 and new key a2 of one package, a1
            // is skipped and a2 triggers the interval check, at most once per package per pass.
            if (wasAlreadyActive(pkg, key) || !handledPackages.add(pkg)) continue;
            if (!hasRecentlyReported(pkg, now)) {
                lastReportedMs.put(pkg, now);
                SbtSettings.noteSeenIconApp(context, pkg, now);
            }
        }
        activeKeysByPackage.clear();
        activeKeysByPackage.putAll(nextActiveKeys);
        SbtSettings.setActiveIconApps(context, nextActiveKeys.keySet());
    }

    private boolean wasAlreadyActive(String pkg, String key) {
        Set<String> keys = activeKeysByPackage.get(pkg);
        return keys != null && keys.contains(key);
    }

    private boolean hasRecentlyReported(String pkg, long now) {
        Long last = lastReportedMs.get(pkg);
        // With the 60 000 ms interval, a package noted at t=0 is skipped at t=59 999 and can be
        // noted again at t=60 000.
        return last != null && now - last < MIN_REPORT_INTERVAL_MS;
    }
}
