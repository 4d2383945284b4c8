/*
 * Pulls notification keys, row entries and package names out of SystemUI objects whose classes are
 * reached only by reflection. Each lookup tries named getters first, then named fields. It returns
 * the first non-empty string and null when no candidate has one. The key parser takes a package
 * name from either a pipe-separated key or a package-prefixed key. It accepts the name only when
 * the app icon rules call it valid.
 */
package se.alvolix.statusbartweak.runtime;

import android.view.View;

import se.alvolix.statusbartweak.runtime.hooks.ReflectionSupport;
import se.alvolix.statusbartweak.shell.settings.AppIconRules;

public final class NotificationKeyReflection {
    /**
     * Order sets priority: the first field holding a non-empty string wins.
     */
    private static final String[] ENTRY_KEY_FIELD_NAMES = {
        "mKey",
        "key",
        "notificationKey",
        "mNotificationKey"
    };
    /**
     * Tried before the slot, so a real notification key always wins over a slot name.
     */
    private static final String[] ICON_VIEW_KEY_FIELD_NAMES = {
        "mNotificationKey",
        "notificationKey",
        "mKey",
        "key"
    };

    private NotificationKeyReflection() {
    }

    public static String rowFilterKey(Object target) {
        // Sources are tried in order: getKey(), then getNotificationKey(), then the mKey and key
        // fields. The notificationKey-style fields used by keyForEntry are not read here.
        String key = nonEmptyStringFromMethod(target, "getKey");
        if (key != null) {
            return key;
        }

        String notificationKey = nonEmptyStringFromMethod(target, "getNotificationKey");
        if (notificationKey != null) {
            return notificationKey;
        }

        return nonEmptyStringFromFields(target, "mKey", "key");
    }

    public static String keyForEntry(Object target) {
        if (target == null) {
            return null;
        }

        String key = nonEmptyStringFromMethod(target, "getKey");
        if (key != null) {
            return key;
        }

        return nonEmptyStringFromFields(target, ENTRY_KEY_FIELD_NAMES);
    }

    public static String keyForIconView(View view) {
        if (view == null) {
            return null;
        }

        // Order is getNotificationKey(), the key fields, getSlot(), then the slot fields. A view
        // that exposes only a slot name still yields a non-null identifier.
        String key = nonEmptyStringFromMethod(view, "getNotificationKey");
        if (key != null) {
            return key;
        }

        String fieldKey = nonEmptyStringFromFields(view, ICON_VIEW_KEY_FIELD_NAMES);
        if (fieldKey != null) {
            return fieldKey;
        }

        // A slot name is a fallback identifier, not a notification key, and callers may receive
        // either one.
        String slot = nonEmptyStringFromMethod(view, "getSlot");
        if (slot != null) {
            return slot;
        }

        return nonEmptyStringFromFields(view, "mSlot", "slot");
    }

    public static Object entryForRow(View row) {
        // Tries getEntry() and mEntry first, then falls back to a plain entry field that
        // primaryEntryForRow never reads.
        Object entry = primaryEntryForRow(row);
        if (entry != null) {
            return entry;
        }

        return ReflectionSupport.getFieldValue(row, "entry");
    }

    public static Object primaryEntryForRow(View row) {
        Object entry = ReflectionSupport.invokeMethod(row, "getEntry");
        if (entry != null) {
            return entry;
        }

        return ReflectionSupport.getFieldValue(row, "mEntry");
    }

    public static String packageFromNotificationKey(String key) {
        if (key == null) {
            return null;
        }

        // The key is trimmed first so that surrounding whitespace cannot fail the validity check.
        String trimmed = key.trim();
        // The pipe form wins: '0|com.example.app|42|null|10123' gives com.example.app. If it
        // yields no valid name, the whole key is parsed in the @ and / form instead.
        String pipePackage = packageFromPipeNotificationKey(trimmed);
        if (pipePackage != null) {
            return pipePackage;
        }

        String packagePart = trimmed;
        // The candidate is the text before the first '@', then before the first '/'. For example,
        // 'com.example.app/123@x' becomes 'com.example.app/123' and then 'com.example.app'.
        int atIndex = packagePart.indexOf('@');
        if (atIndex >= 0) {
            packagePart = packagePart.substring(0, atIndex);
        }

        int slashIndex = packagePart.indexOf('/');
        if (slashIndex >= 0) {
            packagePart = packagePart.substring(0, slashIndex);
        }

        return AppIconRules.isValidPackageName(packagePart) ? packagePart : null;
    }

    private static String packageFromPipeNotificationKey(String key) {
        int firstPipe = key.indexOf('|');
        if (firstPipe < 0) {
            return null;
        }

        int packageStart = firstPipe + 1;
        int packageEnd = key.indexOf('|', packageStart);
        // Rejects a key with no second pipe, where indexOf returns -1. It also rejects an empty
        // segment: in 'a||b' the start and end are both 2.
        if (packageEnd <= packageStart) {
            return null;
        }

        String packageName = key.substring(packageStart, packageEnd);
        return AppIconRules.isValidPackageName(packageName) ? packageName : null;
    }

    private static String nonEmptyStringFromMethod(Object target, String methodName) {
        Object value = ReflectionSupport.invokeMethod(target, methodName);
        // Non-String results and empty strings both count as absent, so the caller moves on to its
        // next source.
        if (value instanceof String string && !string.isEmpty()) {
            return string;
        }
        return null;
    }

    private static String nonEmptyStringFromFields(
            Object target,
            String... fieldNames
    ) {
        for (String fieldName : fieldNames) {
            Object value = ReflectionSupport.getFieldValue(target, fieldName);
            if (value instanceof String string && !string.isEmpty()) {
                return string;
            }
        }
        return null;
    }
}
