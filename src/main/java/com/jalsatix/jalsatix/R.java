package com.jalsatix.jalsatix;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131034854;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_gradient = 2131165306;
        public static int default_image = 2131165315;
        public static int ic_about = 2131165321;
        public static int ic_launcher_background = 2131165326;
        public static int ic_launcher_foreground = 2131165327;
        public static int ic_notification = 2131165335;
        public static int ic_web = 2131165337;
        public static int lockscreen = 2131165338;
        public static int splash1 = 2131165411;
        public static int splash2 = 2131165412;
        public static int splash3 = 2131165413;
        public static int splash4 = 2131165414;
        public static int splash5 = 2131165415;

        private drawable() {
        }
    }

    public static final class id {
        public static int fragment_container = 2131230915;
        public static int iv_random_image = 2131230947;
        public static int layout_check_update = 2131230952;
        public static int nav_view = 2131231021;
        public static int navigation_about = 2131231022;
        public static int navigation_notifications = 2131231030;
        public static int navigation_web = 2131231031;
        public static int progress_bar = 2131231078;
        public static int recycler_view_notifications = 2131231084;
        public static int tv_countdown = 2131231200;
        public static int tv_empty = 2131231201;
        public static int tv_message = 2131231202;
        public static int tv_time = 2131231203;
        public static int tv_title = 2131231204;
        public static int tv_version = 2131231205;
        public static int webview = 2131231220;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_web = 2131427357;
        public static int fragment_about = 2131427374;
        public static int fragment_notifications = 2131427375;
        public static int fragment_web = 2131427376;
        public static int item_notification = 2131427377;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131558400;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;

        private string() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;
        public static int network_security_config = 2131951619;

        private xml() {
        }
    }

    public static final class style {
        public static int Base_Theme_Jalsatix = 2131820664;
        public static int Theme_Jalsatix = 2131821170;

        private style() {
        }
    }
}
