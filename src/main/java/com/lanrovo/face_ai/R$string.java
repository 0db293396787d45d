/*
 * Maps names to int identifiers for string resources, one public static final int per entry, so
 * code can name a string at compile time and fetch its text at runtime by passing the ID to an
 * Android lookup such as Context.getString(int). The class holds no state and no logic, only
 * constants. Every value shares the high part 0x7f11, and the entries count up by one from
 * 0x7f110000 to 0x7f1100f5, which gives 246 distinct IDs. Because the fields are compile-time
 * constants, a class that reads one holds the number itself rather than a reference to this field,
 * so it keeps its old value until it is rebuilt against a changed table.
 */
package com.lanrovo.face_ai;

/**
 * Being final, with only a private constructor, the class can be neither subclassed nor
 * instantiated, and every field is reached statically as R$string.name.
 */
public final class R$string {
  /**
   * This first entry sets the base value 0x7f110000, and each later field is one higher than the
   * one before it, so an entry's value is the base plus its zero-based position; for example
   * app_name, the 29th field, holds 0x7f110000 + 28 = 0x7f11001c.
   */
  public static final int abc_action_bar_home_description = 0x7f110000;

  public static final int abc_action_bar_up_description = 0x7f110001;

  public static final int abc_action_menu_overflow_description = 0x7f110002;

  public static final int abc_action_mode_done = 0x7f110003;

  public static final int abc_activity_chooser_view_see_all = 0x7f110004;

  public static final int abc_activitychooserview_choose_application = 0x7f110005;

  public static final int abc_capital_off = 0x7f110006;

  public static final int abc_capital_on = 0x7f110007;

  /**
   * The nine abc_menu_*_shortcut_label entries sit in one unbroken run from 0x7f110008 to
   * 0x7f110010, with abc_prepend_shortcut_label following directly at 0x7f110011.
   */
  public static final int abc_menu_alt_shortcut_label = 0x7f110008;

  public static final int abc_menu_ctrl_shortcut_label = 0x7f110009;

  public static final int abc_menu_delete_shortcut_label = 0x7f11000a;

  public static final int abc_menu_enter_shortcut_label = 0x7f11000b;

  public static final int abc_menu_function_shortcut_label = 0x7f11000c;

  public static final int abc_menu_meta_shortcut_label = 0x7f11000d;

  public static final int abc_menu_shift_shortcut_label = 0x7f11000e;

  public static final int abc_menu_space_shortcut_label = 0x7f11000f;

  public static final int abc_menu_sym_shortcut_label = 0x7f110010;

  public static final int abc_prepend_shortcut_label = 0x7f110011;

  public static final int abc_search_hint = 0x7f110012;

  /**
   * The five abc_searchview_description_* entries take consecutive IDs 0x7f110013 to 0x7f110017,
   * one per suffix, so any two of them always resolve to different resources.
   */
  public static final int abc_searchview_description_clear = 0x7f110013;

  public static final int abc_searchview_description_query = 0x7f110014;

  public static final int abc_searchview_description_search = 0x7f110015;

  public static final int abc_searchview_description_submit = 0x7f110016;

  public static final int abc_searchview_description_voice = 0x7f110017;

  public static final int abc_shareactionprovider_share_with = 0x7f110018;

  public static final int abc_shareactionprovider_share_with_application = 0x7f110019;

  public static final int abc_toolbar_collapse_description = 0x7f11001a;

  public static final int androidx_startup = 0x7f11001b;

  /**
   * app_name and app_name_x are separate entries with adjacent IDs 0x7f11001c and 0x7f11001d, and
   * str_app_name further down holds yet another ID, 0x7f1100ee; a lookup through one of them never
   * returns the text stored under another.
   */
  public static final int app_name = 0x7f11001c;

  public static final int app_name_x = 0x7f11001d;

  public static final int appbar_scrolling_view_behavior = 0x7f11001e;

  public static final int bottom_sheet_behavior = 0x7f11001f;

  /**
   * The three character_counter_* entries run from 0x7f110020 to 0x7f110022; only the IDs are held
   * here, so how many arguments any of these texts takes cannot be read from this class.
   */
  public static final int character_counter_content_description = 0x7f110020;

  public static final int character_counter_overflowed_content_description = 0x7f110021;

  public static final int character_counter_pattern = 0x7f110022;

  public static final int chip_text = 0x7f110023;

  public static final int clear_text_end_icon_content_description = 0x7f110024;

  /**
   * This field holds only the resource ID; whatever text the build places under this name is not
   * stored in this class and has to be read through a resource lookup.
   */
  public static final int com_crashlytics_android_build_id = 0x7f110025;

  /**
   * The com_facebook_ entries form one consecutive block from 0x7f110026 to 0x7f11003c, 23 IDs in
   * all, so adding an entry inside this block would move the value of every field after it.
   */
  public static final int com_facebook_device_auth_instructions = 0x7f110026;

  public static final int com_facebook_image_download_unknown_error = 0x7f110027;

  public static final int com_facebook_internet_permission_error_message = 0x7f110028;

  public static final int com_facebook_internet_permission_error_title = 0x7f110029;

  public static final int com_facebook_like_button_liked = 0x7f11002a;

  public static final int com_facebook_like_button_not_liked = 0x7f11002b;

  public static final int com_facebook_loading = 0x7f11002c;

  public static final int com_facebook_loginview_cancel_action = 0x7f11002d;

  public static final int com_facebook_loginview_log_in_button = 0x7f11002e;

  public static final int com_facebook_loginview_log_in_button_continue = 0x7f11002f;

  public static final int com_facebook_loginview_log_in_button_long = 0x7f110030;

  public static final int com_facebook_loginview_log_out_action = 0x7f110031;

  public static final int com_facebook_loginview_log_out_button = 0x7f110032;

  public static final int com_facebook_loginview_logged_in_as = 0x7f110033;

  public static final int com_facebook_loginview_logged_in_using_facebook = 0x7f110034;

  public static final int com_facebook_send_button_text = 0x7f110035;

  public static final int com_facebook_share_button_text = 0x7f110036;

  public static final int com_facebook_smart_device_instructions = 0x7f110037;

  public static final int com_facebook_smart_device_instructions_or = 0x7f110038;

  public static final int com_facebook_smart_login_confirmation_cancel = 0x7f110039;

  public static final int com_facebook_smart_login_confirmation_continue_as = 0x7f11003a;

  public static final int com_facebook_smart_login_confirmation_title = 0x7f11003b;

  public static final int com_facebook_tooltip_default = 0x7f11003c;

  /**
   * The common_google_play_services_ entries take 15 consecutive IDs from 0x7f11003d to
   * 0x7f11004b, and the other common_ entries continue directly after them up to 0x7f11004e.
   */
  public static final int common_google_play_services_enable_button = 0x7f11003d;

  public static final int common_google_play_services_enable_text = 0x7f11003e;

  public static final int common_google_play_services_enable_title = 0x7f11003f;

  public static final int common_google_play_services_install_button = 0x7f110040;

  public static final int common_google_play_services_install_text = 0x7f110041;

  public static final int common_google_play_services_install_title = 0x7f110042;

  public static final int common_google_play_services_notification_channel_name = 0x7f110043;

  public static final int common_google_play_services_notification_ticker = 0x7f110044;

  public static final int common_google_play_services_unknown_issue = 0x7f110045;

  public static final int common_google_play_services_unsupported_text = 0x7f110046;

  public static final int common_google_play_services_update_button = 0x7f110047;

  public static final int common_google_play_services_update_text = 0x7f110048;

  public static final int common_google_play_services_update_title = 0x7f110049;

  public static final int common_google_play_services_updating_text = 0x7f11004a;

  public static final int common_google_play_services_wear_update_text = 0x7f11004b;

  public static final int common_open_on_phone = 0x7f11004c;

  public static final int common_signin_button_text = 0x7f11004d;

  public static final int common_signin_button_text_long = 0x7f11004e;

  /**
   * The int is the ID of the string resource, not the client id text itself; code that needs the
   * text must resolve this ID through the app's resources at runtime.
   */
  public static final int default_web_client_id = 0x7f11004f;

  /**
   * dialog_cancel and dialog_confirm (0x7f110050, 0x7f110051) are distinct from mtrl_picker_cancel
   * and mtrl_picker_confirm (0x7f1100c2, 0x7f1100c3), so changing the text behind one pair leaves
   * the other pair unchanged.
   */
  public static final int dialog_cancel = 0x7f110050;

  public static final int dialog_confirm = 0x7f110051;

  public static final int error_icon_content_description = 0x7f110052;

  /**
   * The exo_ entries make up the largest block, 53 consecutive IDs from 0x7f110053 to 0x7f110087,
   * covering the controls, download and track names in that order.
   */
  public static final int exo_controls_cc_disabled_description = 0x7f110053;

  public static final int exo_controls_cc_enabled_description = 0x7f110054;

  public static final int exo_controls_custom_playback_speed = 0x7f110055;

  public static final int exo_controls_fastforward_description = 0x7f110056;

  public static final int exo_controls_fullscreen_enter_description = 0x7f110057;

  public static final int exo_controls_fullscreen_exit_description = 0x7f110058;

  public static final int exo_controls_hide = 0x7f110059;

  public static final int exo_controls_next_description = 0x7f11005a;

  public static final int exo_controls_overflow_hide_description = 0x7f11005b;

  public static final int exo_controls_overflow_show_description = 0x7f11005c;

  public static final int exo_controls_pause_description = 0x7f11005d;

  public static final int exo_controls_play_description = 0x7f11005e;

  public static final int exo_controls_playback_speed = 0x7f11005f;

  public static final int exo_controls_previous_description = 0x7f110060;

  public static final int exo_controls_repeat_all_description = 0x7f110061;

  public static final int exo_controls_repeat_off_description = 0x7f110062;

  public static final int exo_controls_repeat_one_description = 0x7f110063;

  public static final int exo_controls_rewind_description = 0x7f110064;

  public static final int exo_controls_seek_bar_description = 0x7f110065;

  public static final int exo_controls_settings_description = 0x7f110066;

  public static final int exo_controls_show = 0x7f110067;

  public static final int exo_controls_shuffle_off_description = 0x7f110068;

  public static final int exo_controls_shuffle_on_description = 0x7f110069;

  public static final int exo_controls_stop_description = 0x7f11006a;

  public static final int exo_controls_time_placeholder = 0x7f11006b;

  public static final int exo_controls_vr_description = 0x7f11006c;

  public static final int exo_download_completed = 0x7f11006d;

  public static final int exo_download_description = 0x7f11006e;

  public static final int exo_download_downloading = 0x7f11006f;

  public static final int exo_download_failed = 0x7f110070;

  public static final int exo_download_notification_channel_name = 0x7f110071;

  public static final int exo_download_paused = 0x7f110072;

  public static final int exo_download_paused_for_network = 0x7f110073;

  public static final int exo_download_paused_for_wifi = 0x7f110074;

  public static final int exo_download_removing = 0x7f110075;

  public static final int exo_item_list = 0x7f110076;

  public static final int exo_track_bitrate = 0x7f110077;

  public static final int exo_track_mono = 0x7f110078;

  public static final int exo_track_resolution = 0x7f110079;

  public static final int exo_track_role_alternate = 0x7f11007a;

  public static final int exo_track_role_closed_captions = 0x7f11007b;

  public static final int exo_track_role_commentary = 0x7f11007c;

  public static final int exo_track_role_supplementary = 0x7f11007d;

  public static final int exo_track_selection_auto = 0x7f11007e;

  public static final int exo_track_selection_none = 0x7f11007f;

  public static final int exo_track_selection_title_audio = 0x7f110080;

  public static final int exo_track_selection_title_text = 0x7f110081;

  public static final int exo_track_selection_title_video = 0x7f110082;

  public static final int exo_track_stereo = 0x7f110083;

  public static final int exo_track_surround = 0x7f110084;

  /**
   * exo_track_surround_5_point_1 and exo_track_surround_7_point_1 are separate entries from
   * exo_track_surround at 0x7f110084, taking 0x7f110085 and 0x7f110086 right after it.
   */
  public static final int exo_track_surround_5_point_1 = 0x7f110085;

  public static final int exo_track_surround_7_point_1 = 0x7f110086;

  public static final int exo_track_unknown = 0x7f110087;

  public static final int exposed_dropdown_menu_content_description = 0x7f110088;

  public static final int fab_transformation_scrim_behavior = 0x7f110089;

  public static final int fab_transformation_sheet_behavior = 0x7f11008a;

  /**
   * Like the other ID fields here, this holds the resource number, not the app id text; the text
   * comes only from a runtime resource lookup.
   */
  public static final int facebook_app_id = 0x7f11008b;

  /**
   * facebook_notinstall_alert, instagram_notinstall_alert (0x7f1100b6) and
   * whatsapp_notinstall_alert (0x7f1100f5) share a suffix but not a block, so code picking one of
   * them by platform must name each field separately.
   */
  public static final int facebook_notinstall_alert = 0x7f11008c;

  /**
   * The gallery_ entries form a block of 34 consecutive IDs from 0x7f11008d to 0x7f1100ae.
   */
  public static final int gallery_browse_img_last = 0x7f11008d;

  public static final int gallery_btn_camera = 0x7f11008e;

  public static final int gallery_category_all = 0x7f11008f;

  public static final int gallery_category_photo = 0x7f110090;

  public static final int gallery_category_potrait = 0x7f110091;

  public static final int gallery_category_video = 0x7f110092;

  public static final int gallery_choose_picture = 0x7f110093;

  /**
   * gallery_currYear_format_str (0x7f110094) and gallery_otherYear_format_str (0x7f11009e) are two
   * separate IDs, so code switching between them chooses which resource is read, not a variant of
   * one resource.
   */
  public static final int gallery_currYear_format_str = 0x7f110094;

  public static final int gallery_dialog_delete_alter_main_text2 = 0x7f110095;

  public static final int gallery_edt_tst_load_failed = 0x7f110096;

  public static final int gallery_from_share_to_galler = 0x7f110097;

  public static final int gallery_invalid_file = 0x7f110098;

  public static final int gallery_invalid_video_file = 0x7f110099;

  public static final int gallery_item_imported = 0x7f11009a;

  public static final int gallery_limit_nine_pictures = 0x7f11009b;

  public static final int gallery_null_photo_data = 0x7f11009c;

  public static final int gallery_null_video_data = 0x7f11009d;

  public static final int gallery_otherYear_format_str = 0x7f11009e;

  public static final int gallery_recent = 0x7f11009f;

  /**
   * The seven gallery_request_* entries (0x7f1100a0 to 0x7f1100a6) match the seven request_*
   * entries (0x7f1100e4 to 0x7f1100ea) by suffix, yet each has its own ID, so editing the text
   * behind one set does not touch the other.
   */
  public static final int gallery_request_camera_show_tips = 0x7f1100a0;

  public static final int gallery_request_permission_setting = 0x7f1100a1;

  public static final int gallery_request_record_show_tips = 0x7f1100a2;

  public static final int gallery_request_setting_camera_permission = 0x7f1100a3;

  public static final int gallery_request_setting_record_permission = 0x7f1100a4;

  public static final int gallery_request_setting_storage_permission = 0x7f1100a5;

  public static final int gallery_request_storage_show_tips = 0x7f1100a6;

  public static final int gallery_selbucket = 0x7f1100a7;

  public static final int gallery_select_1_9 = 0x7f1100a8;

  public static final int gallery_select_number_lint_format = 0x7f1100a9;

  public static final int gallery_string_allphoto_bucketname = 0x7f1100aa;

  public static final int gallery_string_multi_add = 0x7f1100ab;

  public static final int gallery_string_multi_confirm_default = 0x7f1100ac;

  public static final int gallery_today = 0x7f1100ad;

  public static final int gallery_yesterday = 0x7f1100ae;

  /**
   * gcm_defaultSenderId and the five google_* entries that follow run from 0x7f1100af to
   * 0x7f1100b3; like project_id, they hold only IDs, and no sender id, key, app id or bucket text
   * appears in this class.
   */
  public static final int gcm_defaultSenderId = 0x7f1100af;

  public static final int google_api_key = 0x7f1100b0;

  public static final int google_app_id = 0x7f1100b1;

  public static final int google_crash_reporting_api_key = 0x7f1100b2;

  public static final int google_storage_bucket = 0x7f1100b3;

  public static final int hide_bottom_view_on_scroll_behavior = 0x7f1100b4;

  public static final int icon_content_description = 0x7f1100b5;

  public static final int instagram_notinstall_alert = 0x7f1100b6;

  public static final int item_view_role_description = 0x7f1100b7;

  /**
   * material_slider_range_end holds 0x7f1100b8 and material_slider_range_start holds 0x7f1100b9,
   * so end comes before start in value order as well as in the listing.
   */
  public static final int material_slider_range_end = 0x7f1100b8;

  public static final int material_slider_range_start = 0x7f1100b9;

  public static final int messenger_send_button_text = 0x7f1100ba;

  /**
   * The mtrl_ entries take 35 consecutive IDs from 0x7f1100bb to 0x7f1100dd, with the mtrl_picker_
   * entries making up all but the first four.
   */
  public static final int mtrl_badge_numberless_content_description = 0x7f1100bb;

  public static final int mtrl_chip_close_icon_content_description = 0x7f1100bc;

  public static final int mtrl_exceed_max_badge_number_content_description = 0x7f1100bd;

  public static final int mtrl_exceed_max_badge_number_suffix = 0x7f1100be;

  public static final int mtrl_picker_a11y_next_month = 0x7f1100bf;

  public static final int mtrl_picker_a11y_prev_month = 0x7f1100c0;

  public static final int mtrl_picker_announce_current_selection = 0x7f1100c1;

  public static final int mtrl_picker_cancel = 0x7f1100c2;

  public static final int mtrl_picker_confirm = 0x7f1100c3;

  public static final int mtrl_picker_date_header_selected = 0x7f1100c4;

  public static final int mtrl_picker_date_header_title = 0x7f1100c5;

  public static final int mtrl_picker_date_header_unselected = 0x7f1100c6;

  public static final int mtrl_picker_day_of_week_column_header = 0x7f1100c7;

  public static final int mtrl_picker_invalid_format = 0x7f1100c8;

  public static final int mtrl_picker_invalid_format_example = 0x7f1100c9;

  public static final int mtrl_picker_invalid_format_use = 0x7f1100ca;

  public static final int mtrl_picker_invalid_range = 0x7f1100cb;

  public static final int mtrl_picker_navigate_to_year_description = 0x7f1100cc;

  public static final int mtrl_picker_out_of_range = 0x7f1100cd;

  public static final int mtrl_picker_range_header_only_end_selected = 0x7f1100ce;

  public static final int mtrl_picker_range_header_only_start_selected = 0x7f1100cf;

  public static final int mtrl_picker_range_header_selected = 0x7f1100d0;

  public static final int mtrl_picker_range_header_title = 0x7f1100d1;

  public static final int mtrl_picker_range_header_unselected = 0x7f1100d2;

  public static final int mtrl_picker_save = 0x7f1100d3;

  public static final int mtrl_picker_text_input_date_hint = 0x7f1100d4;

  public static final int mtrl_picker_text_input_date_range_end_hint = 0x7f1100d5;

  public static final int mtrl_picker_text_input_date_range_start_hint = 0x7f1100d6;

  public static final int mtrl_picker_text_input_day_abbr = 0x7f1100d7;

  public static final int mtrl_picker_text_input_month_abbr = 0x7f1100d8;

  public static final int mtrl_picker_text_input_year_abbr = 0x7f1100d9;

  public static final int mtrl_picker_toggle_to_calendar_input_mode = 0x7f1100da;

  public static final int mtrl_picker_toggle_to_day_selection = 0x7f1100db;

  public static final int mtrl_picker_toggle_to_text_input_mode = 0x7f1100dc;

  public static final int mtrl_picker_toggle_to_year_selection = 0x7f1100dd;

  /**
   * password_toggle_content_description and the four path_password_ entries take consecutive IDs
   * 0x7f1100de to 0x7f1100e2.
   */
  public static final int password_toggle_content_description = 0x7f1100de;

  public static final int path_password_eye = 0x7f1100df;

  public static final int path_password_eye_mask_strike_through = 0x7f1100e0;

  public static final int path_password_eye_mask_visible = 0x7f1100e1;

  public static final int path_password_strike_through = 0x7f1100e2;

  public static final int project_id = 0x7f1100e3;

  /**
   * The request_* block starts here at 0x7f1100e4 and ends at request_storage_show_tips,
   * 0x7f1100ea.
   */
  public static final int request_camera_show_tips = 0x7f1100e4;

  public static final int request_permission_setting = 0x7f1100e5;

  public static final int request_record_show_tips = 0x7f1100e6;

  public static final int request_setting_camera_permission = 0x7f1100e7;

  public static final int request_setting_record_permission = 0x7f1100e8;

  public static final int request_setting_storage_permission = 0x7f1100e9;

  public static final int request_storage_show_tips = 0x7f1100ea;

  public static final int search_menu_title = 0x7f1100eb;

  public static final int share_send_to_string = 0x7f1100ec;

  public static final int status_bar_notification_info_overflow = 0x7f1100ed;

  /**
   * The seven str_ entries run from 0x7f1100ee to 0x7f1100f4.
   */
  public static final int str_app_name = 0x7f1100ee;

  public static final int str_aspect_hint = 0x7f1100ef;

  public static final int str_less_five_min_hint = 0x7f1100f0;

  public static final int str_min_slide_hint = 0x7f1100f1;

  public static final int str_more_one_second_hint = 0x7f1100f2;

  public static final int str_no_face_lint = 0x7f1100f3;

  public static final int str_remake = 0x7f1100f4;

  /**
   * This is the last and highest entry, 0x7f1100f5; since each value follows from its position in
   * the table, an int from here that is persisted outside the running app stays tied to this exact
   * table.
   */
  public static final int whatsapp_notinstall_alert = 0x7f1100f5;

  /**
   * The only constructor is private and nothing in the class calls it, so no instance is ever
   * created.
   */
  private R$string() {}
}
