/*
 * Filters status and notification icon placements by per-mode blocking settings. Scene keys map to
 * the mode names AOD, LOCK or UNLOCK. Status placements are matched by deriving candidate slot
 * names from text gathered from the key, the view and up to four ancestors. Notification
 * placements are matched by package, where the first matching regex exception rule overrides the
 * package's blocked modes.
 */
package se.alvolix.statusbartweak.runtime.render;

import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import se.alvolix.statusbartweak.runtime.NotificationKeyReflection;
import se.alvolix.statusbartweak.runtime.ViewIdNames;
import se.alvolix.statusbartweak.runtime.mode.SceneKey;
import se.alvolix.statusbartweak.shell.settings.AppIconRules;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;
import se.alvolix.statusbartweak.shell.settings.SystemIconRules;

final class SnapshotIconFilter
{
    private SnapshotIconFilter() {}

    static ArrayList<SnapshotPlacement> statusPlacements(ArrayList<SnapshotPlacement> source,
            SbtSettings settings, SceneKey key) {
        String mode = modeName(key);
        if (source == null || source.isEmpty() || settings == null
                || settings.systemIconBlockedModes.isEmpty() || mode == null) {
            // When nothing can be filtered, the source list itself is returned rather than a copy,
            // so callers must not assume they receive a fresh list.
            return source != null ? source : new ArrayList<>();
        }

        ArrayList<SnapshotPlacement> result = new ArrayList<>(source.size());
        for (SnapshotPlacement placement : source) {
            // The charging battery chip is always kept, even when battery slots are blocked for
            // this mode.
            if (isChargingBatteryChipPlacement(placement)) {
                result.add(placement);
                continue;
            }
            if (!isStatusBlocked(placement, settings.systemIconBlockedModes, mode))
                result.add(placement);
        }
        return result;
    }

    static ArrayList<SnapshotPlacement> notificationPlacements(ArrayList<SnapshotPlacement> source,
            SbtSettings settings, SceneKey key) {
        String mode = modeName(key);
        if (source == null || source.isEmpty() || settings == null || mode == null) {
            return source != null ? source : new ArrayList<>();
        }

        ArrayList<SnapshotPlacement> result = new ArrayList<>(source.size());
        for (SnapshotPlacement placement : source) {
            String pkg = notificationPackage(placement != null ? placement.key : null);
            // Placements whose key yields no package are always kept.
            if (pkg == null || !isNotificationBlocked(placement, pkg,
                    settings.appIconBlockedModes, settings.appIconExceptionRules, mode))
                result.add(placement);
        }
        return result;
    }

    static String notificationPackage(String key)
    {
        return NotificationKeyReflection.packageFromNotificationKey(key);
    }

    static boolean isNotificationBlocked(SnapshotPlacement placement, String packageName,
            Map<String, Integer> blockedModes,
            Map<String, ArrayList<AppIconRules.ExceptionRule>> exceptionRules, String modeName) {
        // An invalid package name or a missing mode means the placement is not blocked.
        if (!AppIconRules.isValidPackageName(packageName) || modeName == null) return false;
        AppIconRules.ExceptionRule rule = matchingExceptionRule(placement,
                exceptionRules != null ? exceptionRules.get(packageName) : null);
        // A matching exception rule decides on its own. It can unblock a package blocked for this
        // mode, or block one that is not.
        if (rule != null) return rule.blocksMode(modeName);
        return AppIconRules.isBlocked(blockedModes, packageName, modeName);
    }

    static boolean isStatusBlocked(SnapshotPlacement placement, Map<String, Integer> blockedModes,
            String modeName) {
        if (placement == null || blockedModes == null || blockedModes.isEmpty() || modeName == null)
            return false;
        // A single blocked slot among the candidates is enough to drop the placement.
        for (String slot : statusSlots(statusMatchText(placement))) {
            if (SystemIconRules.isBlocked(blockedModes, slot, modeName))
                return true;
        }
        return false;
    }

    private static boolean isChargingBatteryChipPlacement(SnapshotPlacement placement)
    {
        return placement != null
                && SnapshotKeys.CHARGING_BATTERY_CHIP.equals(placement.key);
    }

    private static AppIconRules.ExceptionRule matchingExceptionRule(SnapshotPlacement placement,
            ArrayList<AppIconRules.ExceptionRule> rules) {
        if (rules == null || rules.isEmpty()) return null;
        String text = notificationMatchText(placement);
        for (AppIconRules.ExceptionRule rule : rules) {
            // Blank patterns are skipped, and an invalid pattern is silently passed over so the
            // next rule is tried.
            if (rule == null || rule.regex == null || rule.regex.trim().isEmpty()) continue;
            try {
                // find() matches anywhere in the text, which is not lowercased here, so matching
                // depends on case unless the pattern says otherwise.
                if (Pattern.compile(rule.regex).matcher(text).find())
                    return rule;
            } catch (PatternSyntaxException ignored) {
            }
        }
        return null;
    }

    private static String notificationMatchText(SnapshotPlacement placement)
    {
        StringBuilder sb = new StringBuilder();
        append(sb, placement != null ? placement.key : null);
        // Collects the key plus the view's class name, id name and content description, with each
        // non-empty part on its own line.
        View view = placement != null && placement.source != null ? placement.source.view() : null;
        appendViewText(sb, view);
        return sb.toString();
    }

    private static String statusMatchText(SnapshotPlacement placement)
    {
        StringBuilder sb = new StringBuilder();
        append(sb, placement.key);
        View view = placement.source != null ? placement.source.view() : null;
        appendViewText(sb, view);
        appendAncestorViewText(sb, view);
        // Lowercased with Locale.ROOT so the keyword checks in statusSlots ignore case, whatever
        // the device locale.
        return sb.toString().toLowerCase(Locale.ROOT);
    }

    private static void appendViewText(StringBuilder sb, View view)
    {
        if (view == null) return;
        append(sb, view.getClass().getName());
        append(sb, ViewIdNames.idName(view));
        CharSequence desc = view.getContentDescription();
        append(sb, desc != null ? desc.toString() : null);
    }

    private static void appendAncestorViewText(StringBuilder sb, View view)
    {
        ViewParent parent = view != null ? view.getParent() : null;
        int depth = 0;
        // At most four ancestor levels are inspected
        while (parent instanceof View && depth++ < 4) {
            View ancestor = (View)parent;
            appendViewText(sb, ancestor);
            parent = ancestor.getParent();
        }
    }

    /**
     * Receives the whole gathered text, not just the key. The normalized text itself is the first
     * candidate, followed by aliases for each keyword found. For example, text containing "mute"
     * adds "volume" and "mute", and text containing "airplane" adds "airplane" and
     * "stat_sys_airplane_mode".
     */
    private static ArrayList<String> statusSlots(String key)
    {
        ArrayList<String> slots = new ArrayList<>();
        add(slots, normalizedSlot(key));

        if (key.contains("signal:wifi") || key.contains("wifi"))
            add(slots, "wifi");
        if (key.contains("signal:mobile") || key.contains("mobile"))
            add(slots, "mobile");
        if (key.contains("battery")) {
            add(slots, "battery");
            add(slots, "battery_icon");
        }
        if (key.contains("zen") || key.contains("dnd") || key.contains("disturb")) {
            add(slots, "zen");
            add(slots, "dnd");
            add(slots, "donotdisturb");
        }
        if (key.contains("volume") || key.contains("mute")) {
            add(slots, "volume");
            add(slots, "mute");
        }
        if (key.contains("bluetooth")) {
            add(slots, "bluetooth");
            add(slots, "bluetooth_connected");
        }
        if (key.contains("hotspot"))
            add(slots, "hotspot");
        if (key.contains("alarm"))
            add(slots, "alarm_clock");
        if (key.contains("airplane")) {
            add(slots, "airplane");
            add(slots, "stat_sys_airplane_mode");
        }
        if (key.contains("vpn"))
            add(slots, "vpn");
        if (key.contains("nfc")) {
            add(slots, "nfc");
            add(slots, "nfc_on");
        }
        if (key.contains("data_saver"))
            add(slots, "data_saver");
        if (key.contains("location"))
            add(slots, "location");

        return slots;
    }

    private static String normalizedSlot(String key)
    {
        if (key == null) return "";
        String slot = key.trim().toLowerCase(Locale.ROOT);
        // Only a leading "signal:" prefix is removed, after trimming and lowercasing.
        if (slot.startsWith("signal:"))
            slot = slot.substring("signal:".length());
        return slot;
    }

    private static String modeName(SceneKey key)
    {
        if (key == null) return null;
        // The checks run in this order, so a key reporting more than one state maps to the first
        // that matches.
        if (key.isAod()) return "AOD";
        if (key.isLockscreen()) return "LOCK";
        if (key.isUnlocked()) return "UNLOCK";
        return null;
    }

    private static void add(ArrayList<String> slots, String slot)
    {
        // Empty and duplicate slots are skipped, which keeps the first-seen order.
        if (slot != null && !slot.isEmpty() && !slots.contains(slot))
            slots.add(slot);
    }

    private static void append(StringBuilder sb, String value)
    {
        if (value == null || value.isEmpty()) return;
        // The newline separator keeps adjacent values from joining into text that neither value
        // contains on its own.
        if (sb.length() > 0) sb.append('\n');
        sb.append(value);
    }
}
