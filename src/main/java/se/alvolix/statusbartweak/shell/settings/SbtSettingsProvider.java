/*
 * Serves stored settings to other processes through ContentProvider.call: get_unlocked and get_all
 * read the SharedPreferences file "sbt_settings" and copy values, with defaults, into a Bundle.
 * Three write methods record a seen icon app, replace the set of active icon apps, and store clock
 * camera debug state. The query, insert, update, delete and getType overrides do nothing, so
 * call() is the only entry point that reads or writes data. The seen-app and active-app writes run
 * under one static lock so their load-and-save steps cannot interleave. Helpers turn string sets
 * into ArrayLists and expand per-index icon placement keys, carrying values forward from earlier
 * indexes.
 */
package se.alvolix.statusbartweak.shell.settings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SbtSettingsProvider extends ContentProvider {

    public static final String AUTHORITY = "se.alvolix.statusbartweak.settings";
    /**
     * Clients pass these method names as the method argument of call(); call() matches them with
     * equals, so any other name, including null, falls through to the default ContentProvider
     * behaviour.
     */
    public static final String METHOD_GET_UNLOCKED = "get_unlocked";
    public static final String METHOD_GET_ALL = "get_all";
    public static final String METHOD_NOTE_SEEN_ICON_APP = "note_seen_icon_app";
    public static final String METHOD_SET_ACTIVE_ICON_APPS = "set_active_icon_apps";
    public static final String METHOD_SET_CLOCK_CAMERA_DEBUG_STATE = "set_clock_camera_debug_state";
    /**
     * Serves two roles: it is the result key for get_unlocked and the key of the package list read
     * by set_active_icon_apps.
     */
    public static final String EXTRA_VALUE = "value";

    /**
     * Static so it is shared by every instance in the process; binder threads can run call()
     * concurrently, and only the read-modify-write of the seen-app session and the active-session
     * save take it.
     */
    private static final Object LOCK = new Object();

    @Override
    public boolean onCreate() {
        // Nothing is prepared at creation; the preferences file is opened inside each call()
        // instead.
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // getContext() is null until the provider is attached, in which case the caller receives a
        // null Bundle rather than defaults.
        Context context = getContext();
        if (context == null) {
            return null;
        }
        // Android caches SharedPreferences per file name within a process, so opening it on every
        // call returns the same instance.
        SharedPreferences prefs = context.getSharedPreferences("sbt_settings", Context.MODE_PRIVATE);
        if (METHOD_GET_UNLOCKED.equals(method)) {
            // Uses the same key and default of 3 as the get_all branch, so both methods report the
            // same value; changing one default without the other would make them disagree.
            int value = prefs.getInt("unlocked_max_icons_per_row", 3);
            Bundle out = new Bundle();
            out.putInt(EXTRA_VALUE, value);
            return out;
        }
        if (METHOD_GET_ALL.equals(method)) {
            // Each setting is read with its default and copied under the same key, so the receiver
            // sees the default when the key was never stored; a setting not listed here is not
            // delivered at all.
            Bundle out = new Bundle();
            out.putBoolean("icons_aod_cutout_limit",
                    prefs.getBoolean("icons_aod_cutout_limit", true));
            out.putBoolean("icons_lock_cutout_limit",
                    prefs.getBoolean("icons_lock_cutout_limit", true));
            out.putInt("unlocked_max_icons_per_row",
                    prefs.getInt("unlocked_max_icons_per_row", 3));
            out.putInt("icons_aod_max_icons_per_row",
                    prefs.getInt("icons_aod_max_icons_per_row", 8));
            out.putInt("icons_aod_max_rows",
                    prefs.getInt("icons_aod_max_rows", 1));
            out.putBoolean("icons_aod_even_distribution",
                    prefs.getBoolean("icons_aod_even_distribution", false));
            out.putInt("icons_lock_max_icons_per_row",
                    prefs.getInt("icons_lock_max_icons_per_row", 8));
            out.putInt("icons_lock_max_rows",
                    prefs.getInt("icons_lock_max_rows", 1));
            out.putBoolean("icons_lock_even_distribution",
                    prefs.getBoolean("icons_lock_even_distribution", false));
            out.putInt("cards_aod_max_icons_per_row",
                    prefs.getInt("cards_aod_max_icons_per_row", 5));
            out.putInt("cards_aod_max_rows",
                    prefs.getInt("cards_aod_max_rows", 1));
            out.putBoolean("cards_aod_even_distribution",
                    prefs.getBoolean("cards_aod_even_distribution", true));
            out.putBoolean("cards_aod_limit_to_width",
                    prefs.getBoolean("cards_aod_limit_to_width", true));
            out.putInt("cards_aod_icon_height_steps",
                    prefs.getInt("cards_aod_icon_height_steps", 65));
            out.putInt("cards_lock_max_icons_per_row",
                    prefs.getInt("cards_lock_max_icons_per_row", 5));
            out.putInt("cards_lock_max_rows",
                    prefs.getInt("cards_lock_max_rows", 1));
            out.putBoolean("cards_lock_even_distribution",
                    prefs.getBoolean("cards_lock_even_distribution", true));
            out.putBoolean("cards_lock_limit_to_width",
                    prefs.getBoolean("cards_lock_limit_to_width", true));
            out.putInt("cards_lock_icon_height_steps",
                    prefs.getInt("cards_lock_icon_height_steps", 59));
            out.putBoolean("aod_keep_visible_during_call",
                    prefs.getBoolean("aod_keep_visible_during_call", false));
            out.putBoolean("battery_lockscreen_unplugged_percent",
                    prefs.getBoolean("battery_lockscreen_unplugged_percent", true));
            out.putBoolean("battery_aod_unplugged_percent",
                    prefs.getBoolean("battery_aod_unplugged_percent", true));
            out.putBoolean("battery_bar_enabled",
                    prefs.getBoolean("battery_bar_enabled", true));
            out.putString("battery_bar_position",
                    prefs.getString("battery_bar_position", "top"));
            out.putString("battery_bar_alignment",
                    prefs.getString("battery_bar_alignment", "ltr"));
            out.putInt("battery_bar_thickness_dp",
                    prefs.getInt("battery_bar_thickness_dp", 2));
            out.putInt("battery_bar_edge_offset_dp",
                    prefs.getInt("battery_bar_edge_offset_dp", 0));
            // Unlike the other string settings, the stored mode passes through
            // SbtSettings.readBatteryBarCurvedGeometryMode, so the bundle carries that method's
            // result rather than the raw stored text; "off" is what it receives when nothing is
            // stored.
            out.putString("battery_bar_curved_geometry_mode",
                    SbtSettings.readBatteryBarCurvedGeometryMode(
                            prefs.getString("battery_bar_curved_geometry_mode", "off")));
            // One enabled flag, one value string and possibly one scenario flag are emitted per
            // BatteryBarGeometry.Scenario constant, so adding a constant adds its keys here with
            // no further change.
            for (BatteryBarGeometry.Scenario scenario : BatteryBarGeometry.Scenario.values()) {
                String enabledKey = BatteryBarGeometry.enabledKey(scenario);
                String valueKey = BatteryBarGeometry.valueKey(scenario);
                String scenarioEnabledKey = SbtSettings.batteryBarScenarioEnabledKey(scenario.id);
                out.putBoolean(enabledKey, prefs.getBoolean(enabledKey, false));
                // A missing value key yields null, and Bundle.putString stores the null, so the
                // key is still present with a null value.
                out.putString(valueKey, prefs.getString(valueKey, null));
                // The scenario flag is copied only when stored, so the receiver can use
                // containsKey to tell an untouched scenario from an explicit true or false; the
                // default of true is never used because contains was checked first.
                if (prefs.contains(scenarioEnabledKey)) {
                    out.putBoolean(scenarioEnabledKey, prefs.getBoolean(scenarioEnabledKey, true));
                }
            }
            // Minimum and maximum levels are copied without any range check, so whatever pair is
            // stored reaches the caller as is.
            out.putInt("battery_bar_min_level",
                    prefs.getInt("battery_bar_min_level", 0));
            out.putInt("battery_bar_max_level",
                    prefs.getInt("battery_bar_max_level", 100));
            out.putString("battery_bar_default_discharge_color",
                    prefs.getString("battery_bar_default_discharge_color", ""));
            out.putString("battery_bar_default_charge_color",
                    prefs.getString("battery_bar_default_charge_color", ""));
            // Stored string sets are sent as ArrayLists because Bundle has no string-set putter;
            // an absent set still yields an empty list under the key.
            putStringSetArrayList(out, prefs, "battery_bar_thresholds");
            out.putBoolean("clock_enabled",
                    prefs.getBoolean("clock_enabled", false));
            out.putBoolean("clock_enabled_lockscreen",
                    prefs.getBoolean("clock_enabled_lockscreen", false));
            out.putBoolean("clock_enabled_unlocked",
                    prefs.getBoolean("clock_enabled_unlocked", false));
            out.putString("clock_position",
                    prefs.getString("clock_position", "middle"));
            out.putInt("clock_horizontal_offset_px",
                    prefs.getInt("clock_horizontal_offset_px", 0));
            out.putString("clock_middle_cutout_side",
                    prefs.getString("clock_middle_cutout_side", "left"));
            out.putBoolean("clock_middle_auto_nearest_side",
                    prefs.getBoolean("clock_middle_auto_nearest_side", true));
            out.putInt("clock_middle_cutout_gap_px",
                    prefs.getInt("clock_middle_cutout_gap_px", 0));
            out.putInt("clock_vertical_offset_px",
                    prefs.getInt("clock_vertical_offset_px", 0));
            out.putInt("clock_text_size_steps",
                    prefs.getInt("clock_text_size_steps", 44));
            out.putInt("layout_lock_clock_text_size_steps",
                    prefs.getInt("layout_lock_clock_text_size_steps", 44));
            out.putString("layout_lock_clock_position",
                    prefs.getString("layout_lock_clock_position", "middle"));
            out.putBoolean("layout_lock_clock_middle_auto_nearest_side",
                    prefs.getBoolean("layout_lock_clock_middle_auto_nearest_side", true));
            out.putString("layout_lock_clock_middle_side",
                    prefs.getString("layout_lock_clock_middle_side", "left"));
            out.putInt("layout_lock_clock_vertical_offset_px",
                    prefs.getInt("layout_lock_clock_vertical_offset_px", 0));
            out.putBoolean("clock_show_seconds",
                    prefs.getBoolean("clock_show_seconds", false));
            out.putBoolean("clock_show_date_prefix",
                    prefs.getBoolean("clock_show_date_prefix", false));
            out.putBoolean("clock_custom_format_enabled",
                    prefs.getBoolean("clock_custom_format_enabled", false));
            out.putString("clock_custom_format",
                    prefs.getString("clock_custom_format", ""));
            out.putBoolean("clock_outline_enabled",
                    prefs.getBoolean("clock_outline_enabled", false));
            out.putInt("clock_outline_thickness_dp",
                    prefs.getInt("clock_outline_thickness_dp", 1));
            out.putString("clock_outline_color",
                    prefs.getString("clock_outline_color", "#000 ; #FFF"));
            out.putBoolean("drawer_clock_custom_format_enabled",
                    prefs.getBoolean("drawer_clock_custom_format_enabled", false));
            out.putString("drawer_clock_custom_format",
                    prefs.getString("drawer_clock_custom_format", ""));
            out.putBoolean("drawer_date_custom_format_enabled",
                    prefs.getBoolean("drawer_date_custom_format_enabled", false));
            out.putString("drawer_date_custom_format",
                    prefs.getString("drawer_date_custom_format", ""));
            out.putBoolean("clock_ignore_under_display_cameras",
                    prefs.getBoolean("clock_ignore_under_display_cameras", true));
            // Log writing defaults to on, while every visualization and experimental debug flag
            // below defaults to off.
            out.putBoolean("debug_write_logs",
                    prefs.getBoolean("debug_write_logs", true));
            out.putBoolean("debug_visualize_notification_container",
                    prefs.getBoolean("debug_visualize_notification_container", false));
            out.putBoolean("debug_visualize_status_container",
                    prefs.getBoolean("debug_visualize_status_container", false));
            out.putBoolean("debug_visualize_clock_container",
                    prefs.getBoolean("debug_visualize_clock_container", false));
            out.putBoolean("debug_visualize_chip_container",
                    prefs.getBoolean("debug_visualize_chip_container", false));
            out.putBoolean("debug_visualize_camera_cutout",
                    prefs.getBoolean("debug_visualize_camera_cutout", false));
            out.putBoolean("debug_visualize_aod_stock_containers",
                    prefs.getBoolean("debug_visualize_aod_stock_containers", false));
            out.putBoolean("debug_experimental_aod_statusbar_root",
                    prefs.getBoolean("debug_experimental_aod_statusbar_root", false));
            out.putInt("layout_padding_cutout_px",
                    prefs.getInt("layout_padding_cutout_px", 0));
            out.putInt("layout_padding_left_px",
                    prefs.getInt("layout_padding_left_px", 0));
            out.putInt("layout_padding_right_px",
                    prefs.getInt("layout_padding_right_px", 0));
            out.putInt("layout_item_padding_px",
                    prefs.getInt("layout_item_padding_px", 11));
            out.putBoolean("layout_padding_left_add_stock",
                    prefs.getBoolean("layout_padding_left_add_stock", true));
            out.putBoolean("layout_padding_right_add_stock",
                    prefs.getBoolean("layout_padding_right_add_stock", true));
            out.putBoolean("layout_ignore_under_display_cameras",
                    prefs.getBoolean("layout_ignore_under_display_cameras", true));
            // Sent as one comma-separated string; nothing here parses or checks the item names.
            out.putString("layout_item_order",
                    prefs.getString("layout_item_order",
                            "carrier,clock,chip,status,notifications"));
            out.putString("locked_notification_mode",
                    prefs.getString("locked_notification_mode", "dot"));
            out.putString("layout_carrier_position",
                    prefs.getString("layout_carrier_position", "left"));
            out.putBoolean("layout_carrier_enabled_lockscreen",
                    prefs.getBoolean("layout_carrier_enabled_lockscreen", true));
            out.putString("layout_carrier_middle_side",
                    prefs.getString("layout_carrier_middle_side", "left"));
            out.putInt("layout_carrier_vertical_offset_px",
                    prefs.getInt("layout_carrier_vertical_offset_px", 0));
            out.putString("layout_chip_position",
                    prefs.getString("layout_chip_position", "left"));
            out.putBoolean("layout_chip_enabled_unlocked",
                    prefs.getBoolean("layout_chip_enabled_unlocked", true));
            out.putString("layout_chip_middle_side",
                    prefs.getString("layout_chip_middle_side", "left"));
            out.putInt("layout_chip_vertical_offset_px",
                    prefs.getInt("layout_chip_vertical_offset_px", 0));
            out.putInt("layout_chip_height_steps",
                    prefs.getInt("layout_chip_height_steps", 52));
            out.putString("layout_notif_position",
                    prefs.getString("layout_notif_position", "left"));
            out.putString("layout_notif_sort_order",
                    prefs.getString("layout_notif_sort_order", "automatic"));
            out.putBoolean("layout_notif_enabled_aod",
                    prefs.getBoolean("layout_notif_enabled_aod", true));
            out.putBoolean("layout_notif_enabled_lockscreen",
                    prefs.getBoolean("layout_notif_enabled_lockscreen", true));
            out.putBoolean("layout_notif_enabled_unlocked",
                    prefs.getBoolean("layout_notif_enabled_unlocked", true));
            out.putInt("layout_notif_unlocked_count",
                    prefs.getInt("layout_notif_unlocked_count", 1));
            out.putString("layout_notif_middle_side",
                    prefs.getString("layout_notif_middle_side", "left"));
            out.putInt("layout_notif_vertical_offset_px",
                    prefs.getInt("layout_notif_vertical_offset_px", 0));
            out.putInt("layout_notif_icon_height_steps",
                    prefs.getInt("layout_notif_icon_height_steps", 46));
            // Emits notification position, middle side and vertical offset for each of three
            // indexes, filling gaps from earlier indexes; the unlocked, lock and AOD variants
            // differ only in the key families passed.
            putIconCopySettings(out, prefs, SbtSettings::layoutNotifPositionKey,
                    "left", SbtSettings::layoutNotifMiddleSideKey,
                    "left", SbtSettings::layoutNotifVerticalOffsetKey,
                    0);
            out.putInt("layout_lock_notifications_count",
                    prefs.getInt("layout_lock_notifications_count", 1));
            // The height key comes from SbtSettings rather than a literal, and the same key is
            // used for both the preference read and the bundle entry.
            out.putInt(SbtSettings.layoutLockNotifIconHeightKey(),
                    prefs.getInt(SbtSettings.layoutLockNotifIconHeightKey(), 46));
            putIconCopySettings(out, prefs, SbtSettings::layoutLockNotifPositionKey,
                    "left",
                    SbtSettings::layoutLockNotifMiddleSideKey,
                    "left",
                    SbtSettings::layoutLockNotifVerticalOffsetKey,
                    0);
            out.putInt("layout_aod_notifications_count",
                    prefs.getInt("layout_aod_notifications_count", 1));
            out.putInt(SbtSettings.layoutAodNotifIconHeightKey(),
                    prefs.getInt(SbtSettings.layoutAodNotifIconHeightKey(), 46));
            putIconCopySettings(out, prefs, SbtSettings::layoutAodNotifPositionKey,
                    "left",
                    SbtSettings::layoutAodNotifMiddleSideKey,
                    "left",
                    SbtSettings::layoutAodNotifVerticalOffsetKey,
                    0);
            out.putString("layout_status_position",
                    prefs.getString("layout_status_position", "right"));
            out.putBoolean("layout_status_enabled_aod",
                    prefs.getBoolean("layout_status_enabled_aod", true));
            out.putBoolean("layout_status_enabled_lockscreen",
                    prefs.getBoolean("layout_status_enabled_lockscreen", true));
            out.putBoolean("layout_status_enabled_unlocked",
                    prefs.getBoolean("layout_status_enabled_unlocked", true));
            out.putInt("layout_status_unlocked_count",
                    prefs.getInt("layout_status_unlocked_count", 1));
            out.putString("layout_status_middle_side",
                    prefs.getString("layout_status_middle_side", "left"));
            out.putInt("layout_status_vertical_offset_px",
                    prefs.getInt("layout_status_vertical_offset_px", 0));
            out.putInt("layout_status_icon_height_steps",
                    prefs.getInt("layout_status_icon_height_steps", 38));
            // Status icons default to the right side, while the notification calls above default
            // to the left; both use "left" for the middle side and 0 offset.
            putIconCopySettings(out, prefs, SbtSettings::layoutStatusPositionKey,
                    "right", SbtSettings::layoutStatusMiddleSideKey,
                    "left", SbtSettings::layoutStatusVerticalOffsetKey,
                    0);
            // Like the curved geometry mode, the stored dual-SIM mode passes through an
            // SbtSettings reader before being placed in the bundle.
            out.putString("system_icon_dual_sim_signal_mode",
                    SbtSettings.readSystemIconDualSimSignalMode(
                            prefs.getString("system_icon_dual_sim_signal_mode", "separate")));
            out.putInt("layout_lock_status_count",
                    prefs.getInt("layout_lock_status_count", 1));
            out.putInt(SbtSettings.layoutLockStatusIconHeightKey(),
                    prefs.getInt(SbtSettings.layoutLockStatusIconHeightKey(), 38));
            putIconCopySettings(out, prefs, SbtSettings::layoutLockStatusPositionKey,
                    "right",
                    SbtSettings::layoutLockStatusMiddleSideKey,
                    "left",
                    SbtSettings::layoutLockStatusVerticalOffsetKey,
                    0);
            out.putInt("layout_aod_status_count",
                    prefs.getInt("layout_aod_status_count", 1));
            out.putInt(SbtSettings.layoutAodStatusIconHeightKey(),
                    prefs.getInt(SbtSettings.layoutAodStatusIconHeightKey(), 38));
            putIconCopySettings(out, prefs, SbtSettings::layoutAodStatusPositionKey,
                    "right",
                    SbtSettings::layoutAodStatusMiddleSideKey,
                    "left",
                    SbtSettings::layoutAodStatusVerticalOffsetKey,
                    0);
            putStringSetArrayList(out, prefs, "clock_camera_type_overrides");
            putStringSetArrayList(out, prefs, "system_icon_blocked_modes");
            out.putBoolean("status_chips_hide_all",
                    prefs.getBoolean("status_chips_hide_all", false));
            out.putBoolean("status_chips_hide_media_unlocked",
                    prefs.getBoolean("status_chips_hide_media_unlocked", false));
            out.putBoolean("status_chips_hide_nav_unlocked",
                    prefs.getBoolean("status_chips_hide_nav_unlocked", false));
            out.putBoolean("status_chips_hide_call",
                    prefs.getBoolean("status_chips_hide_call", false));
            out.putBoolean("status_chips_hide_battery",
                    prefs.getBoolean("status_chips_hide_battery", false));
            // App icon rules are not copied key by key: AppIconRules loads them from the
            // preferences and encodes them into strings, which are then sent as a list.
            putStringCollectionArrayList(out, "app_icon_blocked_modes",
                    AppIconRules.encodeBlockedModes(AppIconRules.loadBlockedModes(prefs)));
            putStringCollectionArrayList(out, "app_icon_exception_rules",
                    AppIconRules.encodeExceptionRules(AppIconRules.loadExceptionRules(prefs)));
            return out;
        }
        if (METHOD_NOTE_SEEN_ICON_APP.equals(method)) {
            // Missing extras leave packageName null, which fails the validity check below, so
            // nothing is recorded.
            String packageName = extras != null ? extras.getString("package") : null;
            // The first-seen time only serves as the fallback for the last-seen time. With extras
            // holding just first_seen_ms=1000, lastSeenTimeMs becomes 1000; with no extras, both
            // become the current time.
            long firstSeenTimeMs = extras != null ? extras.getLong("first_seen_ms",
                    System.currentTimeMillis()) : System.currentTimeMillis();
            // A supplied last-seen time takes precedence over the first-seen time
            long lastSeenTimeMs = extras != null ? extras.getLong("last_seen_ms", firstSeenTimeMs)
                    : firstSeenTimeMs;
            // Without a supplied offset, the device's current timezone offset from AppIconRules is
            // used.
            int lastSeenOffsetMinutes = extras != null
                    ? extras.getInt("last_seen_timezone_offset_minutes",
                            AppIconRules.currentTimezoneOffsetMinutes())
                    : AppIconRules.currentTimezoneOffsetMinutes();
            // Validation happens before the lock is taken, so rejected names never load or touch
            // the stored session.
            if (!AppIconRules.isValidPackageName(packageName)) {
                // Bundle.EMPTY is returned for both rejected and accepted calls, so the caller
                // cannot tell whether anything was stored.
                return Bundle.EMPTY;
            }
            // Load, update and save must be one step: without the lock, two concurrent calls could
            // load the same map and the later save would drop the other call's entry.
            synchronized (LOCK) {
                Map<String, AppIconRules.SeenApp> seen = AppIconRules.loadSeenSession(prefs);
                boolean changed = AppIconRules.noteSeen(seen, packageName,
                        lastSeenTimeMs, lastSeenOffsetMinutes);
                // noteSeen reports whether the map changed, so an unchanged map causes no write.
                if (changed) {
                    AppIconRules.saveSeenSession(prefs, seen);
                }
            }
            return Bundle.EMPTY;
        }
        if (METHOD_SET_ACTIVE_ICON_APPS.equals(method)) {
            // A missing extras bundle or a missing list yields null, which below becomes an empty
            // set and so clears the stored active session.
            ArrayList<String> packages = extras != null
                    ? extras.getStringArrayList(EXTRA_VALUE) : null;
            synchronized (LOCK) {
                // The list replaces the previous session wholesale rather than merging with it;
                // the HashSet drops duplicates, so ["a","a","b"] is saved as the two names "a" and
                // "b".
                AppIconRules.saveActiveSession(prefs,
                        packages != null ? new HashSet<String>(packages) : Collections.<String>emptySet());
            }
            return Bundle.EMPTY;
        }
        if (METHOD_SET_CLOCK_CAMERA_DEBUG_STATE.equals(method)) {
            // Any missing field becomes an empty string, and all three are written anyway, so a
            // call with no extras overwrites earlier debug state with empty strings.
            String cameraId = extras != null ? extras.getString("debug_current_camera_id", "") : "";
            String autoType = extras != null ? extras.getString("debug_current_camera_auto_type", "") : "";
            String effectiveType = extras != null
                    ? extras.getString("debug_current_camera_effective_type", "") : "";
            // All three values go through one editor and one apply(), so the in-memory preferences
            // update together while the disk write happens asynchronously.
            prefs.edit()
                    .putString("debug_current_camera_id", cameraId)
                    .putString("debug_current_camera_auto_type", autoType)
                    .putString("debug_current_camera_effective_type", effectiveType)
                    .apply();
            return Bundle.EMPTY;
        }
        // ContentProvider's default call() returns null, so callers get null for an unrecognized
        // method name.
        return super.call(method, arg, extras);
    }

    // Each index inherits the previous index's values unless it has its own stored value
    private static void putIconCopySettings(Bundle out, SharedPreferences prefs,
            SbtSettings.IndexedKey positionPrefix, String defaultPosition,
            SbtSettings.IndexedKey middleSidePrefix, String defaultMiddleSide,
            SbtSettings.IndexedKey verticalOffsetPrefix, int defaultVerticalOffset) {
        // Each of the three values starts from its default and, going through indexes 0 to 2, is
        // replaced only where that index has a stored key. For example, with defaults "right",
        // "left" and 0, and only index 1 storing position "middle", the positions emitted are
        // "right", "middle" and "middle", while every middle side stays "left" and every offset 0.
        String position = defaultPosition;
        String middleSide = defaultMiddleSide;
        int verticalOffset = defaultVerticalOffset;
        for (int i = 0; i < 3; i++) {
            if (prefs.contains(positionPrefix.key(i))) {
                position = prefs.getString(positionPrefix.key(i), position);
            }
            if (prefs.contains(middleSidePrefix.key(i))) {
                middleSide = prefs.getString(middleSidePrefix.key(i), middleSide);
            }
            if (prefs.contains(verticalOffsetPrefix.key(i))) {
                verticalOffset = prefs.getInt(verticalOffsetPrefix.key(i), verticalOffset);
            }
            // Every index gets all three keys in the bundle, whether or not it had stored values,
            // so the receiver never sees a gap.
            out.putString(positionPrefix.key(i), position);
            out.putString(middleSidePrefix.key(i), middleSide);
            out.putInt(verticalOffsetPrefix.key(i), verticalOffset);
        }
    }

    private static void putStringSetArrayList(Bundle out, SharedPreferences prefs, String key) {
        // The empty-set default means an absent preference becomes an empty list rather than a
        // missing bundle key.
        Set<String> values = prefs.getStringSet(key, Collections.<String>emptySet());
        putStringCollectionArrayList(out, key, values);
    }

    private static void putStringCollectionArrayList(Bundle out, String key, Collection<String> values) {
        // A null collection is treated as empty, and the values are copied into a new ArrayList so
        // the bundle holds its own list rather than the collection passed in; its order follows
        // that collection's iterator.
        out.putStringArrayList(key, new ArrayList<String>(values != null ? values : Collections.<String>emptySet()));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // No rows are exposed through queries; all settings are read through call().
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported because the provider serves no content URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts are ignored and no new URI is returned; writes go through the call() methods
        // instead.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Reports zero rows affected; nothing can be deleted through this path.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Reports zero rows affected; settings are not changed through update.
        return 0;
    }
}
