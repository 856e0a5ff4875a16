package com.i3.imoconnect2;

public final class R {
    private R() {
    }

    public static final class array {
        public static int progress_animations = 2130903040;

        private array() {
        }
    }

    public static final class attr {
        public static int fullscreenBackgroundColor = 2130969099;
        public static int fullscreenTextColor = 2130969100;

        private attr() {
        }
    }

    public static final class color {
        public static int bgTooltips = 2131099681;
        public static int black = 2131099682;
        public static int black_overlay = 2131099683;
        public static int broadcast_text = 2131099690;
        public static int broadcast_text_shadow = 2131099691;
        public static int cancel_color = 2131099696;
        public static int chevronBgColor = 2131099701;
        public static int colorAccent = 2131099702;
        public static int colorCyanListClick = 2131099703;
        public static int colorListDivider = 2131099704;
        public static int colorPrimary = 2131099705;
        public static int colorPrimaryDark = 2131099706;
        public static int default_activity_button_text_color = 2131099707;
        public static int default_activity_text_color = 2131099708;
        public static int dialog_bottom_splitter = 2131099747;
        public static int dialog_button_text = 2131099748;
        public static int dialog_content_text = 2131099749;
        public static int dialog_title_background = 2131099750;
        public static int dialog_title_text = 2131099751;
        public static int general_button_text = 2131099760;
        public static int general_button_text_pressed = 2131099761;
        public static int grey_font = 2131099762;
        public static int inactiveGradientColor = 2131099765;
        public static int light_blue_600 = 2131099766;
        public static int light_blue_900 = 2131099767;
        public static int light_blue_A200 = 2131099768;
        public static int light_blue_A400 = 2131099769;
        public static int light_font = 2131099770;
        public static int memory_bar_color = 2131100370;
        public static int memory_status_color = 2131100371;
        public static int new_folder_color = 2131100427;
        public static int pathLayoutBgColor = 2131100430;
        public static int purple_200 = 2131100439;
        public static int purple_500 = 2131100440;
        public static int purple_700 = 2131100441;
        public static int select_color = 2131100448;
        public static int teal_200 = 2131100455;
        public static int teal_700 = 2131100456;
        public static int text_shadow = 2131100457;
        public static int text_shadow_white = 2131100458;
        public static int tooltips_text = 2131100461;
        public static int white = 2131100462;

        private color() {
        }
    }

    public static final class dimen {
        public static int full_dialog_width = 2131165331;
        public static int general_button_height = 2131165332;
        public static int general_button_radius = 2131165333;
        public static int general_text_button_height = 2131165334;
        public static int general_text_button_padding = 2131165335;
        public static int general_text_button_radius = 2131165336;
        public static int schedule_dialog_width = 2131165985;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int app_list = 2131230839;
        public static int button_play = 2131230850;
        public static int button_stop = 2131230851;
        public static int default_button_background = 2131230852;
        public static int default_button_background_n = 2131230853;
        public static int default_button_background_p = 2131230854;
        public static int default_button_text = 2131230855;
        public static int device_setting = 2131230861;
        public static int general_button_shape = 2131230862;
        public static int general_button_shape_n = 2131230863;
        public static int general_button_shape_p = 2131230864;
        public static int general_button_shape_text = 2131230865;
        public static int general_default_button = 2131230866;
        public static int general_default_button_n = 2131230867;
        public static int general_default_button_p = 2131230868;
        public static int general_default_button_text = 2131230869;
        public static int general_dialog_accept_button = 2131230870;
        public static int general_dialog_accept_button_n = 2131230871;
        public static int general_dialog_accept_button_p = 2131230872;
        public static int general_dialog_background = 2131230873;
        public static int general_dialog_decline_button = 2131230874;
        public static int general_dialog_decline_button_n = 2131230875;
        public static int general_dialog_decline_button_p = 2131230876;
        public static int general_tooltip_dialog = 2131230877;
        public static int ic_brown_loading_01 = 2131230879;
        public static int ic_brown_loading_02 = 2131230880;
        public static int ic_brown_loading_03 = 2131230881;
        public static int ic_brown_loading_04 = 2131230882;
        public static int ic_brown_loading_05 = 2131230883;
        public static int ic_brown_loading_06 = 2131230884;
        public static int ic_brown_loading_07 = 2131230885;
        public static int ic_brown_loading_08 = 2131230886;
        public static int lock = 2131230905;
        public static int lock_backgroud = 2131230906;
        public static int shutdown = 2131230979;
        public static int sync = 2131230980;
        public static int unlock = 2131230984;

        private drawable() {
        }
    }

    public static final class id {
        public static int dialog_body = 2131296405;
        public static int dialog_button_accept = 2131296407;
        public static int dialog_button_decline = 2131296408;
        public static int dialog_buttons = 2131296409;
        public static int dialog_content = 2131296410;
        public static int dialog_splitter = 2131296411;
        public static int dialog_title = 2131296412;
        public static int main = 2131296505;
        public static int progressBar = 2131296618;
        public static int progressBarHorizontal = 2131296619;
        public static int progressImage = 2131296620;
        public static int webview = 2131296758;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int dialog_template = 2131492909;
        public static int progress_template = 2131492969;
        public static int toast_template = 2131492974;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int button_accept = 2131820580;
        public static int button_cancel = 2131820581;
        public static int button_close = 2131820582;
        public static int button_decline = 2131820583;
        public static int button_delete = 2131820584;
        public static int button_ignore = 2131820585;
        public static int button_next = 2131820586;
        public static int button_ok = 2131820587;
        public static int button_prev = 2131820588;
        public static int button_save = 2131820589;
        public static int button_setting = 2131820590;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131820602;
        public static int dialog_permission_location_message = 2131820604;
        public static int dialog_permission_location_message_gps = 2131820605;
        public static int dialog_permission_notification = 2131820606;
        public static int dialog_permission_writeread_storage_message = 2131820607;
        public static int gcm_defaultSenderId = 2131820613;
        public static int google_api_key = 2131820614;
        public static int google_app_id = 2131820615;
        public static int google_crash_reporting_api_key = 2131820616;
        public static int google_storage_bucket = 2131820617;
        public static int message_change_group_error = 2131820659;
        public static int message_multi_port_available = 2131820660;
        public static int message_network_error = 2131820661;
        public static int message_no_available_port = 2131820662;
        public static int message_stage_gaming = 2131820663;
        public static int message_waiting_response = 2131820664;
        public static int project_id = 2131820732;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme_NoActionBar = 2131886091;
        public static int Theme_Dashboard_Fullscreen = 2131886626;
        public static int Theme_IMoConnect2 = 2131886633;
        public static int ThemeOverlay_Dashboard_FullscreenContainer = 2131886720;
        public static int Widget_Theme_Dashboard_ActionBar_Fullscreen = 2131887210;
        public static int Widget_Theme_Dashboard_ButtonBar_Fullscreen = 2131887211;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] FullscreenAttrs = {2130969099, 2130969100};
        public static int FullscreenAttrs_fullscreenBackgroundColor = 0;
        public static int FullscreenAttrs_fullscreenTextColor = 1;

        private styleable() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int device_filter = 2132017154;

        private xml() {
        }
    }
}
