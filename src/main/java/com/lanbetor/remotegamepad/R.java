package com.lanbetor.remotegamepad;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int bg_deep = 0x7f050022;
        public static int text_primary = 0x7f05005c;
        public static int text_secondary = 0x7f05005d;
        public static int accent_amber = 0x7f050019;
        public static int player_one = 0x7f050046;
        public static int player_two = 0x7f050047;
        public static int ic_launcher_bg = 0x7f050037;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_pill = 0x7f070055;
        public static int bg_badge_p1 = 0x7f07004f;
        public static int bg_badge_p2 = 0x7f070050;
        public static int bg_mode_toggle = 0x7f070051;
        public static int bg_onboarding_card = 0x7f070052;
        public static int bg_onboarding_step = 0x7f070054;
        public static int bg_onboarding_cta = 0x7f070053;
        public static int ic_launcher_foreground = 0x7f070064;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001e;
        public static int btn_back = 0x7f0d001f;
        public static int btn_start = 0x7f0d0024;
        public static int btn_ref_back = 0x7f0d0020;
        public static int btn_ref_start = 0x7f0d0022;
        public static int btn_ref_center = 0x7f0d0021;
        public static int btn_ref_y = 0x7f0d0023;
        public static int wheel_sensor_active = 0x7f0d005d;
        public static int wheel_sensor_missing = 0x7f0d005f;
        public static int wheel_sensor_calibrating = 0x7f0d005e;
        public static int menu_gyro_silenced = 0x7f0d003e;
        public static int lever_ref_b = 0x7f0d0034;
        public static int lever_ref_start = 0x7f0d0039;
        public static int lever_ref_back = 0x7f0d0035;
        public static int lever_ref_shoulder_l = 0x7f0d0036;
        public static int lever_ref_shoulder_r = 0x7f0d0038;
        public static int lever_ref_x = 0x7f0d003c;
        public static int lever_ref_y = 0x7f0d003d;
        public static int lever_ref_a = 0x7f0d0033;
        public static int lever_ref_trigger_l = 0x7f0d003a;
        public static int ad_banner_placeholder = 0x7f0d001c;
        public static int server_label_format = 0x7f0d0054;
        public static int status_offline = 0x7f0d005a;
        public static int onboarding_ack = 0x7f0d0045;
        public static int onboarding_title = 0x7f0d004f;
        public static int onboarding_kicker = 0x7f0d0046;
        public static int onboarding_subtitle = 0x7f0d004e;
        public static int onboarding_settings_entry = 0x7f0d0047;
        public static int onboarding_step1_title = 0x7f0d0049;
        public static int onboarding_step1_desc = 0x7f0d0048;
        public static int onboarding_step2_title = 0x7f0d004b;
        public static int onboarding_step2_desc = 0x7f0d004a;
        public static int onboarding_step3_title = 0x7f0d004d;
        public static int onboarding_step3_desc = 0x7f0d004c;
        public static int abxy_hint = 0x7f0d001b;
        public static int dpad_hint = 0x7f0d0031;
        public static int lever_ref_trigger_r = 0x7f0d003b;
        public static int status_connected = 0x7f0d0057;
        public static int calibrated_toast = 0x7f0d0025;
        public static int dlg_server_cancel = 0x7f0d002d;
        public static int dlg_server_title = 0x7f0d0030;
        public static int dlg_server_ok = 0x7f0d002f;
        public static int dlg_server_hint = 0x7f0d002e;
        public static int invalid_url_toast = 0x7f0d0032;
        public static int lever_ref_shoulder_l_x = 0x7f0d0037;
        public static int status_connecting = 0x7f0d0058;
        public static int status_reconnecting = 0x7f0d005b;
        public static int player_badge_neutral = 0x7f0d0052;
        public static int player_badge_desc = 0x7f0d0050;
        public static int player_badge_format = 0x7f0d0051;
        public static int mode_switched_menu = 0x7f0d0041;
        public static int mode_menu = 0x7f0d003f;
        public static int mode_race = 0x7f0d0040;
        public static int status_failed = 0x7f0d0059;
        public static int status_with_rate = 0x7f0d005c;
        public static int settings_dialog_title = 0x7f0d0055;
        public static int mode_switched_race = 0x7f0d0042;
        public static int mode_toggle_format = 0x7f0d0044;
        public static int mode_toggle_desc = 0x7f0d0043;
    }

    public static final class id {
        private id() {}
        public static int root = 0x7f080079;
        public static int gamepadSurface = 0x7f080057;
        public static int hud = 0x7f08005c;
        public static int tvPlayerBadge = 0x7f0800ae;
        public static int tvModeToggle = 0x7f0800ad;
        public static int tvServerUrl = 0x7f0800af;
        public static int tvStatus = 0x7f0800b0;
        public static int btnOnboardingAck = 0x7f080041;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int dialog_onboarding = 0x7f0b001e;
    }

    public static final class style {
        private style() {}
        public static int Theme_RemoteGamepad = 0x7f0e010a;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f100000;
    }
}
