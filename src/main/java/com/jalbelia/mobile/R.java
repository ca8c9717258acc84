package com.jalbelia.mobile;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131689500;

        private string() {}
    }

    public static final class drawable {
        public static int ic_handle_dots = 2131165327;
        public static int ic_launcher_bg = 2131165329;
        public static int ic_launcher_fg = 2131165330;
        public static int ic_menu_copy = 2131165334;
        public static int ic_menu_home = 2131165335;
        public static int ic_menu_info = 2131165336;
        public static int ic_menu_logout = 2131165337;
        public static int ic_menu_refresh = 2131165338;
        public static int ic_menu_search = 2131165339;
        public static int ic_menu_share = 2131165340;
        public static int ic_menu_shield = 2131165341;
        public static int ic_menu_swap = 2131165342;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class style {
        public static int Base_Theme_JalbeLia = 2131755128;
        public static int Theme_JalbeLia = 2131755638;
        public static int ThemeOverlay_JalbeLia_BottomSheetDialog = 2131755754;
        public static int ThemeOverlay_JalbeLia_AlertDialog = 2131755753;
        public static int ShapeAppearance_JalbeLia_Sheet = 2131755393;
        public static int Widget_JalbeLia_BottomSheet = 2131756138;
        public static int Widget_JalbeLia_TopProgress = 2131756139;

        private style() {}
    }

    public static final class color {
        public static int stargo_bg = 2131034877;
        public static int stargo_border = 2131034878;
        public static int stargo_border_strong = 2131034879;
        public static int stargo_brand_via = 2131034880;
        public static int stargo_danger = 2131034881;
        public static int stargo_danger_text = 2131034882;
        public static int stargo_ink = 2131034883;
        public static int stargo_lilac = 2131034884;
        public static int stargo_primary = 2131034885;
        public static int stargo_primary_container = 2131034886;
        public static int stargo_primary_hover = 2131034887;
        public static int stargo_primary_pressed = 2131034888;
        public static int stargo_success = 2131034889;
        public static int stargo_surface = 2131034890;
        public static int stargo_surface_2 = 2131034891;
        public static int stargo_surface_2_82 = 2131034892;
        public static int stargo_text = 2131034893;
        public static int stargo_text_2 = 2131034894;
        public static int stargo_text_3 = 2131034895;
        public static int white = 2131034904;

        private color() {}
    }
}
