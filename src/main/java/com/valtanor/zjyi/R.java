package com.valtanor.zjyi;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2130837508;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_arrow_up = 2130968576;
        public static int ic_cat_bangong = 2130968583;
        public static int ic_cat_lingshi = 2130968584;
        public static int ic_cat_riyong = 2130968585;
        public static int ic_cat_shushi = 2130968586;
        public static int ic_chat = 2130968587;
        public static int ic_copy = 2130968588;
        public static int ic_grid = 2130968589;
        public static int ic_launcher_foreground = 2130968590;
        public static int ic_link = 2130968591;
        public static int ic_nav_cart = 2130968592;
        public static int ic_nav_home = 2130968593;
        public static int ic_nav_me = 2130968594;
        public static int ic_nav_orders = 2130968595;
        public static int ic_share = 2130968596;
        public static int ic_wechat = 2130968597;
        public static int ic_whatsapp = 2130968598;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class style {
        private style() {}

        public static int Theme_Zjyi = 2131361802;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131492864;
    }
}
