package se.alvolix.statusbartweak.shell.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.alvolix.statusbartweak.shell.ui.PageDriver.idle;
import static se.alvolix.statusbartweak.shell.ui.PageDriver.open;
import static se.alvolix.statusbartweak.shell.ui.PageDriver.settings;
import static se.alvolix.statusbartweak.shell.ui.PageDriver.step;
import static se.alvolix.statusbartweak.shell.ui.PageDriver.withText;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.alvolix.statusbartweak.R;
import se.alvolix.statusbartweak.shell.debug.DebugNotifications;

/** The four pages MainActivity's drawer opens, each doing its main job as a user would. */
@RunWith(RobolectricTestRunner.class)
public class DrawerPagesTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("sbt_settings", Context.MODE_PRIVATE);
    }

    @Test
    public void layoutHomePageStoresMasterSwitchPaddingsAndSortOrder() {
        MainActivity activity = PageDriver.start().get();
        View page = open(activity, R.id.nav_layout);

        withText(page, CompoundButton.class, app.getString(R.string.layout_enabled)).performClick();
        step(page, R.string.layout_left_padding_label, R.id.btn_plus_10);
        step(page, R.string.layout_left_padding_label, R.id.btn_plus_1);
        // Going below the minimum of 3 icons per row is refused.
        step(page, R.string.label_max_unlocked_icons_per_row, R.id.btn_minus_1);
        assertEquals(3, prefs.getInt("unlocked_max_icons_per_row", -1));
        step(page, R.string.label_max_unlocked_icons_per_row, R.id.btn_plus_10);
        withText(page, RadioButton.class, app.getString(R.string.layout_sort_icons_reversed)).performClick();

        Bundle stored = settings();
        assertTrue(stored.getBoolean("clock_enabled"));
        assertEquals(11, stored.getInt("layout_padding_left_px"));
        assertEquals(13, stored.getInt("unlocked_max_icons_per_row"));
        assertEquals("reversed", stored.getString("layout_notif_sort_order"));
    }

    @Test
    public void systemIconsPageHidesIconsPerModeAndPicksDualSimMode() {
        // A malformed stored entry is dropped on the next write.
        prefs.edit().putBoolean("clock_enabled", true)
                .putStringSet("system_icon_blocked_modes", Set.of("wifi|x")).commit();
        MainActivity activity = PageDriver.start().get();
        View page = open(activity, R.id.nav_system_icons);

        row(page, "wifi").findViewById(R.id.icon_mode_aod_cell).performClick();
        row(page, "wifi").findViewById(R.id.icon_mode_unlock_cell).performClick();
        row(page, "battery").findViewById(R.id.icon_mode_lock_cell).performClick();
        row(page, "mobile").findViewById(R.id.icon_mode_lock_cell).performClick();
        row(page, "mobile").findViewById(R.id.icon_mode_lock_cell).performClick();
        withText(page, RadioButton.class, app.getString(R.string.system_icons_dual_sim_strongest)).performClick();

        assertEquals(View.VISIBLE, row(page, "wifi").findViewById(R.id.icon_mode_aod_cross).getVisibility());
        Bundle stored = settings();
        assertEquals(Set.of("wifi|5", "battery|2"), new HashSet<>(stored.getStringArrayList("system_icon_blocked_modes")));
        assertEquals("strongest", stored.getString("system_icon_dual_sim_signal_mode"));
    }

    @Test
    public void clockPagePreviewsAndStoresThePatterns() {
        MainActivity activity = PageDriver.start().get();
        View page = open(activity, R.id.nav_clock);

        ((CompoundButton) page.findViewById(R.id.clock_custom_format_enabled)).performClick();
        EditText clock = page.findViewById(R.id.clock_custom_format_input);
        clock.setText("HH:mm|a|b|c");
        View preview = page.findViewById(R.id.clock_custom_format_preview);
        assertEquals("Syntax error", preview.getContentDescription().toString());
        clock.setText("HH:mm");
        assertTrue(preview.getContentDescription().toString().matches("\\d\\d:\\d\\d"));
        ((CompoundButton) page.findViewById(R.id.drawer_date_custom_format_enabled)).performClick();
        ((EditText) page.findViewById(R.id.drawer_date_custom_format_input)).setText("yyyy");
        assertTrue(page.findViewById(R.id.drawer_date_custom_format_preview).getContentDescription()
                .toString().matches("\\d{4}"));

        Bundle stored = settings();
        assertTrue(stored.getBoolean("clock_custom_format_enabled"));
        assertEquals("HH:mm", stored.getString("clock_custom_format"));
        assertTrue(stored.getBoolean("drawer_date_custom_format_enabled"));
        assertEquals("yyyy", stored.getString("drawer_date_custom_format"));
        assertFalse(stored.getBoolean("drawer_clock_custom_format_enabled"));
    }

    @Test
    public void iconsDebugPageStoresSwitchesCountAndCameraOverride() {
        Bundle camera = new Bundle();
        camera.putString("debug_current_camera_id", "cam_front");
        camera.putString("debug_current_camera_auto_type", "blocking");
        app.getContentResolver().call(Uri.parse("content://se.alvolix.statusbartweak.settings"),
                "set_clock_camera_debug_state", null, camera);
        MainActivity activity = PageDriver.start().get();
        View page = open(activity, R.id.nav_icons_debug);

        ((CompoundButton) page.findViewById(R.id.debug_visualize_status_container_switch)).performClick();
        ((CompoundButton) page.findViewById(R.id.debug_write_logs_switch)).performClick();
        EditText count = page.findViewById(R.id.debug_count_value);
        count.setText("4");
        count.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // An emptied field keeps the count.
        count.setText("");
        count.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("4", count.getText().toString());
        assertEquals(4, DebugNotifications.getDesiredCount(app));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        page.findViewById(R.id.debug_camera_current_action).performClick();

        assertEquals(app.getString(R.string.debug_camera_action_undo),
                ((TextView) page.findViewById(R.id.debug_camera_current_action)).getText().toString());
        Bundle stored = settings();
        assertTrue(stored.getBoolean("debug_visualize_status_container"));
        assertFalse(stored.getBoolean("debug_write_logs"));
        assertEquals(List.of("cam_front\u001Funder_display"), stored.getStringArrayList("clock_camera_type_overrides"));
    }

    @Test
    public void debugNotificationsArePostedRepostedAndOpenTheDebugPage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> controller = PageDriver.start();
        View page = open(controller.get(), R.id.nav_icons_debug);
        EditText count = page.findViewById(R.id.debug_count_value);
        count.setText("3");
        count.onEditorAction(EditorInfo.IME_ACTION_DONE);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(3, manager.getActiveNotifications().length);

        // A non-numeric count keeps the three.
        count.setText("x");
        count.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(3, manager.getActiveNotifications().length);

        // Swiping number 2 away posts it again.
        Notification second = shadowOf(manager).getNotification(10002);
        manager.cancel(10002);
        assertEquals(2, manager.getActiveNotifications().length);
        second.deleteIntent.send();
        idle();
        assertEquals(3, manager.getActiveNotifications().length);

        open(controller.get(), R.id.nav_clock);
        controller.newIntent(shadowOf(second.contentIntent).getSavedIntent());
        idle();
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof IconsDebugFragment);
        assertEquals(app.getString(R.string.nav_icons_debug), controller.get().getTitle().toString());
    }

    private static View row(View page, String slot) {
        View label = withText(page, TextView.class, slot);
        while (label.getId() != R.id.hidden_item_root) {
            label = (View) label.getParent();
        }
        return label;
    }
}
