/*
 * Constant integer identifiers for drawable resources, one public static final int per name, read
 * by other code as DrawableIds.name. Nearly every field is a compile-time constant initialized
 * where it is declared. The only exceptions are ic_back and placeholder, which are blank finals
 * assigned in the static initializer at the end. Nothing here holds mutable state, and no method
 * reads or changes these values. Checked in declaration order, the values strictly ascend,
 * including the two assigned later, so no two names share an identifier.
 */
package app.res.drawable;

/**
 * Holds only static constants, with no instance fields or methods, so an instance would carry
 * nothing. Because every field is public and final, callers can read these values but cannot
 * reassign them. Any field whose initializer is a constant expression is copied into the bytecode
 * of classes that use it when they compile. Changing such a value therefore takes effect only
 * after those classes are recompiled too.
 */
public final class DrawableIds {
    /**
     * The lowest value in the class; the values from here through abc_vector_test rise by exactly
     * one per line, from 2131230733 to 2131230818.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230733;
    public static final int abc_action_bar_item_background_material = 2131230734;
    public static final int abc_btn_borderless_material = 2131230735;
    public static final int abc_btn_check_material = 2131230736;
    public static final int abc_btn_check_material_anim = 2131230737;
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230738;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230739;
    public static final int abc_btn_colored_material = 2131230740;
    public static final int abc_btn_default_mtrl_shape = 2131230741;
    public static final int abc_btn_radio_material = 2131230742;
    public static final int abc_btn_radio_material_anim = 2131230743;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230744;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230745;
    /**
     * The numeric suffixes 00001 and 00012 are part of the names only; the two values are
     * consecutive, 2131230746 and 2131230747, so nothing can be worked out from the suffix.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230746;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230747;
    public static final int abc_cab_background_internal_bg = 2131230748;
    public static final int abc_cab_background_top_material = 2131230749;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230750;
    public static final int abc_control_background_material = 2131230751;
    public static final int abc_dialog_material_background = 2131230752;
    public static final int abc_edit_text_material = 2131230753;
    public static final int abc_ic_ab_back_material = 2131230754;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230755;
    public static final int abc_ic_clear_material = 2131230756;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230757;
    public static final int abc_ic_go_search_api_material = 2131230758;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230759;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230760;
    public static final int abc_ic_menu_overflow_material = 2131230761;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230762;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230763;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230764;
    public static final int abc_ic_search_api_material = 2131230765;
    public static final int abc_ic_star_black_16dp = 2131230766;
    public static final int abc_ic_star_black_36dp = 2131230767;
    public static final int abc_ic_star_black_48dp = 2131230768;
    public static final int abc_ic_star_half_black_16dp = 2131230769;
    public static final int abc_ic_star_half_black_36dp = 2131230770;
    public static final int abc_ic_star_half_black_48dp = 2131230771;
    public static final int abc_ic_voice_search_api_material = 2131230772;
    public static final int abc_item_background_holo_dark = 2131230773;
    public static final int abc_item_background_holo_light = 2131230774;
    public static final int abc_list_divider_material = 2131230775;
    public static final int abc_list_divider_mtrl_alpha = 2131230776;
    public static final int abc_list_focused_holo = 2131230777;
    public static final int abc_list_longpressed_holo = 2131230778;
    public static final int abc_list_pressed_holo_dark = 2131230779;
    public static final int abc_list_pressed_holo_light = 2131230780;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230781;
    public static final int abc_list_selector_background_transition_holo_light = 2131230782;
    public static final int abc_list_selector_disabled_holo_dark = 2131230783;
    public static final int abc_list_selector_disabled_holo_light = 2131230784;
    public static final int abc_list_selector_holo_dark = 2131230785;
    public static final int abc_list_selector_holo_light = 2131230786;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230787;
    public static final int abc_popup_background_mtrl_mult = 2131230788;
    public static final int abc_ratingbar_indicator_material = 2131230789;
    public static final int abc_ratingbar_material = 2131230790;
    public static final int abc_ratingbar_small_material = 2131230791;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230792;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230793;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230794;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230795;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230796;
    public static final int abc_seekbar_thumb_material = 2131230797;
    public static final int abc_seekbar_tick_mark_material = 2131230798;
    public static final int abc_seekbar_track_material = 2131230799;
    public static final int abc_spinner_mtrl_am_alpha = 2131230800;
    public static final int abc_spinner_textfield_background_material = 2131230801;
    public static final int abc_switch_thumb_material = 2131230802;
    public static final int abc_switch_track_mtrl_alpha = 2131230803;
    public static final int abc_tab_indicator_material = 2131230804;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230805;
    public static final int abc_text_cursor_material = 2131230806;
    public static final int abc_text_select_handle_left_mtrl_dark = 2131230807;
    public static final int abc_text_select_handle_left_mtrl_light = 2131230808;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131230809;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131230810;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131230811;
    public static final int abc_text_select_handle_right_mtrl_light = 2131230812;
    public static final int abc_textfield_activated_mtrl_alpha = 2131230813;
    public static final int abc_textfield_default_mtrl_alpha = 2131230814;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230815;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230816;
    public static final int abc_textfield_search_material = 2131230817;
    public static final int abc_vector_test = 2131230818;
    /**
     * The run breaks here: abc_vector_test is 2131230818 and this is 2131230822, so 2131230819 to
     * 2131230821 belong to no name in this class, and a lookup by number in that range finds
     * nothing.
     */
    public static final int avd_hide_password = 2131230822;
    public static final int avd_show_password = 2131230823;
    /**
     * Five bottom navigation bar entries with consecutive values 2131230838 to 2131230842,
     * declared in alphabetical order, which here matches numeric order.
     */
    public static final int bottom_navigation_bar_account = 2131230838;
    public static final int bottom_navigation_bar_explore = 2131230839;
    public static final int bottom_navigation_bar_library = 2131230840;
    public static final int bottom_navigation_bar_search = 2131230841;
    public static final int bottom_navigation_bar_store = 2131230842;
    /**
     * Checkbox and radio states alternate with their transition animations, so each static state
     * and the animation out of it sit next to each other, 2131230846 to 2131230853.
     */
    public static final int btn_checkbox_checked_mtrl = 2131230846;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230847;
    public static final int btn_checkbox_unchecked_mtrl = 2131230848;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230849;
    public static final int btn_radio_off_mtrl = 2131230850;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131230851;
    public static final int btn_radio_on_mtrl = 2131230852;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131230853;
    public static final int common_full_open_on_phone = 2131230906;
    /**
     * The sign-in button group runs from 2131230907 to 2131230924 with no gaps; each icon or text
     * variant comes as a base, focused, normal and normal_background set, apart from the single
     * disabled entry.
     */
    public static final int common_google_signin_btn_icon_dark = 2131230907;
    public static final int common_google_signin_btn_icon_dark_focused = 2131230908;
    public static final int common_google_signin_btn_icon_dark_normal = 2131230909;
    public static final int common_google_signin_btn_icon_dark_normal_background = 2131230910;
    public static final int common_google_signin_btn_icon_disabled = 2131230911;
    public static final int common_google_signin_btn_icon_light = 2131230912;
    public static final int common_google_signin_btn_icon_light_focused = 2131230913;
    public static final int common_google_signin_btn_icon_light_normal = 2131230914;
    public static final int common_google_signin_btn_icon_light_normal_background = 2131230915;
    public static final int common_google_signin_btn_text_dark = 2131230916;
    public static final int common_google_signin_btn_text_dark_focused = 2131230917;
    public static final int common_google_signin_btn_text_dark_normal = 2131230918;
    public static final int common_google_signin_btn_text_dark_normal_background = 2131230919;
    public static final int common_google_signin_btn_text_disabled = 2131230920;
    public static final int common_google_signin_btn_text_light = 2131230921;
    public static final int common_google_signin_btn_text_light_focused = 2131230922;
    public static final int common_google_signin_btn_text_light_normal = 2131230923;
    public static final int common_google_signin_btn_text_light_normal_background = 2131230924;
    public static final int design_bottom_navigation_item_background = 2131230928;
    public static final int design_fab_background = 2131230929;
    public static final int design_ic_visibility = 2131230930;
    public static final int design_ic_visibility_off = 2131230931;
    public static final int design_password_eye = 2131230932;
    public static final int design_snackbar_background = 2131230933;
    public static final int googleg_disabled_color_18 = 2131230997;
    public static final int googleg_standard_color_18 = 2131230998;
    /**
     * Not consecutive with its pair: ic_account_active is 2131231003 and ic_account_inactive is
     * 2131231005, so 2131231004 has no name in this class.
     */
    public static final int ic_account_active = 2131231003;
    public static final int ic_account_inactive = 2131231005;
    public static final int ic_action_share = 2131231015;
    /**
     * A blank final with no initializer, so it must be assigned exactly once in the static block
     * below or the class fails to compile. Because it is not a constant expression, it is read at
     * run time after class initialization. It cannot be used as a switch case label, unlike the
     * other fields.
     */
    public static final int ic_back;
    /**
     * Ordering stays ascending around ic_back: ic_action_share is 2131231015, ic_back gets
     * 2131231025 in the static block, and this field is 2131231033.
     */
    public static final int ic_category = 2131231033;
    public static final int ic_close = 2131231037;
    /**
     * Explore, library, search and store each have an active and inactive pair. Explore, library
     * and search pairs are consecutive; store has a gap, 2131231115 and 2131231117, like the
     * account pair above.
     */
    public static final int ic_explore_active = 2131231051;
    public static final int ic_explore_inactive = 2131231052;
    public static final int ic_filter_list = 2131231056;
    public static final int ic_how_to_nav_bookmarks = 2131231061;
    public static final int ic_how_to_nav_content_overview = 2131231062;
    public static final int ic_how_to_nav_pdf_mode = 2131231063;
    public static final int ic_how_to_nav_swipe_right_to_left = 2131231064;
    public static final int ic_how_to_nav_tap_on_screen = 2131231065;
    public static final int ic_how_to_nav_text_mode = 2131231066;
    public static final int ic_how_to_nav_text_tools = 2131231067;
    public static final int ic_language = 2131231076;
    public static final int ic_library_active = 2131231077;
    public static final int ic_library_inactive = 2131231078;
    public static final int ic_mtrl_checked_circle = 2131231084;
    public static final int ic_mtrl_chip_checked_black = 2131231085;
    public static final int ic_mtrl_chip_checked_circle = 2131231086;
    public static final int ic_mtrl_chip_close_circle = 2131231087;
    public static final int ic_search_active = 2131231101;
    public static final int ic_search_inactive = 2131231102;
    public static final int ic_store_active = 2131231115;
    public static final int ic_store_inactive = 2131231117;
    public static final int ic_toolbar_logo = 2131231123;
    /**
     * Seven consecutive values, 2131231135 to 2131231141, covering calendar, clear, edit, and
     * left, right, down and up arrow icons.
     */
    public static final int material_ic_calendar_black_24dp = 2131231135;
    public static final int material_ic_clear_black_24dp = 2131231136;
    public static final int material_ic_edit_black_24dp = 2131231137;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 2131231138;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 2131231139;
    public static final int material_ic_menu_arrow_down_black_24dp = 2131231140;
    public static final int material_ic_menu_arrow_up_black_24dp = 2131231141;
    /**
     * Nine consecutive values from 2131231152 to 2131231160, spanning dialog, dropdown, arrow,
     * cancel, error, popup menu and tab indicator drawables.
     */
    public static final int mtrl_dialog_background = 2131231152;
    public static final int mtrl_dropdown_arrow = 2131231153;
    public static final int mtrl_ic_arrow_drop_down = 2131231154;
    public static final int mtrl_ic_arrow_drop_up = 2131231155;
    public static final int mtrl_ic_cancel = 2131231156;
    public static final int mtrl_ic_error = 2131231157;
    public static final int mtrl_popupmenu_background = 2131231158;
    public static final int mtrl_popupmenu_background_dark = 2131231159;
    public static final int mtrl_tabs_default_indicator = 2131231160;
    public static final int navigation_empty_icon = 2131231163;
    /**
     * Notification backgrounds occupy the unbroken run 2131231166 to 2131231177, ending with
     * notify_panel_notification_icon_bg.
     */
    public static final int notification_action_background = 2131231166;
    public static final int notification_bg = 2131231167;
    public static final int notification_bg_low = 2131231168;
    public static final int notification_bg_low_normal = 2131231169;
    public static final int notification_bg_low_pressed = 2131231170;
    public static final int notification_bg_normal = 2131231171;
    public static final int notification_bg_normal_pressed = 2131231172;
    public static final int notification_icon_background = 2131231173;
    public static final int notification_template_icon_bg = 2131231174;
    public static final int notification_template_icon_low_bg = 2131231175;
    public static final int notification_tile_bg = 2131231176;
    public static final int notify_panel_notification_icon_bg = 2131231177;
    /**
     * The second blank final; it is assigned 2131231192 in the static block, which places it
     * between notify_panel_notification_icon_bg at 2131231177 and tab_indicator_default at
     * 2131231210. Like ic_back, it cannot serve as a switch case label.
     */
    public static final int placeholder;
    /**
     * The two tab indicators are consecutive, 2131231210 and 2131231211; test_custom_background
     * follows after a single skipped value, 2131231212.
     */
    public static final int tab_indicator_default = 2131231210;
    public static final int tab_indicator_selected = 2131231211;
    public static final int test_custom_background = 2131231213;
    public static final int tooltip_frame_dark = 2131231214;
    /**
     * The highest value in the class, 2131231215, which ends the ascending sequence that started
     * at abc_ab_share_pack_mtrl_alpha.
     */
    public static final int tooltip_frame_light = 2131231215;

    static {
        // The static initializer runs once when the class is initialized, before any code can read
        // ic_back. Removing this assignment, or adding a second one, is a compile error because
        // blank finals need exactly one definite assignment.
        ic_back = 2131231025;
        // The last assignment the class needs. After it runs, placeholder keeps 2131231192 for the
        // life of the class, and reads of it go through the field rather than an inlined copy.
        placeholder = 2131231192;
    }
}
