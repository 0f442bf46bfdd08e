package com.caldarel.downloader;

/** Resource IDs. */
public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int url_input = 0x7f050041;
        public static int download_btn = 0x7f050002;
        public static int status_text = 0x7f05003e;
        public static int nav_bar = 0x7f05001c;
        public static int tab_home = 0x7f05003f;
        public static int tab_settings = 0x7f050040;
        public static int paste_bar = 0x7f050023;
        public static int paste_btn = 0x7f050024;
        public static int fab_search = 0x7f050003;
        public static int sel_bar = 0x7f05002d;
        public static int sel_clear = 0x7f05002e;
        public static int sel_all = 0x7f05002c;
        public static int sel_resume = 0x7f050031;
        public static int sel_stop = 0x7f050032;
        public static int sel_delete = 0x7f050030;
        public static int sel_count = 0x7f05002f;
        public static int sheet_title = 0x7f05003d;
        public static int card_root = 0x7f050000;
        public static int item_tile = 0x7f050018;
        public static int item_icon = 0x7f050015;
        public static int item_badge = 0x7f050009;
        public static int item_tick = 0x7f050017;
        public static int item_title = 0x7f050019;
        public static int item_chip = 0x7f050012;
        public static int item_bar_track = 0x7f05000c;
        public static int item_bar_fill = 0x7f05000a;
        public static int item_bar_rest = 0x7f05000b;
        public static int item_pct = 0x7f050016;
        public static int item_detail = 0x7f050013;
        public static int item_eta = 0x7f050014;
        public static int item_btn_cancel = 0x7f05000d;
        public static int item_btn_pause = 0x7f050010;
        public static int item_btn_resume = 0x7f050011;
        public static int item_btn_open_inline = 0x7f05000f;
        public static int item_actions = 0x7f050008;
        public static int item_btn_open = 0x7f05000e;
        public static int day_label = 0x7f050001;
        public static int home_list = 0x7f050005;
        public static int home_empty = 0x7f050004;
        // Settings rows
        public static int row_concurrency = 0x7f050026;
        public static int set_concurrency_value = 0x7f050033;
        public static int row_network = 0x7f050027;
        public static int set_network_value = 0x7f050036;
        public static int row_whats_new = 0x7f050028;
        public static int set_whats_new_value = 0x7f050039;
        public static int set_folder_value = 0x7f050035;
        public static int set_engine_value = 0x7f050034;
        public static int set_version_value = 0x7f050038;
        public static int row_check_updates = 0x7f050025;
        public static int set_update_value = 0x7f050037;
        public static int sheet_open = 0x7f05003b;
        public static int sheet_pause = 0x7f05003c;
        public static int sheet_delete = 0x7f05003a;
        public static int home_title_big = 0x7f050007;
        public static int home_stat = 0x7f050006;
        public static int search_row = 0x7f05002b;
        public static int search_input = 0x7f05002a;
        public static int search_close = 0x7f050029;
        public static int nav_all = 0x7f05001a;
        public static int nav_all_dot = 0x7f05001b;
        public static int nav_progress = 0x7f05001f;
        public static int nav_progress_dot = 0x7f050020;
        public static int nav_done = 0x7f05001d;
        public static int nav_done_dot = 0x7f05001e;
        public static int nav_settings = 0x7f050021;
        public static int nav_settings_dot = 0x7f050022;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f060000;
        public static int item_download = 0x7f060002;
        public static int item_day = 0x7f060001;
        public static int sheet_actions = 0x7f060003;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_home_outline = 0x7f030020;
        public static int ic_download_outline = 0x7f03001a;
        public static int ic_settings_outline = 0x7f030032;
        public static int ic_download_white = 0x7f03001b;
        public static int card_bg = 0x7f030006;
        public static int dialog_bg = 0x7f03000b;
        public static int btn_primary = 0x7f030002;
        public static int chip_bg = 0x7f030008;
        public static int nav_bg = 0x7f03003f;
        public static int nav_pill = 0x7f030040;
        public static int chip_bg_on = 0x7f030009;
        public static int badge_ok = 0x7f030000;
        public static int track_bg = 0x7f030050;
        public static int progress_bar = 0x7f030044;
        public static int pill_dark = 0x7f030042;
        public static int pill_bg = 0x7f030041;
        public static int pill_small = 0x7f030043;
        public static int fill_grad = 0x7f03000f;
        public static int ic_download = 0x7f030019;
        public static int ic_link = 0x7f030023;
        public static int ic_list = 0x7f030024;
        public static int ic_settings = 0x7f030031;
        public static int ic_pause = 0x7f03002e;
        public static int ic_play = 0x7f03002f;
        public static int ic_trash = 0x7f030035;
        public static int ic_check = 0x7f030016;
        public static int ic_search = 0x7f030030;
        public static int ic_open = 0x7f03002d;
        public static int ic_close = 0x7f030018;
        public static int ic_type_video = 0x7f03003b;
        public static int ic_type_audio = 0x7f030037;
        public static int ic_type_zip = 0x7f03003c;
        public static int ic_type_apk = 0x7f030036;
        public static int ic_type_doc = 0x7f030038;
        public static int ic_type_image = 0x7f03003a;
        public static int ic_type_file = 0x7f030039;
        public static int ic_music = 0x7f030026;
        public static int ic_more = 0x7f030025;
        public static int ic_edit = 0x7f03001c;
        public static int ic_file = 0x7f03001d;
        public static int tile_bg = 0x7f03004c;
        public static int tile_bg_done = 0x7f03004d;
        public static int tile_blue = 0x7f03004e;
        public static int tile_green = 0x7f03004f;
        public static int ic_home = 0x7f03001f;
        public static int ic_chevron_left = 0x7f030017;
        public static int ic_nav_home = 0x7f030027;
        public static int ic_nav_home_fill = 0x7f030028;
        public static int ic_nav_home_outline = 0x7f030029;
        public static int ic_nav_settings = 0x7f03002a;
        public static int ic_nav_settings_fill = 0x7f03002b;
        public static int ic_nav_settings_outline = 0x7f03002c;
        public static int ic_stat_hatha = 0x7f030034;
        public static int ic_launcher_foreground = 0x7f030022;
        public static int ic_launcher_background = 0x7f030021;
        public static int bg_gradient = 0x7f030001;
        public static int btn_soft = 0x7f030003;
        public static int btn_soft_blue = 0x7f030004;
        public static int btn_soft_grey = 0x7f030005;
        public static int card_item = 0x7f030007;
        public static int chip_wait = 0x7f03000a;
        public static int dot_on = 0x7f03000c;
        public static int fab_bg = 0x7f03000d;
        public static int field_bg = 0x7f03000e;
        public static int gear_btn_bg = 0x7f030010;
        public static int ic_act_check = 0x7f030011;
        public static int ic_act_delete = 0x7f030012;
        public static int ic_act_open = 0x7f030013;
        public static int ic_act_pause = 0x7f030014;
        public static int ic_app_mark = 0x7f030015;
        public static int ic_folder = 0x7f03001e;
        public static int ic_stat_download = 0x7f030033;
        public static int input_bg = 0x7f03003d;
        public static int logo_bg = 0x7f03003e;
        public static int radio_circle = 0x7f030045;
        public static int ring_progress = 0x7f030046;
        public static int seg_on = 0x7f030047;
        public static int seg_track = 0x7f030048;
        public static int sheet_bg = 0x7f030049;
        public static int tick_box = 0x7f03004a;
        public static int tick_box_on = 0x7f03004b;
    }

    public static final class font {
        private font() {}
        public static int plex_regular = 0x7f040002;
        public static int plex_medium = 0x7f040001;
        public static int plex_semibold = 0x7f040003;
        public static int plex_bold = 0x7f040000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090005;
        public static int set_update = 0x7f09004f;
        public static int set_update_hint = 0x7f090050;
        public static int set_update_ready = 0x7f090051;
        public static int set_concurrency = 0x7f09004a;
        public static int set_concurrency_hint = 0x7f09004b;
        public static int set_network = 0x7f09004e;
        public static int net_chip = 0x7f090021;
        public static int set_whats_new = 0x7f090053;
        public static int set_whats_new_hint = 0x7f090054;
        public static int set_folder = 0x7f09004d;
        public static int folder_chosen = 0x7f09001a;
        public static int set_engine = 0x7f09004c;
        public static int set_version = 0x7f090052;
        public static int tab_home = 0x7f090056;
        public static int tab_settings = 0x7f090057;
        public static int top_title = 0x7f090058;
        public static int home_title = 0x7f09001d;
        public static int home_sub = 0x7f09001c;
        public static int url_hint_new = 0x7f09005a;
        public static int fab_busy = 0x7f090016;
        public static int chip_all = 0x7f090007;
        public static int chip_progress = 0x7f090009;
        public static int chip_done = 0x7f090008;
        public static int home_empty_all = 0x7f09001b;
        public static int search_hint = 0x7f09003d;
        public static int search_empty = 0x7f09003c;
        public static int search_close = 0x7f09003b;
        // long-press row menu / confirm-delete
        public static int action_open = 0x7f090001;
        public static int action_pause = 0x7f090002;
        public static int action_resume = 0x7f090003;
        public static int action_delete = 0x7f090000;
        public static int del_also_file = 0x7f09000b;
        public static int del_one_msg = 0x7f09000c;
        public static int sel_count = 0x7f090042;
        public static int sel_all = 0x7f09003e;
        public static int sel_clear = 0x7f09003f;
        public static int sel_resume = 0x7f090048;
        public static int sel_stop = 0x7f090049;
        public static int sel_delete = 0x7f090043;
        public static int sel_delete_n = 0x7f090044;
        public static int sel_confirm_msg = 0x7f090040;
        public static int sel_confirm_yes = 0x7f090041;
        public static int sel_none = 0x7f090047;
        public static int sel_empty = 0x7f090045;
        public static int sel_enter = 0x7f090046;
        public static int scan_page = 0x7f09003a;
        public static int pick_title = 0x7f090030;
        public static int pick_all = 0x7f09002c;
        public static int pick_none = 0x7f09002e;
        public static int pick_missing = 0x7f09002d;
        public static int pick_start = 0x7f09002f;
        public static int added_many = 0x7f090004;
        public static int no_app_for_file = 0x7f090028;
        public static int file_missing = 0x7f090019;
        public static int file_del_failed = 0x7f090017;
        public static int file_del_failed_n = 0x7f090018;
        public static int deleted_many = 0x7f09000e;
        public static int pre_title = 0x7f090036;
        public static int pre_name = 0x7f090033;
        public static int pre_folder = 0x7f090032;
        public static int pre_change = 0x7f090031;
        public static int pre_start = 0x7f090035;
        public static int pre_save = 0x7f090034;
        public static int status_ready = 0x7f090055;
        public static int url_hint = 0x7f090059;
        public static int download_btn = 0x7f090011;
        public static int new_link = 0x7f090027;
        public static int paste_btn = 0x7f09002a;
        public static int edit_btn = 0x7f090012;
        public static int cancel_btn = 0x7f090006;
        public static int root_hint = 0x7f090038;
        public static int saved_in = 0x7f090039;
        public static int dl_in_progress = 0x7f090010;
        public static int dl_done = 0x7f09000f;
        public static int empty_progress = 0x7f090015;
        public static int empty_done = 0x7f090013;
        public static int empty_downloads = 0x7f090014;
        public static int pause_btn = 0x7f09002b;
        public static int resume_btn = 0x7f090037;
        public static int open_btn = 0x7f090029;
        public static int delete_btn = 0x7f09000d;
        public static int clear_done = 0x7f09000a;
        public static int meta_done = 0x7f09001e;
        public static int net_ask_data = 0x7f09001f;
        public static int net_ask_data_size = 0x7f090020;
        public static int net_wait = 0x7f090024;
        public static int net_wifi_only = 0x7f090026;
        public static int net_wifi_data = 0x7f090025;
        public static int net_paused_data = 0x7f090022;
        public static int net_title = 0x7f090023;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0a0000;
        public static int Title = 0x7f0a0006;
        public static int Section = 0x7f0a0004;
        public static int Body = 0x7f0a0001;
        public static int PrimaryButton = 0x7f0a0003;
        public static int SoftButton = 0x7f0a0005;
        public static int HatDialog = 0x7f0a0002;
    }

    public static final class anim {
        private anim() {}
        public static int row_in = 0x7f010000;
    }

    public static final class raw {
        private raw() {}
        public static int changelog = 0x7f080000;
    }

    public static final class color {
        private color() {}
        public static int bg = 0x7f020003;
        public static int card = 0x7f020007;
        public static int line = 0x7f02000e;
        public static int track = 0x7f020017;
        public static int brand = 0x7f020004;
        public static int brand_light = 0x7f020006;
        public static int brand_dark = 0x7f020005;
        public static int accent = 0x7f020000;
        public static int accent_soft = 0x7f020002;
        public static int mut = 0x7f02000f;
        public static int nav_mut = 0x7f020010;
        public static int nav_tint = 0x7f020011;
        public static int white = 0x7f020018;
        public static int ring_lime = 0x7f020015;
        public static int ok_green = 0x7f020012;
        public static int tile_violet = 0x7f020016;
        public static int ok_soft = 0x7f020013;
        public static int chip_off = 0x7f020008;
        public static int accent_dark = 0x7f020001;
        public static int icon_bg = 0x7f02000d;
        public static int chip_on = 0x7f020009;
        public static int danger = 0x7f02000a;
        public static int danger_soft = 0x7f02000b;
        public static int fg = 0x7f02000c;
        public static int on_accent = 0x7f020014;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f070000;
        public static int ic_launcher_round = 0x7f070001;
    }
}
