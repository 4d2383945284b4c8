/*
 * Holds the fallback values and allowed bounds for the status bar tweak's settings as compile-time
 * constants, grouped by area: debug switches, item order and positions, padding and offsets, icon
 * and card row limits, icon heights, clock, drawer formats and the battery bar. Numeric settings
 * often come with a _MIN/_MAX pair, and wherever both a pair and a _DEFAULT exist, the default
 * lies inside that range. Each field is a static final primitive or String set from a literal, so
 * Java copies the value into every class that reads it. A change here takes effect in those
 * classes only after they are recompiled.
 */
package se.alvolix.statusbartweak.shell.settings;

public final class SbtDefaults {
    /**
     * The private constructor stops anyone from creating an instance, so the class is reached only
     * through its static fields.
     */
    private SbtDefaults() {
    }

    /**
     * Log writing starts on, while every visual-debug overlay below and the experimental AOD root
     * start off.
     */
    public static final boolean DEBUG_WRITE_LOGS_DEFAULT = true;
    public static final boolean ICONS_LOCK_CUTOUT_LIMIT_DEFAULT = true;
    public static final boolean ICONS_AOD_CUTOUT_LIMIT_DEFAULT = true;
    public static final boolean DEBUG_VISUALIZE_AOD_STOCK_CONTAINERS_DEFAULT = false;
    public static final boolean DEBUG_VISUALIZE_STATUS_CONTAINER_DEFAULT = false;
    public static final boolean DEBUG_VISUALIZE_NOTIFICATION_CONTAINER_DEFAULT = false;
    public static final boolean DEBUG_VISUALIZE_CLOCK_CONTAINER_DEFAULT = false;
    public static final boolean DEBUG_VISUALIZE_CHIP_CONTAINER_DEFAULT = false;
    public static final boolean DEBUG_VISUALIZE_CAMERA_CUTOUT_DEFAULT = false;
    public static final boolean DEBUG_EXPERIMENTAL_AOD_STATUSBAR_ROOT_DEFAULT = false;
    /**
     * A comma-separated list of five item names with no spaces. The same five areas, carrier,
     * clock, chip, status and notifications, each get a position default further down.
     */
    public static final String LAYOUT_ITEM_ORDER_DEFAULT = "carrier,clock,chip,status,notifications";
    public static final String SYSTEM_ICON_DUAL_SIM_SIGNAL_MODE_DEFAULT = "separate";
    public static final int LAYOUT_PADDING_CUTOUT_PX_DEFAULT = 0;
    /**
     * The default of 11 px sits well inside the 0..999 range set by the next two constants.
     */
    public static final int LAYOUT_ITEM_PADDING_PX_DEFAULT = 11;
    public static final int LAYOUT_ITEM_PADDING_PX_MIN = 0;
    public static final int LAYOUT_ITEM_PADDING_PX_MAX = 999;
    public static final boolean LAYOUT_PADDING_LEFT_ADD_STOCK_DEFAULT = true;
    public static final int LAYOUT_PADDING_LEFT_PX_DEFAULT = 0;
    public static final boolean LAYOUT_PADDING_RIGHT_ADD_STOCK_DEFAULT = true;
    public static final int LAYOUT_PADDING_RIGHT_PX_DEFAULT = 0;
    public static final boolean LAYOUT_IGNORE_UNDER_DISPLAY_CAMERAS_DEFAULT = true;
    public static final String LAYOUT_CHIP_POSITION_DEFAULT = "left";
    public static final String LAYOUT_CHIP_MIDDLE_SIDE_DEFAULT = "left";
    public static final boolean LAYOUT_CHIP_ENABLED_UNLOCKED_DEFAULT = true;
    public static final String LAYOUT_CARRIER_POSITION_DEFAULT = "left";
    public static final boolean LAYOUT_CARRIER_ENABLED_LOCKSCREEN_DEFAULT = true;
    public static final String LAYOUT_CARRIER_MIDDLE_SIDE_DEFAULT = "left";
    public static final boolean LAYOUT_NOTIF_ENABLED_LOCKSCREEN_DEFAULT = true;
    public static final boolean LAYOUT_NOTIF_ENABLED_UNLOCKED_DEFAULT = true;
    public static final boolean LAYOUT_NOTIF_ENABLED_AOD_DEFAULT = true;
    public static final String LAYOUT_NOTIF_POSITION_DEFAULT = "left";
    public static final String LAYOUT_NOTIF_MIDDLE_SIDE_DEFAULT = "left";
    public static final String LAYOUT_NOTIF_SORT_ORDER_DEFAULT = "automatic";
    public static final boolean LAYOUT_STATUS_ENABLED_LOCKSCREEN_DEFAULT = true;
    public static final boolean LAYOUT_STATUS_ENABLED_UNLOCKED_DEFAULT = true;
    public static final boolean LAYOUT_STATUS_ENABLED_AOD_DEFAULT = true;
    /**
     * Status is the only item whose position default is "right"; carrier, chip and notifications
     * default to "left" and the clock to "middle".
     */
    public static final String LAYOUT_STATUS_POSITION_DEFAULT = "right";
    public static final String LAYOUT_STATUS_MIDDLE_SIDE_DEFAULT = "left";
    public static final int LAYOUT_NOTIF_UNLOCKED_COUNT_DEFAULT = 1;
    public static final int LAYOUT_STATUS_UNLOCKED_COUNT_DEFAULT = 1;
    public static final int LAYOUT_CARRIER_VERTICAL_OFFSET_PX_DEFAULT = 0;
    public static final int LAYOUT_CHIP_VERTICAL_OFFSET_PX_DEFAULT = 0;
    public static final int LAYOUT_NOTIF_VERTICAL_OFFSET_PX_DEFAULT = 0;
    public static final int LAYOUT_STATUS_VERTICAL_OFFSET_PX_DEFAULT = 0;
    /**
     * Every *_ICON_HEIGHT_STEPS and chip-height default below (38 to 65) falls inside this 10..100
     * range.
     */
    public static final int LAYOUT_ICON_HEIGHT_STEPS_MIN = 10;
    public static final int LAYOUT_ICON_HEIGHT_STEPS_MAX = 100;
    public static final int UNLOCKED_MAX_ICONS_PER_ROW_MIN = 3;
    public static final int UNLOCKED_MAX_ICONS_PER_ROW_MAX = 50;
    /**
     * The default equals the minimum of 3, so the unlocked row limit starts at its lowest allowed
     * value.
     */
    public static final int UNLOCKED_MAX_ICONS_PER_ROW_DEFAULT = 3;
    public static final boolean ICONS_LOCK_EVEN_DISTRIBUTION_DEFAULT = false;
    public static final int ICONS_LOCK_MAX_ROWS_MIN = 1;
    public static final int ICONS_LOCK_MAX_ROWS_MAX = 5;
    public static final int ICONS_LOCK_MAX_ROWS_DEFAULT = 1;
    public static final int ICONS_LOCK_MAX_ICONS_PER_ROW_MIN = 1;
    public static final int ICONS_LOCK_MAX_ICONS_PER_ROW_MAX = 50;
    public static final int ICONS_LOCK_MAX_ICONS_PER_ROW_DEFAULT = 8;
    public static final boolean ICONS_AOD_EVEN_DISTRIBUTION_DEFAULT = false;
    public static final int ICONS_AOD_MAX_ROWS_MIN = 1;
    public static final int ICONS_AOD_MAX_ROWS_MAX = 5;
    public static final int ICONS_AOD_MAX_ROWS_DEFAULT = 1;
    public static final int ICONS_AOD_MAX_ICONS_PER_ROW_MIN = 1;
    public static final int ICONS_AOD_MAX_ICONS_PER_ROW_MAX = 50;
    public static final int ICONS_AOD_MAX_ICONS_PER_ROW_DEFAULT = 8;
    public static final boolean CARDS_LOCK_EVEN_DISTRIBUTION_DEFAULT = true;
    /**
     * Card rows accept 0 as a minimum, while the icon row limits above start at 1.
     */
    public static final int CARDS_LOCK_MAX_ROWS_MIN = 0;
    public static final int CARDS_LOCK_MAX_ROWS_MAX = 5;
    public static final int CARDS_LOCK_MAX_ROWS_DEFAULT = 1;
    public static final int CARDS_LOCK_MAX_ICONS_PER_ROW_MIN = 1;
    /**
     * The per-row ceiling for cards is 15, against 50 for icons, and the default of 5 sits inside
     * it.
     */
    public static final int CARDS_LOCK_MAX_ICONS_PER_ROW_MAX = 15;
    public static final int CARDS_LOCK_MAX_ICONS_PER_ROW_DEFAULT = 5;
    public static final boolean CARDS_LOCK_LIMIT_TO_WIDTH_DEFAULT = true;
    public static final boolean CARDS_AOD_EVEN_DISTRIBUTION_DEFAULT = true;
    public static final int CARDS_AOD_MAX_ROWS_MIN = 0;
    public static final int CARDS_AOD_MAX_ROWS_MAX = 5;
    public static final int CARDS_AOD_MAX_ROWS_DEFAULT = 1;
    public static final int CARDS_AOD_MAX_ICONS_PER_ROW_MIN = 1;
    public static final int CARDS_AOD_MAX_ICONS_PER_ROW_MAX = 15;
    public static final int CARDS_AOD_MAX_ICONS_PER_ROW_DEFAULT = 5;
    public static final boolean CARDS_AOD_LIMIT_TO_WIDTH_DEFAULT = true;
    /**
     * No default is paired with this 0..3 range.
     */
    public static final int LAYOUT_ICON_CONTAINER_COUNT_MIN = 0;
    public static final int LAYOUT_ICON_CONTAINER_COUNT_MAX = 3;
    /**
     * The trailing factors give the step count: 0.75 × 61.5 = 46.125, stored as 46. The lock and
     * AOD notification heights use the same value.
     */
    public static final int LAYOUT_NOTIF_ICON_HEIGHT_STEPS_DEFAULT = 46; // 0.75*61.5
    public static final int LAYOUT_NOTIF_LOCK_ICON_HEIGHT_STEPS_DEFAULT = 46; // 0.75*61.5
    public static final int LAYOUT_NOTIF_AOD_ICON_HEIGHT_STEPS_DEFAULT = 46; // 0.75*61.5
    public static final int LAYOUT_CARDS_NOTIF_LOCK_ICON_HEIGHT_STEPS_DEFAULT = 59; // 0.96*61.5
    public static final int LAYOUT_CARDS_NOTIF_AOD_ICON_HEIGHT_STEPS_DEFAULT = 65; // 1.06*61.5
    /**
     * 0.85 × 61.5 = 52.275 gives 52, and 0.62 × 61.5 = 38.13 gives the 38 used for status icons.
     */
    public static final int LAYOUT_CHIP_HEIGHT_STEPS_DEFAULT = 52; // 0.85*61.5
    public static final int LAYOUT_STATUS_ICON_HEIGHT_STEPS_DEFAULT = 38; // 0.62*61.5
    public static final boolean CLOCK_CUSTOM_FORMAT_ENABLED_DEFAULT = false;
    /**
     * All clock display switches default to false, as do the seconds, date-prefix and outline
     * options below.
     */
    public static final boolean CLOCK_ENABLED_DEFAULT = false;
    public static final boolean CLOCK_ENABLED_UNLOCKED_DEFAULT = false;
    public static final boolean CLOCK_ENABLED_LOCKSCREEN_DEFAULT = false;
    public static final String CLOCK_CUSTOM_FORMAT_DEFAULT = "";
    public static final boolean CLOCK_SHOW_DATE_PREFIX_DEFAULT = false;
    public static final boolean CLOCK_SHOW_SECONDS_DEFAULT = false;
    public static final boolean CLOCK_OUTLINE_ENABLED_DEFAULT = false;
    /**
     * Two short hex colour tokens separated by a semicolon, with spaces around it.
     */
    public static final String CLOCK_OUTLINE_COLOR_DEFAULT = "#000 ; #FFF";
    public static final int CLOCK_OUTLINE_THICKNESS_DP_MIN = 1;
    public static final int CLOCK_OUTLINE_THICKNESS_DP_MAX = 6;
    /**
     * The default equals the minimum of the 1..6 dp range.
     */
    public static final int CLOCK_OUTLINE_THICKNESS_DP_DEFAULT = 1;
    public static final int CLOCK_TEXT_SIZE_STEPS_DEFAULT = 44;
    public static final String CLOCK_POSITION_DEFAULT = "middle";
    public static final String CLOCK_MIDDLE_CUTOUT_SIDE_DEFAULT = "left";
    public static final boolean CLOCK_MIDDLE_AUTO_NEAREST_SIDE_DEFAULT = true;
    public static final boolean CLOCK_IGNORE_UNDER_DISPLAY_CAMERAS_DEFAULT = true;
    /**
     * The gap may go negative, down to -5 px, while its upper bound is 20 px.
     */
    public static final int CLOCK_MIDDLE_CUTOUT_GAP_PX_MIN = -5;
    public static final int CLOCK_MIDDLE_CUTOUT_GAP_PX_MAX = 20;
    public static final int CLOCK_MIDDLE_CUTOUT_GAP_PX_DEFAULT = 0;
    // Horizontal offset for the clock. 0 = no extra shift.
    public static final int CLOCK_HORIZONTAL_OFFSET_PX_DEFAULT = 0;
    // Vertical offset for the clock. 0 = no extra shift.
    public static final int CLOCK_VERTICAL_OFFSET_PX_MIN = -99;
    /**
     * The range is symmetric at ±99 px, and the default of 0 sits at its centre.
     */
    public static final int CLOCK_VERTICAL_OFFSET_PX_MAX = 99;
    public static final int CLOCK_VERTICAL_OFFSET_PX_DEFAULT = 0;
    /**
     * Unlike its neighbours, this value has no _DEFAULT suffix and no _MIN/_MAX pair.
     */
    public static final int LOCKSCREEN_DOT_Y_OFFSET_DP = 3;
    public static final String DRAWER_CLOCK_CUSTOM_FORMAT_DEFAULT = "";
    public static final boolean DRAWER_CLOCK_CUSTOM_FORMAT_ENABLED_DEFAULT = false;
    public static final String DRAWER_DATE_CUSTOM_FORMAT_DEFAULT = "";
    public static final boolean DRAWER_DATE_CUSTOM_FORMAT_ENABLED_DEFAULT = false;
    // Battery indicator bar.
    public static final boolean BATTERY_BAR_ENABLED_DEFAULT = true;
    public static final String BATTERY_BAR_POSITION_DEFAULT = "top";
    public static final String BATTERY_BAR_ALIGNMENT_DEFAULT = "ltr";
    public static final String BATTERY_BAR_CURVED_GEOMETRY_MODE_DEFAULT = "off";
    public static final String BATTERY_BAR_DEFAULT_CHARGE_COLOR_DEFAULT = "";
    public static final String BATTERY_BAR_DEFAULT_DISCHARGE_COLOR_DEFAULT = "";
    public static final int BATTERY_BAR_EDGE_OFFSET_DP_MIN = 0;
    public static final int BATTERY_BAR_EDGE_OFFSET_DP_MAX = 64;
    /**
     * The edge offset defaults to the bottom of its 0..64 dp range.
     */
    public static final int BATTERY_BAR_EDGE_OFFSET_DP_DEFAULT = 0;
    public static final int BATTERY_BAR_THICKNESS_DP_MIN = 1;
    public static final int BATTERY_BAR_THICKNESS_DP_MAX = 12;
    /**
     * The default of 2 dp lies inside the 1..12 dp range.
     */
    public static final int BATTERY_BAR_THICKNESS_DP_DEFAULT = 2;
    public static final int BATTERY_BAR_MIN_LEVEL_MIN = 0;
    /**
     * The minimum level tops out at 99 and the maximum level below starts at 1, so the two ranges
     * are offset by one. Their defaults, 0 and 100, span the full 0..100 scale.
     */
    public static final int BATTERY_BAR_MIN_LEVEL_MAX = 99;
    public static final int BATTERY_BAR_MIN_LEVEL_DEFAULT = 0;
    public static final int BATTERY_BAR_MAX_LEVEL_MIN = 1;
    public static final int BATTERY_BAR_MAX_LEVEL_MAX = 100;
    public static final int BATTERY_BAR_MAX_LEVEL_DEFAULT = 100;
    /**
     * The AOD and lockscreen unplugged-percent defaults are both true; they are split by the
     * call-visibility default in between.
     */
    public static final boolean BATTERY_AOD_UNPLUGGED_PERCENT_DEFAULT = true;
    // When true, the AOD status bar stays visible during an active phone call.
    public static final boolean AOD_KEEP_VISIBLE_DURING_CALL_DEFAULT = false;
    public static final boolean BATTERY_LOCKSCREEN_UNPLUGGED_PERCENT_DEFAULT = true;
}
