/*
 * Builds a radio group for choosing how notifications look on the locked screen, and keeps that
 * choice in two places: the notification display style and the "locked_notification_mode"
 * preference. When the device lacks the display styles, a single disabled icons option is shown
 * and the preference is forced to icons. Otherwise three buttons are tagged with mode strings, and
 * the one matching the stored style is checked. A listener then writes each new choice to the
 * display style, then to the preference, and then runs the optional callback.
 */
package se.alvolix.statusbartweak.shell.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import se.alvolix.statusbartweak.R;
import se.alvolix.statusbartweak.platform.SystemUiCapabilities;
import se.alvolix.statusbartweak.shell.debug.NotificationDisplayStyleSettings;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

/** Shared UI strings/logic for locked-screen notification mode. */
final class LockedNotificationModeUi {
    /**
     * These strings are the values stored in the preference and the tags that map button ids back
     * to modes.
     */
    static final String MODE_CARDS = "cards";
    static final String MODE_ICONS = "icons";
    static final String MODE_DOT = "dot";

    private LockedNotificationModeUi() {}

    static void bind(Context context, SharedPreferences prefs, RadioGroup group, TextView hintView) {
        bind(context, prefs, group, hintView, null);
    }

    static void bind(
            Context context,
            SharedPreferences prefs,
            RadioGroup group,
            TextView hintView,
            Runnable afterModeChanged) {
        if (context == null || prefs == null || group == null) return;
        // The listener is cleared first so that the check() calls made while rebuilding do not
        // trigger a write.
        group.setOnCheckedChangeListener(null);
        if (!SystemUiCapabilities.supportsSamsungNotificationDisplayStyles()) {
            bindIconsOnly(context, prefs, group, hintView);
            return;
        }

        RadioButton cards = button(context, R.string.debug_notification_style_cards, MODE_CARDS);
        RadioButton icons = button(context, R.string.debug_notification_style_icons, MODE_ICONS);
        RadioButton dot = button(context, R.string.debug_notification_style_dot, MODE_DOT);

        group.removeAllViews();
        group.addView(cards);
        group.addView(icons);
        group.addView(dot);
        group.check(idForMode(group, currentMode(NotificationDisplayStyleSettings.read(context).style())));
        if (hintView != null) {
            hintView.setText(R.string.layout_locked_notifications_hint);
        }

        group.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            String mode = modeForId(radioGroup, checkedId);
            // If the display style write fails, the preference is left unchanged. The group is
            // rebuilt from the stored style, which puts the previous selection back.
            if (!writeMode(context, mode)) {
                Toast.makeText(context, R.string.debug_notification_style_write_failed,
                        Toast.LENGTH_SHORT).show();
                // Restore the selection to the stored style.
                bind(context, prefs, group, hintView, afterModeChanged);
                return;
            }
            // The preference is written only after the display style write succeeds, so the two do
            // not drift apart.
            prefs.edit().putString("locked_notification_mode", mode).apply();
            SbtSettings.ensureReadable(context);
            if (afterModeChanged != null) afterModeChanged.run();
        });
    }

    private static void bindIconsOnly(
            Context context,
            SharedPreferences prefs,
            RadioGroup group,
            TextView hintView) {
        RadioButton icons = button(context, R.string.debug_notification_style_icons, MODE_ICONS);
        group.removeAllViews();
        group.addView(icons);
        group.check(icons.getId());
        // The button is disabled as well as the group, because disabling a RadioGroup does not
        // disable its children.
        group.setEnabled(false);
        icons.setEnabled(false);
        if (hintView != null) {
            hintView.setText(R.string.layout_locked_notifications_hint_icons_only);
        }

        String effective = MODE_ICONS;
        // The preference is only rewritten when it differs. For example, a stored "dot" becomes
        // "icons", while a missing key reads as icons and causes no write.
        if (!effective.equals(prefs.getString(
                "locked_notification_mode",
                MODE_ICONS))) {
            prefs.edit().putString("locked_notification_mode", effective).apply();
            SbtSettings.ensureReadable(context);
        }
    }

    static String currentMode(Context context) {
        if (!SystemUiCapabilities.supportsSamsungNotificationDisplayStyles()) return MODE_ICONS;
        return currentMode(NotificationDisplayStyleSettings.read(context).style());
    }

    /**
     * Any style other than CARDS or ICONS maps to dot.
     */
    private static String currentMode(NotificationDisplayStyleSettings.Style style) {
        if (style == NotificationDisplayStyleSettings.Style.CARDS) return MODE_CARDS;
        if (style == NotificationDisplayStyleSettings.Style.ICONS) return MODE_ICONS;
        return MODE_DOT;
    }

    /**
     * Any mode that is neither cards nor icons is written as the DOT style.
     */
    private static boolean writeMode(Context context, String mode) {
        NotificationDisplayStyleSettings.Style style;
        if (MODE_CARDS.equals(mode)) {
            style = NotificationDisplayStyleSettings.Style.CARDS;
        } else if (MODE_ICONS.equals(mode)) {
            style = NotificationDisplayStyleSettings.Style.ICONS;
        } else {
            style = NotificationDisplayStyleSettings.Style.DOT;
        }
        return NotificationDisplayStyleSettings.write(context, style);
    }

    private static RadioButton button(Context context, int textRes, String mode) {
        RadioButton button = new RadioButton(context);
        // Each rebuild generates fresh unique ids, so check() and findViewById() can find the new
        // buttons.
        button.setId(View.generateViewId());
        button.setTag(mode);
        button.setText(textRes);
        return button;
    }

    /**
     * If no tag matches, the first button is used. An empty group yields NO_ID, which makes
     * check() clear the selection.
     */
    private static int idForMode(RadioGroup group, String mode) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (mode.equals(child.getTag())) return child.getId();
        }
        if (group.getChildCount() > 0) return group.getChildAt(0).getId();
        return View.NO_ID;
    }

    /**
     * If the view is missing or its tag is not a String, the result falls back to dot.
     */
    private static String modeForId(RadioGroup group, int checkedId) {
        View checked = group.findViewById(checkedId);
        Object tag = checked != null ? checked.getTag() : null;
        if (tag instanceof String) return (String) tag;
        return MODE_DOT;
    }
}
