package com.torbenix;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f02000f;
        public static int th_background = 0x7f020012;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f04001d;
        public static int ic_launcher_foreground = 0x7f04001e;
        public static int ic_launcher_monochrome = 0x7f04001f;
        public static int torbenix_wordmark = 0x7f04002e;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class string {
        public static int action_back = 0x7f0a0000;
        public static int action_cancel = 0x7f0a0001;
        public static int action_delete = 0x7f0a0002;
        public static int app_name = 0x7f0a0004;
        public static int armed_storage_capacity = 0x7f0a0005;
        public static int cap_focal_length_mm = 0x7f0a000d;
        public static int cap_id = 0x7f0a000e;
        public static int cap_manual = 0x7f0a000f;
        public static int cap_mode = 0x7f0a0010;
        public static int cap_no_manual = 0x7f0a0011;
        public static int cap_raw_capable = 0x7f0a0012;
        public static int captures_delete = 0x7f0a0013;
        public static int captures_empty = 0x7f0a0014;
        public static int captures_favorite = 0x7f0a0015;
        public static int captures_protected = 0x7f0a0016;
        public static int captures_subtitle = 0x7f0a0017;
        public static int captures_title = 0x7f0a0018;
        public static int captures_unfavorite = 0x7f0a0019;
        public static int error_camera_lost = 0x7f0a0031;
        public static int event_captured = 0x7f0a0032;
        public static int exposure_auto_short = 0x7f0a0033;
        public static int format_jpeg = 0x7f0a0034;
        public static int format_jpeg_raw = 0x7f0a0035;
        public static int format_png = 0x7f0a0036;
        public static int format_png_raw = 0x7f0a0037;
        public static int format_raw = 0x7f0a0038;
        public static int fps_auto = 0x7f0a0039;
        public static int fps_label = 0x7f0a003a;
        public static int fps_max_suffix = 0x7f0a003b;
        public static int fps_value = 0x7f0a003c;
        public static int framing_3_4 = 0x7f0a003d;
        public static int framing_9_16 = 0x7f0a003e;
        public static int framing_full_screen = 0x7f0a003f;
        public static int framing_original = 0x7f0a0040;
        public static int hud_baseline = 0x7f0a0041;
        public static int hud_buffer = 0x7f0a0042;
        public static int hud_events = 0x7f0a0043;
        public static int hud_signal = 0x7f0a0044;
        public static int hud_threshold = 0x7f0a0045;
        public static int manual_applied = 0x7f0a0081;
        public static int manual_auto = 0x7f0a0082;
        public static int manual_focus = 0x7f0a0083;
        public static int manual_iso = 0x7f0a0084;
        public static int manual_no_focus = 0x7f0a0085;
        public static int manual_no_manual = 0x7f0a0086;
        public static int manual_save_failed = 0x7f0a0087;
        public static int manual_saved = 0x7f0a0088;
        public static int manual_saved_both = 0x7f0a0089;
        public static int manual_saved_dng = 0x7f0a008a;
        public static int manual_saved_raw = 0x7f0a008b;
        public static int manual_shutter = 0x7f0a008c;
        public static int manual_title = 0x7f0a008d;
        public static int manual_wb = 0x7f0a008e;
        public static int manual_wb_auto = 0x7f0a008f;
        public static int manual_wb_lock = 0x7f0a0090;
        public static int mode_continuous = 0x7f0a0091;
        public static int mode_events = 0x7f0a0092;
        public static int mode_exposure = 0x7f0a0093;
        public static int mode_label = 0x7f0a0094;
        public static int mode_monitor = 0x7f0a0095;
        public static int mode_once = 0x7f0a0096;
        public static int mode_photo = 0x7f0a0097;
        public static int monitor_arm = 0x7f0a0098;
        public static int monitor_channel_desc = 0x7f0a0099;
        public static int monitor_channel_name = 0x7f0a009a;
        public static int monitor_complete_text = 0x7f0a009b;
        public static int monitor_complete_title = 0x7f0a009c;
        public static int monitor_disarm = 0x7f0a009d;
        public static int monitor_notification_text = 0x7f0a009e;
        public static int monitor_notification_title = 0x7f0a009f;
        public static int monitor_stop = 0x7f0a00a0;
        public static int more_options = 0x7f0a00a1;
        public static int nav_preview = 0x7f0a00a2;
        public static int nav_settings = 0x7f0a00a3;
        public static int perm_camera_denied = 0x7f0a00a6;
        public static int perm_camera_rationale = 0x7f0a00a7;
        public static int perm_camera_title = 0x7f0a00a8;
        public static int perm_grant = 0x7f0a00a9;
        public static int perm_location_optional = 0x7f0a00aa;
        public static int perm_open_app_settings = 0x7f0a00ab;
        public static int premium_buy_summary = 0x7f0a00ac;
        public static int premium_buy_title = 0x7f0a00ad;
        public static int premium_redeem_apply = 0x7f0a00ae;
        public static int premium_redeem_hint = 0x7f0a00af;
        public static int premium_redeem_invalid = 0x7f0a00b0;
        public static int premium_redeem_summary = 0x7f0a00b1;
        public static int premium_redeem_title = 0x7f0a00b2;
        public static int premium_status_active = 0x7f0a00b3;
        public static int premium_status_free = 0x7f0a00b4;
        public static int premium_status_testing = 0x7f0a00b5;
        public static int premium_status_testing_entitled = 0x7f0a00b6;
        public static int preset_city_skyline = 0x7f0a00b7;
        public static int preset_distant_storm = 0x7f0a00b8;
        public static int preset_night_sky = 0x7f0a00b9;
        public static int preview_no_camera = 0x7f0a00ba;
        public static int preview_open_settings = 0x7f0a00bb;
        public static int preview_placeholder = 0x7f0a00bc;
        public static int preview_select_camera = 0x7f0a00bd;
        public static int preview_title = 0x7f0a00be;
        public static int res_fhd = 0x7f0a00c1;
        public static int res_hd = 0x7f0a00c2;
        public static int res_qhd = 0x7f0a00c3;
        public static int res_uhd = 0x7f0a00c4;
        public static int res_vga = 0x7f0a00c5;
        public static int review_camera = 0x7f0a00c6;
        public static int review_captured_at = 0x7f0a00c7;
        public static int review_delete_confirm_body = 0x7f0a00c8;
        public static int review_delete_confirm_title = 0x7f0a00c9;
        public static int review_discard = 0x7f0a00ca;
        public static int review_frame = 0x7f0a00cb;
        public static int review_help_body = 0x7f0a00cc;
        public static int review_help_title = 0x7f0a00cd;
        public static int review_keeper = 0x7f0a00ce;
        public static int review_loading = 0x7f0a00cf;
        public static int review_luma = 0x7f0a00d0;
        public static int review_protect = 0x7f0a00d1;
        public static int review_protected = 0x7f0a00d2;
        public static int review_resolution = 0x7f0a00d3;
        public static int review_save_current = 0x7f0a00d4;
        public static int review_save_keepers = 0x7f0a00d5;
        public static int review_saved = 0x7f0a00d6;
        public static int review_title = 0x7f0a00d7;
        public static int screen_mode_keep_on = 0x7f0a00d8;
        public static int screen_mode_keep_on_dim = 0x7f0a00d9;
        public static int screen_mode_system = 0x7f0a00da;
        public static int series_complete = 0x7f0a00dc;
        public static int settings_background_summary = 0x7f0a00dd;
        public static int settings_background_title = 0x7f0a00de;
        public static int settings_format_summary = 0x7f0a00df;
        public static int settings_format_title = 0x7f0a00e0;
        public static int settings_fps_summary = 0x7f0a00e1;
        public static int settings_fps_title = 0x7f0a00e2;
        public static int settings_frames_count = 0x7f0a00e3;
        public static int settings_framing_summary = 0x7f0a00e4;
        public static int settings_framing_title = 0x7f0a00e5;
        public static int settings_geotag_summary = 0x7f0a00e6;
        public static int settings_geotag_title = 0x7f0a00e7;
        public static int settings_haptic_summary = 0x7f0a00e8;
        public static int settings_haptic_title = 0x7f0a00e9;
        public static int settings_post_frames_summary = 0x7f0a00ea;
        public static int settings_post_frames_title = 0x7f0a00eb;
        public static int settings_pre_frames_summary = 0x7f0a00ec;
        public static int settings_pre_frames_title = 0x7f0a00ed;
        public static int settings_resolution_pro = 0x7f0a00ee;
        public static int settings_resolution_summary = 0x7f0a00ef;
        public static int settings_resolution_title = 0x7f0a00f0;
        public static int settings_screen_summary = 0x7f0a00f1;
        public static int settings_screen_title = 0x7f0a00f2;
        public static int settings_section_about = 0x7f0a00f3;
        public static int settings_section_capture = 0x7f0a00f4;
        public static int settings_section_detection = 0x7f0a00f5;
        public static int settings_section_premium = 0x7f0a00f6;
        public static int settings_section_preview = 0x7f0a00f7;
        public static int settings_sound_summary = 0x7f0a00f8;
        public static int settings_sound_title = 0x7f0a00f9;
        public static int settings_title = 0x7f0a00fa;
        public static int settings_version = 0x7f0a00fb;
        public static int settings_video_extra_summary = 0x7f0a00fc;
        public static int settings_video_extra_title = 0x7f0a00fd;
        public static int settings_video_fps_summary = 0x7f0a00fe;
        public static int settings_video_fps_title = 0x7f0a00ff;
        public static int settings_video_summary = 0x7f0a0100;
        public static int settings_video_title = 0x7f0a0101;
        public static int stack_crop_square = 0x7f0a0102;
        public static int stack_export = 0x7f0a0103;
        public static int stack_export_failed = 0x7f0a0104;
        public static int stack_export_png = 0x7f0a0105;
        public static int stack_exported = 0x7f0a0106;
        public static int stack_exposure = 0x7f0a0107;
        public static int stack_help_body = 0x7f0a0108;
        public static int stack_help_close = 0x7f0a0109;
        public static int stack_help_open = 0x7f0a010a;
        public static int stack_help_title = 0x7f0a010b;
        public static int stack_mode_additive = 0x7f0a010c;
        public static int stack_mode_average = 0x7f0a010d;
        public static int stack_mode_lighten = 0x7f0a010e;
        public static int stack_mode_overlay = 0x7f0a010f;
        public static int stack_mode_screen = 0x7f0a0110;
        public static int stack_open = 0x7f0a0111;
        public static int stack_render_failed = 0x7f0a0112;
        public static int stack_rendering = 0x7f0a0113;
        public static int stack_select_frames = 0x7f0a0114;
        public static int stack_select_frames_base = 0x7f0a0115;
        public static int stack_title = 0x7f0a0116;
        public static int stack_weight = 0x7f0a0117;
        public static int state_armed = 0x7f0a0118;
        public static int state_arming = 0x7f0a0119;
        public static int state_cooldown = 0x7f0a011a;
        public static int state_error = 0x7f0a011c;
        public static int state_idle = 0x7f0a011d;
        public static int state_triggered = 0x7f0a0120;
        public static int warn_battery = 0x7f0a0127;
        public static int warn_exposure = 0x7f0a0128;
        public static int warn_storage = 0x7f0a0129;
        public static int warn_thermal = 0x7f0a012a;

        private string() {}
    }

    public static final class style {
        public static int Theme_TorbeNix = 0x7f0b0014;
        public static int Theme_TorbeNix_Splash = 0x7f0b0015;

        private style() {}
    }
}
