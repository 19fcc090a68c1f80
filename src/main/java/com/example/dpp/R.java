package com.example.dpp;

public final class R {

    private R() {
    }

    public static final class color {
        public static int black = 0x7f050021;
        public static int blue_accent = 0x7f050022;
        public static int blue_on_primary = 0x7f050023;
        public static int blue_primary = 0x7f050024;
        public static int blue_primary_dark = 0x7f050025;
        public static int blue_surface = 0x7f050026;
        public static int white = 0x7f05030b;

        private color() {
        }
    }

    public static final class drawable {
        public static int badge_recommended = 0x7f080079;
        public static int ic_launcher_background = 0x7f080091;
        public static int ic_launcher_foreground = 0x7f080092;

        private drawable() {
        }
    }

    public static final class id {
        public static int bleButton = 0x7f09005c;
        public static int manualProvisionButton = 0x7f0900f3;
        public static int manualSection = 0x7f0900f4;
        public static int nameInput = 0x7f090130;
        public static int nameLayout = 0x7f090131;
        public static int nextButton = 0x7f09013c;
        public static int passwordInput = 0x7f09015f;
        public static int passwordLayout = 0x7f090160;
        public static int phoneInput = 0x7f090166;
        public static int phoneLayout = 0x7f090167;
        public static int resultCard = 0x7f090172;
        public static int resultText = 0x7f090173;
        public static int scanButton = 0x7f09017f;
        public static int ssidInput = 0x7f0901ad;
        public static int ssidLayout = 0x7f0901ae;
        public static int titleText = 0x7f0901dc;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_login = 0x7f0d001c;
        public static int activity_main = 0x7f0d001d;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_round = 0x7f0f0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f13001c;

        private string() {
        }
    }

    public static final class style {
        public static int HintStyle = 0x7f140122;
        public static int Theme_DppProvisionSample = 0x7f140228;

        private style() {
        }
    }
}
