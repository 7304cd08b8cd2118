package com.rensario.shengyu;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f020002;
        public static int brand_blue = 0x7f020003;
        public static int brand_cyan = 0x7f020004;
        public static int brand_night = 0x7f020005;
        public static int brand_pearl = 0x7f020006;
        public static int brand_violet = 0x7f020007;
        public static int white = 0x7f02000e;

        private color() {}
    }

    public static final class drawable {
        public static int ic_brand = 0x7f040001;
        public static int ic_brand_large = 0x7f040002;
        public static int ic_launcher_background = 0x7f040009;
        public static int ic_launcher_fg = 0x7f04000a;
        public static int ic_launcher_mono = 0x7f04000b;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090003;
        public static int app_name_full = 0x7f090004;

        private string() {}
    }

    public static final class style {
        public static int Theme_LUGUANG_A = 0x7f0a0009;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;

        private xml() {}
    }
}
