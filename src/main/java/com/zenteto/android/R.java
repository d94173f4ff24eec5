package com.zenteto.android;

public final class R {
    private R() {
    }

    public static final class array {
        public static int companion_effect_sources = 0x7f010000;
        public static int companion_effects = 0x7f010001;

        private array() {
        }
    }

    public static final class color {
        public static int ic_launcher_ds2_background = 0x7f030004;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f050006;
        public static int ic_launcher_ds2_foreground = 0x7f050007;
        public static int ic_launcher_foreground = 0x7f050008;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_ds2 = 0x7f090001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int backup_choose = 0x7f0a0002;
        public static int backup_close = 0x7f0a0003;
        public static int backup_done = 0x7f0a0004;
        public static int backup_empty = 0x7f0a0005;
        public static int backup_explain = 0x7f0a0006;
        public static int backup_failed = 0x7f0a0007;
        public static int backup_folder = 0x7f0a0008;
        public static int backup_folder_lost = 0x7f0a0009;
        public static int backup_found_message = 0x7f0a000a;
        public static int backup_found_message_has_save = 0x7f0a000b;
        public static int backup_found_title = 0x7f0a000c;
        public static int backup_internal_storage = 0x7f0a000d;
        public static int backup_list = 0x7f0a000e;
        public static int backup_no_folder = 0x7f0a000f;
        public static int backup_no_picker = 0x7f0a0010;
        public static int backup_no_save = 0x7f0a0011;
        public static int backup_none = 0x7f0a0012;
        public static int backup_not_now = 0x7f0a0013;
        public static int backup_nothing = 0x7f0a0014;
        public static int backup_now = 0x7f0a0015;
        public static int backup_off = 0x7f0a0016;
        public static int backup_pending = 0x7f0a0017;
        public static int backup_pending_cancel = 0x7f0a0018;
        public static int backup_pick_hint = 0x7f0a0019;
        public static int backup_raced = 0x7f0a001a;
        public static int backup_reading = 0x7f0a001b;
        public static int backup_restart_now = 0x7f0a001c;
        public static int backup_restore = 0x7f0a001d;
        public static int backup_restore_failed = 0x7f0a001e;
        public static int backup_restore_later = 0x7f0a001f;
        public static int backup_restore_latest = 0x7f0a0020;
        public static int backup_restore_message = 0x7f0a0021;
        public static int backup_restore_start_failed = 0x7f0a0022;
        public static int backup_restore_title = 0x7f0a0023;
        public static int backup_restored = 0x7f0a0024;
        public static int backup_restoring = 0x7f0a0025;
        public static int backup_sd_card = 0x7f0a0026;
        public static int backup_title = 0x7f0a0027;
        public static int backup_turn_off = 0x7f0a0028;
        public static int backup_turned_off = 0x7f0a0029;
        public static int backup_working = 0x7f0a002a;
        public static int companion_chain = 0x7f0a0032;
        public static int companion_effect_unknown = 0x7f0a0033;
        public static int companion_last_hit = 0x7f0a0034;
        public static int companion_taken = 0x7f0a0035;
        public static int companion_target = 0x7f0a0036;
        public static int exit_confirm = 0x7f0a0037;
        public static int exit_game = 0x7f0a0038;
        public static int exit_message = 0x7f0a0039;
        public static int exit_title = 0x7f0a003a;
        public static int frame_capture_started = 0x7f0a003b;
        public static int logs_no_picker = 0x7f0a003c;
        public static int logs_save_failed = 0x7f0a003d;
        public static int logs_saved = 0x7f0a003e;
        public static int pad_remap_help = 0x7f0a003f;
        public static int pad_remap_none = 0x7f0a0040;
        public static int pad_remap_reset = 0x7f0a0041;
        public static int pad_remap_row = 0x7f0a0042;
        public static int pad_remap_swap_ab = 0x7f0a0043;
        public static int pad_remap_swap_shoulders = 0x7f0a0044;
        public static int pad_remap_title = 0x7f0a0045;
        public static int report_attach = 0x7f0a0046;
        public static int report_capture_left_out = 0x7f0a0047;
        public static int report_continue = 0x7f0a0048;
        public static int report_debug_enabled = 0x7f0a0049;
        public static int report_debug_off = 0x7f0a004a;
        public static int report_debug_on = 0x7f0a004b;
        public static int report_message = 0x7f0a004c;
        public static int report_no_browser = 0x7f0a004d;
        public static int report_saved = 0x7f0a004e;
        public static int report_title = 0x7f0a004f;
        public static int restart_later = 0x7f0a0050;
        public static int restart_message = 0x7f0a0051;
        public static int restart_now = 0x7f0a0052;
        public static int restart_title = 0x7f0a0053;
        public static int touch_aa = 0x7f0a0055;
        public static int touch_aa_fxaa = 0x7f0a0056;
        public static int touch_aa_fxaa_strong = 0x7f0a0057;
        public static int touch_aa_off = 0x7f0a0058;
        public static int touch_advanced = 0x7f0a0059;
        public static int touch_aniso = 0x7f0a005a;
        public static int touch_aniso_help = 0x7f0a005b;
        public static int touch_apply = 0x7f0a005c;
        public static int touch_cancel = 0x7f0a005d;
        public static int touch_cheat_add_souls = 0x7f0a005e;
        public static int touch_cheat_hp = 0x7f0a005f;
        public static int touch_cheat_souls_added = 0x7f0a0060;
        public static int touch_cheat_stamina = 0x7f0a0061;
        public static int touch_cheat_wear = 0x7f0a0062;
        public static int touch_companion = 0x7f0a0063;
        public static int touch_companion_help = 0x7f0a0064;
        public static int touch_companion_hide = 0x7f0a0065;
        public static int touch_companion_hide_help = 0x7f0a0066;
        public static int touch_compat_7e3_resolve_off = 0x7f0a0067;
        public static int touch_compat_decode_bc = 0x7f0a0068;
        public static int touch_compat_decode_bc_help = 0x7f0a0069;
        public static int touch_compat_dynrender = 0x7f0a006a;
        public static int touch_compat_dynrender_help = 0x7f0a006b;
        public static int touch_compat_feed_off = 0x7f0a006c;
        public static int touch_compat_gpl = 0x7f0a006d;
        public static int touch_compat_gpl_help = 0x7f0a006e;
        public static int touch_compat_hdr = 0x7f0a006f;
        public static int touch_compat_hdr_help = 0x7f0a0070;
        public static int touch_compat_help = 0x7f0a0071;
        public static int touch_compat_lazy_off = 0x7f0a0072;
        public static int touch_compat_resolve_part_help = 0x7f0a0073;
        public static int touch_compat_shader = 0x7f0a0074;
        public static int touch_compat_shader_help = 0x7f0a0075;
        public static int touch_compat_shortcuts = 0x7f0a0076;
        public static int touch_compat_shortcuts_help = 0x7f0a0077;
        public static int touch_compat_shortcuts_part_help = 0x7f0a0078;
        public static int touch_compat_shortcuts_resolves = 0x7f0a0079;
        public static int touch_compat_shortcuts_transfers = 0x7f0a007a;
        public static int touch_compat_tu_auto = 0x7f0a007b;
        public static int touch_compat_tu_auto_sysmem = 0x7f0a007c;
        public static int touch_compat_tu_gmem = 0x7f0a007d;
        public static int touch_compat_tu_mode = 0x7f0a007e;
        public static int touch_compat_tu_noubwc = 0x7f0a007f;
        public static int touch_compat_tu_reserve = 0x7f0a0080;
        public static int touch_compat_tu_sysmem = 0x7f0a0081;
        public static int touch_control_size = 0x7f0a0082;
        public static int touch_controller_hint = 0x7f0a0083;
        public static int touch_ctrl_always = 0x7f0a0084;
        public static int touch_ctrl_button = 0x7f0a0085;
        public static int touch_ctrl_removed = 0x7f0a0086;
        public static int touch_ctrl_tab = 0x7f0a0087;
        public static int touch_debug_log = 0x7f0a0088;
        public static int touch_debug_log_help = 0x7f0a0089;
        public static int touch_depth_of_field = 0x7f0a008a;
        public static int touch_depth_of_field_help = 0x7f0a008b;
        public static int touch_edit_layout = 0x7f0a008c;
        public static int touch_fps_30 = 0x7f0a008d;
        public static int touch_fps_40 = 0x7f0a008e;
        public static int touch_fps_60 = 0x7f0a008f;
        public static int touch_fps_60_smooth = 0x7f0a0090;
        public static int touch_fps_60_smooth_help = 0x7f0a0091;
        public static int touch_frame_capture = 0x7f0a0092;
        public static int touch_frame_capture_help = 0x7f0a0093;
        public static int touch_frame_rate = 0x7f0a0094;
        public static int touch_fsr = 0x7f0a0095;
        public static int touch_fsr_help = 0x7f0a0096;
        public static int touch_game_folder = 0x7f0a0097;
        public static int touch_gpu_driver = 0x7f0a0098;
        public static int touch_gpu_driver_system = 0x7f0a0099;
        public static int touch_group_on_screen = 0x7f0a009a;
        public static int touch_language_device = 0x7f0a009b;
        public static int touch_look_drag = 0x7f0a009c;
        public static int touch_look_drag_help = 0x7f0a009d;
        public static int touch_look_speed = 0x7f0a009e;
        public static int touch_mali_no_robust = 0x7f0a009f;
        public static int touch_mali_no_robust_help = 0x7f0a00a0;
        public static int touch_mali_relaxed_interpolators = 0x7f0a00a1;
        public static int touch_mali_relaxed_interpolators_help = 0x7f0a00a2;
        public static int touch_next_start_note = 0x7f0a00a3;
        public static int touch_opacity = 0x7f0a00a4;
        public static int touch_pad_remap = 0x7f0a00a5;
        public static int touch_perf_overlay = 0x7f0a00a6;
        public static int touch_perf_overlay_help = 0x7f0a00a7;
        public static int touch_prime_core = 0x7f0a00a8;
        public static int touch_prime_core_help = 0x7f0a00a9;
        public static int touch_recommended = 0x7f0a00aa;
        public static int touch_recommended_set = 0x7f0a00ab;
        public static int touch_report_problem = 0x7f0a00ac;
        public static int touch_resolution = 0x7f0a00ad;
        public static int touch_resolution_1080 = 0x7f0a00ae;
        public static int touch_resolution_1440 = 0x7f0a00af;
        public static int touch_resolution_360 = 0x7f0a00b0;
        public static int touch_resolution_432 = 0x7f0a00b1;
        public static int touch_resolution_540 = 0x7f0a00b2;
        public static int touch_resolution_720 = 0x7f0a00b3;
        public static int touch_save_backups = 0x7f0a00b4;
        public static int touch_save_logs = 0x7f0a00b5;
        public static int touch_section_cheats = 0x7f0a00b6;
        public static int touch_section_compat = 0x7f0a00b7;
        public static int touch_section_controls = 0x7f0a00b8;
        public static int touch_section_game = 0x7f0a00b9;
        public static int touch_section_image = 0x7f0a00ba;
        public static int touch_section_language = 0x7f0a00bb;
        public static int touch_section_pad = 0x7f0a00bc;
        public static int touch_section_performance = 0x7f0a00bd;
        public static int touch_section_second_screen = 0x7f0a00be;
        public static int touch_section_troubleshooting = 0x7f0a00bf;
        public static int touch_settings_title = 0x7f0a00c0;
        public static int touch_show_controls = 0x7f0a00c1;
        public static int touch_use_recommended = 0x7f0a00c2;
        public static int touch_wide = 0x7f0a00c3;
        public static int touch_wide_help = 0x7f0a00c4;
        public static int touch_wide_na = 0x7f0a00c5;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_DS2_Game = 0x7f0b0005;

        private style() {
        }
    }
}
