package com.evtalio.reader;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int evtalio_ink = 0x7f02000f;
        public static int evtalio_orange = 0x7f020010;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_account_outline = 0x7f040015;
        public static int ic_anime_play = 0x7f040016;
        public static int ic_browse_compass = 0x7f040017;
        public static int ic_drag_handle = 0x7f04001e;
        public static int ic_fullscreen_enter = 0x7f04001f;
        public static int ic_fullscreen_exit = 0x7f040020;
        public static int ic_library_grid = 0x7f040021;
        public static int ic_evtalio = 0x7f040022;
        public static int ic_reader_bookmark = 0x7f040023;
        public static int ic_reader_bookmarked = 0x7f040024;
        public static int ic_reader_home = 0x7f040025;
        public static int ic_reader_next = 0x7f040026;
        public static int ic_reader_pause = 0x7f040027;
        public static int ic_reader_play = 0x7f040028;
        public static int ic_reader_previous = 0x7f040029;
        public static int ic_reader_refresh = 0x7f04002a;
        public static int ic_reader_settings = 0x7f04002b;
        public static int evtalio_brand_mark = 0x7f04002c;
        public static int evtalio_launcher_foreground = 0x7f04002d;
        public static int evtalio_launcher_monochrome = 0x7f04002e;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class raw {
        private raw() {}

        public static int evtalio_trial_ca = 0x7f090001;
    }

    public static final class string {
        private string() {}

        public static int gcm_defaultSenderId = 0x7f0a0021;
        public static int google_api_key = 0x7f0a0022;
        public static int google_app_id = 0x7f0a0023;
        public static int google_crash_reporting_api_key = 0x7f0a0024;
        public static int google_storage_bucket = 0x7f0a0025;
        public static int project_id = 0x7f0a006c;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0b0000;
        public static int AppThemeBase = 0x7f0b0001;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f0d0000;
    }
}
