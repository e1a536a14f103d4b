package com.valtalix.demoskratia;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f060059;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f08008a;
        public static int ic_launcher_foreground = 0x7f08008b;
        public static int splash = 0x7f08009e;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0c001c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001e;
        public static int custom_url_scheme = 0x7f0f0051;
        public static int package_name = 0x7f0f0064;
        public static int title_activity_main = 0x7f0f0067;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f100005;
        public static int AppTheme_NoActionBar = 0x7f100006;
        public static int AppTheme_NoActionBarLaunch = 0x7f100007;
    }

    public static final class xml {
        private xml() {}

        public static int config = 0x7f120002;
        public static int file_paths = 0x7f120003;
    }
}
