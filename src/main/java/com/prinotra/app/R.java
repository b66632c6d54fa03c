package com.prinotra.app;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int appBackgroundColor = 0x7f03002c;
        public static int launcherIconContainerColor = 0x7f0300ad;
    }

    public static final class color {
        private color() {}

        public static int black_background = 0x7f050021;
        public static int black_block = 0x7f050022;
        public static int black_container = 0x7f050023;
        public static int black_surface = 0x7f050024;
        public static int blue_background = 0x7f050025;
        public static int blue_block = 0x7f050026;
        public static int blue_container = 0x7f050027;
        public static int blue_surface = 0x7f050028;
        public static int green_background = 0x7f050046;
        public static int green_block = 0x7f050047;
        public static int green_container = 0x7f050048;
        public static int green_surface = 0x7f050049;
        public static int ic_launcher_background = 0x7f05004c;
        public static int launcher_icon_container = 0x7f05004d;
        public static int notification_stripe_external = 0x7f05005c;
        public static int notification_stripe_noti_clean = 0x7f05005d;
        public static int purple_background = 0x7f050066;
        public static int purple_block = 0x7f050067;
        public static int purple_container = 0x7f050068;
        public static int purple_surface = 0x7f050069;
        public static int red_background = 0x7f05006a;
        public static int red_block = 0x7f05006b;
        public static int red_container = 0x7f05006c;
        public static int red_surface = 0x7f05006d;
        public static int steel_background = 0x7f050074;
        public static int steel_block = 0x7f050075;
        public static int steel_container = 0x7f050076;
        public static int steel_surface = 0x7f050077;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_app_logo = 0x7f07006c;
        public static int ic_donation_boosty = 0x7f070073;
        public static int ic_donation_cloudtips = 0x7f070074;
        public static int ic_donation_gumroad = 0x7f070075;
        public static int ic_donation_ko_fi = 0x7f070076;
        public static int ic_launcher_artwork = 0x7f070077;
        public static int ic_launcher_background = 0x7f070078;
        public static int ic_launcher_container = 0x7f070079;
        public static int ic_launcher_foreground_vector = 0x7f07007a;
        public static int ic_notification = 0x7f07007b;
        public static int notification_action_background = 0x7f07007c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_blue = 0x7f0c0001;
        public static int ic_launcher_blue_round = 0x7f0c0002;
        public static int ic_launcher_green = 0x7f0c0003;
        public static int ic_launcher_green_round = 0x7f0c0004;
        public static int ic_launcher_purple = 0x7f0c0005;
        public static int ic_launcher_purple_round = 0x7f0c0006;
        public static int ic_launcher_red = 0x7f0c0007;
        public static int ic_launcher_red_round = 0x7f0c0008;
        public static int ic_launcher_round = 0x7f0c0009;
        public static int ic_launcher_steel = 0x7f0c000a;
        public static int ic_launcher_steel_round = 0x7f0c000b;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0e001c;
        public static int gcm_defaultSenderId = 0x7f0e003e;
        public static int google_api_key = 0x7f0e003f;
        public static int google_app_id = 0x7f0e0040;
        public static int google_crash_reporting_api_key = 0x7f0e0041;
        public static int google_storage_bucket = 0x7f0e0042;
        public static int project_id = 0x7f0e0088;
    }

    public static final class style {
        private style() {}

        public static int Theme_NotiClean = 0x7f0f010d;
        public static int Theme_NotiClean_Blue = 0x7f0f010e;
        public static int Theme_NotiClean_Green = 0x7f0f010f;
    }

    public static final class xml {
        private xml() {}

        public static int backup_file_paths = 0x7f110000;
    }
}
