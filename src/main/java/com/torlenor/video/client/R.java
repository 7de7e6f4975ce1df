package com.torlenor.video.client;

/**
 * Resource IDs.
 */
public final class R {

    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 2131165398;
        public static int tv_banner = 2131165630;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131492891;

        private string() {
        }
    }

    public static final class color {
        public static int shell_accent = 2131034242;
        public static int shell_background = 2131034243;

        private color() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131558405;

        private style() {
        }
    }
}
