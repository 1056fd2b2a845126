package ru.telvirel.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int btn = 2131034151;
        public static int desk = 2131034198;
        public static int ink = 2131034209;
        public static int muted = 2131034864;
        public static int stamp = 2131034881;
        public static int tape = 2131034888;
        public static int white = 2131034891;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2131165328;
    }

    public static final class id {
        private id() {}
        public static int amount = 2131230796;
        public static int btn_camera = 2131230819;
        public static int btn_delete = 2131230820;
        public static int btn_gallery = 2131230821;
        public static int btn_logout = 2131230822;
        public static int btn_manual = 2131230823;
        public static int btn_sync = 2131230824;
        public static int btn_web = 2131230825;
        public static int cache_list = 2131230827;
        public static int cache_title = 2131230829;
        public static int error = 2131230909;
        public static int login = 2131230972;
        public static int password = 2131231077;
        public static int pending_list = 2131231082;
        public static int pending_title = 2131231083;
        public static int progress = 2131231089;
        public static int server = 2131231126;
        public static int status = 2131231160;
        public static int store = 2131231162;
        public static int submit = 2131231165;
        public static int subtitle = 2131231167;
        public static int thumb = 2131231199;
        public static int title = 2131231201;
        public static int upload_bar = 2131231223;
        public static int upload_detail = 2131231224;
        public static int upload_mask = 2131231225;
        public static int upload_pct = 2131231226;
        public static int upload_title = 2131231227;
        public static int web = 2131231238;
    }

    public static final class layout {
        private layout() {}
        public static int activity_home = 2131427356;
        public static int activity_login = 2131427357;
        public static int activity_main = 2131427358;
        public static int dialog_manual = 2131427375;
        public static int item_row = 2131427378;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
        public static int hint_server = 2131689525;
        public static int login = 2131689528;
        public static int password = 2131689629;
        public static int server = 2131689639;
        public static int sign_in = 2131689642;
    }

    public static final class style {
        private style() {}
        public static int Theme_Telvirel = 2131755553;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131886080;
    }
}
