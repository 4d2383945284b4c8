/*
 * Holds the status bar tweak settings as one snapshot of final fields, together with static
 * helpers that read, normalize and publish them. fromSource is the single path that builds a
 * snapshot. It reads each key with its built-in default through a SettingsSource, which can be
 * backed by SharedPreferences, by a Bundle from the settings content provider, or by an empty
 * source that yields only defaults. The private constructor then clamps ranges, replaces nulls and
 * copies collections, so consumers see the same normalized values whatever the source.
 * from(Context) picks the source: code running outside the module package asks the provider when
 * it resolves, and otherwise reads local preferences. The static writers and ensureReadable push
 * data and change notices in the other direction.
 */
package se.alvolix.statusbartweak.shell.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Final, with a private constructor, so instances come only from fromSource, either directly or
 * through defaults() and from(Context).
 */
public final class SbtSettings {
    /**
     * Package name of the module app itself. from, isDebugLogWritingEnabled and the writers
     * compare the caller's package name against it. Code inside the module reads and writes its
     * own preferences directly, while any other process goes through the content provider when
     * that provider resolves.
     */
    public static final String MODULE_PACKAGE = "se.alvolix.statusbartweak";
    /**
     * SharedPreferences file name used on every local read and write path. In a process other than
     * the module, the same name opens that process's own private file, so those paths try the
     * provider first and use this file only as a fallback.
     */
    public static final String PREFS_NAME = "sbt_settings";
    /**
     * Target package for the ACTION_SETTINGS_CHANGED broadcast in ensureReadable. Setting it on
     * the intent limits delivery to that one package.
     */
    public static final String PACKAGE_SYSTEMUI = "com.android.systemui";

    /**
     * Preference key strings. The string values, not the constant names, are what gets stored
     * locally and exchanged with the provider. Changing a value means settings saved under the old
     * string are no longer read.
     */
    public static final String KEY_ICONS_AOD_CUTOUT_LIMIT = "icons_aod_cutout_limit";
    public static final String KEY_ICONS_LOCK_CUTOUT_LIMIT = "icons_lock_cutout_limit";
    public static final String KEY_UNLOCKED_MAX_ICONS_PER_ROW = "unlocked_max_icons_per_row";
    public static final String KEY_ICONS_AOD_MAX_ICONS_PER_ROW = "icons_aod_max_icons_per_row";
    public static final String KEY_ICONS_AOD_MAX_ROWS = "icons_aod_max_rows";
    public static final String KEY_ICONS_AOD_EVEN_DISTRIBUTION = "icons_aod_even_distribution";
    public static final String KEY_ICONS_LOCK_MAX_ICONS_PER_ROW = "icons_lock_max_icons_per_row";
    public static final String KEY_ICONS_LOCK_MAX_ROWS = "icons_lock_max_rows";
    public static final String KEY_ICONS_LOCK_EVEN_DISTRIBUTION = "icons_lock_even_distribution";
    public static final String KEY_CARDS_AOD_MAX_ICONS_PER_ROW = "cards_aod_max_icons_per_row";
    public static final String KEY_CARDS_AOD_MAX_ROWS = "cards_aod_max_rows";
    public static final String KEY_CARDS_AOD_EVEN_DISTRIBUTION = "cards_aod_even_distribution";
    public static final String KEY_CARDS_AOD_LIMIT_TO_WIDTH = "cards_aod_limit_to_width";
    /**
     * Icon height step keys such as this one end up in 10..100. fromSource raises them to at least
     * 10, and the constructor then applies clampIconHeightSteps.
     */
    public static final String KEY_CARDS_AOD_ICON_HEIGHT_STEPS = "cards_aod_icon_height_steps";
    public static final String KEY_CARDS_LOCK_MAX_ICONS_PER_ROW = "cards_lock_max_icons_per_row";
    public static final String KEY_CARDS_LOCK_MAX_ROWS = "cards_lock_max_rows";
    public static final String KEY_CARDS_LOCK_EVEN_DISTRIBUTION = "cards_lock_even_distribution";
    public static final String KEY_CARDS_LOCK_LIMIT_TO_WIDTH = "cards_lock_limit_to_width";
    public static final String KEY_CARDS_LOCK_ICON_HEIGHT_STEPS = "cards_lock_icon_height_steps";
    /**
     * Each boolean key here is read with its own default in fromSource. For example, keeping AOD
     * visible during a call defaults to false, while both unplugged-percent flags default to true.
     */
    public static final String KEY_AOD_KEEP_VISIBLE_DURING_CALL = "aod_keep_visible_during_call";
    public static final String KEY_BATTERY_LOCKSCREEN_UNPLUGGED_PERCENT =
            "battery_lockscreen_unplugged_percent";
    public static final String KEY_BATTERY_AOD_UNPLUGGED_PERCENT = "battery_aod_unplugged_percent";
    public static final String KEY_BATTERY_BAR_ENABLED = "battery_bar_enabled";
    public static final String KEY_BATTERY_BAR_POSITION = "battery_bar_position";
    public static final String KEY_BATTERY_BAR_ALIGNMENT = "battery_bar_alignment";
    public static final String KEY_BATTERY_BAR_THICKNESS_DP = "battery_bar_thickness_dp";
    public static final String KEY_BATTERY_BAR_EDGE_OFFSET_DP = "battery_bar_edge_offset_dp";
    public static final String KEY_BATTERY_BAR_CURVED_GEOMETRY_MODE =
            "battery_bar_curved_geometry_mode";
    /**
     * Only these two values survive for the curved geometry mode. readBatteryBarCurvedGeometryMode
     * turns anything other than "length", including null, into "off".
     */
    public static final String BATTERY_BAR_CURVED_GEOMETRY_OFF = "off";
    public static final String BATTERY_BAR_CURVED_GEOMETRY_LENGTH = "length";
    /**
     * Prefixes that the batteryBar*Key helpers complete with a BatteryBarGeometry.Scenario id,
     * giving one key per scenario. The readers loop over the Scenario values, so stored entries
     * for other ids are never read.
     */
    public static final String KEY_BATTERY_BAR_GEOMETRY_OVERRIDE_ENABLED_PREFIX =
            "battery_bar_geometry_override_enabled_";
    public static final String KEY_BATTERY_BAR_GEOMETRY_PREFIX = "battery_bar_geometry_";
    public static final String KEY_BATTERY_BAR_SCENARIO_ENABLED_PREFIX =
            "battery_bar_scenario_enabled_";
    /**
     * Level bounds are read with defaults 0 and 100. The constructor then repairs the pair so that
     * the minimum always stays below the maximum.
     */
    public static final String KEY_BATTERY_BAR_MIN_LEVEL = "battery_bar_min_level";
    public static final String KEY_BATTERY_BAR_MAX_LEVEL = "battery_bar_max_level";
    public static final String KEY_BATTERY_BAR_DEFAULT_DISCHARGE_COLOR =
            "battery_bar_default_discharge_color";
    public static final String KEY_BATTERY_BAR_DEFAULT_CHARGE_COLOR =
            "battery_bar_default_charge_color";
    /**
     * Held as a string set in preferences, and as an ArrayList in provider Bundles.
     * BatteryBarStyle.decodeThresholds turns it into Threshold objects.
     */
    public static final String KEY_BATTERY_BAR_THRESHOLDS = "battery_bar_thresholds";
    /**
     * Three separate clock switches, each defaulting to false. This class does not combine them;
     * consumers read each field on its own.
     */
    public static final String KEY_CLOCK_ENABLED = "clock_enabled";
    public static final String KEY_CLOCK_ENABLED_LOCKSCREEN = "clock_enabled_lockscreen";
    public static final String KEY_CLOCK_ENABLED_UNLOCKED = "clock_enabled_unlocked";
    public static final String KEY_CLOCK_POSITION = "clock_position";
    public static final String KEY_CLOCK_HORIZONTAL_OFFSET_PX = "clock_horizontal_offset_px";
    public static final String KEY_CLOCK_MIDDLE_CUTOUT_SIDE = "clock_middle_cutout_side";
    public static final String KEY_CLOCK_MIDDLE_AUTO_NEAREST_SIDE = "clock_middle_auto_nearest_side";
    public static final String KEY_CLOCK_MIDDLE_CUTOUT_GAP_PX = "clock_middle_cutout_gap_px";
    public static final String KEY_CLOCK_VERTICAL_OFFSET_PX = "clock_vertical_offset_px";
    public static final String KEY_CLOCK_TEXT_SIZE_STEPS = "clock_text_size_steps";
    /**
     * The stored strings for the lock-screen clock start with "layout_lock_", while the constant
     * names start with KEY_CLOCK_LOCK. Code that writes these settings must use the string values.
     */
    public static final String KEY_CLOCK_LOCK_TEXT_SIZE_STEPS = "layout_lock_clock_text_size_steps";
    public static final String KEY_CLOCK_LOCK_POSITION = "layout_lock_clock_position";
    public static final String KEY_CLOCK_LOCK_MIDDLE_AUTO_NEAREST_SIDE =
            "layout_lock_clock_middle_auto_nearest_side";
    public static final String KEY_CLOCK_LOCK_MIDDLE_SIDE = "layout_lock_clock_middle_side";
    public static final String KEY_CLOCK_LOCK_VERTICAL_OFFSET_PX = "layout_lock_clock_vertical_offset_px";
    public static final String KEY_CLOCK_SHOW_SECONDS = "clock_show_seconds";
    public static final String KEY_CLOCK_SHOW_DATE_PREFIX = "clock_show_date_prefix";
    public static final String KEY_CLOCK_CUSTOM_FORMAT_ENABLED = "clock_custom_format_enabled";
    public static final String KEY_CLOCK_CUSTOM_FORMAT = "clock_custom_format";
    public static final String KEY_CLOCK_OUTLINE_ENABLED = "clock_outline_enabled";
    public static final String KEY_CLOCK_OUTLINE_THICKNESS_DP = "clock_outline_thickness_dp";
    public static final String KEY_CLOCK_OUTLINE_COLOR = "clock_outline_color";
    public static final String KEY_DRAWER_CLOCK_CUSTOM_FORMAT_ENABLED =
            "drawer_clock_custom_format_enabled";
    public static final String KEY_DRAWER_CLOCK_CUSTOM_FORMAT =
            "drawer_clock_custom_format";
    public static final String KEY_DRAWER_DATE_CUSTOM_FORMAT_ENABLED =
            "drawer_date_custom_format_enabled";
    public static final String KEY_DRAWER_DATE_CUSTOM_FORMAT =
            "drawer_date_custom_format";
    public static final String KEY_CLOCK_IGNORE_UNDER_DISPLAY_CAMERAS =
            "clock_ignore_under_display_cameras";
    /**
     * String set parsed by ClockCameraTypeSupport.parseOverrides into a string-to-string map. The
     * constructor then copies that map as unmodifiable.
     */
    public static final String KEY_CLOCK_CAMERA_TYPE_OVERRIDES = "clock_camera_type_overrides";
    /**
     * Padding keys default to 0, except item padding, which defaults to 11. Of these, only item
     * padding gets a lower bound.
     */
    public static final String KEY_LAYOUT_PADDING_CUTOUT_PX = "layout_padding_cutout_px";
    public static final String KEY_LAYOUT_PADDING_LEFT_PX = "layout_padding_left_px";
    public static final String KEY_LAYOUT_PADDING_RIGHT_PX = "layout_padding_right_px";
    public static final String KEY_LAYOUT_ITEM_PADDING_PX = "layout_item_padding_px";
    public static final String KEY_LAYOUT_PADDING_LEFT_ADD_STOCK = "layout_padding_left_add_stock";
    public static final String KEY_LAYOUT_PADDING_RIGHT_ADD_STOCK = "layout_padding_right_add_stock";
    public static final String KEY_LAYOUT_IGNORE_UNDER_DISPLAY_CAMERAS = "layout_ignore_under_display_cameras";
    /**
     * The default order names five items in one comma-separated string. Neither fromSource nor the
     * constructor parses or validates it.
     */
    public static final String KEY_LAYOUT_ITEM_ORDER = "layout_item_order";
    public static final String KEY_LAYOUT_CARRIER_POSITION = "layout_carrier_position";
    public static final String KEY_LAYOUT_CARRIER_ENABLED_LOCKSCREEN = "layout_carrier_enabled_lockscreen";
    public static final String KEY_LAYOUT_CARRIER_MIDDLE_SIDE = "layout_carrier_middle_side";
    public static final String KEY_LAYOUT_CARRIER_VERTICAL_OFFSET_PX = "layout_carrier_vertical_offset_px";
    public static final String KEY_LAYOUT_CHIP_POSITION = "layout_chip_position";
    public static final String KEY_LAYOUT_CHIP_ENABLED_UNLOCKED = "layout_chip_enabled_unlocked";
    public static final String KEY_LAYOUT_CHIP_MIDDLE_SIDE = "layout_chip_middle_side";
    public static final String KEY_LAYOUT_CHIP_VERTICAL_OFFSET_PX = "layout_chip_vertical_offset_px";
    public static final String KEY_LAYOUT_CHIP_HEIGHT_STEPS = "layout_chip_height_steps";
    public static final String KEY_LAYOUT_NOTIF_POSITION = "layout_notif_position";
    public static final String KEY_LAYOUT_NOTIF_SORT_ORDER = "layout_notif_sort_order";
    public static final String KEY_LAYOUT_NOTIF_ENABLED_AOD = "layout_notif_enabled_aod";
    public static final String KEY_LAYOUT_NOTIF_ENABLED_LOCKSCREEN = "layout_notif_enabled_lockscreen";
    public static final String KEY_LAYOUT_NOTIF_ENABLED_UNLOCKED = "layout_notif_enabled_unlocked";
    public static final String KEY_LAYOUT_NOTIF_MIDDLE_SIDE = "layout_notif_middle_side";
    public static final String KEY_LAYOUT_NOTIF_VERTICAL_OFFSET_PX = "layout_notif_vertical_offset_px";
    public static final String KEY_LAYOUT_NOTIF_ICON_HEIGHT_STEPS = "layout_notif_icon_height_steps";
    /**
     * Lock and AOD icon height keys are single values per mode, not per slot. They are returned by
     * the unindexed helpers layoutLockNotifIconHeightKey and layoutAodNotifIconHeightKey.
     */
    public static final String KEY_LAYOUT_NOTIF_LOCK_ICON_HEIGHT_STEPS =
            "layout_lock_notifications_icon_height_steps";
    public static final String KEY_LAYOUT_NOTIF_AOD_ICON_HEIGHT_STEPS =
            "layout_aod_notifications_icon_height_steps";
    /**
     * Count keys for notification containers in each mode. readIconContainerCount clamps them to
     * 0..3, with a default of 1.
     */
    public static final String KEY_LAYOUT_NOTIF_UNLOCKED_COUNT = "layout_notif_unlocked_count";
    public static final String KEY_LAYOUT_NOTIF_LOCK_COUNT = "layout_lock_notifications_count";
    public static final String KEY_LAYOUT_NOTIF_LOCK_POSITION = "layout_lock_notifications_position";
    public static final String KEY_LAYOUT_NOTIF_LOCK_MIDDLE_SIDE = "layout_lock_notifications_middle_side";
    public static final String KEY_LAYOUT_NOTIF_LOCK_VERTICAL_OFFSET_PX = "layout_lock_notifications_vertical_offset_px";
    public static final String KEY_LAYOUT_NOTIF_AOD_COUNT = "layout_aod_notifications_count";
    public static final String KEY_LAYOUT_NOTIF_AOD_POSITION = "layout_aod_notifications_position";
    public static final String KEY_LAYOUT_NOTIF_AOD_MIDDLE_SIDE = "layout_aod_notifications_middle_side";
    public static final String KEY_LAYOUT_NOTIF_AOD_VERTICAL_OFFSET_PX = "layout_aod_notifications_vertical_offset_px";
    public static final String KEY_LAYOUT_STATUS_POSITION = "layout_status_position";
    public static final String KEY_LAYOUT_STATUS_ENABLED_AOD = "layout_status_enabled_aod";
    public static final String KEY_LAYOUT_STATUS_ENABLED_LOCKSCREEN = "layout_status_enabled_lockscreen";
    public static final String KEY_LAYOUT_STATUS_ENABLED_UNLOCKED = "layout_status_enabled_unlocked";
    public static final String KEY_LAYOUT_STATUS_MIDDLE_SIDE = "layout_status_middle_side";
    public static final String KEY_LAYOUT_STATUS_VERTICAL_OFFSET_PX = "layout_status_vertical_offset_px";
    public static final String KEY_LAYOUT_STATUS_ICON_HEIGHT_STEPS = "layout_status_icon_height_steps";
    public static final String KEY_LAYOUT_STATUS_LOCK_ICON_HEIGHT_STEPS =
            "layout_lock_status_icon_height_steps";
    public static final String KEY_LAYOUT_STATUS_AOD_ICON_HEIGHT_STEPS =
            "layout_aod_status_icon_height_steps";
    public static final String KEY_LAYOUT_STATUS_UNLOCKED_COUNT = "layout_status_unlocked_count";
    public static final String KEY_LAYOUT_STATUS_LOCK_COUNT = "layout_lock_status_count";
    public static final String KEY_LAYOUT_STATUS_LOCK_POSITION = "layout_lock_status_position";
    public static final String KEY_LAYOUT_STATUS_LOCK_MIDDLE_SIDE = "layout_lock_status_middle_side";
    public static final String KEY_LAYOUT_STATUS_LOCK_VERTICAL_OFFSET_PX = "layout_lock_status_vertical_offset_px";
    public static final String KEY_LAYOUT_STATUS_AOD_COUNT = "layout_aod_status_count";
    public static final String KEY_LAYOUT_STATUS_AOD_POSITION = "layout_aod_status_position";
    public static final String KEY_LAYOUT_STATUS_AOD_MIDDLE_SIDE = "layout_aod_status_middle_side";
    public static final String KEY_LAYOUT_STATUS_AOD_VERTICAL_OFFSET_PX = "layout_aod_status_vertical_offset_px";
    /**
     * String set parsed by SystemIconRules.parseBlockedModes into a map from name to int mode.
     */
    public static final String KEY_SYSTEM_ICON_BLOCKED_MODES = "system_icon_blocked_modes";
    public static final String KEY_SYSTEM_ICON_DUAL_SIM_SIGNAL_MODE =
            "system_icon_dual_sim_signal_mode";
    public static final String KEY_STATUS_CHIPS_HIDE_ALL = "status_chips_hide_all";
    public static final String KEY_STATUS_CHIPS_HIDE_MEDIA_UNLOCKED =
            "status_chips_hide_media_unlocked";
    public static final String KEY_STATUS_CHIPS_HIDE_NAV_UNLOCKED =
            "status_chips_hide_nav_unlocked";
    public static final String KEY_STATUS_CHIPS_HIDE_CALL = "status_chips_hide_call";
    public static final String KEY_STATUS_CHIPS_HIDE_BATTERY = "status_chips_hide_battery";
    /**
     * Both app icon keys hold string sets parsed by AppIconRules. Exception rules are later
     * filtered to entries whose key is a valid package name.
     */
    public static final String KEY_APP_ICON_BLOCKED_MODES = "app_icon_blocked_modes";
    public static final String KEY_APP_ICON_EXCEPTION_RULES = "app_icon_exception_rules";
    public static final String KEY_LOCKED_NOTIFICATION_MODE = "locked_notification_mode";
    public static final String KEY_DEBUG_VISUALIZE_NOTIFICATION_CONTAINER =
            "debug_visualize_notification_container";
    public static final String KEY_DEBUG_VISUALIZE_STATUS_CONTAINER =
            "debug_visualize_status_container";
    public static final String KEY_DEBUG_VISUALIZE_CLOCK_CONTAINER =
            "debug_visualize_clock_container";
    public static final String KEY_DEBUG_VISUALIZE_CHIP_CONTAINER =
            "debug_visualize_chip_container";
    public static final String KEY_DEBUG_VISUALIZE_CAMERA_CUTOUT =
            "debug_visualize_camera_cutout";
    public static final String KEY_DEBUG_VISUALIZE_AOD_STOCK_CONTAINERS =
            "debug_visualize_aod_stock_containers";
    /**
     * fromSource never reads these three keys. setClockCameraDebugState only sends them as extras
     * to the provider, with null values replaced by empty strings.
     */
    public static final String KEY_DEBUG_CURRENT_CAMERA_ID = "debug_current_camera_id";
    public static final String KEY_DEBUG_CURRENT_CAMERA_AUTO_TYPE = "debug_current_camera_auto_type";
    public static final String KEY_DEBUG_CURRENT_CAMERA_EFFECTIVE_TYPE =
            "debug_current_camera_effective_type";
    public static final String KEY_DEBUG_EXPERIMENTAL_AOD_STATUSBAR_ROOT =
            "debug_experimental_aod_statusbar_root";
    /**
     * Read only by isDebugLogWritingEnabled, never by fromSource. When the key is absent, logging
     * counts as enabled.
     */
    public static final String KEY_DEBUG_WRITE_LOGS = "debug_write_logs";
    public static final String KEY_CLOCK_STORED_PATTERNS = "clock_stored_patterns";
    /**
     * Accepted dual-SIM signal modes. validSystemIconDualSimSignalMode matches against exactly
     * these seven strings, and any other value falls back to "separate".
     */
    public static final String SYSTEM_ICON_DUAL_SIM_SEPARATE = "separate";
    public static final String SYSTEM_ICON_DUAL_SIM_FIRST = "first";
    public static final String SYSTEM_ICON_DUAL_SIM_SECOND = "second";
    public static final String SYSTEM_ICON_DUAL_SIM_STRONGEST = "strongest";
    public static final String SYSTEM_ICON_DUAL_SIM_WEAKEST = "weakest";
    public static final String SYSTEM_ICON_DUAL_SIM_DATA = "data";
    public static final String SYSTEM_ICON_DUAL_SIM_PHONE = "phone";
    /**
     * Broadcast action sent by ensureReadable, addressed only to PACKAGE_SYSTEMUI.
     */
    public static final String ACTION_SETTINGS_CHANGED = "se.alvolix.statusbartweak.action.SETTINGS_CHANGED";

    /**
     * Base URI for every provider call. Its authority matches the string that hasSettingsProvider
     * resolves. Change notifications use this URI with "/settings" appended.
     */
    private static final String SETTINGS_PROVIDER_BASE_URI =
            "content://se.alvolix.statusbartweak.settings";

    /**
     * Per-slot key builders for up to three notification and status containers in each mode. All
     * of them delegate to indexedKey, so slot 1 of layoutNotifPositionKey is
     * "layout_notif_position_2". fromSource passes them as IndexedKey method references to
     * readStringArray and readIntArray.
     */
    public static String layoutNotifPositionKey(int index) {
        return suffixedKey(KEY_LAYOUT_NOTIF_POSITION, index);
    }

    public static String layoutNotifMiddleSideKey(int index) {
        return suffixedKey(KEY_LAYOUT_NOTIF_MIDDLE_SIDE, index);
    }

    public static String layoutNotifVerticalOffsetKey(int index) {
        return suffixedKey(KEY_LAYOUT_NOTIF_VERTICAL_OFFSET_PX, index);
    }

    public static String layoutStatusPositionKey(int index) {
        return suffixedKey(KEY_LAYOUT_STATUS_POSITION, index);
    }

    public static String layoutStatusMiddleSideKey(int index) {
        return suffixedKey(KEY_LAYOUT_STATUS_MIDDLE_SIDE, index);
    }

    public static String layoutStatusVerticalOffsetKey(int index) {
        return suffixedKey(KEY_LAYOUT_STATUS_VERTICAL_OFFSET_PX, index);
    }

    public static String layoutLockNotifPositionKey(int index) {
        return suffixedKey(KEY_LAYOUT_NOTIF_LOCK_POSITION, index);
    }

    public static String layoutLockNotifMiddleSideKey(int index) {
        return suffixedKey(KEY_LAYOUT_NOTIF_LOCK_MIDDLE_SIDE, index);
    }

    public static String layoutLockNotifVerticalOffsetKey(int index) {
        return suffixedKey(KEY_LAYOUT_NOTIF_LOCK_VERTICAL_OFFSET_PX, index);
    }

    /**
     * Returns the base key unchanged. The lock-screen icon height is one value shared by all
     * slots, so it takes no index.
     */
    public static String layoutLockNotifIconHeightKey() {
        return KEY_LAYOUT_NOTIF_LOCK_ICON_HEIGHT_STEPS;
    }

    public static String layoutAodNotifPositionKey(int index) {
        return suffixedKey(KEY_LAYOUT_NOTIF_AOD_POSITION, index);
    }

    public static String layoutAodNotifMiddleSideKey(int index) {
        return suffixedKey(KEY_LAYOUT_NOTIF_AOD_MIDDLE_SIDE, index);
    }

    public static String layoutAodNotifVerticalOffsetKey(int index) {
        return suffixedKey(KEY_LAYOUT_NOTIF_AOD_VERTICAL_OFFSET_PX, index);
    }

    public static String layoutAodNotifIconHeightKey() {
        return KEY_LAYOUT_NOTIF_AOD_ICON_HEIGHT_STEPS;
    }

    public static String layoutLockStatusPositionKey(int index) {
        return suffixedKey(KEY_LAYOUT_STATUS_LOCK_POSITION, index);
    }

    public static String layoutLockStatusMiddleSideKey(int index) {
        return suffixedKey(KEY_LAYOUT_STATUS_LOCK_MIDDLE_SIDE, index);
    }

    public static String layoutLockStatusVerticalOffsetKey(int index) {
        return suffixedKey(KEY_LAYOUT_STATUS_LOCK_VERTICAL_OFFSET_PX, index);
    }

    public static String layoutLockStatusIconHeightKey() {
        return KEY_LAYOUT_STATUS_LOCK_ICON_HEIGHT_STEPS;
    }

    public static String layoutAodStatusPositionKey(int index) {
        return suffixedKey(KEY_LAYOUT_STATUS_AOD_POSITION, index);
    }

    public static String layoutAodStatusMiddleSideKey(int index) {
        return suffixedKey(KEY_LAYOUT_STATUS_AOD_MIDDLE_SIDE, index);
    }

    public static String layoutAodStatusVerticalOffsetKey(int index) {
        return suffixedKey(KEY_LAYOUT_STATUS_AOD_VERTICAL_OFFSET_PX, index);
    }

    public static String layoutAodStatusIconHeightKey() {
        return KEY_LAYOUT_STATUS_AOD_ICON_HEIGHT_STEPS;
    }

    // Slot 0 uses the base key; later slots get a 1-based "_N" suffix.
    public static String indexedKey(String baseKey, int index) {
        // For example, index 0 gives "layout_notif_position" and index 2 gives
        // "layout_notif_position_3". A negative index also returns the base key, and a null base
        // stays null for any index.
        return baseKey != null && index > 0 ? baseKey + "_" + (index + 1) : baseKey;
    }

    /**
     * Plain concatenation of prefix and scenario id. For scenario <id> the key is
     * "battery_bar_geometry_override_enabled_<id>".
     */
    public static String batteryBarGeometryOverrideEnabledKey(String scenarioId) {
        return KEY_BATTERY_BAR_GEOMETRY_OVERRIDE_ENABLED_PREFIX + scenarioId;
    }

    public static String batteryBarGeometryKey(String scenarioId) {
        return KEY_BATTERY_BAR_GEOMETRY_PREFIX + scenarioId;
    }

    public static String batteryBarScenarioEnabledKey(String scenarioId) {
        return KEY_BATTERY_BAR_SCENARIO_ENABLED_PREFIX + scenarioId;
    }

    private static String suffixedKey(String baseKey, int index) {
        // Private alias of indexedKey used by every slot helper, so both paths always produce
        // identical keys.
        return indexedKey(baseKey, index);
    }

    /**
     * Public final fields, assigned once in the constructor after its clamps and null fallbacks.
     * Readers can use them without checking ranges again.
     */
    public final boolean enableAodCutoutLimit;
    public final boolean enableLockCutoutLimit;
    public final int unlockedMaxIconsPerRow;
    public final int iconsAodMaxIconsPerRow;
    public final int iconsAodMaxRows;
    public final boolean iconsAodEvenDistribution;
    public final int iconsLockMaxIconsPerRow;
    public final int iconsLockMaxRows;
    public final boolean iconsLockEvenDistribution;
    public final int cardsAodMaxIconsPerRow;
    public final int cardsAodMaxRows;
    public final boolean cardsAodEvenDistribution;
    public final boolean cardsAodLimitToWidth;
    public final int cardsAodIconHeightSteps;
    public final int cardsLockMaxIconsPerRow;
    public final int cardsLockMaxRows;
    public final boolean cardsLockEvenDistribution;
    public final boolean cardsLockLimitToWidth;
    public final int cardsLockIconHeightSteps;
    public final boolean keepAodVisibleDuringCall;
    public final boolean batteryLockscreenUnpluggedPercent;
    public final boolean batteryAodUnpluggedPercent;
    public final boolean batteryBarEnabled;
    /**
     * Never null. The constructor substitutes "top" and "ltr" when null is passed.
     */
    public final String batteryBarPosition;
    public final String batteryBarAlignment;
    public final int batteryBarThicknessDp;
    public final int batteryBarEdgeOffsetDp;
    public final String batteryBarCurvedGeometryMode;
    /**
     * Keyed by scenario id. The constructor keeps only ids belonging to
     * BatteryBarGeometry.Scenario values and wraps the survivors as unmodifiable, or uses an empty
     * collection when none are left.
     */
    public final java.util.Set<String> batteryBarGeometryOverrideEnabledScenarios;
    public final java.util.Map<String, String> batteryBarGeometryOverrides;
    /**
     * Has an entry only for scenarios whose enabled key exists in the source. A missing id
     * therefore means no stored choice, not false.
     */
    public final java.util.Map<String, Boolean> batteryBarScenarioEnabled;
    /**
     * After the constructor, 0 <= batteryBarMinLevel < batteryBarMaxLevel always holds. The
     * maximum has no upper cap unless the range had to be repaired.
     */
    public final int batteryBarMinLevel;
    public final int batteryBarMaxLevel;
    public final String batteryBarDefaultDischargeColor;
    public final String batteryBarDefaultChargeColor;
    public final ArrayList<BatteryBarStyle.Threshold> batteryBarThresholds;
    public final boolean clockEnabled;
    public final boolean clockEnabledLockscreen;
    public final boolean clockEnabledUnlocked;
    public final String clockPosition;
    public final int clockHorizontalOffsetPx;
    public final String clockMiddleCutoutSide;
    public final boolean clockMiddleAutoNearestSide;
    public final int clockMiddleCutoutGapPx;
    public final int clockVerticalOffsetPx;
    /**
     * Clock text sizes reuse the icon height clamp, so they also lie in 10..100.
     */
    public final int clockTextSizeSteps;
    public final int clockLockTextSizeSteps;
    public final String clockLockPosition;
    public final boolean clockLockMiddleAutoNearestSide;
    public final String clockLockMiddleSide;
    public final int clockLockVerticalOffsetPx;
    public final boolean clockShowSeconds;
    public final boolean clockShowDatePrefix;
    /**
     * Custom format strings are never null and are "" when unset. Whether they apply depends on
     * the matching boolean enabled flag.
     */
    public final boolean clockCustomFormatEnabled;
    public final String clockCustomFormat;
    public final boolean clockOutlineEnabled;
    public final int clockOutlineThicknessDp;
    public final String clockOutlineColor;
    public final boolean drawerClockCustomFormatEnabled;
    public final String drawerClockCustomFormat;
    public final boolean drawerDateCustomFormatEnabled;
    public final String drawerDateCustomFormat;
    public final boolean clockIgnoreUnderDisplayCameras;
    /**
     * Cutout, left and right padding keep whatever value the source gives, including negatives.
     * Only item padding is raised to at least 0.
     */
    public final int layoutPaddingCutoutPx;
    public final int layoutPaddingLeftPx;
    public final int layoutPaddingRightPx;
    public final int layoutItemPaddingPx;
    public final boolean layoutPaddingLeftAddStock;
    public final boolean layoutPaddingRightAddStock;
    public final boolean layoutIgnoreUnderDisplayCameras;
    public final String layoutItemOrder;
    public final String layoutCarrierPosition;
    public final boolean layoutCarrierEnabledLockscreen;
    public final String layoutCarrierMiddleSide;
    public final int layoutCarrierVerticalOffsetPx;
    public final String layoutChipPosition;
    public final boolean layoutChipEnabledUnlocked;
    public final String layoutChipMiddleSide;
    public final int layoutChipVerticalOffsetPx;
    public final int layoutChipHeightSteps;
    /**
     * Base values for the unlocked notification container. They are also the fallbacks for every
     * entry of the unlocked, lock and AOD per-slot arrays.
     */
    public final String layoutNotifPosition;
    public final String layoutNotifSortOrder;
    public final boolean layoutNotifEnabledAod;
    public final boolean layoutNotifEnabledLockscreen;
    public final boolean layoutNotifEnabledUnlocked;
    public final String layoutNotifMiddleSide;
    public final int layoutNotifVerticalOffsetPx;
    public final int layoutNotifIconHeightSteps;
    public final int layoutNotifLockIconHeightSteps;
    public final int layoutNotifAodIconHeightSteps;
    /**
     * Counts are clamped to 0..3, but the matching arrays always hold three entries. The arrays
     * can therefore carry values for slots beyond the count.
     */
    public final int layoutNotifUnlockedCount;
    public final String[] layoutNotifPositions;
    public final String[] layoutNotifMiddleSides;
    public final int[] layoutNotifVerticalOffsetsPx;
    public final int layoutNotifLockCount;
    public final String[] layoutNotifLockPositions;
    public final String[] layoutNotifLockMiddleSides;
    public final int[] layoutNotifLockVerticalOffsetsPx;
    public final int layoutNotifAodCount;
    public final String[] layoutNotifAodPositions;
    public final String[] layoutNotifAodMiddleSides;
    public final int[] layoutNotifAodVerticalOffsetsPx;
    /**
     * Status counterpart of the notification fields above. The base position defaults to "right"
     * rather than "left".
     */
    public final String layoutStatusPosition;
    public final boolean layoutStatusEnabledAod;
    public final boolean layoutStatusEnabledLockscreen;
    public final boolean layoutStatusEnabledUnlocked;
    public final String layoutStatusMiddleSide;
    public final int layoutStatusVerticalOffsetPx;
    public final int layoutStatusIconHeightSteps;
    public final int layoutStatusLockIconHeightSteps;
    public final int layoutStatusAodIconHeightSteps;
    public final int layoutStatusUnlockedCount;
    public final String[] layoutStatusPositions;
    public final String[] layoutStatusMiddleSides;
    public final int[] layoutStatusVerticalOffsetsPx;
    public final int layoutStatusLockCount;
    public final String[] layoutStatusLockPositions;
    public final String[] layoutStatusLockMiddleSides;
    public final int[] layoutStatusLockVerticalOffsetsPx;
    public final int layoutStatusAodCount;
    public final String[] layoutStatusAodPositions;
    public final String[] layoutStatusAodMiddleSides;
    public final int[] layoutStatusAodVerticalOffsetsPx;
    /**
     * Unmodifiable copies of the maps handed to the constructor, or empty maps when null was
     * passed.
     */
    public final Map<String, String> clockCameraTypeOverrides;
    public final Map<String, Integer> systemIconBlockedModes;
    public final String systemIconDualSimSignalMode;
    public final boolean statusChipsHideAll;
    public final boolean statusChipsHideMediaUnlocked;
    public final boolean statusChipsHideNavUnlocked;
    public final boolean statusChipsHideCallUnlocked;
    public final boolean statusChipsHideBattery;
    public final Map<String, Integer> appIconBlockedModes;
    /**
     * Only entries whose key passes AppIconRules.isValidPackageName are kept. Each rule list is
     * copied through AppIconRules.copyExceptionRules.
     */
    public final Map<String, ArrayList<AppIconRules.ExceptionRule>> appIconExceptionRules;
    /**
     * Always one of "cards", "icons" or "dot"; any other value becomes "dot".
     */
    public final String lockedNotificationMode;
    public final boolean debugVisualizeNotificationContainer;
    public final boolean debugVisualizeStatusContainer;
    public final boolean debugVisualizeClockContainer;
    public final boolean debugVisualizeChipContainer;
    public final boolean debugVisualizeCameraCutout;
    public final boolean debugVisualizeAodStockContainers;
    public final boolean debugExperimentalAodStatusbarRoot;

    /**
     * Parameters are positional, and many neighbours share a type, so an argument in the wrong
     * place still compiles. Adding a setting means adding the key, the field, the parameter here,
     * its assignment below and the matching fromSource argument, all in the same position. Several
     * clamps below repeat those in fromSource, so every value passed in ends up in the same
     * ranges.
     */
    private SbtSettings(
            boolean enableAodCutoutLimit,
            boolean enableLockCutoutLimit,
            int unlockedMaxIconsPerRow,
            int iconsAodMaxIconsPerRow,
            int iconsAodMaxRows,
            boolean iconsAodEvenDistribution,
            int iconsLockMaxIconsPerRow,
            int iconsLockMaxRows,
            boolean iconsLockEvenDistribution,
            int cardsAodMaxIconsPerRow,
            int cardsAodMaxRows,
            boolean cardsAodEvenDistribution,
            boolean cardsAodLimitToWidth,
            int cardsAodIconHeightSteps,
            int cardsLockMaxIconsPerRow,
            int cardsLockMaxRows,
            boolean cardsLockEvenDistribution,
            boolean cardsLockLimitToWidth,
            int cardsLockIconHeightSteps,
            boolean keepAodVisibleDuringCall,
            boolean batteryLockscreenUnpluggedPercent,
            boolean batteryAodUnpluggedPercent,
            boolean batteryBarEnabled,
            String batteryBarPosition,
            String batteryBarAlignment,
            int batteryBarThicknessDp,
            int batteryBarEdgeOffsetDp,
            String batteryBarCurvedGeometryMode,
            java.util.Set<String> batteryBarGeometryOverrideEnabledScenarios,
            java.util.Map<String, String> batteryBarGeometryOverrides,
            java.util.Map<String, Boolean> batteryBarScenarioEnabled,
            int batteryBarMinLevel,
            int batteryBarMaxLevel,
            String batteryBarDefaultDischargeColor,
            String batteryBarDefaultChargeColor,
            ArrayList<BatteryBarStyle.Threshold> batteryBarThresholds,
            boolean clockEnabled,
            boolean clockEnabledLockscreen,
            boolean clockEnabledUnlocked,
            String clockPosition,
            int clockHorizontalOffsetPx,
            String clockMiddleCutoutSide,
            boolean clockMiddleAutoNearestSide,
            int clockMiddleCutoutGapPx,
            int clockVerticalOffsetPx,
            int clockTextSizeSteps,
            int clockLockTextSizeSteps,
            String clockLockPosition,
            boolean clockLockMiddleAutoNearestSide,
            String clockLockMiddleSide,
            int clockLockVerticalOffsetPx,
            boolean clockShowSeconds,
            boolean clockShowDatePrefix,
            boolean clockCustomFormatEnabled,
            String clockCustomFormat,
            boolean clockOutlineEnabled,
            int clockOutlineThicknessDp,
            String clockOutlineColor,
            boolean drawerClockCustomFormatEnabled,
            String drawerClockCustomFormat,
            boolean drawerDateCustomFormatEnabled,
            String drawerDateCustomFormat,
            boolean clockIgnoreUnderDisplayCameras,
            int layoutPaddingCutoutPx,
            int layoutPaddingLeftPx,
            int layoutPaddingRightPx,
            int layoutItemPaddingPx,
            boolean layoutPaddingLeftAddStock,
            boolean layoutPaddingRightAddStock,
            boolean layoutIgnoreUnderDisplayCameras,
            String layoutItemOrder,
            String layoutCarrierPosition,
            boolean layoutCarrierEnabledLockscreen,
            String layoutCarrierMiddleSide,
            int layoutCarrierVerticalOffsetPx,
            String layoutChipPosition,
            boolean layoutChipEnabledUnlocked,
            String layoutChipMiddleSide,
            int layoutChipVerticalOffsetPx,
            int layoutChipHeightSteps,
            String layoutNotifPosition,
            String layoutNotifSortOrder,
            boolean layoutNotifEnabledAod,
            boolean layoutNotifEnabledLockscreen,
            boolean layoutNotifEnabledUnlocked,
            String layoutNotifMiddleSide,
            int layoutNotifVerticalOffsetPx,
            int layoutNotifIconHeightSteps,
            int layoutNotifLockIconHeightSteps,
            int layoutNotifAodIconHeightSteps,
            int layoutNotifUnlockedCount,
            String[] layoutNotifPositions,
            String[] layoutNotifMiddleSides,
            int[] layoutNotifVerticalOffsetsPx,
            int layoutNotifLockCount,
            String[] layoutNotifLockPositions,
            String[] layoutNotifLockMiddleSides,
            int[] layoutNotifLockVerticalOffsetsPx,
            int layoutNotifAodCount,
            String[] layoutNotifAodPositions,
            String[] layoutNotifAodMiddleSides,
            int[] layoutNotifAodVerticalOffsetsPx,
            String layoutStatusPosition,
            boolean layoutStatusEnabledAod,
            boolean layoutStatusEnabledLockscreen,
            boolean layoutStatusEnabledUnlocked,
            String layoutStatusMiddleSide,
            int layoutStatusVerticalOffsetPx,
            int layoutStatusIconHeightSteps,
            int layoutStatusLockIconHeightSteps,
            int layoutStatusAodIconHeightSteps,
            int layoutStatusUnlockedCount,
            String[] layoutStatusPositions,
            String[] layoutStatusMiddleSides,
            int[] layoutStatusVerticalOffsetsPx,
            int layoutStatusLockCount,
            String[] layoutStatusLockPositions,
            String[] layoutStatusLockMiddleSides,
            int[] layoutStatusLockVerticalOffsetsPx,
            int layoutStatusAodCount,
            String[] layoutStatusAodPositions,
            String[] layoutStatusAodMiddleSides,
            int[] layoutStatusAodVerticalOffsetsPx,
            Map<String, String> clockCameraTypeOverrides,
            Map<String, Integer> systemIconBlockedModes,
            String systemIconDualSimSignalMode,
            boolean statusChipsHideAll,
            boolean statusChipsHideMediaUnlocked,
            boolean statusChipsHideNavUnlocked,
            boolean statusChipsHideCallUnlocked,
            boolean statusChipsHideBattery,
            Map<String, Integer> appIconBlockedModes,
            Map<String, ArrayList<AppIconRules.ExceptionRule>> appIconExceptionRules,
            String lockedNotificationMode,
            boolean debugVisualizeNotificationContainer,
            boolean debugVisualizeStatusContainer,
            boolean debugVisualizeClockContainer,
            boolean debugVisualizeChipContainer,
            boolean debugVisualizeCameraCutout,
            boolean debugVisualizeAodStockContainers,
            boolean debugExperimentalAodStatusbarRoot) {
        this.enableAodCutoutLimit = enableAodCutoutLimit;
        this.enableLockCutoutLimit = enableLockCutoutLimit;
        this.unlockedMaxIconsPerRow = unlockedMaxIconsPerRow;
        this.iconsAodMaxIconsPerRow = iconsAodMaxIconsPerRow;
        this.iconsAodMaxRows = iconsAodMaxRows;
        this.iconsAodEvenDistribution = iconsAodEvenDistribution;
        this.iconsLockMaxIconsPerRow = iconsLockMaxIconsPerRow;
        this.iconsLockMaxRows = iconsLockMaxRows;
        this.iconsLockEvenDistribution = iconsLockEvenDistribution;
        this.cardsAodMaxIconsPerRow = cardsAodMaxIconsPerRow;
        this.cardsAodMaxRows = cardsAodMaxRows;
        this.cardsAodEvenDistribution = cardsAodEvenDistribution;
        this.cardsAodLimitToWidth = cardsAodLimitToWidth;
        // Steps end up in 10..100. For example, 120 becomes 100 and 5 becomes 10.
        this.cardsAodIconHeightSteps = clampIconHeightSteps(cardsAodIconHeightSteps);
        this.cardsLockMaxIconsPerRow = cardsLockMaxIconsPerRow;
        this.cardsLockMaxRows = cardsLockMaxRows;
        this.cardsLockEvenDistribution = cardsLockEvenDistribution;
        this.cardsLockLimitToWidth = cardsLockLimitToWidth;
        this.cardsLockIconHeightSteps = clampIconHeightSteps(cardsLockIconHeightSteps);
        this.keepAodVisibleDuringCall = keepAodVisibleDuringCall;
        this.batteryLockscreenUnpluggedPercent = batteryLockscreenUnpluggedPercent;
        this.batteryAodUnpluggedPercent = batteryAodUnpluggedPercent;
        this.batteryBarEnabled = batteryBarEnabled;
        // These null fallbacks match the defaults fromSource passes. A source that returns null
        // for a present key therefore still yields the usual value.
        this.batteryBarPosition = batteryBarPosition != null ? batteryBarPosition : "top";
        this.batteryBarAlignment = batteryBarAlignment != null ? batteryBarAlignment : "ltr";
        // Thickness is at least 1 dp and the edge offset at least 0 dp. Neither has an upper bound
        // here.
        this.batteryBarThicknessDp = Math.max(1, batteryBarThicknessDp);
        this.batteryBarEdgeOffsetDp = Math.max(0, batteryBarEdgeOffsetDp);
        // Normalizes the mode a second time, so a value passed straight from fromSource's
        // getString is reduced to "off" or "length".
        this.batteryBarCurvedGeometryMode = readBatteryBarCurvedGeometryMode(
                batteryBarCurvedGeometryMode);
        // Each scenario collection is filtered to known scenario ids and made unmodifiable before
        // it is stored.
        this.batteryBarGeometryOverrideEnabledScenarios =
                sanitizeBatteryBarScenarioSet(batteryBarGeometryOverrideEnabledScenarios);
        this.batteryBarGeometryOverrides =
                sanitizeBatteryBarScenarioMap(batteryBarGeometryOverrides);
        this.batteryBarScenarioEnabled =
                sanitizeBatteryBarScenarioEnabledMap(batteryBarScenarioEnabled);
        // Repairs an empty or inverted range. If the maximum does not exceed the minimum, the
        // maximum moves to min + 1, capped at 100. If even that is not above the minimum, the
        // minimum drops to 99. For example, min 50 and max 40 give 50..51, while min 150 and max
        // 10 give max 100 and then min 99.
        int minLevel = Math.max(0, batteryBarMinLevel);
        int maxLevel = Math.max(1, batteryBarMaxLevel);
        if (maxLevel <= minLevel) {
            maxLevel = Math.min(100, minLevel + 1);
            if (maxLevel <= minLevel) minLevel = Math.max(0, maxLevel - 1);
        }
        this.batteryBarMinLevel = minLevel;
        this.batteryBarMaxLevel = maxLevel;
        // Both default colours pass through BatteryBarStyle.normalizeColor. fromSource supplies ""
        // when they are unset.
        this.batteryBarDefaultDischargeColor = BatteryBarStyle.normalizeColor(
                batteryBarDefaultDischargeColor);
        this.batteryBarDefaultChargeColor = BatteryBarStyle.normalizeColor(
                batteryBarDefaultChargeColor);
        // Rebuilds the list by encoding it with BatteryBarStyle and decoding it again, so the
        // field holds a list produced by decodeThresholds rather than the object passed in. A null
        // input gives a new empty list.
        this.batteryBarThresholds = batteryBarThresholds != null ?
                BatteryBarStyle.decodeThresholds(
                        BatteryBarStyle.encodeThresholds(batteryBarThresholds)) :
                new ArrayList<BatteryBarStyle.Threshold>();
        this.clockEnabled = clockEnabled;
        this.clockEnabledLockscreen = clockEnabledLockscreen;
        this.clockEnabledUnlocked = clockEnabledUnlocked;
        this.clockPosition = clockPosition != null ? clockPosition : "middle";
        this.clockHorizontalOffsetPx = clockHorizontalOffsetPx;
        this.clockMiddleCutoutSide = clockMiddleCutoutSide != null ? clockMiddleCutoutSide : "left";
        this.clockMiddleAutoNearestSide = clockMiddleAutoNearestSide;
        // Lower bounds only: the middle cutout gap can go down to -5 px and the vertical offsets
        // down to -99 px.
        this.clockMiddleCutoutGapPx = Math.max(-5, clockMiddleCutoutGapPx);
        this.clockVerticalOffsetPx = Math.max(-99, clockVerticalOffsetPx);
        this.clockTextSizeSteps = clampIconHeightSteps(clockTextSizeSteps);
        this.clockLockTextSizeSteps = clampIconHeightSteps(clockLockTextSizeSteps);
        this.clockLockPosition = clockLockPosition != null ? clockLockPosition : "middle";
        this.clockLockMiddleAutoNearestSide = clockLockMiddleAutoNearestSide;
        this.clockLockMiddleSide = clockLockMiddleSide != null ? clockLockMiddleSide : "left";
        this.clockLockVerticalOffsetPx = Math.max(-99, clockLockVerticalOffsetPx);
        this.clockShowSeconds = clockShowSeconds;
        this.clockShowDatePrefix = clockShowDatePrefix;
        this.clockCustomFormatEnabled = clockCustomFormatEnabled;
        this.clockCustomFormat = clockCustomFormat != null ? clockCustomFormat : "";
        this.clockOutlineEnabled = clockOutlineEnabled;
        // Outline thickness is kept in 1..6 dp. For example, 0 becomes 1 and 9 becomes 6.
        // fromSource passes the stored value unclamped, so this is the only bound.
        this.clockOutlineThicknessDp = Math.max(1, Math.min(clockOutlineThicknessDp, 6));
        // Outline colour is held as one string. The default contains two colours separated by " ;
        // ", and this class does not split it.
        this.clockOutlineColor = clockOutlineColor != null ? clockOutlineColor : "#000 ; #FFF";
        this.drawerClockCustomFormatEnabled = drawerClockCustomFormatEnabled;
        this.drawerClockCustomFormat = drawerClockCustomFormat != null
                ? drawerClockCustomFormat
                : "";
        this.drawerDateCustomFormatEnabled = drawerDateCustomFormatEnabled;
        this.drawerDateCustomFormat = drawerDateCustomFormat != null
                ? drawerDateCustomFormat
                : "";
        this.clockIgnoreUnderDisplayCameras = clockIgnoreUnderDisplayCameras;
        this.layoutPaddingCutoutPx = layoutPaddingCutoutPx;
        this.layoutPaddingLeftPx = layoutPaddingLeftPx;
        this.layoutPaddingRightPx = layoutPaddingRightPx;
        this.layoutItemPaddingPx = Math.max(0, layoutItemPaddingPx);
        this.layoutPaddingLeftAddStock = layoutPaddingLeftAddStock;
        this.layoutPaddingRightAddStock = layoutPaddingRightAddStock;
        this.layoutIgnoreUnderDisplayCameras = layoutIgnoreUnderDisplayCameras;
        // The item order string is kept as given. Only null is replaced, by the same five-item
        // default used in fromSource.
        this.layoutItemOrder = layoutItemOrder != null ? layoutItemOrder : "carrier,clock,chip,status,notifications";
        this.layoutCarrierPosition = layoutCarrierPosition != null ? layoutCarrierPosition : "left";
        this.layoutCarrierEnabledLockscreen = layoutCarrierEnabledLockscreen;
        this.layoutCarrierMiddleSide = layoutCarrierMiddleSide != null ? layoutCarrierMiddleSide : "left";
        // fromSource passes the carrier offset without a bound, so this line alone raises it to at
        // least -99.
        this.layoutCarrierVerticalOffsetPx = Math.max(-99, layoutCarrierVerticalOffsetPx);
        this.layoutChipPosition = layoutChipPosition != null ? layoutChipPosition : "left";
        this.layoutChipEnabledUnlocked = layoutChipEnabledUnlocked;
        this.layoutChipMiddleSide = layoutChipMiddleSide != null ? layoutChipMiddleSide : "left";
        this.layoutChipVerticalOffsetPx = Math.max(-99, layoutChipVerticalOffsetPx);
        this.layoutChipHeightSteps = clampIconHeightSteps(layoutChipHeightSteps);
        this.layoutNotifPosition = layoutNotifPosition != null ? layoutNotifPosition : "left";
        this.layoutNotifSortOrder = layoutNotifSortOrder != null ? layoutNotifSortOrder : "automatic";
        this.layoutNotifEnabledAod = layoutNotifEnabledAod;
        this.layoutNotifEnabledLockscreen = layoutNotifEnabledLockscreen;
        this.layoutNotifEnabledUnlocked = layoutNotifEnabledUnlocked;
        this.layoutNotifMiddleSide = layoutNotifMiddleSide != null ? layoutNotifMiddleSide : "left";
        this.layoutNotifVerticalOffsetPx = Math.max(-99, layoutNotifVerticalOffsetPx);
        this.layoutNotifIconHeightSteps = clampIconHeightSteps(layoutNotifIconHeightSteps);
        this.layoutNotifLockIconHeightSteps = clampIconHeightSteps(layoutNotifLockIconHeightSteps);
        this.layoutNotifAodIconHeightSteps = clampIconHeightSteps(layoutNotifAodIconHeightSteps);
        // The container count is clamped to 0..3 again, so counts passed in directly also stay in
        // range.
        this.layoutNotifUnlockedCount = clampIconContainerCount(layoutNotifUnlockedCount);
        // These arrays read the base fields assigned just above, so those assignments must stay
        // first. For example, a null layoutNotifPositions with a null base position gives
        // {"left","left","left"}.
        this.layoutNotifPositions = sanitizeStringArray(layoutNotifPositions, this.layoutNotifPosition, 3);
        this.layoutNotifMiddleSides = sanitizeStringArray(layoutNotifMiddleSides, this.layoutNotifMiddleSide, 3);
        // The int arrays get only the lower bound -99, and a missing entry takes the base vertical
        // offset.
        this.layoutNotifVerticalOffsetsPx = sanitizeIntArray(layoutNotifVerticalOffsetsPx, this.layoutNotifVerticalOffsetPx, 3, -99, 99);
        this.layoutNotifLockCount = clampIconContainerCount(layoutNotifLockCount);
        // Lock and AOD arrays fall back to the unlocked base position, side and offset. There are
        // no separate lock or AOD base fields.
        this.layoutNotifLockPositions = sanitizeStringArray(layoutNotifLockPositions, this.layoutNotifPosition, 3);
        this.layoutNotifLockMiddleSides = sanitizeStringArray(layoutNotifLockMiddleSides, this.layoutNotifMiddleSide, 3);
        this.layoutNotifLockVerticalOffsetsPx = sanitizeIntArray(layoutNotifLockVerticalOffsetsPx, this.layoutNotifVerticalOffsetPx, 3, -99, 99);
        this.layoutNotifAodCount = clampIconContainerCount(layoutNotifAodCount);
        this.layoutNotifAodPositions = sanitizeStringArray(layoutNotifAodPositions, this.layoutNotifPosition, 3);
        this.layoutNotifAodMiddleSides = sanitizeStringArray(layoutNotifAodMiddleSides, this.layoutNotifMiddleSide, 3);
        this.layoutNotifAodVerticalOffsetsPx = sanitizeIntArray(layoutNotifAodVerticalOffsetsPx, this.layoutNotifVerticalOffsetPx, 3, -99, 99);
        this.layoutStatusPosition = layoutStatusPosition != null ? layoutStatusPosition : "right";
        this.layoutStatusEnabledAod = layoutStatusEnabledAod;
        this.layoutStatusEnabledLockscreen = layoutStatusEnabledLockscreen;
        this.layoutStatusEnabledUnlocked = layoutStatusEnabledUnlocked;
        this.layoutStatusMiddleSide = layoutStatusMiddleSide != null ? layoutStatusMiddleSide : "left";
        this.layoutStatusVerticalOffsetPx = Math.max(-99, layoutStatusVerticalOffsetPx);
        this.layoutStatusIconHeightSteps = clampIconHeightSteps(layoutStatusIconHeightSteps);
        this.layoutStatusLockIconHeightSteps = clampIconHeightSteps(layoutStatusLockIconHeightSteps);
        this.layoutStatusAodIconHeightSteps = clampIconHeightSteps(layoutStatusAodIconHeightSteps);
        this.layoutStatusUnlockedCount = clampIconContainerCount(layoutStatusUnlockedCount);
        this.layoutStatusPositions = sanitizeStringArray(layoutStatusPositions, this.layoutStatusPosition, 3);
        this.layoutStatusMiddleSides = sanitizeStringArray(layoutStatusMiddleSides, this.layoutStatusMiddleSide, 3);
        this.layoutStatusVerticalOffsetsPx = sanitizeIntArray(layoutStatusVerticalOffsetsPx, this.layoutStatusVerticalOffsetPx, 3, -99, 99);
        this.layoutStatusLockCount = clampIconContainerCount(layoutStatusLockCount);
        this.layoutStatusLockPositions = sanitizeStringArray(layoutStatusLockPositions, this.layoutStatusPosition, 3);
        this.layoutStatusLockMiddleSides = sanitizeStringArray(layoutStatusLockMiddleSides, this.layoutStatusMiddleSide, 3);
        this.layoutStatusLockVerticalOffsetsPx = sanitizeIntArray(layoutStatusLockVerticalOffsetsPx, this.layoutStatusVerticalOffsetPx, 3, -99, 99);
        this.layoutStatusAodCount = clampIconContainerCount(layoutStatusAodCount);
        this.layoutStatusAodPositions = sanitizeStringArray(layoutStatusAodPositions, this.layoutStatusPosition, 3);
        this.layoutStatusAodMiddleSides = sanitizeStringArray(layoutStatusAodMiddleSides, this.layoutStatusMiddleSide, 3);
        this.layoutStatusAodVerticalOffsetsPx = sanitizeIntArray(layoutStatusAodVerticalOffsetsPx, this.layoutStatusVerticalOffsetPx, 3, -99, 99);
        // Copies each map into a new HashMap before wrapping it as unmodifiable, so later changes
        // to the caller's map do not reach this snapshot.
        this.clockCameraTypeOverrides = clockCameraTypeOverrides != null
                ? Collections.unmodifiableMap(new HashMap<>(clockCameraTypeOverrides))
                : Collections.<String, String>emptyMap();
        this.systemIconBlockedModes = systemIconBlockedModes != null
                ? Collections.unmodifiableMap(new HashMap<>(systemIconBlockedModes))
                : Collections.<String, Integer>emptyMap();
        // The dual-SIM mode is validated again here, so null or an unknown string becomes
        // "separate" even when passed in directly.
        this.systemIconDualSimSignalMode = validSystemIconDualSimSignalMode(systemIconDualSimSignalMode)
                ? systemIconDualSimSignalMode
                : SYSTEM_ICON_DUAL_SIM_SEPARATE;
        this.statusChipsHideAll = statusChipsHideAll;
        this.statusChipsHideMediaUnlocked = statusChipsHideMediaUnlocked;
        this.statusChipsHideNavUnlocked = statusChipsHideNavUnlocked;
        this.statusChipsHideCallUnlocked = statusChipsHideCallUnlocked;
        this.statusChipsHideBattery = statusChipsHideBattery;
        this.appIconBlockedModes = appIconBlockedModes != null
                ? Collections.unmodifiableMap(new HashMap<>(appIconBlockedModes))
                : Collections.<String, Integer>emptyMap();
        // A null or empty map becomes the shared empty map. Otherwise entries whose key fails the
        // package name check are skipped, and the survivors go into a new unmodifiable map.
        if (appIconExceptionRules == null || appIconExceptionRules.isEmpty()) {
            this.appIconExceptionRules = Collections.emptyMap();
        } else {
            HashMap<String, ArrayList<AppIconRules.ExceptionRule>> rules = new HashMap<>();
            for (Map.Entry<String, ArrayList<AppIconRules.ExceptionRule>> entry :
                    appIconExceptionRules.entrySet()) {
                String key = entry.getKey();
                if (!AppIconRules.isValidPackageName(key)) continue;
                rules.put(key, AppIconRules.copyExceptionRules(entry.getValue()));
            }
            this.appIconExceptionRules = Collections.unmodifiableMap(rules);
        }
        // For example, "icons" stays as it is, while "Icons" or null become "dot".
        this.lockedNotificationMode = sanitizeLockedNotificationMode(lockedNotificationMode);
        this.debugVisualizeNotificationContainer = debugVisualizeNotificationContainer;
        this.debugVisualizeStatusContainer = debugVisualizeStatusContainer;
        this.debugVisualizeClockContainer = debugVisualizeClockContainer;
        this.debugVisualizeChipContainer = debugVisualizeChipContainer;
        this.debugVisualizeCameraCutout = debugVisualizeCameraCutout;
        this.debugVisualizeAodStockContainers = debugVisualizeAodStockContainers;
        this.debugExperimentalAodStatusbarRoot = debugExperimentalAodStatusbarRoot;
    }

    /**
     * Builds a snapshot from EmptySettingsSource. Every field takes the fallback written in
     * fromSource and then goes through the constructor's normalization; for example, clockEnabled
     * is false and layoutItemPaddingPx is 11.
     */
    public static SbtSettings defaults() {
        return fromSource(EmptySettingsSource.INSTANCE);
    }

    /**
     * Exact, case-sensitive match against three values, with "dot" as the result for anything
     * else, including null.
     */
    private static String sanitizeLockedNotificationMode(String value) {
        if ("cards".equals(value) || "icons".equals(value) || "dot".equals(value)) return value;
        return "dot";
    }

    /**
     * Exact, case-sensitive match against the seven mode constants. Null never matches, because
     * each check calls equals on the constant.
     */
    public static boolean validSystemIconDualSimSignalMode(String mode) {
        return SYSTEM_ICON_DUAL_SIM_SEPARATE.equals(mode)
                || SYSTEM_ICON_DUAL_SIM_FIRST.equals(mode)
                || SYSTEM_ICON_DUAL_SIM_SECOND.equals(mode)
                || SYSTEM_ICON_DUAL_SIM_STRONGEST.equals(mode)
                || SYSTEM_ICON_DUAL_SIM_WEAKEST.equals(mode)
                || SYSTEM_ICON_DUAL_SIM_DATA.equals(mode)
                || SYSTEM_ICON_DUAL_SIM_PHONE.equals(mode);
    }

    /**
     * For example, "strongest" is returned unchanged, while "Strongest" or null become "separate".
     */
    public static String readSystemIconDualSimSignalMode(String mode) {
        return validSystemIconDualSimSignalMode(mode)
                ? mode
                : SYSTEM_ICON_DUAL_SIM_SEPARATE;
    }

    /**
     * Case-sensitive: only "length" survives, and every other input, null included, returns "off".
     */
    public static String readBatteryBarCurvedGeometryMode(String mode) {
        if (BATTERY_BAR_CURVED_GEOMETRY_LENGTH.equals(mode)) return mode;
        return BATTERY_BAR_CURVED_GEOMETRY_OFF;
    }

    /**
     * Entry point for consumers. A null context gives defaults. Otherwise the provider is
     * preferred when running outside the module package, with local preferences as the fallback.
     */
    public static SbtSettings from(Context context) {
        if (context == null) return defaults();
        // Inside the module package, or when the provider does not resolve, the read goes straight
        // to the local preferences file.
        if (!MODULE_PACKAGE.equals(context.getPackageName()) && hasSettingsProvider(context)) {
            SbtSettings providerSettings = fromProvider(context);
            // A null Bundle from the provider falls through to local preferences instead of
            // returning defaults.
            if (providerSettings != null) return providerSettings;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return fromSource(new SharedPreferencesSource(prefs));
    }

    /**
     * Asks the provider for its whole settings Bundle through the "get_all" method and wraps it in
     * BundleSource. Returns null when the call yields no Bundle.
     */
    private static SbtSettings fromProvider(Context context) {
        Bundle result = context.getContentResolver().call(
                settingsProviderUri(), "get_all", null, null);
        if (result == null) return null;
        return fromSource(new BundleSource(result));
    }

    /**
     * Uses the same source choice as from, but reads only KEY_DEBUG_WRITE_LOGS. The answer is true
     * for a null context, a missing key or any thrown error.
     */
    public static boolean isDebugLogWritingEnabled(Context context) {
        if (context == null) return true;
        try {
            if (!MODULE_PACKAGE.equals(context.getPackageName()) && hasSettingsProvider(context)) {
                Bundle result = context.getContentResolver().call(
                        settingsProviderUri(), "get_all", null, null);
                // Only one key is taken from the full settings Bundle. A Bundle without that key
                // counts as true.
                if (result != null) return result.getBoolean(KEY_DEBUG_WRITE_LOGS, true);
            }
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return prefs.getBoolean(KEY_DEBUG_WRITE_LOGS, true);
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Records that an app's icon was seen, either through the provider's "note_seen_icon_app" call
     * or by updating the locally stored seen session. Invalid package names and a null context
     * return before any work.
     */
    public static void noteSeenIconApp(Context context, String packageName, long nowMs) {
        if (context == null || !AppIconRules.isValidPackageName(packageName)) return;
        // A non-positive nowMs is replaced by the current wall-clock time; for example, 0 becomes
        // System.currentTimeMillis().
        long timestamp = nowMs > 0L ? nowMs : System.currentTimeMillis();
        int timezoneOffsetMinutes = AppIconRules.currentTimezoneOffsetMinutes();
        try {
            if (!MODULE_PACKAGE.equals(context.getPackageName()) && hasSettingsProvider(context)) {
                Bundle extras = new Bundle();
                extras.putString("package", packageName);
                // The provider receives the same timestamp as both first-seen and last-seen, along
                // with the current timezone offset in minutes.
                extras.putLong("first_seen_ms", timestamp);
                extras.putLong("last_seen_ms", timestamp);
                extras.putInt("last_seen_timezone_offset_minutes", timezoneOffsetMinutes);
                context.getContentResolver().call(
                        settingsProviderUri(), "note_seen_icon_app", null, extras);
                return;
            }
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Load, update, save: the map is written back only when AppIconRules.noteSeen returns
            // true, so an unchanged session causes no write.
            Map<String, AppIconRules.SeenApp> seen = AppIconRules.loadSeenSession(prefs);
            if (AppIconRules.noteSeen(
                    seen, packageName, timestamp, timezoneOffsetMinutes)) {
                AppIconRules.saveSeenSession(prefs, seen);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Replaces the set of currently active icon apps, through the provider's
     * "set_active_icon_apps" call or AppIconRules.saveActiveSession on local preferences. Errors
     * are swallowed.
     */
    public static void setActiveIconApps(Context context, Set<String> packages) {
        if (context == null) return;
        // Invalid names are filtered out first. A null set, or one with only invalid names, sends
        // or saves an empty set.
        HashSet<String> next = new HashSet<>();
        if (packages != null) {
            for (String pkg : packages) {
                if (AppIconRules.isValidPackageName(pkg)) next.add(pkg);
            }
        }
        try {
            if (!MODULE_PACKAGE.equals(context.getPackageName()) && hasSettingsProvider(context)) {
                Bundle extras = new Bundle();
                // The set travels as an ArrayList under "value", since Bundle offers
                // putStringArrayList but no string-set put. BundleSource reads string sets back
                // the same way.
                extras.putStringArrayList("value", new ArrayList<String>(next));
                context.getContentResolver().call(
                        settingsProviderUri(), "set_active_icon_apps", null, extras);
                return;
            }
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            AppIconRules.saveActiveSession(prefs, next);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reports camera info only from outside the module package, and only when the provider
     * resolves; there is no local-preferences path. Null ids and types are sent as empty strings,
     * and failures are swallowed.
     */
    public static void setClockCameraDebugState(
            Context context,
            String cameraId,
            String autoType,
            String effectiveType) {
        if (context == null || MODULE_PACKAGE.equals(context.getPackageName()) || !hasSettingsProvider(context)) {
            return;
        }
        try {
            Bundle extras = new Bundle();
            extras.putString(KEY_DEBUG_CURRENT_CAMERA_ID, cameraId == null ? "" : cameraId);
            extras.putString(KEY_DEBUG_CURRENT_CAMERA_AUTO_TYPE, autoType == null ? "" : autoType);
            extras.putString(KEY_DEBUG_CURRENT_CAMERA_EFFECTIVE_TYPE, effectiveType == null ? "" : effectiveType);
            context.getContentResolver().call(
                    settingsProviderUri(), "set_clock_camera_debug_state", null, extras);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Resolves the provider by its authority through PackageManager with no extra flags. It runs
     * before each provider use, so each such call includes a package manager lookup.
     */
    private static boolean hasSettingsProvider(Context context) {
        if (context == null) return false;
        return context.getPackageManager().resolveContentProvider(
                "se.alvolix.statusbartweak.settings", 0) != null;
    }

    /**
     * Builds a snapshot from any SettingsSource. Every argument below must line up with the
     * constructor's parameter order.
     */
    static SbtSettings fromSource(SettingsSource prefs) {
        // A null source is treated like EmptySettingsSource, so the result equals defaults().
        if (prefs == null) prefs = EmptySettingsSource.INSTANCE;
        // Read into a local before the constructor call and passed through unchanged as the
        // systemIconBlockedModes argument.
        Map<String, Integer> systemIconBlockedModes = readSystemIconBlockedModes(prefs);
        // Each argument reads one key with its built-in default, and many apply clampAtLeast
        // first. Lower bounds differ by setting: unlocked icons per row at least 3, the icon and
        // card per-row limits at least 1, icon rows at least 1 but card rows at least 0. The
        // per-slot arrays and counts come from readStringArray, readIntArray and
        // readIconContainerCount.
        return new SbtSettings(
                prefs.getBoolean(KEY_ICONS_AOD_CUTOUT_LIMIT, true),
                prefs.getBoolean(KEY_ICONS_LOCK_CUTOUT_LIMIT, true),
                clampAtLeast(prefs.getInt(KEY_UNLOCKED_MAX_ICONS_PER_ROW, 3), 3),
                clampAtLeast(prefs.getInt(KEY_ICONS_AOD_MAX_ICONS_PER_ROW, 8), 1),
                clampAtLeast(prefs.getInt(KEY_ICONS_AOD_MAX_ROWS, 1), 1),
                prefs.getBoolean(KEY_ICONS_AOD_EVEN_DISTRIBUTION, false),
                clampAtLeast(prefs.getInt(KEY_ICONS_LOCK_MAX_ICONS_PER_ROW, 8), 1),
                clampAtLeast(prefs.getInt(KEY_ICONS_LOCK_MAX_ROWS, 1), 1),
                prefs.getBoolean(KEY_ICONS_LOCK_EVEN_DISTRIBUTION, false),
                clampAtLeast(prefs.getInt(KEY_CARDS_AOD_MAX_ICONS_PER_ROW, 5), 1),
                clampAtLeast(prefs.getInt(KEY_CARDS_AOD_MAX_ROWS, 1), 0),
                prefs.getBoolean(KEY_CARDS_AOD_EVEN_DISTRIBUTION, true),
                prefs.getBoolean(KEY_CARDS_AOD_LIMIT_TO_WIDTH, true),
                clampAtLeast(prefs.getInt(KEY_CARDS_AOD_ICON_HEIGHT_STEPS, 65), 10),
                clampAtLeast(prefs.getInt(KEY_CARDS_LOCK_MAX_ICONS_PER_ROW, 5), 1),
                clampAtLeast(prefs.getInt(KEY_CARDS_LOCK_MAX_ROWS, 1), 0),
                prefs.getBoolean(KEY_CARDS_LOCK_EVEN_DISTRIBUTION, true),
                prefs.getBoolean(KEY_CARDS_LOCK_LIMIT_TO_WIDTH, true),
                clampAtLeast(prefs.getInt(KEY_CARDS_LOCK_ICON_HEIGHT_STEPS, 59), 10),
                prefs.getBoolean(KEY_AOD_KEEP_VISIBLE_DURING_CALL, false),
                prefs.getBoolean(KEY_BATTERY_LOCKSCREEN_UNPLUGGED_PERCENT, true),
                prefs.getBoolean(KEY_BATTERY_AOD_UNPLUGGED_PERCENT, true),
                prefs.getBoolean(KEY_BATTERY_BAR_ENABLED, true),
                prefs.getString(KEY_BATTERY_BAR_POSITION, "top"),
                prefs.getString(KEY_BATTERY_BAR_ALIGNMENT, "ltr"),
                clampAtLeast(prefs.getInt(KEY_BATTERY_BAR_THICKNESS_DP, 2), 1),
                clampAtLeast(prefs.getInt(KEY_BATTERY_BAR_EDGE_OFFSET_DP, 0), 0),
                prefs.getString(KEY_BATTERY_BAR_CURVED_GEOMETRY_MODE,
                        BATTERY_BAR_CURVED_GEOMETRY_OFF),
                readBatteryBarScenarioSet(prefs),
                readBatteryBarScenarioMap(prefs),
                readBatteryBarScenarioEnabledMap(prefs),
                clampAtLeast(prefs.getInt(KEY_BATTERY_BAR_MIN_LEVEL, 0), 0),
                clampAtLeast(prefs.getInt(KEY_BATTERY_BAR_MAX_LEVEL, 100), 1),
                prefs.getString(KEY_BATTERY_BAR_DEFAULT_DISCHARGE_COLOR, ""),
                prefs.getString(KEY_BATTERY_BAR_DEFAULT_CHARGE_COLOR, ""),
                BatteryBarStyle.decodeThresholds(
                        prefs.getStringSet(KEY_BATTERY_BAR_THRESHOLDS)),
                prefs.getBoolean(KEY_CLOCK_ENABLED, false),
                prefs.getBoolean(KEY_CLOCK_ENABLED_LOCKSCREEN, false),
                prefs.getBoolean(KEY_CLOCK_ENABLED_UNLOCKED, false),
                prefs.getString(KEY_CLOCK_POSITION, "middle"),
                prefs.getInt(KEY_CLOCK_HORIZONTAL_OFFSET_PX, 0),
                prefs.getString(KEY_CLOCK_MIDDLE_CUTOUT_SIDE, "left"),
                prefs.getBoolean(KEY_CLOCK_MIDDLE_AUTO_NEAREST_SIDE, true),
                clampAtLeast(prefs.getInt(KEY_CLOCK_MIDDLE_CUTOUT_GAP_PX, 0), -5),
                clampAtLeast(prefs.getInt(KEY_CLOCK_VERTICAL_OFFSET_PX, 0), -99),
                clampIconHeightSteps(prefs.getInt(KEY_CLOCK_TEXT_SIZE_STEPS, 44)),
                clampIconHeightSteps(prefs.getInt(KEY_CLOCK_LOCK_TEXT_SIZE_STEPS, 44)),
                prefs.getString(KEY_CLOCK_LOCK_POSITION, "middle"),
                prefs.getBoolean(KEY_CLOCK_LOCK_MIDDLE_AUTO_NEAREST_SIDE, true),
                prefs.getString(KEY_CLOCK_LOCK_MIDDLE_SIDE, "left"),
                clampAtLeast(prefs.getInt(KEY_CLOCK_LOCK_VERTICAL_OFFSET_PX, 0), -99),
                prefs.getBoolean(KEY_CLOCK_SHOW_SECONDS, false),
                prefs.getBoolean(KEY_CLOCK_SHOW_DATE_PREFIX, false),
                prefs.getBoolean(KEY_CLOCK_CUSTOM_FORMAT_ENABLED, false),
                prefs.getString(KEY_CLOCK_CUSTOM_FORMAT, ""),
                prefs.getBoolean(KEY_CLOCK_OUTLINE_ENABLED, false),
                prefs.getInt(KEY_CLOCK_OUTLINE_THICKNESS_DP, 1),
                prefs.getString(KEY_CLOCK_OUTLINE_COLOR, "#000 ; #FFF"),
                prefs.getBoolean(KEY_DRAWER_CLOCK_CUSTOM_FORMAT_ENABLED, false),
                prefs.getString(KEY_DRAWER_CLOCK_CUSTOM_FORMAT, ""),
                prefs.getBoolean(KEY_DRAWER_DATE_CUSTOM_FORMAT_ENABLED, false),
                prefs.getString(KEY_DRAWER_DATE_CUSTOM_FORMAT, ""),
                prefs.getBoolean(KEY_CLOCK_IGNORE_UNDER_DISPLAY_CAMERAS, true),
                prefs.getInt(KEY_LAYOUT_PADDING_CUTOUT_PX, 0),
                prefs.getInt(KEY_LAYOUT_PADDING_LEFT_PX, 0),
                prefs.getInt(KEY_LAYOUT_PADDING_RIGHT_PX, 0),
                clampAtLeast(prefs.getInt(KEY_LAYOUT_ITEM_PADDING_PX, 11), 0),
                prefs.getBoolean(KEY_LAYOUT_PADDING_LEFT_ADD_STOCK, true),
                prefs.getBoolean(KEY_LAYOUT_PADDING_RIGHT_ADD_STOCK, true),
                prefs.getBoolean(KEY_LAYOUT_IGNORE_UNDER_DISPLAY_CAMERAS, true),
                prefs.getString(KEY_LAYOUT_ITEM_ORDER, "carrier,clock,chip,status,notifications"),
                prefs.getString(KEY_LAYOUT_CARRIER_POSITION, "left"),
                prefs.getBoolean(KEY_LAYOUT_CARRIER_ENABLED_LOCKSCREEN, true),
                prefs.getString(KEY_LAYOUT_CARRIER_MIDDLE_SIDE, "left"),
                prefs.getInt(KEY_LAYOUT_CARRIER_VERTICAL_OFFSET_PX, 0),
                prefs.getString(KEY_LAYOUT_CHIP_POSITION, "left"),
                prefs.getBoolean(KEY_LAYOUT_CHIP_ENABLED_UNLOCKED, true),
                prefs.getString(KEY_LAYOUT_CHIP_MIDDLE_SIDE, "left"),
                clampAtLeast(prefs.getInt(KEY_LAYOUT_CHIP_VERTICAL_OFFSET_PX, 0), -99),
                clampIconHeightSteps(prefs.getInt(KEY_LAYOUT_CHIP_HEIGHT_STEPS, 52)),
                prefs.getString(KEY_LAYOUT_NOTIF_POSITION, "left"),
                prefs.getString(KEY_LAYOUT_NOTIF_SORT_ORDER, "automatic"),
                prefs.getBoolean(KEY_LAYOUT_NOTIF_ENABLED_AOD, true),
                prefs.getBoolean(KEY_LAYOUT_NOTIF_ENABLED_LOCKSCREEN, true),
                prefs.getBoolean(KEY_LAYOUT_NOTIF_ENABLED_UNLOCKED, true),
                prefs.getString(KEY_LAYOUT_NOTIF_MIDDLE_SIDE, "left"),
                clampAtLeast(prefs.getInt(KEY_LAYOUT_NOTIF_VERTICAL_OFFSET_PX, 0), -99),
                clampAtLeast(prefs.getInt(KEY_LAYOUT_NOTIF_ICON_HEIGHT_STEPS, 46), 10),
                clampAtLeast(prefs.getInt(layoutLockNotifIconHeightKey(), 46), 10),
                clampAtLeast(prefs.getInt(layoutAodNotifIconHeightKey(), 46), 10),
                readIconContainerCount(prefs, KEY_LAYOUT_NOTIF_UNLOCKED_COUNT, 1),
                readStringArray(prefs, SbtSettings::layoutNotifPositionKey, "left"),
                readStringArray(prefs, SbtSettings::layoutNotifMiddleSideKey, "left"),
                readIntArray(prefs, SbtSettings::layoutNotifVerticalOffsetKey, 0),
                readIconContainerCount(prefs, KEY_LAYOUT_NOTIF_LOCK_COUNT, 1),
                readStringArray(prefs, SbtSettings::layoutLockNotifPositionKey, "left"),
                readStringArray(prefs, SbtSettings::layoutLockNotifMiddleSideKey, "left"),
                readIntArray(prefs, SbtSettings::layoutLockNotifVerticalOffsetKey, 0),
                readIconContainerCount(prefs, KEY_LAYOUT_NOTIF_AOD_COUNT, 1),
                readStringArray(prefs, SbtSettings::layoutAodNotifPositionKey, "left"),
                readStringArray(prefs, SbtSettings::layoutAodNotifMiddleSideKey, "left"),
                readIntArray(prefs, SbtSettings::layoutAodNotifVerticalOffsetKey, 0),
                prefs.getString(KEY_LAYOUT_STATUS_POSITION, "right"),
                prefs.getBoolean(KEY_LAYOUT_STATUS_ENABLED_AOD, true),
                prefs.getBoolean(KEY_LAYOUT_STATUS_ENABLED_LOCKSCREEN, true),
                prefs.getBoolean(KEY_LAYOUT_STATUS_ENABLED_UNLOCKED, true),
                prefs.getString(KEY_LAYOUT_STATUS_MIDDLE_SIDE, "left"),
                clampAtLeast(prefs.getInt(KEY_LAYOUT_STATUS_VERTICAL_OFFSET_PX, 0), -99),
                clampAtLeast(prefs.getInt(KEY_LAYOUT_STATUS_ICON_HEIGHT_STEPS, 38), 10),
                clampAtLeast(prefs.getInt(layoutLockStatusIconHeightKey(), 38), 10),
                clampAtLeast(prefs.getInt(layoutAodStatusIconHeightKey(), 38), 10),
                readIconContainerCount(prefs, KEY_LAYOUT_STATUS_UNLOCKED_COUNT, 1),
                readStringArray(prefs, SbtSettings::layoutStatusPositionKey, "right"),
                readStringArray(prefs, SbtSettings::layoutStatusMiddleSideKey, "left"),
                readIntArray(prefs, SbtSettings::layoutStatusVerticalOffsetKey, 0),
                readIconContainerCount(prefs, KEY_LAYOUT_STATUS_LOCK_COUNT, 1),
                readStringArray(prefs, SbtSettings::layoutLockStatusPositionKey, "right"),
                readStringArray(prefs, SbtSettings::layoutLockStatusMiddleSideKey, "left"),
                readIntArray(prefs, SbtSettings::layoutLockStatusVerticalOffsetKey, 0),
                readIconContainerCount(prefs, KEY_LAYOUT_STATUS_AOD_COUNT, 1),
                readStringArray(prefs, SbtSettings::layoutAodStatusPositionKey, "right"),
                readStringArray(prefs, SbtSettings::layoutAodStatusMiddleSideKey, "left"),
                readIntArray(prefs, SbtSettings::layoutAodStatusVerticalOffsetKey, 0),
                ClockCameraTypeSupport.parseOverrides(
                        prefs.getStringSet(KEY_CLOCK_CAMERA_TYPE_OVERRIDES)),
                systemIconBlockedModes,
                readSystemIconDualSimSignalMode(prefs.getString(
                        KEY_SYSTEM_ICON_DUAL_SIM_SIGNAL_MODE,
                        SYSTEM_ICON_DUAL_SIM_SEPARATE)),
                prefs.getBoolean(KEY_STATUS_CHIPS_HIDE_ALL, false),
                prefs.getBoolean(KEY_STATUS_CHIPS_HIDE_MEDIA_UNLOCKED, false),
                prefs.getBoolean(KEY_STATUS_CHIPS_HIDE_NAV_UNLOCKED, false),
                prefs.getBoolean(KEY_STATUS_CHIPS_HIDE_CALL, false),
                prefs.getBoolean(KEY_STATUS_CHIPS_HIDE_BATTERY, false),
                AppIconRules.parseBlockedModes(readStringSet(prefs, KEY_APP_ICON_BLOCKED_MODES)),
                AppIconRules.parseExceptionRules(readStringSet(prefs, KEY_APP_ICON_EXCEPTION_RULES)),
                prefs.getString(KEY_LOCKED_NOTIFICATION_MODE, "dot"),
                prefs.getBoolean(KEY_DEBUG_VISUALIZE_NOTIFICATION_CONTAINER, false),
                prefs.getBoolean(KEY_DEBUG_VISUALIZE_STATUS_CONTAINER, false),
                prefs.getBoolean(KEY_DEBUG_VISUALIZE_CLOCK_CONTAINER, false),
                prefs.getBoolean(KEY_DEBUG_VISUALIZE_CHIP_CONTAINER, false),
                prefs.getBoolean(KEY_DEBUG_VISUALIZE_CAMERA_CUTOUT, false),
                prefs.getBoolean(KEY_DEBUG_VISUALIZE_AOD_STOCK_CONTAINERS, false),
                prefs.getBoolean(KEY_DEBUG_EXPERIMENTAL_AOD_STATUSBAR_ROOT, false));
    }

    /**
     * Range 0..3; for example, 5 gives 3 and -1 gives 0. Three is also the fixed length of every
     * per-slot array.
     */
    public static int clampIconContainerCount(int value) {
        return Math.max(0, Math.min(3, value));
    }

    /**
     * Range 10..100; for example, 7 gives 10 and 250 gives 100.
     */
    public static int clampIconHeightSteps(int value) {
        return Math.max(10, Math.min(100, value));
    }

    /**
     * Clamps both stored and fallback values. For example, a stored 7 yields 3, and an absent key
     * yields the fallback 1.
     */
    private static int readIconContainerCount(SettingsSource prefs, String key, int fallback) {
        return clampIconContainerCount(prefs.getInt(key, fallback));
    }

    /**
     * Maps a slot index to its preference key. fromSource supplies the layout*Key helpers as
     * method references.
     */
    public interface IndexedKey {
        String key(int index);
    }

    // A slot without its own key inherits the value of the slot before it.
    private static String[] readStringArray(SettingsSource prefs, IndexedKey keyFor, String fallback) {
        // Always three slots. With fallback "left", no base key, a "_2" key holding "right" and no
        // "_3" key, the result is {"left","right","right"}.
        String[] values = new String[3];
        String current = fallback;
        for (int i = 0; i < values.length; i++) {
            if (prefs.contains(keyFor.key(i))) current = prefs.getString(keyFor.key(i), current);
            values[i] = current;
        }
        return values;
    }

    /**
     * Carries values forward like readStringArray. For example, with fallback 0 and only the "_3"
     * key holding 12, the result is {0,0,12}.
     */
    private static int[] readIntArray(SettingsSource prefs, IndexedKey keyFor, int fallback) {
        int[] values = new int[3];
        int current = fallback;
        for (int i = 0; i < values.length; i++) {
            if (prefs.contains(keyFor.key(i))) current = prefs.getInt(keyFor.key(i), current);
            values[i] = current;
        }
        return values;
    }

    /**
     * Returns exactly size entries, with null or missing entries replaced by the fallback. For
     * example, {"middle", null} with fallback "left" and size 3 gives {"middle","left","left"}. A
     * negative size gives an empty array.
     */
    private static String[] sanitizeStringArray(String[] value, String fallback, int size) {
        int safeSize = Math.max(0, size);
        String[] result = new String[safeSize];
        for (int i = 0; i < result.length; i++) {
            String item = value != null && i < value.length ? value[i] : null;
            result[i] = item != null ? item : fallback;
        }
        return result;
    }

    /**
     * Each entry is raised to at least min. For example, {-150, 20} with fallback 0 and min -99
     * gives {-99, 20, 0}.
     */
    private static int[] sanitizeIntArray(int[] value, int fallback, int size, int min, int max) {
        int safeSize = Math.max(0, size);
        int[] result = new int[safeSize];
        for (int i = 0; i < result.length; i++) {
            int item = value != null && i < value.length ? value[i] : fallback;
            result[i] = clampAtLeast(item, min);
        }
        return result;
    }

    /**
     * Copies the set into a new HashSet, so callers may change it without touching the source's
     * set. Null or empty gives the shared empty set.
     */
    private static Set<String> readStringSet(SettingsSource prefs, String key) {
        if (prefs == null) return Collections.emptySet();
        Set<String> value = prefs.getStringSet(key);
        if (value == null || value.isEmpty()) return Collections.emptySet();
        return new HashSet<>(value);
    }

    /**
     * Adds a scenario id only when its override-enabled key is true. Absent keys count as false,
     * so the result lists just the enabled scenarios.
     */
    private static Set<String> readBatteryBarScenarioSet(SettingsSource prefs) {
        if (prefs == null) return Collections.emptySet();
        HashSet<String> result = new HashSet<>();
        for (BatteryBarGeometry.Scenario scenario : BatteryBarGeometry.Scenario.values()) {
            if (prefs.getBoolean(batteryBarGeometryOverrideEnabledKey(scenario.id), false)) {
                result.add(scenario.id);
            }
        }
        return result;
    }

    /**
     * Keeps a scenario's geometry string only when it is non-null and non-empty. Unset scenarios
     * simply have no entry.
     */
    private static Map<String, String> readBatteryBarScenarioMap(SettingsSource prefs) {
        if (prefs == null) return Collections.emptyMap();
        HashMap<String, String> result = new HashMap<>();
        for (BatteryBarGeometry.Scenario scenario : BatteryBarGeometry.Scenario.values()) {
            String value = prefs.getString(batteryBarGeometryKey(scenario.id), null);
            if (value != null && !value.isEmpty()) result.put(scenario.id, value);
        }
        return result;
    }

    /**
     * Checks contains first, so only scenarios with a stored key get an entry, whether true or
     * false.
     */
    private static Map<String, Boolean> readBatteryBarScenarioEnabledMap(SettingsSource prefs) {
        if (prefs == null) return Collections.emptyMap();
        HashMap<String, Boolean> result = new HashMap<>();
        for (BatteryBarGeometry.Scenario scenario : BatteryBarGeometry.Scenario.values()) {
            String key = batteryBarScenarioEnabledKey(scenario.id);
            if (prefs.contains(key)) {
                result.put(scenario.id, prefs.getBoolean(key, true));
            }
        }
        return result;
    }

    /**
     * Returns the shared empty set when nothing valid is left, otherwise an unmodifiable wrapper
     * around a fresh HashSet. Null ids fail isBatteryBarScenarioId and are dropped.
     */
    private static java.util.Set<String> sanitizeBatteryBarScenarioSet(Set<String> value) {
        if (value == null || value.isEmpty()) return Collections.emptySet();
        HashSet<String> result = new HashSet<>();
        for (String id : value) {
            if (isBatteryBarScenarioId(id)) result.add(id);
        }
        if (result.isEmpty()) return Collections.emptySet();
        return Collections.unmodifiableSet(result);
    }

    /**
     * An entry needs a known scenario id and a non-empty geometry string. For example, a known id
     * mapped to "" is dropped.
     */
    private static java.util.Map<String, String> sanitizeBatteryBarScenarioMap(
            java.util.Map<String, String> value) {
        if (value == null || value.isEmpty()) return Collections.emptyMap();
        HashMap<String, String> result = new HashMap<>();
        for (java.util.Map.Entry<String, String> entry : value.entrySet()) {
            String id = entry.getKey();
            String geometry = entry.getValue();
            if (isBatteryBarScenarioId(id) && geometry != null && !geometry.isEmpty()) {
                result.put(id, geometry);
            }
        }
        if (result.isEmpty()) return Collections.emptyMap();
        return Collections.unmodifiableMap(result);
    }

    /**
     * Null values and unknown ids are dropped, while false values are kept, since they record an
     * explicit choice.
     */
    private static java.util.Map<String, Boolean> sanitizeBatteryBarScenarioEnabledMap(
            java.util.Map<String, Boolean> value) {
        if (value == null || value.isEmpty()) return Collections.emptyMap();
        HashMap<String, Boolean> result = new HashMap<>();
        for (java.util.Map.Entry<String, Boolean> entry : value.entrySet()) {
            String id = entry.getKey();
            Boolean enabled = entry.getValue();
            if (isBatteryBarScenarioId(id) && enabled != null) {
                result.put(id, enabled);
            }
        }
        if (result.isEmpty()) return Collections.emptyMap();
        return Collections.unmodifiableMap(result);
    }

    /**
     * Linear, case-sensitive scan over every Scenario value. Null returns false before the scan.
     */
    private static boolean isBatteryBarScenarioId(String id) {
        if (id == null) return false;
        BatteryBarGeometry.Scenario[] scenarios = BatteryBarGeometry.Scenario.values();
        for (BatteryBarGeometry.Scenario scenario : scenarios) {
            if (scenario.id.equals(id)) return true;
        }
        return false;
    }

    /**
     * An empty parse collapses to Collections.emptyMap(). A non-empty map is returned exactly as
     * SystemIconRules produced it, and the constructor copies it.
     */
    private static Map<String, Integer> readSystemIconBlockedModes(SettingsSource prefs) {
        if (prefs == null) return Collections.emptyMap();
        Set<String> encoded = readStringSet(prefs, KEY_SYSTEM_ICON_BLOCKED_MODES);
        Map<String, Integer> parsed = SystemIconRules.parseBlockedModes(encoded);
        if (parsed.isEmpty()) return Collections.emptyMap();
        return parsed;
    }

    /**
     * Publishes a change in two ways. It notifies content observers registered on the provider's
     * "/settings" URI, and it broadcasts ACTION_SETTINGS_CHANGED to the SystemUI package only. It
     * writes no settings itself.
     */
    public static void ensureReadable(Context context) {
        if (context == null) return;
        context.getContentResolver().notifyChange(settingsNotifyUri(), null);
        Intent intent = new Intent(ACTION_SETTINGS_CHANGED);
        intent.setPackage(PACKAGE_SYSTEMUI);
        context.sendBroadcast(intent);
    }

    /**
     * Parsed again on each call. Used as the target URI for every provider method call in this
     * class.
     */
    private static Uri settingsProviderUri() {
        return Uri.parse(SETTINGS_PROVIDER_BASE_URI);
    }

    /**
     * Separate from the call URI: only change notifications use this "/settings" path.
     */
    private static Uri settingsNotifyUri() {
        return Uri.parse(SETTINGS_PROVIDER_BASE_URI + "/settings");
    }

    /**
     * Lower bound only. For example, clampAtLeast(-120, -99) gives -99, while clampAtLeast(500,
     * -99) stays 500.
     */
    private static int clampAtLeast(int value, int min) {
        return value < min ? min : value;
    }

    /**
     * Common read interface over preferences, provider Bundles and the empty source. getStringSet
     * takes no default, and all three implementations here return an empty set instead of null.
     */
    interface SettingsSource {
        boolean getBoolean(String key, boolean defaultValue);
        int getInt(String key, int defaultValue);
        String getString(String key, String defaultValue);
        Set<String> getStringSet(String key);
        boolean contains(String key);
    }

    /**
     * Single-instance source that stores nothing. Every getter returns the default it is given,
     * which is how defaults() is built.
     */
    private enum EmptySettingsSource implements SettingsSource {
        INSTANCE;

        @Override
        public boolean getBoolean(String key, boolean defaultValue) {
            return defaultValue;
        }

        @Override
        public int getInt(String key, int defaultValue) {
            return defaultValue;
        }

        @Override
        public String getString(String key, String defaultValue) {
            return defaultValue;
        }

        @Override
        public Set<String> getStringSet(String key) {
            // Returns an immutable empty set, so any caller that modifies a returned set must copy
            // it first, as readStringSet does.
            return Collections.emptySet();
        }

        @Override
        public boolean contains(String key) {
            // Because contains is always false, readStringArray and readIntArray fill all three
            // slots with their fallbacks, and readBatteryBarScenarioEnabledMap stays empty.
            return false;
        }
    }

    /**
     * Adapter that forwards each read to the wrapped SharedPreferences with the same key and
     * default.
     */
    private static final class SharedPreferencesSource implements SettingsSource {
        private final SharedPreferences prefs;

        SharedPreferencesSource(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        @Override
        public boolean getBoolean(String key, boolean defaultValue) {
            return prefs.getBoolean(key, defaultValue);
        }

        @Override
        public int getInt(String key, int defaultValue) {
            return prefs.getInt(key, defaultValue);
        }

        @Override
        public String getString(String key, String defaultValue) {
            return prefs.getString(key, defaultValue);
        }

        @Override
        public Set<String> getStringSet(String key) {
            // Asks with an empty default and still guards against null, so callers always get a
            // non-null set. The set belongs to SharedPreferences, and readStringSet copies it
            // before use.
            Set<String> value = prefs.getStringSet(key, Collections.<String>emptySet());
            return value != null ? value : Collections.<String>emptySet();
        }

        @Override
        public boolean contains(String key) {
            return prefs.contains(key);
        }
    }

    /**
     * Reads the Bundle returned by the provider's "get_all" call. The typed getters return the
     * given default when a key is missing or holds another type.
     */
    private static final class BundleSource implements SettingsSource {
        private final Bundle bundle;

        BundleSource(Bundle bundle) {
            this.bundle = bundle;
        }

        @Override
        public boolean getBoolean(String key, boolean defaultValue) {
            return bundle.getBoolean(key, defaultValue);
        }

        @Override
        public int getInt(String key, int defaultValue) {
            return bundle.getInt(key, defaultValue);
        }

        @Override
        public String getString(String key, String defaultValue) {
            return bundle.getString(key, defaultValue);
        }

        @Override
        public Set<String> getStringSet(String key) {
            // String sets arrive as ArrayList<String>. Duplicates collapse in the HashSet, and a
            // missing or empty list becomes the shared empty set.
            ArrayList<String> value = bundle.getStringArrayList(key);
            if (value == null || value.isEmpty()) return Collections.emptySet();
            return new HashSet<>(value);
        }

        @Override
        public boolean contains(String key) {
            // containsKey is true even for a key mapped to null. readStringArray then calls
            // getString, which returns the carried value as the default.
            return bundle.containsKey(key);
        }
    }
}
