package se.alvolix.statusbartweak;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;

        public static int drawer_item_text_color = 2131034200;

        public static int sbt_accent = 2131034842;

        public static int sbt_accent_dark = 2131034843;

        public static int sbt_background_bottom = 2131034844;

        public static int sbt_background_top = 2131034845;

        public static int sbt_card_outline = 2131034846;

        public static int sbt_danger = 2131034847;

        public static int sbt_hidden_cross = 2131034848;

        public static int sbt_hidden_item_active_bg = 2131034849;

        public static int sbt_on_primary = 2131034850;

        public static int sbt_on_surface = 2131034851;

        public static int sbt_on_surface_variant = 2131034852;

        public static int sbt_panel_outline = 2131034853;

        public static int sbt_primary = 2131034854;

        public static int sbt_primary_container = 2131034855;

        public static int sbt_primary_dark = 2131034856;

        public static int sbt_surface = 2131034857;
    }

    public static final class dimen {
        private dimen() {}

        public static int sbt_drawer_header_height = 2131100415;

        public static int sbt_drawer_header_max_height = 2131100416;

        public static int sbt_drawer_header_min_height = 2131100417;

        public static int sbt_drawer_header_padding = 2131100418;

        public static int sbt_folded_portrait_width = 2131100419;

        public static int sbt_navigation_drawer_width = 2131100420;

        public static int sbt_navigation_menu_item_height = 2131100421;
    }

    public static final class drawable {
        private drawable() {}

        public static int drawer_item_background = 2131165318;

        public static int ic_launcher_background = 2131165323;

        public static int ic_launcher_foreground = 2131165324;

        public static int ic_launcher_monochrome = 2131165325;

        public static int sbt_align_center = 2131165405;

        public static int sbt_align_ltr = 2131165406;

        public static int sbt_align_rtl = 2131165407;

        public static int sbt_clock_input_background = 2131165408;

        public static int sbt_clock_preview_background = 2131165409;

        public static int sbt_drawer_header_background = 2131165410;

        public static int sbt_ic_battery = 2131165411;

        public static int sbt_ic_hotspot = 2131165412;

        public static int sbt_ic_nfc = 2131165413;

        public static int sbt_qs_mobile_signal = 2131165414;

        public static int sbt_threshold_card = 2131165415;

        public static int sbt_toolbar_background = 2131165416;

        public static int sbt_window_background = 2131165417;
    }

    public static final class id {
        private id() {}

        public static int battery_bar_add_threshold_button = 2131230803;

        public static int battery_bar_alignment_cell_center = 2131230804;

        public static int battery_bar_alignment_cell_ltr = 2131230805;

        public static int battery_bar_alignment_cell_rtl = 2131230806;

        public static int battery_bar_alignment_center = 2131230807;

        public static int battery_bar_alignment_ltr = 2131230808;

        public static int battery_bar_alignment_row = 2131230809;

        public static int battery_bar_alignment_rtl = 2131230810;

        public static int battery_bar_base_controls = 2131230811;

        public static int battery_bar_colour_help = 2131230812;

        public static int battery_bar_colour_help_toggle = 2131230813;

        public static int battery_bar_curved_geometry_length = 2131230814;

        public static int battery_bar_default_charge_button = 2131230815;

        public static int battery_bar_default_discharge_button = 2131230816;

        public static int battery_bar_edge_offset_input = 2131230817;

        public static int battery_bar_edge_offset_minus = 2131230818;

        public static int battery_bar_edge_offset_plus = 2131230819;

        public static int battery_bar_enabled_switch = 2131230820;

        public static int battery_bar_geometry_section = 2131230821;

        public static int battery_bar_mapping_left_controls = 2131230822;

        public static int battery_bar_mapping_middle_section = 2131230823;

        public static int battery_bar_mapping_right_controls = 2131230824;

        public static int battery_bar_mapping_row = 2131230825;

        public static int battery_bar_mapping_slider = 2131230826;

        public static int battery_bar_mapping_slider_title = 2131230827;

        public static int battery_bar_max_level_label = 2131230828;

        public static int battery_bar_max_level_minus = 2131230829;

        public static int battery_bar_max_level_plus = 2131230830;

        public static int battery_bar_min_level_label = 2131230831;

        public static int battery_bar_min_level_minus = 2131230832;

        public static int battery_bar_min_level_plus = 2131230833;

        public static int battery_bar_position_bottom = 2131230834;

        public static int battery_bar_position_group = 2131230835;

        public static int battery_bar_position_top = 2131230836;

        public static int battery_bar_scenario_cards_container = 2131230837;

        public static int battery_bar_style_section = 2131230838;

        public static int battery_bar_thickness_input = 2131230839;

        public static int battery_bar_thickness_minus = 2131230840;

        public static int battery_bar_thickness_plus = 2131230841;

        public static int battery_bar_thresholds_container = 2131230842;

        public static int btn_minus_1 = 2131230848;

        public static int btn_minus_10 = 2131230849;

        public static int btn_plus_1 = 2131230850;

        public static int btn_plus_10 = 2131230851;

        public static int btn_reset = 2131230852;

        public static int chip_middle_side_group = 2131230864;

        public static int chip_middle_side_left = 2131230865;

        public static int chip_middle_side_prompt = 2131230866;

        public static int chip_middle_side_right = 2131230867;

        public static int chip_position_group = 2131230868;

        public static int chip_position_left = 2131230869;

        public static int chip_position_middle = 2131230870;

        public static int chip_position_middle_options_container = 2131230871;

        public static int chip_position_mode_lockscreen = 2131230872;

        public static int chip_position_mode_unlocked = 2131230873;

        public static int chip_position_right = 2131230874;

        public static int chip_vertical_offset_input = 2131230875;

        public static int chip_vertical_offset_minus = 2131230876;

        public static int chip_vertical_offset_minus_fast = 2131230877;

        public static int chip_vertical_offset_plus = 2131230878;

        public static int chip_vertical_offset_plus_fast = 2131230879;

        public static int chip_vertical_offset_reset = 2131230880;

        public static int clock_custom_format_card = 2131230886;

        public static int clock_custom_format_container = 2131230887;

        public static int clock_custom_format_enabled = 2131230888;

        public static int clock_custom_format_help = 2131230889;

        public static int clock_custom_format_help_container = 2131230890;

        public static int clock_custom_format_help_examples = 2131230891;

        public static int clock_custom_format_help_link = 2131230892;

        public static int clock_custom_format_help_styling = 2131230893;

        public static int clock_custom_format_help_toggle = 2131230894;

        public static int clock_custom_format_input = 2131230895;

        public static int clock_custom_format_preview = 2131230896;

        public static int clock_font_picker_button = 2131230897;

        public static int clock_middle_auto_nearest = 2131230898;

        public static int clock_middle_side_group = 2131230899;

        public static int clock_middle_side_left = 2131230900;

        public static int clock_middle_side_prompt = 2131230901;

        public static int clock_middle_side_right = 2131230902;

        public static int clock_outline_color = 2131230903;

        public static int clock_outline_container = 2131230904;

        public static int clock_outline_enabled = 2131230905;

        public static int clock_outline_thickness = 2131230906;

        public static int clock_outline_thickness_value = 2131230907;

        public static int clock_position_group = 2131230908;

        public static int clock_position_left = 2131230909;

        public static int clock_position_middle = 2131230910;

        public static int clock_position_middle_options_container = 2131230911;

        public static int clock_position_mode_lockscreen = 2131230912;

        public static int clock_position_mode_unlocked = 2131230913;

        public static int clock_position_right = 2131230914;

        public static int clock_restore_stored_patterns_button = 2131230915;

        public static int clock_vertical_offset_input = 2131230916;

        public static int clock_vertical_offset_minus = 2131230917;

        public static int clock_vertical_offset_minus_fast = 2131230918;

        public static int clock_vertical_offset_plus = 2131230919;

        public static int clock_vertical_offset_plus_fast = 2131230920;

        public static int clock_vertical_offset_reset = 2131230921;

        public static int content_frame = 2131230929;

        public static int debug_camera_current_action = 2131230939;

        public static int debug_camera_current_identified = 2131230940;

        public static int debug_camera_current_override = 2131230941;

        public static int debug_camera_current_override_row = 2131230942;

        public static int debug_camera_current_title = 2131230943;

        public static int debug_camera_other_list = 2131230944;

        public static int debug_camera_other_section = 2131230945;

        public static int debug_camera_other_title = 2131230946;

        public static int debug_count_label = 2131230947;

        public static int debug_count_value = 2131230948;

        public static int debug_cycle_icons_hint = 2131230949;

        public static int debug_cycle_icons_switch = 2131230950;

        public static int debug_experimental_aod_statusbar_root_switch = 2131230951;

        public static int debug_restart_systemui_button = 2131230952;

        public static int debug_visualize_aod_stock_containers_switch = 2131230953;

        public static int debug_visualize_camera_cutout_switch = 2131230954;

        public static int debug_visualize_chip_container_switch = 2131230955;

        public static int debug_visualize_clock_container_switch = 2131230956;

        public static int debug_visualize_notification_container_switch = 2131230957;

        public static int debug_visualize_status_container_switch = 2131230958;

        public static int debug_write_logs_switch = 2131230959;

        public static int drawer_clock_custom_format_card = 2131230983;

        public static int drawer_clock_custom_format_container = 2131230984;

        public static int drawer_clock_custom_format_enabled = 2131230985;

        public static int drawer_clock_custom_format_input = 2131230986;

        public static int drawer_clock_custom_format_preview = 2131230987;

        public static int drawer_date_custom_format_card = 2131230988;

        public static int drawer_date_custom_format_container = 2131230989;

        public static int drawer_date_custom_format_enabled = 2131230990;

        public static int drawer_date_custom_format_input = 2131230991;

        public static int drawer_date_custom_format_preview = 2131230992;

        public static int drawer_layout = 2131230993;

        public static int exception_rule_aod_cell = 2131231006;

        public static int exception_rule_aod_cross = 2131231007;

        public static int exception_rule_aod_icon = 2131231008;

        public static int exception_rule_card = 2131231009;

        public static int exception_rule_delete = 2131231010;

        public static int exception_rule_drag_root = 2131231011;

        public static int exception_rule_lock_cell = 2131231012;

        public static int exception_rule_lock_cross = 2131231013;

        public static int exception_rule_lock_icon = 2131231014;

        public static int exception_rule_regex = 2131231015;

        public static int exception_rule_title = 2131231016;

        public static int exception_rule_unlock_cell = 2131231017;

        public static int exception_rule_unlock_cross = 2131231018;

        public static int exception_rule_unlock_icon = 2131231019;

        public static int font_family_name = 2131231036;

        public static int font_family_sample = 2131231037;

        public static int hidden_app_add_exception = 2131231049;

        public static int hidden_app_config_default_title = 2131231050;

        public static int hidden_app_config_title = 2131231051;

        public static int hidden_app_default_aod_cell = 2131231052;

        public static int hidden_app_default_aod_cross = 2131231053;

        public static int hidden_app_default_aod_icon = 2131231054;

        public static int hidden_app_default_lock_cell = 2131231055;

        public static int hidden_app_default_lock_cross = 2131231056;

        public static int hidden_app_default_lock_icon = 2131231057;

        public static int hidden_app_default_unlock_cell = 2131231058;

        public static int hidden_app_default_unlock_cross = 2131231059;

        public static int hidden_app_default_unlock_icon = 2131231060;

        public static int hidden_app_exceptions_list = 2131231061;

        public static int hidden_apps_clear_session = 2131231062;

        public static int hidden_apps_content = 2131231063;

        public static int hidden_apps_disabled_hint = 2131231064;

        public static int hidden_apps_empty = 2131231065;

        public static int hidden_apps_list = 2131231066;

        public static int hidden_apps_page_hint = 2131231067;

        public static int hidden_apps_subtitle = 2131231068;

        public static int hidden_apps_swipe = 2131231069;

        public static int hidden_apps_title = 2131231070;

        public static int hidden_item_label = 2131231071;

        public static int hidden_item_last_seen = 2131231072;

        public static int hidden_item_package = 2131231073;

        public static int hidden_item_root = 2131231074;

        public static int icon_mode_aod = 2131231081;

        public static int icon_mode_aod_cell = 2131231082;

        public static int icon_mode_aod_cross = 2131231083;

        public static int icon_mode_lock = 2131231084;

        public static int icon_mode_lock_cell = 2131231085;

        public static int icon_mode_lock_cross = 2131231086;

        public static int icon_mode_unlock = 2131231087;

        public static int icon_mode_unlock_cell = 2131231088;

        public static int icon_mode_unlock_cross = 2131231089;

        public static int layout_chip_card = 2131231104;

        public static int layout_clock_card = 2131231105;

        public static int layout_notif_card = 2131231106;

        public static int layout_ordering_item_handle = 2131231107;

        public static int layout_ordering_item_label = 2131231108;

        public static int layout_status_card = 2131231109;

        public static int main_content = 2131231119;

        public static int main_shell = 2131231120;

        public static int misc_aod_keep_visible_during_call_switch = 2131231148;

        public static int misc_battery_aod_unplugged_percent_switch = 2131231149;

        public static int misc_battery_lockscreen_unplugged_percent_switch = 2131231150;

        public static int nav_battery_bar = 2131231182;

        public static int nav_block_app_notification_icons = 2131231183;

        public static int nav_clock = 2131231184;

        public static int nav_icons_debug = 2131231185;

        public static int nav_layout = 2131231186;

        public static int nav_layout_aod = 2131231187;

        public static int nav_layout_lockscreen = 2131231188;

        public static int nav_layout_unlocked = 2131231189;

        public static int nav_misc = 2131231190;

        public static int nav_status_chips = 2131231191;

        public static int nav_system_icons = 2131231192;

        public static int nav_view_drawer = 2131231193;

        public static int nav_view_permanent = 2131231194;

        public static int notif_middle_side_group = 2131231206;

        public static int notif_middle_side_left = 2131231207;

        public static int notif_middle_side_prompt = 2131231208;

        public static int notif_middle_side_right = 2131231209;

        public static int notif_position_group = 2131231210;

        public static int notif_position_left = 2131231211;

        public static int notif_position_middle = 2131231212;

        public static int notif_position_middle_options_container = 2131231213;

        public static int notif_position_mode_aod = 2131231214;

        public static int notif_position_mode_lockscreen = 2131231215;

        public static int notif_position_mode_unlocked = 2131231216;

        public static int notif_position_right = 2131231217;

        public static int notif_vertical_offset_input = 2131231218;

        public static int notif_vertical_offset_minus = 2131231219;

        public static int notif_vertical_offset_minus_fast = 2131231220;

        public static int notif_vertical_offset_plus = 2131231221;

        public static int notif_vertical_offset_plus_fast = 2131231222;

        public static int notif_vertical_offset_reset = 2131231223;

        public static int sbt_debug_container_bounds = 2131231261;

        public static int sbt_debug_drawer_clock_container = 2131231262;

        public static int toolbar = 2131231393;

        public static int status_chips_hide_all_switch = 2131231325;

        public static int status_chips_hide_battery_switch = 2131231326;

        public static int status_chips_hide_call_unlocked_switch = 2131231327;

        public static int status_chips_hide_media_unlocked_switch = 2131231328;

        public static int status_chips_hide_navigation_unlocked_switch = 2131231329;

        public static int status_middle_side_group = 2131231330;

        public static int status_middle_side_left = 2131231331;

        public static int status_middle_side_prompt = 2131231332;

        public static int status_middle_side_right = 2131231333;

        public static int status_position_group = 2131231334;

        public static int status_position_left = 2131231335;

        public static int status_position_middle = 2131231336;

        public static int status_position_middle_options_container = 2131231337;

        public static int status_position_mode_aod = 2131231338;

        public static int status_position_mode_lockscreen = 2131231339;

        public static int status_position_mode_unlocked = 2131231340;

        public static int status_position_right = 2131231341;

        public static int status_vertical_offset_input = 2131231342;

        public static int status_vertical_offset_minus = 2131231343;

        public static int status_vertical_offset_minus_fast = 2131231344;

        public static int status_vertical_offset_plus = 2131231345;

        public static int status_vertical_offset_plus_fast = 2131231346;

        public static int status_vertical_offset_reset = 2131231347;

        public static int system_icons_connectivity_container = 2131231352;

        public static int system_icons_content = 2131231353;

        public static int system_icons_disabled_hint = 2131231354;

        public static int system_icons_intro_section = 2131231355;

        public static int system_icons_notifications_container = 2131231356;

        public static int system_icons_system_container = 2131231357;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;

        public static int dialog_hidden_app_config = 2131427373;

        public static int drawer_header = 2131427374;

        public static int fragment_battery_bar = 2131427375;

        public static int fragment_block_app_notification_icons = 2131427376;

        public static int fragment_clock = 2131427377;

        public static int fragment_icons_debug = 2131427378;

        public static int fragment_layout = 2131427379;

        public static int fragment_misc = 2131427380;

        public static int fragment_status_chips = 2131427381;

        public static int fragment_system_icons = 2131427382;

        public static int item_clock_font_family = 2131427383;

        public static int item_hidden_app = 2131427384;

        public static int item_hidden_app_exception_rule = 2131427385;

        public static int item_layout_ordering = 2131427386;
    }

    public static final class menu {
        private menu() {}

        public static int drawer_menu = 2131558400;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
    }

    public static final class plurals {
        private plurals() {}

        public static int hidden_apps_package_with_exceptions = 2131689472;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755036;

        public static int battery_bar_add_threshold = 2131755038;

        public static int battery_bar_alignment_title = 2131755039;

        public static int battery_bar_base_settings_title = 2131755040;

        public static int battery_bar_button_label_charge = 2131755041;

        public static int battery_bar_button_label_discharge = 2131755042;

        public static int battery_bar_colour_auto = 2131755043;

        public static int battery_bar_colour_dialog_hint = 2131755044;

        public static int battery_bar_colour_help_hide = 2131755045;

        public static int battery_bar_colour_help_show = 2131755046;

        public static int battery_bar_colour_help_text = 2131755047;

        public static int battery_bar_colour_same_as_default = 2131755048;

        public static int battery_bar_colour_same_as_discharge = 2131755049;

        public static int battery_bar_colours_title = 2131755050;

        public static int battery_bar_curved_geometry_length = 2131755051;

        public static int battery_bar_default_charge_colour = 2131755052;

        public static int battery_bar_default_discharge_colour = 2131755053;

        public static int battery_bar_edge_offset_title = 2131755054;

        public static int battery_bar_enabled = 2131755055;

        public static int battery_bar_lockscreen_override = 2131755056;

        public static int battery_bar_mapping_max_label = 2131755057;

        public static int battery_bar_mapping_min_label = 2131755058;

        public static int battery_bar_mapping_slider_label = 2131755059;

        public static int battery_bar_mapping_title = 2131755060;

        public static int battery_bar_position_bottom = 2131755061;

        public static int battery_bar_position_title = 2131755062;

        public static int battery_bar_position_top = 2131755063;

        public static int battery_bar_scenario_group_fullscreen = 2131755064;

        public static int battery_bar_scenario_group_transparent = 2131755065;

        public static int battery_bar_thickness_title = 2131755066;

        public static int battery_bar_threshold_charge_colour = 2131755067;

        public static int battery_bar_threshold_charge_note = 2131755068;

        public static int battery_bar_threshold_discharge_colour = 2131755069;

        public static int battery_bar_threshold_duplicate = 2131755070;

        public static int battery_bar_threshold_label = 2131755071;

        public static int battery_bar_threshold_percent_hint = 2131755072;

        public static int battery_bar_threshold_percent_title = 2131755073;

        public static int battery_bar_threshold_reordered = 2131755074;

        public static int battery_bar_thresholds_hint = 2131755075;

        public static int battery_bar_thresholds_title = 2131755076;

        public static int battery_bar_title = 2131755077;

        public static int battery_bar_use_base_settings = 2131755078;

        public static int clock_custom_format_drawer_clock_title = 2131755089;

        public static int clock_custom_format_drawer_date_title = 2131755090;

        public static int clock_custom_format_enabled = 2131755091;

        public static int clock_custom_format_help_common = 2131755092;

        public static int clock_custom_format_help_examples = 2131755093;

        public static int clock_custom_format_help_hide = 2131755094;

        public static int clock_custom_format_help_link = 2131755095;

        public static int clock_custom_format_help_show = 2131755096;

        public static int clock_custom_format_help_styling = 2131755097;

        public static int clock_custom_format_statusbar_title = 2131755098;

        public static int clock_custom_format_tools_title = 2131755099;

        public static int clock_font_picker_button = 2131755100;

        public static int clock_font_picker_copied = 2131755101;

        public static int clock_font_picker_hint = 2131755102;

        public static int clock_font_picker_title = 2131755103;

        public static int clock_middle_side_left = 2131755104;

        public static int clock_middle_side_right = 2131755105;

        public static int clock_outline_color_hint = 2131755106;

        public static int clock_outline_enabled = 2131755107;

        public static int clock_outline_thickness_value = 2131755108;

        public static int clock_outline_title = 2131755109;

        public static int clock_position_left = 2131755110;

        public static int clock_position_middle = 2131755111;

        public static int clock_position_right = 2131755112;

        public static int clock_restore_stored_patterns = 2131755113;

        public static int clock_store_current_pattern = 2131755114;

        public static int clock_stored_patterns_hide = 2131755115;

        public static int clock_stored_patterns_hint = 2131755116;

        public static int clock_stored_patterns_show = 2131755117;

        public static int clock_title = 2131755118;

        public static int clock_vertical_offset_label = 2131755119;

        public static int debug_camera_action_undo = 2131755120;

        public static int debug_camera_action_wrong = 2131755121;

        public static int debug_camera_current_title = 2131755122;

        public static int debug_camera_identified_as = 2131755123;

        public static int debug_camera_other_item = 2131755124;

        public static int debug_camera_other_title = 2131755125;

        public static int debug_camera_overridden_as = 2131755126;

        public static int debug_camera_unknown = 2131755127;

        public static int debug_count_label = 2131755128;

        public static int debug_cycle_icons_hint = 2131755129;

        public static int debug_cycle_icons_label = 2131755130;

        public static int debug_experimental_aod_statusbar_root = 2131755131;

        public static int debug_notification_permission_required = 2131755132;

        public static int debug_notification_style_cards = 2131755133;

        public static int debug_notification_style_dot = 2131755134;

        public static int debug_notification_style_icons = 2131755135;

        public static int debug_notification_style_write_failed = 2131755136;

        public static int debug_reset = 2131755137;

        public static int debug_restart_systemui = 2131755138;

        public static int debug_restart_systemui_failed = 2131755139;

        public static int debug_restart_systemui_started = 2131755140;

        public static int debug_section_camera = 2131755141;

        public static int debug_section_logging = 2131755142;

        public static int debug_section_notification_icons = 2131755143;

        public static int debug_section_systemui = 2131755144;

        public static int debug_section_visualizers = 2131755145;

        public static int debug_title = 2131755146;

        public static int debug_visualize_aod_stock_containers = 2131755147;

        public static int debug_visualize_camera_cutout = 2131755148;

        public static int debug_visualize_chip_container = 2131755149;

        public static int debug_visualize_clock_container = 2131755150;

        public static int debug_visualize_notification_container = 2131755151;

        public static int debug_visualize_status_container = 2131755152;

        public static int debug_write_logs_label = 2131755153;

        public static int drawer_clock_custom_format_enabled = 2131755154;

        public static int drawer_date_custom_format_enabled = 2131755155;

        public static int drawer_header_subtitle = 2131755156;

        public static int hidden_apps_add_exception = 2131755162;

        public static int hidden_apps_clear_session = 2131755163;

        public static int hidden_apps_default_modes_title = 2131755164;

        public static int hidden_apps_delete_exception = 2131755165;

        public static int hidden_apps_dialog_subtitle = 2131755166;

        public static int hidden_apps_empty = 2131755167;

        public static int hidden_apps_exception_label = 2131755168;

        public static int hidden_apps_exception_regex_input_hint = 2131755169;

        public static int hidden_apps_last_seen = 2131755170;

        public static int hidden_apps_mode_aod = 2131755171;

        public static int hidden_apps_mode_lock = 2131755172;

        public static int hidden_apps_mode_lock_short = 2131755173;

        public static int hidden_apps_mode_unlock = 2131755174;

        public static int hidden_apps_mode_unlock_short = 2131755175;

        public static int hidden_apps_package_unknown = 2131755176;

        public static int hidden_apps_page_hint = 2131755177;

        public static int hidden_apps_page_title = 2131755178;

        public static int label_aod_keep_visible_during_call = 2131755182;

        public static int label_aod_keep_visible_during_call_hint = 2131755183;

        public static int label_battery_aod_unplugged_percent = 2131755184;

        public static int label_battery_aod_unplugged_percent_hint = 2131755185;

        public static int label_battery_lockscreen_unplugged_percent = 2131755186;

        public static int label_battery_lockscreen_unplugged_percent_hint = 2131755187;

        public static int label_even_distribution = 2131755188;

        public static int label_limit_screen_width = 2131755189;

        public static int label_max_icons_per_row = 2131755190;

        public static int label_max_rows = 2131755191;

        public static int label_max_unlocked_icons_per_row = 2131755192;

        public static int layout_carrier_position_title = 2131755193;

        public static int layout_chip_height_steps = 2131755194;

        public static int layout_chip_position_title = 2131755195;

        public static int layout_clock_position_title = 2131755196;

        public static int layout_clock_text_size_steps = 2131755197;

        public static int layout_copy_from = 2131755198;

        public static int layout_cutout_gap_label = 2131755199;

        public static int layout_enabled = 2131755200;

        public static int layout_home_title = 2131755201;

        public static int layout_icon_container_count = 2131755202;

        public static int layout_icon_height_steps = 2131755203;

        public static int layout_ignore_under_display_cameras = 2131755204;

        public static int layout_item_enabled = 2131755205;

        public static int layout_item_padding_label = 2131755206;

        public static int layout_left_padding_label = 2131755207;

        public static int layout_locked_notifications_hint = 2131755208;

        public static int layout_locked_notifications_hint_icons_only = 2131755209;

        public static int layout_locked_notifications_title = 2131755210;

        public static int layout_master_toggle_title = 2131755211;

        public static int layout_middle_auto_nearest = 2131755212;

        public static int layout_middle_side_prompt = 2131755213;

        public static int layout_middle_side_prompt_attach_only = 2131755214;

        public static int layout_middle_side_prompt_centred = 2131755215;

        public static int layout_misc_title = 2131755216;

        public static int layout_notification_position_title = 2131755217;

        public static int layout_ordering_carrier = 2131755218;

        public static int layout_ordering_chip = 2131755219;

        public static int layout_ordering_clock = 2131755220;

        public static int layout_ordering_drag_handle = 2131755221;

        public static int layout_ordering_hint = 2131755222;

        public static int layout_ordering_notif_icons = 2131755223;

        public static int layout_ordering_status_icons = 2131755224;

        public static int layout_ordering_title = 2131755225;

        public static int layout_padding_add_stock = 2131755226;

        public static int layout_padding_title = 2131755227;

        public static int layout_right_padding_label = 2131755228;

        public static int layout_sort_icons_automatic = 2131755229;

        public static int layout_sort_icons_reversed = 2131755230;

        public static int layout_sort_icons_stock = 2131755231;

        public static int layout_sort_icons_title = 2131755232;

        public static int layout_status_position_title = 2131755233;

        public static int layout_subpage_disabled_hint = 2131755234;

        public static int layout_title = 2131755235;

        public static int misc_title = 2131755273;

        public static int module_description = 2131755274;

        public static int nav_battery_bar = 2131755337;

        public static int nav_clock = 2131755338;

        public static int nav_close = 2131755339;

        public static int nav_icons_debug = 2131755340;

        public static int nav_layout = 2131755341;

        public static int nav_layout_aod = 2131755342;

        public static int nav_layout_hide_notification_icons = 2131755343;

        public static int nav_layout_hide_status_icons = 2131755344;

        public static int nav_layout_lockscreen = 2131755345;

        public static int nav_layout_unlocked = 2131755346;

        public static int nav_misc = 2131755347;

        public static int nav_open = 2131755348;

        public static int nav_status_chips = 2131755349;

        public static int nav_system_icons = 2131755350;

        public static int section_aod = 2131755360;

        public static int section_lockscreen = 2131755361;

        public static int section_unlocked = 2131755362;

        public static int status_chips_hide_all_hint = 2131755366;

        public static int status_chips_hide_all_label = 2131755367;

        public static int status_chips_hide_battery_label = 2131755368;

        public static int status_chips_hide_call_unlocked_label = 2131755369;

        public static int status_chips_hide_media_unlocked_label = 2131755370;

        public static int status_chips_hide_navigation_unlocked_label = 2131755371;

        public static int status_chips_title = 2131755372;

        public static int system_icon_airplane = 2131755373;

        public static int system_icon_alarm = 2131755374;

        public static int system_icon_battery_icon = 2131755375;

        public static int system_icon_bluetooth = 2131755376;

        public static int system_icon_data_saver = 2131755377;

        public static int system_icon_do_not_disturb = 2131755378;

        public static int system_icon_hotspot = 2131755379;

        public static int system_icon_location = 2131755380;

        public static int system_icon_mobile = 2131755381;

        public static int system_icon_nfc = 2131755382;

        public static int system_icon_volume = 2131755383;

        public static int system_icon_vpn = 2131755384;

        public static int system_icon_wifi = 2131755385;

        public static int system_icons_dual_sim_data = 2131755386;

        public static int system_icons_dual_sim_phone = 2131755387;

        public static int system_icons_dual_sim_separate = 2131755388;

        public static int system_icons_dual_sim_signal_mode = 2131755389;

        public static int system_icons_dual_sim_sim1 = 2131755390;

        public static int system_icons_dual_sim_sim2 = 2131755391;

        public static int system_icons_dual_sim_strongest = 2131755392;

        public static int system_icons_dual_sim_weakest = 2131755393;

        public static int system_icons_group_connectivity = 2131755394;

        public static int system_icons_group_notifications = 2131755395;

        public static int system_icons_group_system = 2131755396;

        public static int system_icons_hide_hint = 2131755397;

        public static int system_icons_hint = 2131755398;

        public static int system_icons_title = 2131755399;
    }

    public static final class style {
        private style() {}

        public static int ThemeOverlay_StatusBarTweak_MaterialAlertDialog = 2131821272;

        public static int Theme_StatusBarTweak_NoActionBar = 2131821160;

        public static int Widget_StatusBarTweak_Card = 2131821646;

        public static int Widget_StatusBarTweak_DialogButton = 2131821647;

        public static int Widget_StatusBarTweak_OutlinedButton = 2131821648;

        public static int Widget_StatusBarTweak_Slider = 2131821649;

        public static int Widget_StatusBarTweak_Switch = 2131821650;
    }
}
