/*
 * Drives MainActivity's settings pages: open() starts a new activity and picks a drawer item,
 * click() and the dialog helpers act on views and then run idle(), and settings() reads the Bundle
 * that the settings provider returns. Some tests first seed the "sbt_settings" SharedPreferences
 * to begin from an earlier state. Assertions check key names and values as the provider reports
 * them, and the expected numbers follow from the pages' defaults and step sizes as traced in each
 * test.
 */
package se.alvolix.statusbartweak.shell.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.alvolix.statusbartweak.shell.ui.PageDriver.idle;
import static se.alvolix.statusbartweak.shell.ui.PageDriver.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import se.alvolix.statusbartweak.R;
import se.alvolix.statusbartweak.shell.settings.AppIconRules;
import se.alvolix.statusbartweak.shell.settings.BatteryBarStyle;

/**
 * The layout, hidden apps, battery bar, status chips and misc pages, each opened from
 * MainActivity's drawer and checked through what the settings provider hands to SystemUI.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {
    /**
     * Used only by noteSeen() to make the provider's "note_seen_icon_app" call.
     */
    private static final Uri SETTINGS = Uri.parse("content://se.alvolix.statusbartweak.settings");

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The preferences the pages write: tests seed them directly and compare them across activity
     * recreation.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("sbt_settings", Context.MODE_PRIVATE);

    @Test
    public void unlockedLayoutPageStoresPositionsOffsetsAndContainers() {
        View page = open(R.id.nav_layout_unlocked);
        click(page, R.id.clock_position_right);
        // Two fast steps take the notification offset from 0 to 10, five each.
        click(page, R.id.notif_vertical_offset_plus_fast);
        click(page, R.id.notif_vertical_offset_plus_fast);
        // Non-numeric text is never stored and counts as 0 for the next step.
        ((EditText) page.findViewById(R.id.status_vertical_offset_input)).setText("abc");
        // The status field holds "abc", read as 0, so one minus step stores -1.
        click(page, R.id.status_vertical_offset_minus);
        View notifCard = page.findViewById(R.id.layout_notif_card);
        // Adding a notification container puts its new card right after notifCard in the same
        // column. That next sibling is therefore the second container, and its middle choice is
        // stored under the "_2" key while the first keeps "left".
        click(notifCard, R.id.btn_plus_1);
        ViewGroup column = (ViewGroup) notifCard.getParent();
        click(column.getChildAt(column.indexOfChild(notifCard) + 1), R.id.notif_position_middle);

        Bundle settings = settings();
        assertEquals("right", settings.getString("clock_position"));
        assertEquals(10, settings.getInt("layout_notif_vertical_offset_px"));
        assertEquals(-1, settings.getInt("layout_status_vertical_offset_px"));
        assertEquals(2, settings.getInt("layout_notif_unlocked_count"));
        assertEquals("left", settings.getString("layout_notif_position"));
        assertEquals("middle", settings.getString("layout_notif_position_2"));
    }

    @Test
    public void lockscreenLayoutPageStoresContainersAndClockSize() {
        View page = open(R.id.nav_layout_lockscreen);
        // One step adds a second status container, giving a count of 2. Child 1 of the stack is
        // the new card, which is set to left while the first card keeps right.
        click(page.findViewById(R.id.layout_status_card), R.id.btn_plus_1);
        View first = page.findViewById(R.id.layout_status_card);
        ViewGroup stack = (ViewGroup) first.getParent();
        click(stack.getChildAt(1), R.id.status_position_left);
        // An empty field counts as 0 for the next step.
        ((EditText) first.findViewById(R.id.status_vertical_offset_input)).setText("");
        // The empty field counts as 0, and one fast step stores 5.
        click(first, R.id.status_vertical_offset_plus_fast);
        // The clock card's text size stepper is the page's first one with ten-steps.
        click(page, R.id.btn_plus_10);

        // The ten-step takes the lockscreen clock text size from 44 to 54.
        Bundle settings = settings();
        assertEquals(2, settings.getInt("layout_lock_status_count"));
        assertEquals("right", settings.getString("layout_lock_status_position"));
        assertEquals("left", settings.getString("layout_lock_status_position_2"));
        assertEquals(5, settings.getInt("layout_lock_status_vertical_offset_px"));
        assertEquals(54, settings.getInt("layout_lock_clock_text_size_steps"));
    }

    @Test
    public void aodLayoutPageStoresNotificationAndStatusContainers() {
        View page = open(R.id.nav_layout_aod);
        // Notifications are set to middle, and the "x" in the offset is read as 0, so minus stores
        // -1. Two steps raise the AOD status count from 1 to 3, while the lockscreen's own count
        // stays 1.
        click(page, R.id.notif_position_middle);
        ((EditText) page.findViewById(R.id.notif_vertical_offset_input)).setText("x");
        click(page, R.id.notif_vertical_offset_minus);
        click(page.findViewById(R.id.layout_status_card), R.id.btn_plus_1);
        click(page.findViewById(R.id.layout_status_card), R.id.btn_plus_1);

        Bundle settings = settings();
        assertEquals("middle", settings.getString("layout_aod_notifications_position"));
        assertEquals(-1, settings.getInt("layout_aod_notifications_vertical_offset_px"));
        assertEquals(3, settings.getInt("layout_aod_status_count"));
        assertEquals(1, settings.getInt("layout_lock_status_count"));
    }

    @Test
    public void copyFromLockscreenReplacesTheAodStatusSection() {
        prefs.edit()
                .putInt("layout_lock_status_count", 2)
                .putString("layout_lock_status_position", "middle")
                .putInt("layout_lock_status_vertical_offset_px", 7)
                // A stale second slot here; the lockscreen has none, so after copying this slot
                // inherits from the first as the lockscreen's does.
                .putString("layout_aod_status_position_2", "left")
                .commit();
        View page = open(R.id.nav_layout_aod);
        // Choosing the lockscreen in the status card's dropdown copies its count, position and
        // offset into the aod_ keys, and the page is rebuilt with two status cards.
        copyFromLockscreen(page.findViewById(R.id.layout_status_card));

        Bundle settings = settings();
        assertEquals(2, settings.getInt("layout_aod_status_count"));
        assertEquals("middle", settings.getString("layout_aod_status_position"));
        assertEquals("middle", settings.getString("layout_aod_status_position_2"));
        assertEquals(7, settings.getInt("layout_aod_status_vertical_offset_px"));
        // The page is rebuilt with the copied count.
        assertEquals(2, find(page, ViewGroup.class).stream()
                .filter(view -> view.getId() == R.id.layout_status_card).count());
    }

    @Test
    public void copyFromLockscreenRedrawsTheUnlockedClockSection() {
        // Lockscreen clock values are seeded so that copying them into the unlocked page can be
        // checked in both the controls and the stored keys.
        prefs.edit()
                .putString("layout_lock_clock_position", "right")
                .putInt("layout_lock_clock_vertical_offset_px", 7)
                .putInt("layout_lock_clock_text_size_steps", 50)
                .commit();
        View page = open(R.id.nav_layout_unlocked);
        copyFromLockscreen(page.findViewById(R.id.layout_clock_card));

        assertTrue(((RadioButton) page.findViewById(R.id.clock_position_right)).isChecked());
        assertEquals("7", ((EditText) page.findViewById(R.id.clock_vertical_offset_input)).getText().toString());
        // The steppers continue from the copied values: offset 7 + 1 = 8 and size 50 + 1 = 51,
        // stored under the clock_ keys that have no lock prefix.
        click(page, R.id.clock_vertical_offset_plus);
        PageDriver.step(page, R.string.layout_clock_text_size_steps, R.id.btn_plus_1);
        Bundle settings = settings();
        assertEquals("right", settings.getString("clock_position"));
        assertEquals(8, settings.getInt("clock_vertical_offset_px"));
        assertEquals(51, settings.getInt("clock_text_size_steps"));
    }

    @Test
    public void hiddenAppsPageStoresModesAndExceptionRules() {
        prefs.edit().putBoolean("clock_enabled", true).commit();
        // Two apps are reported through the provider call, which is what puts them on the hidden
        // apps list.
        noteSeen("com.example.chat", 1_000L);
        noteSeen("com.example.mail", 2_000L);
        View page = open(R.id.nav_block_app_notification_icons);
        ListView list = page.findViewById(R.id.hidden_apps_list);
        // Measure and layout are needed before the list has rows as child views to click.
        layout(list);
        assertEquals(2, list.getCount());
        // The unlock cell in row 0 gives com.example.chat mode 4.
        list.getChildAt(0).findViewById(R.id.icon_mode_unlock_cell).performClick();

        // Tapping row 1 opens the dialog for com.example.mail, and idle() lets it show before
        // getLatestDialog() is read.
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The default AOD cell gives com.example.mail mode 1. Two rules are added; the first gets
        // regex "Build.*" and the lock cell, which stores modeMask 2.
        dialog.findViewById(R.id.hidden_app_default_aod_cell).performClick();
        dialog.findViewById(R.id.hidden_app_add_exception).performClick();
        dialog.findViewById(R.id.hidden_app_add_exception).performClick();
        idle();
        RecyclerView rules = dialog.findViewById(R.id.hidden_app_exceptions_list);
        layout(rules);
        assertEquals(2, rules.getChildCount());
        ((EditText) rules.getChildAt(0).findViewById(R.id.exception_rule_regex)).setText("Build.*");
        rules.getChildAt(0).findViewById(R.id.exception_rule_lock_cell).performClick();
        // The second rule stays blank and is dropped on saving.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Bundle settings = settings();
        // The provider hands stored sets back as string lists, so each list is wrapped in a
        // HashSet before it is parsed.
        assertEquals(Map.of("com.example.chat", 4, "com.example.mail", 1), AppIconRules.parseBlockedModes(
                new HashSet<>(settings.getStringArrayList("app_icon_blocked_modes"))));
        List<AppIconRules.ExceptionRule> saved = AppIconRules.parseExceptionRules(
                new HashSet<>(settings.getStringArrayList("app_icon_exception_rules"))).get("com.example.mail");
        assertEquals(1, saved.size());
        assertEquals("Build.*", saved.get(0).regex);
        assertEquals(2, saved.get(0).modeMask);
    }

    @Test
    public void batteryBarPageStoresThresholdsAndLevelMapping() {
        View page = open(R.id.nav_battery_bar);
        // New thresholds take the default discharge colour; without one they are not kept.
        enterInDialog(page, R.id.battery_bar_default_discharge_button, "#00ff00");
        enterInDialog(page, R.id.battery_bar_add_threshold_button, "30");
        // An empty percent gives a new threshold the default of 15.
        enterInDialog(page, R.id.battery_bar_add_threshold_button, "");
        // Two plus steps on the minimum level end at 2, and one minus step on the maximum level
        // ends at 99.
        click(page, R.id.battery_bar_min_level_plus);
        click(page, R.id.battery_bar_min_level_plus);
        click(page, R.id.battery_bar_max_level_minus);
        // Typed digit by digit at the cursor, as a keyboard does.
        EditText edgeOffset = page.findViewById(R.id.battery_bar_edge_offset_input);
        edgeOffset.setText("");
        for (String digit : new String[] {"1", "5"}) {
            // Each digit is inserted at the current cursor, building "15", so the field must
            // follow incremental edits and not only setText.
            edgeOffset.getText().insert(edgeOffset.getSelectionStart(), digit);
        }

        Bundle settings = settings();
        List<Integer> percents = new ArrayList<>();
        for (BatteryBarStyle.Threshold threshold
                : BatteryBarStyle.decodeThresholds(settings.getStringArrayList("battery_bar_thresholds"))) {
            percents.add(threshold.percent);
        }
        // The decoded threshold order is not fixed by this test, so the percents are sorted before
        // comparing: 30 comes from the typed value and 15 from the empty one.
        percents.sort(null);
        assertEquals(List.of(15, 30), percents);
        assertEquals(2, settings.getInt("battery_bar_min_level"));
        assertEquals(99, settings.getInt("battery_bar_max_level"));
        assertEquals(15, settings.getInt("battery_bar_edge_offset_dp"));
        // The page shows one row per stored threshold, two in all.
        assertEquals(2, ((ViewGroup) page.findViewById(R.id.battery_bar_thresholds_container)).getChildCount());
    }

    @Test
    public void batteryBarPageKeepsItsSettingsWhenRecreated() {
        ActivityController<MainActivity> controller = PageDriver.start();
        View page = PageDriver.open(controller.get(), R.id.nav_battery_bar);
        click(page, R.id.battery_bar_position_bottom);
        // Clicking the alignment cell checks the rtl radio button, which is asserted again after
        // recreation.
        click(page, R.id.battery_bar_alignment_cell_rtl);
        ((EditText) page.findViewById(R.id.battery_bar_thickness_input)).setText("11");
        ((EditText) page.findViewById(R.id.battery_bar_edge_offset_input)).setText("8");
        // Snapshots of the preferences and of the provider Bundle's string form; both must be
        // identical after recreate(), and the controls must show the same choices.
        Map<String, ?> stored = prefs.getAll();
        String provided = settings().toString();

        controller.recreate();
        idle();

        assertEquals(stored, prefs.getAll());
        assertEquals(provided, settings().toString());
        page = controller.get().findViewById(R.id.content_frame);
        assertTrue(((RadioButton) page.findViewById(R.id.battery_bar_position_bottom)).isChecked());
        assertTrue(((RadioButton) page.findViewById(R.id.battery_bar_alignment_rtl)).isChecked());
        assertEquals("11", ((EditText) page.findViewById(R.id.battery_bar_thickness_input)).getText().toString());
        assertEquals("8", ((EditText) page.findViewById(R.id.battery_bar_edge_offset_input)).getText().toString());
    }

    @Test
    public void statusChipsPageStoresItsSwitches() {
        View page = open(R.id.nav_status_chips);
        click(page, R.id.status_chips_hide_all_switch);
        // The call switch, whose id ends in _unlocked_switch, stores "status_chips_hide_call"; the
        // untouched media switch stays false.
        click(page, R.id.status_chips_hide_call_unlocked_switch);

        Bundle settings = settings();
        assertTrue(settings.getBoolean("status_chips_hide_all"));
        assertTrue(settings.getBoolean("status_chips_hide_call"));
        assertFalse(settings.getBoolean("status_chips_hide_media_unlocked"));
    }

    @Test
    public void miscPageStoresItsSwitches() {
        View page = open(R.id.nav_misc);
        click(page, R.id.misc_aod_keep_visible_during_call_switch);
        // Keep-visible-during-call starts false and becomes true, and the lockscreen percent
        // switch starts true and becomes false. The untouched AOD percent switch still reads true.
        click(page, R.id.misc_battery_lockscreen_unplugged_percent_switch);

        Bundle settings = settings();
        assertTrue(settings.getBoolean("aod_keep_visible_during_call"));
        assertFalse(settings.getBoolean("battery_lockscreen_unplugged_percent"));
        assertTrue(settings.getBoolean("battery_aod_unplugged_percent"));
    }

    private static View open(int navItemId) {
        // Each call starts a new MainActivity before the drawer item is picked.
        return PageDriver.open(PageDriver.start().get(), navItemId);
    }

    /**
     * Picks the lockscreen in the card's first "copy from" dropdown.
     */
    private void copyFromLockscreen(View card) {
        // The first Spinner inside the card is the "copy from" dropdown. setSelection(i, false)
        // selects the entry without animation, and idle() lets the selection listener copy the
        // values.
        Spinner dropdown = find(card, Spinner.class).get(0);
        for (int i = 0; i < dropdown.getCount(); i++) {
            if (context.getString(R.string.section_lockscreen).equals(dropdown.getItemAtPosition(i))) {
                dropdown.setSelection(i, false);
            }
        }
        idle();
    }

    private void enterInDialog(View page, int buttonId, String text) {
        click(page, buttonId);
        // The dialog just opened by the button is the latest one: its first EditText takes the
        // text, and the positive button confirms it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(text);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void noteSeen(String packageName, long lastSeenMs) {
        Bundle extras = new Bundle();
        extras.putString("package", packageName);
        extras.putLong("last_seen_ms", lastSeenMs);
        context.getContentResolver().call(SETTINGS, "note_seen_icon_app", null, extras);
    }

    private static void click(View root, int id) {
        // idle() after every click, so work posted to the main looper has run before the next step
        // or assertion.
        root.findViewById(id).performClick();
        idle();
    }

    private static void layout(View view) {
        // Measured exactly 1080 wide and at most 1920 high, then laid out at its measured height,
        // so the list creates its child rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
    }

    /**
     * Walks depth-first with the root first and children in index order, so get(0) is the first
     * match in layout order.
     */
    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}
