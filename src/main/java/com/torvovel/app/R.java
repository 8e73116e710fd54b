package com.torvovel.app;

/**
 * Resource constants.
 */
public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int notification_channel_name = 0x7f09004c;
        public static int notification_channel_description = 0x7f09004b;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;
        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_stat_download = 0x7f040007;
        public static int ic_launcher_foreground = 0x7f040006;
        private drawable() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f020004;
        public static int window_background = 0x7f020009;
        private color() {}
    }
}
