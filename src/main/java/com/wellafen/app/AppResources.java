/*
 * Groups integer constants by Android resource type in nested holder classes: color, drawable, id,
 * layout, mipmap, style and xml. Code reaches a value by its type and name, as in
 * AppResources.color.white. The fields are public static but not final, so they are not inlined
 * into callers. Any code can reassign them, and later reads see the new value.
 */
package com.wellafen.app;

public final class AppResources {
    /**
     * The private constructor means AppResources itself cannot be instantiated from outside, and
     * the same holds for each nested class.
     */
    private AppResources() {
    }

    /**
     * Color constants; within this class no two fields share a value, so each name maps to a
     * distinct int.
     */
    public static final class color {
        public static int background_holo_dark = 2131099682;

        public static int bg_color = 2131099686;

        public static int bg_dialog_normal = 2131099687;

        public static int bg_item_normal = 2131099688;

        public static int bg_item_press = 2131099689;

        public static int blue_btn_bg_color = 2131099692;

        public static int blue_btn_bg_pressed_color = 2131099693;

        public static int btn_bg_line = 2131099726;

        public static int button_text_color = 2131099731;

        public static int cb_btn_bg_blue = 2131099739;

        public static int cb_btn_bg_gray = 2131099740;

        public static int colorAccent = 2131099742;

        public static int colorPrimary = 2131099743;

        public static int colorPrimaryDark = 2131099744;

        public static int colorSelected = 2131099745;

        public static int colorUnselected = 2131099746;

        public static int color_transparent = 2131099756;

        public static int dialog_bg_color_grey = 2131099799;

        public static int dialog_msg_text_color = 2131099800;

        public static int dialog_title_text_color = 2131099801;

        public static int error_stroke_color = 2131099808;

        public static int float_transparent = 2131099810;

        public static int gray_btn_bg_color = 2131099813;

        public static int gray_btn_bg_pressed_color = 2131099814;

        public static int item_divider_line = 2131099823;

        public static int item_selected_rect = 2131099824;

        public static int item_text_color = 2131099825;

        public static int item_text_color_pressed = 2131099826;

        public static int material_blue_grey_80 = 2131100262;

        public static int material_blue_grey_90 = 2131100264;

        public static int material_blue_grey_95 = 2131100266;

        public static int material_deep_teal_20 = 2131100269;

        public static int material_deep_teal_50 = 2131100271;

        public static int mis_actionbar_color = 2131100431;

        public static int red_btn_bg_color = 2131100506;

        public static int red_btn_bg_pressed_color = 2131100507;

        public static int success_stroke_color = 2131100516;

        public static int sweet_dialog_bg_color = 2131100517;

        public static int text_color = 2131100529;

        public static int tip_textcolor = 2131100541;

        public static int trans_success_stroke_color = 2131100548;

        public static int warning_stroke_color = 2131100550;

        public static int white = 2131100555;

        private color() {
        }
    }

    /**
     * app_logo2, background and logo3 also appear under mipmap with different values, so the
     * nested class a caller names decides which int it gets.
     */
    public static final class drawable {
        public static int app_logo2 = 2131230840;

        public static int background = 2131230843;

        public static int background2 = 2131230844;

        public static int launch_background = 2131230887;

        public static int logo3 = 2131230888;

        public static int splash = 2131230967;

        private drawable() {
        }
    }

    /**
     * Holds only logo; layout below likewise holds only launch_screen.
     */
    public static final class id {
        public static int logo = 2131297216;

        private id() {
        }
    }

    public static final class layout {
        public static int launch_screen = 2131492921;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int app_logo1 = 2131689472;

        public static int app_logo2 = 2131689473;

        public static int background = 2131689474;

        public static int ic_launcher = 2131689477;

        public static int logo3 = 2131689480;

        private mipmap() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131886378;

        public static int NormalTheme = 2131886399;

        private style() {
        }
    }

    /**
     * Holds file_paths and network_security_config; like every field here they are mutable, not
     * constants.
     */
    public static final class xml {
        public static int file_paths = 2132017152;

        public static int network_security_config = 2132017155;

        private xml() {
        }
    }
}
