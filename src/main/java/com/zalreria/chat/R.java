package com.zalreria.chat;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_arrow_back = 0x7f040001;
        public static int ic_arrow_downward = 0x7f040002;
        public static int ic_chat_bubble = 0x7f040009;
        public static int ic_chevron_right = 0x7f04000a;
        public static int ic_close = 0x7f04000b;
        public static int ic_error = 0x7f04000c;
        public static int ic_image = 0x7f04000d;
        public static int ic_keyboard = 0x7f04000e;
        public static int ic_launcher_foreground = 0x7f04000f;
        public static int ic_logout = 0x7f040010;
        public static int ic_mic = 0x7f040011;
        public static int ic_person = 0x7f040012;
        public static int ic_play_arrow = 0x7f040013;
        public static int ic_refresh = 0x7f040014;
        public static int ic_search = 0x7f040015;
        public static int ic_send = 0x7f040016;
        public static int ic_stop = 0x7f040017;
        public static int ic_visibility = 0x7f040018;
        public static int ic_visibility_off = 0x7f040019;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class style {
        public static int Theme_Chat = 0x7f0a0009;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0000;

        private xml() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f020004;

        private color() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090003;

        private string() {
        }
    }
}
