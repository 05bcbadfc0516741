package land.orna.mobile.beta;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int colorPrimary = 0x7f060036;
        public static int iconBackground = 0x7f06006e;
        public static int splashscreen_background = 0x7f0603b9;
    }

    public static final class drawable {
        private drawable() {}

        public static int _____pycharmprojects_ornaatlass_mobile_node_modules_exporouter_assets_arrow_down = 0x7f080028;
        public static int _____pycharmprojects_ornaatlass_mobile_node_modules_exporouter_assets_arrow_right = 0x7f080029;
        public static int _____pycharmprojects_ornaatlass_mobile_node_modules_exporouter_assets_checkmark = 0x7f08002a;
        public static int _____pycharmprojects_ornaatlass_mobile_node_modules_exporouter_assets_error = 0x7f08002b;
        public static int _____pycharmprojects_ornaatlass_mobile_node_modules_exporouter_assets_file = 0x7f08002c;
        public static int _____pycharmprojects_ornaatlass_mobile_node_modules_exporouter_assets_forward = 0x7f08002d;
        public static int _____pycharmprojects_ornaatlass_mobile_node_modules_exporouter_assets_pkg = 0x7f08002e;
        public static int _____pycharmprojects_ornaatlass_mobile_node_modules_exporouter_assets_reactnavigation_elements_backicon = 0x7f08002f;
        public static int _____pycharmprojects_ornaatlass_mobile_node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 0x7f080030;
        public static int _____pycharmprojects_ornaatlass_mobile_node_modules_exporouter_assets_reactnavigation_elements_clearicon = 0x7f080031;
        public static int _____pycharmprojects_ornaatlass_mobile_node_modules_exporouter_assets_reactnavigation_elements_closeicon = 0x7f080032;
        public static int _____pycharmprojects_ornaatlass_mobile_node_modules_exporouter_assets_reactnavigation_elements_searchicon = 0x7f080033;
        public static int _____pycharmprojects_ornaatlass_mobile_node_modules_exporouter_assets_sitemap = 0x7f080034;
        public static int _____pycharmprojects_ornaatlass_mobile_node_modules_exporouter_assets_unmatched = 0x7f080035;
        public static int assets_images_earthdaysummer2048 = 0x7f080085;
        public static int assets_images_earthdaysummer4096 = 0x7f080086;
        public static int assets_images_ornawordmark = 0x7f080087;
        public static int ic_launcher_background = 0x7f0800f9;
        public static int rn_edit_text_material = 0x7f08019f;
        public static int splashscreen_logo = 0x7f0801a1;
    }

    public static final class integer {
        private integer() {}

        public static int react_native_dev_server_port = 0x7f0b0049;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_foreground = 0x7f0f0001;
        public static int ic_launcher_monochrome = 0x7f0f0002;
        public static int ic_launcher_round = 0x7f0f0003;
    }

    public static final class raw {
        private raw() {}

        public static int _____pycharmprojects_ornaatlass_mobile_node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 0x7f110000;
        public static int assets_fonts_brand_cormorantgaramondmedium = 0x7f110001;
        public static int assets_fonts_brand_cormorantgaramondmediumitalic = 0x7f110002;
        public static int assets_fonts_brand_manropemedium = 0x7f110003;
        public static int assets_fonts_brand_manroperegular = 0x7f110004;
        public static int assets_fonts_brand_manropesemibold = 0x7f110005;
        public static int keep = 0x7f110006;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f12001f;
        public static int expo_splash_screen_resize_mode = 0x7f1200a7;
        public static int expo_system_ui_user_interface_style = 0x7f1200a8;
        public static int react_native_dev_server_ip = 0x7f120188;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f13000d;
        public static int Theme_App_SplashScreen = 0x7f13028a;
    }
}
