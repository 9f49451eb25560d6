package com.zaldarel.city42capture;

public final class R {
    private R() {}

    public static final class color {
        public static int city_background = 0x7f010000;
        public static int city_gold = 0x7f010001;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_round = 0x7f020001;
        private drawable() {}
    }

    public static final class style {
        public static int Theme_City42 = 0x7f040000;
        private style() {}
    }
}
