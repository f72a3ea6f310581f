package com.dorvelio.app;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 0x7f060007;
        public static int ic_launcher_background = 0x7f060008;
        public static int ic_launcher_foreground = 0x7f060009;
        public static int ic_launcher_monochrome = 0x7f06000a;
        public static int joystick_background_1 = 0x7f06000b;
        public static int joystick_dot_1 = 0x7f06000c;
        public static int logo = 0x7f06000d;
        public static int round_warning_24 = 0x7f06001b;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0a0000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0b0003;
        public static int bug_report_url = 0x7f0b0004;
        public static int documentation_base_url = 0x7f0b0010;
        public static int source_base_url = 0x7f0b0053;
    }

    public static final class style {
        private style() {}

        public static int Theme_PlatformSamples = 0x7f0c0009;
    }
}
