/*
 * Hides notification rows in a lockscreen notification list when several conditions all hold: the
 * notification style is cards, the keyguard is locked (or the caller forces a reapply), the clock
 * feature is enabled, and app icon settings block the row's package in LOCK mode. Per-package
 * regex exception rules override the block; they are matched against text built from the
 * notification key, package, title, text lines and messages. A hidden row is set to GONE and zero
 * alpha and recorded in a weak map. Restoring makes the row fully visible again and clears several
 * shelf and view-state flags by reflection. apply scans a parent's children, applyRow handles one
 * row, and suppressHiddenRows re-hides recorded rows.
 */
package se.alvolix.statusbartweak.runtime.layout;

import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import se.alvolix.statusbartweak.runtime.NotificationKeyReflection;
import se.alvolix.statusbartweak.runtime.hooks.ReflectionSupport;
import se.alvolix.statusbartweak.runtime.mode.NotificationDisplayStyle;
import se.alvolix.statusbartweak.runtime.mode.SystemNotificationDisplayStyleDetector;
import se.alvolix.statusbartweak.runtime.settings.RuntimeSettingsCache;
import se.alvolix.statusbartweak.shell.settings.AppIconRules;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

final class LockscreenCardsNotificationRowFilter {
    private static final String MODE_LOCK = "LOCK";

    /**
     * restoreRow acts only on rows that have an entry here, so rows hidden by other code are left
     * alone.
     */
    private final Map<View, HiddenRowState> hiddenRows = new WeakHashMap<>();

    boolean apply(ViewGroup parent, boolean forceReapply) {
        if (parent == null) return false;
        Context context = parent.getContext();
        // Computed once per pass. With forceReapply the keyguard lock check is skipped, but the
        // settings and cards-style checks still apply.
        boolean active = isActive(context, forceReapply);
        boolean changed = false;
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (!isNotificationRow(child)) continue;
            // Every row is either hidden or restored, so rows that stop matching come back in the
            // same pass. The ternary binds tighter than |=, so changed records any visibility,
            // alpha or flag change.
            changed |= active && shouldHideRow(context, child, forceReapply) ? hideRow(child) : restoreRow(child);
        }
        // Layout is requested once per pass, and only when a row actually changed.
        if (changed) requestLayout(parent);
        return changed;
    }

    boolean applyRow(View row, boolean forceReapply) {
        if (!isNotificationRow(row)) return false;
        Context context = row.getContext();
        boolean changed = isActive(context, forceReapply) && shouldHideRow(context, row, forceReapply)
                ? hideRow(row)
                : restoreRow(row);
        if (changed) requestLayout(row);
        return changed;
    }

    /**
     * Restores the row whatever the current settings say; nothing happens if this filter never hid
     * it.
     */
    void restoreRemovedRow(View row) {
        restoreRow(row);
    }

    void restoreAll() {
        if (hiddenRows.isEmpty()) return;
        // Iterates a copy because restoreRow removes each row from the map.
        for (View row : new ArrayList<>(hiddenRows.keySet())) restoreRow(row);
    }

    boolean hasHiddenRows() {
        return !hiddenRows.isEmpty();
    }

    void suppressHiddenRows() {
        if (hiddenRows.isEmpty()) return;
        // Rows whose visibility or alpha was changed since hiding are set back to GONE and zero
        // alpha. Detached rows and views that are no longer notification rows are dropped from the
        // map without being restored.
        for (View row : new ArrayList<>(hiddenRows.keySet())) {
            if (row == null || !row.isAttachedToWindow() || !isNotificationRow(row)) {
                hiddenRows.remove(row);
                continue;
            }
            hideRow(row);
        }
    }

    private boolean isActive(Context context, boolean ignoreKeyguard) {
        if (context == null) return false;
        SbtSettings settings = RuntimeSettingsCache.get(context);
        if (!settings.clockEnabled) return false;
        // With no blocked modes and no exception rules there is nothing that could hide a row, so
        // the whole filter is off.
        if (settings.appIconBlockedModes.isEmpty() && settings.appIconExceptionRules.isEmpty()) return false;
        if (SystemNotificationDisplayStyleDetector.read(context) != NotificationDisplayStyle.CARDS) return false;
        KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
        // Reads as ignoreKeyguard || (manager present && locked); a missing KeyguardManager counts
        // as unlocked unless the check is ignored.
        return ignoreKeyguard || keyguardManager != null && keyguardManager.isKeyguardLocked();
    }

    boolean shouldHideEntry(Context context, Object entry) {
        return shouldHideEntry(context, entry, false);
    }

    private boolean shouldHideEntry(Context context, Object entry, boolean forceReapply) {
        if (!isActive(context, forceReapply)) return false;
        SbtSettings settings = RuntimeSettingsCache.get(context);
        String packageName = packageFor(entry);
        if (!AppIconRules.isValidPackageName(packageName)) return false;
        ArrayList<AppIconRules.ExceptionRule> rules = settings.appIconExceptionRules.get(packageName);
        // Only text from the entry is used here; row-derived text is added in shouldHideRow.
        String text = matchText(null, entry);
        AppIconRules.ExceptionRule rule = matchingExceptionRule(text, rules);
        // A matching exception rule decides outright, even if the package is listed as blocked.
        // Only when no rule matches does the package-level LOCK check apply.
        if (rule != null) return rule.blocksMode(MODE_LOCK);
        return AppIconRules.isBlocked(settings.appIconBlockedModes, packageName, MODE_LOCK);
    }

    private boolean shouldHideRow(Context context, View row, boolean forceReapply) {
        Object entry = NotificationKeyReflection.entryForRow(row);
        // When the entry alone does not hide the row, the check is repeated with a package
        // resolved from the row view itself and with text from both the row and the entry.
        if (shouldHideEntry(context, entry, forceReapply)) return true;

        SbtSettings settings = RuntimeSettingsCache.get(context);
        String packageName = packageFor(row);
        if (!AppIconRules.isValidPackageName(packageName)) return false;
        ArrayList<AppIconRules.ExceptionRule> rules = settings.appIconExceptionRules.get(packageName);
        String text = matchText(row, entry);
        AppIconRules.ExceptionRule rule = matchingExceptionRule(text, rules);
        if (rule != null) return rule.blocksMode(MODE_LOCK);
        return AppIconRules.isBlocked(settings.appIconBlockedModes, packageName, MODE_LOCK);
    }

    private boolean hideRow(View row) {
        if (row == null) return false;
        // A row that is already fully hidden is not recorded. A row hidden elsewhere therefore
        // never enters the map and is never restored by this filter.
        if (row.getVisibility() == View.GONE && row.getAlpha() == 0f) return false;
        // Rows are always restored to fully visible, regardless of their state when hidden.
        hiddenRows.computeIfAbsent(row, view -> new HiddenRowState(View.VISIBLE, 1.0f));
        boolean changed = false;
        if (row.getVisibility() != View.GONE) {
            row.setVisibility(View.GONE);
            changed = true;
        }
        if (row.getAlpha() != 0f) {
            row.setAlpha(0f);
            changed = true;
        }
        return changed;
    }

    private boolean restoreRow(View row) {
        if (row == null) return false;
        // Removing before restoring means a row is restored once; later calls return false until
        // it is hidden again.
        HiddenRowState state = hiddenRows.remove(row);
        if (state == null) return false;
        boolean changed = false;
        if (row.getVisibility() != state.visibility) {
            row.setVisibility(state.visibility);
            changed = true;
        }
        if (row.getAlpha() != state.alpha) {
            row.setAlpha(state.alpha);
            changed = true;
        }
        // The flags are cleared even when visibility and alpha already matched, and a cleared flag
        // also counts as a change.
        changed |= normalizeRowState(row);
        requestLayout(row);
        return changed;
    }

    private boolean normalizeRowState(View row) {
        boolean changed = false;
        changed |= setBooleanField(row, "mWillBeGone", false);
        changed |= setBooleanField(row, "mInShelf", false);
        changed |= setBooleanField(row, "mTransformingInShelf", false);
        Object viewState = ReflectionSupport.getFieldValue(row, "mViewState");
        if (viewState != null) {
            changed |= setBooleanField(viewState, "hidden", false);
            changed |= setBooleanField(viewState, "gone", false);
        }
        return changed;
    }

    /**
     * Returns true only when the field exists as a Boolean and held the other value. Missing or
     * non-Boolean fields count as no change.
     */
    private boolean setBooleanField(Object target, String name, boolean expected) {
        Object value = ReflectionSupport.getFieldValue(target, name);
        if (!(value instanceof Boolean) || ((Boolean) value).booleanValue() == expected) return false;
        ReflectionSupport.setFieldValue(target, name, expected);
        return true;
    }

    private void requestLayout(View row) {
        if (row == null) return;
        row.requestLayout();
        row.invalidate();
        ViewParent parent = row.getParent();
        if (parent instanceof View) {
            View parentView = (View) parent;
            parentView.requestLayout();
            parentView.invalidate();
        }
    }

    private static boolean isNotificationRow(View view) {
        // Matching is by substring of the runtime class name, so any class whose name contains
        // this text qualifies.
        return view != null && view.getClass().getName().contains("ExpandableNotificationRow");
    }

    /**
     * Sources are tried in order and the first valid package name wins: the notification's
     * package, the package parsed from the row filter key, a getPackageName method, a packageName
     * field, an mPackageName field and, for views, the row's entry followed by the content
     * description parsed as a notification key.
     */
    private String packageFor(Object entry) {
        if (entry == null) return null;
        StatusBarNotification sbn = NotificationReflection.statusBarNotification(entry);
        if (sbn != null && AppIconRules.isValidPackageName(sbn.getPackageName())) {
            return sbn.getPackageName();
        }
        String packageName = NotificationKeyReflection.packageFromNotificationKey(NotificationKeyReflection.rowFilterKey(entry));
        if (AppIconRules.isValidPackageName(packageName)) return packageName;
        Object methodValue = ReflectionSupport.invokeMethod(entry, "getPackageName");
        if (methodValue instanceof String && AppIconRules.isValidPackageName((String) methodValue)) {
            return (String) methodValue;
        }
        Object fieldValue = ReflectionSupport.getFieldValue(entry, "packageName");
        if (fieldValue instanceof String && AppIconRules.isValidPackageName((String) fieldValue)) {
            return (String) fieldValue;
        }
        Object rowFieldValue = ReflectionSupport.getFieldValue(entry, "mPackageName");
        if (rowFieldValue instanceof String && AppIconRules.isValidPackageName((String) rowFieldValue)) {
            return (String) rowFieldValue;
        }
        if (entry instanceof View) {
            View view = (View) entry;
            String rowPackage = packageFor(NotificationKeyReflection.entryForRow(view));
            if (AppIconRules.isValidPackageName(rowPackage)) return rowPackage;
            CharSequence contentDescription = view.getContentDescription();
            if (contentDescription != null) {
                String contentPackage = NotificationKeyReflection.packageFromNotificationKey(contentDescription.toString());
                if (AppIconRules.isValidPackageName(contentPackage)) return contentPackage;
            }
        }
        return null;
    }

    /**
     * Non-empty pieces are joined with newlines, so a key "k" and a package "p" give "k\np". The
     * same notification can contribute twice when the entry and the row both resolve to it.
     */
    private String matchText(View row, Object entry) {
        StringBuilder text = new StringBuilder();
        append(text, NotificationKeyReflection.rowFilterKey(entry));
        append(text, NotificationKeyReflection.rowFilterKey(row));
        appendNotification(text, NotificationReflection.statusBarNotification(entry));
        appendNotification(text, NotificationReflection.statusBarNotification(row));
        if (row != null) append(text, row.getContentDescription());
        return text.toString();
    }

    private void appendNotification(StringBuilder text, StatusBarNotification sbn) {
        if (sbn == null) return;
        append(text, sbn.getKey());
        append(text, sbn.getPackageName());
        Notification notification = sbn.getNotification();
        Bundle extras = notification == null ? null : notification.extras;
        if (extras == null) return;
        append(text, extras.getCharSequence(Notification.EXTRA_TITLE));
        append(text, extras.getCharSequence(Notification.EXTRA_TITLE_BIG));
        append(text, extras.getCharSequence(Notification.EXTRA_TEXT));
        append(text, extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        append(text, extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
        append(text, extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT));
        append(text, extras.getCharSequence(Notification.EXTRA_INFO_TEXT));
        CharSequence[] textLines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        if (textLines != null) {
            for (CharSequence line : textLines) append(text, line);
        }
        Parcelable[] messages = extras.getParcelableArray(Notification.EXTRA_MESSAGES);
        if (messages != null) {
            // Each message contributes its toString text; null messages are skipped by append.
            for (Parcelable message : messages) append(text, message == null ? null : message.toString());
        }
    }

    private void append(StringBuilder text, CharSequence value) {
        // Null and empty values are skipped, so no blank lines or doubled separators appear.
        if (text == null || value == null || value.length() == 0) return;
        if (text.length() > 0) text.append('\n');
        text.append(value);
    }

    /**
     * The first rule whose regex is found anywhere in the text wins, since find is used rather
     * than a full match. Blank and invalid patterns are skipped, and each pattern is compiled
     * again on every call. Null text is matched as an empty string.
     */
    private AppIconRules.ExceptionRule matchingExceptionRule(String text, ArrayList<AppIconRules.ExceptionRule> rules) {
        if (rules == null || rules.isEmpty()) return null;
        String value = text == null ? "" : text;
        for (AppIconRules.ExceptionRule rule : rules) {
            if (rule == null || rule.regex == null || rule.regex.trim().isEmpty()) continue;
            try {
                if (Pattern.compile(rule.regex).matcher(value).find()) return rule;
            } catch (PatternSyntaxException ignored) {
            }
        }
        return null;
    }

    private static final class HiddenRowState {
        /**
         * Values written back on restore; hideRow always records VISIBLE and 1.0.
         */
        final int visibility;
        final float alpha;

        HiddenRowState(int visibility, float alpha) {
            this.visibility = visibility;
            this.alpha = alpha;
        }
    }
}
