package com.landatix.glide.facedetection.transformation;

public final class R {

    private R() {
    }

    public static final class attr {
        public final static int buttonSize = 2130968702;
        public final static int circleCrop = 2130968748;
        public final static int colorScheme = 2130968781;
        public final static int imageAspectRatio = 2130968962;
        public final static int imageAspectRatioAdjust = 2130968963;
        public final static int scopeUris = 2130969210;

        private attr() {
        }
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131099716;
        public static final int common_google_signin_btn_text_dark_default = 2131099717;
        public static final int common_google_signin_btn_text_dark_disabled = 2131099718;
        public static final int common_google_signin_btn_text_dark_focused = 2131099719;
        public static final int common_google_signin_btn_text_dark_pressed = 2131099720;
        public static final int common_google_signin_btn_text_light = 2131099721;
        public static final int common_google_signin_btn_text_light_default = 2131099722;
        public static final int common_google_signin_btn_text_light_disabled = 2131099723;
        public static final int common_google_signin_btn_text_light_focused = 2131099724;
        public static final int common_google_signin_btn_text_light_pressed = 2131099725;

        private color() {
        }
    }

    public static final class drawable {
        public final static int common_full_open_on_phone = 2131230878;
        public final static int common_google_signin_btn_icon_dark = 2131230879;
        public final static int common_google_signin_btn_icon_dark_focused = 2131230880;
        public final static int common_google_signin_btn_icon_dark_normal = 2131230881;
        public final static int common_google_signin_btn_icon_light = 2131230884;
        public final static int common_google_signin_btn_icon_light_focused = 2131230885;
        public final static int common_google_signin_btn_icon_light_normal = 2131230886;
        public final static int common_google_signin_btn_text_dark = 2131230888;
        public final static int common_google_signin_btn_text_dark_focused = 2131230889;
        public final static int common_google_signin_btn_text_dark_normal = 2131230890;
        public final static int common_google_signin_btn_text_light = 2131230893;
        public final static int common_google_signin_btn_text_light_focused = 2131230894;
        public final static int common_google_signin_btn_text_light_normal = 2131230895;

        private drawable() {
        }
    }

    public static final class id {
        public final static int adjust_height = 2131361879;
        public final static int adjust_width = 2131361880;
        public final static int auto = 2131361889;
        public final static int dark = 2131361981;
        public final static int icon_only = 2131362160;
        public final static int light = 2131362315;
        public final static int none = 2131362405;
        public final static int standard = 2131362632;
        public final static int wide = 2131363007;

        private id() {
        }
    }

    public static final class integer {

        public static final int google_play_services_version = 2131427338;

        private integer() {
        }
    }

    public static final class string {
        public final static int app_name = 2131886134;
        public static final int common_google_play_services_enable_button = 2131886233;
        public static final int common_google_play_services_enable_text = 2131886234;
        public static final int common_google_play_services_enable_title = 2131886235;
        public static final int common_google_play_services_install_button = 2131886236;
        public static final int common_google_play_services_install_title = 2131886238;
        public static final int common_google_play_services_notification_ticker = 2131886240;
        public static final int common_google_play_services_unknown_issue = 2131886241;
        public static final int common_google_play_services_unsupported_text = 2131886242;
        public static final int common_google_play_services_update_button = 2131886243;
        public static final int common_google_play_services_update_text = 2131886244;
        public static final int common_google_play_services_update_title = 2131886245;
        public static final int common_google_play_services_updating_text = 2131886246;
        public static final int common_google_play_services_wear_update_text = 2131886247;
        public static final int common_open_on_phone = 2131886248;
        public static final int common_signin_button_text = 2131886249;
        public static final int common_signin_button_text_long = 2131886250;

        private string() {
        }
    }

    public static final class styleable {
        public static final int[] LoadingImageView = {2130968748, 2130968962, 2130968963};
        public static final int[] SignInButton = {2130968702, 2130968781, 2130969210};
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;

        private styleable() {
        }
    }
}
