package at.zenvobex.twa;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int colorAccent = 2131099700;
        public static int colorPrimary = 2131099701;
        public static int colorPrimaryDark = 2131099702;
        public static int ic_launcher_background = 2131099762;
        public static int splash_bg = 2131100402;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131230890;
        public static int ic_launcher_foreground = 2131230891;
        public static int splash = 2131230973;
        public static int splash_layer = 2131230974;
        public static int splash_logo = 2131230975;
    }
    public static final class id {
        private id() {}
        public static int webview = 2131296775;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 2131492893;
        public static int capacitor_bridge_layout_main = 2131492897;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_adaptive_back = 2131623937;
        public static int ic_launcher_adaptive_fore = 2131623938;
        public static int ic_launcher_foreground = 2131623939;
        public static int ic_launcher_round = 2131623940;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131886108;
        public static int custom_url_scheme = 2131886147;
        public static int gcm_defaultSenderId = 2131886166;
        public static int google_api_key = 2131886170;
        public static int google_app_id = 2131886171;
        public static int google_crash_reporting_api_key = 2131886172;
        public static int google_storage_bucket = 2131886173;
        public static int package_name = 2131886283;
        public static int project_id = 2131886290;
        public static int title_activity_main = 2131886300;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 2131951625;
        public static int AppTheme_NoActionBar = 2131951627;
        public static int AppTheme_NoActionBarLaunch = 2131951628;
    }
    public static final class xml {
        private xml() {}
        public static int config = 2132082688;
        public static int file_paths = 2132082689;
    }
}
