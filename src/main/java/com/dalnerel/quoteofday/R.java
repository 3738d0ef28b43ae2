package com.dalnerel.quoteofday;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_fluent_arrow_export_up = 0x7f07008f;
        public static int ic_fluent_bookmark = 0x7f070090;
        public static int ic_fluent_bookmark_filled = 0x7f070091;
        public static int ic_fluent_calendar_ltr = 0x7f070092;
        public static int ic_fluent_checkmark = 0x7f070093;
        public static int ic_fluent_chevron_left = 0x7f070094;
        public static int ic_fluent_chevron_right = 0x7f070095;
        public static int ic_fluent_dismiss = 0x7f070096;
        public static int ic_fluent_emoji = 0x7f070097;
        public static int ic_fluent_grid = 0x7f070098;
        public static int ic_fluent_image = 0x7f070099;
        public static int ic_fluent_settings = 0x7f07009a;
        public static int ic_fluent_sparkle = 0x7f07009b;
        public static int ic_fluent_text_align_center = 0x7f07009c;
        public static int ic_fluent_text_align_left = 0x7f07009d;
        public static int ic_fluent_text_align_right = 0x7f07009e;
        public static int ic_fluent_text_bold = 0x7f07009f;
        public static int ic_fluent_text_font = 0x7f0700a0;
        public static int ic_fluent_text_italic = 0x7f0700a1;
        public static int ic_fluent_text_wrap = 0x7f0700a2;
        public static int ic_fluent_weather_sunny = 0x7f0700a3;
        public static int plus_payment_qr = 0x7f0700f6;
        public static int widget_preview_background = 0x7f0700fa;

        private drawable() {}
    }

    public static final class id {
        public static int btn_mood_anxious = 0x7f080059;
        public static int btn_mood_calm = 0x7f08005a;
        public static int btn_mood_focused = 0x7f08005b;
        public static int btn_mood_hopeful = 0x7f08005c;
        public static int btn_mood_joyful = 0x7f08005d;
        public static int btn_mood_relaxed = 0x7f08005e;
        public static int btn_mood_sad = 0x7f08005f;
        public static int btn_mood_tired = 0x7f080060;
        public static int iv_card_bg = 0x7f0800d8;
        public static int iv_card_content = 0x7f0800d9;
        public static int ll_mood_bar = 0x7f0800e6;
        public static int preview_large_author = 0x7f080152;
        public static int preview_large_ji = 0x7f080153;
        public static int preview_large_quote = 0x7f080154;
        public static int preview_large_yi = 0x7f080155;
        public static int preview_medium_author = 0x7f080156;
        public static int preview_medium_ji = 0x7f080157;
        public static int preview_medium_quote = 0x7f080158;
        public static int preview_medium_yi = 0x7f080159;
        public static int widget_root = 0x7f0801db;

        private id() {}
    }

    public static final class layout {
        public static int widget_large = 0x7f0b006b;
        public static int widget_large_preview = 0x7f0b006c;
        public static int widget_medium = 0x7f0b006d;
        public static int widget_medium_preview = 0x7f0b006e;
        public static int widget_small = 0x7f0b006f;
        public static int widget_small_preview = 0x7f0b0070;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int widget_description = 0x7f0f00f4;
        public static int widget_large_label = 0x7f0f00f5;
        public static int widget_medium_label = 0x7f0f00f6;
        public static int widget_placeholder_author = 0x7f0f00f7;
        public static int widget_placeholder_ji = 0x7f0f00f8;
        public static int widget_placeholder_quote = 0x7f0f00f9;
        public static int widget_placeholder_yi = 0x7f0f00fa;
        public static int widget_small_label = 0x7f0f00fb;

        private string() {}
    }

    public static final class xml {
        public static int widget_large_info = 0x7f120000;
        public static int widget_medium_info = 0x7f120001;
        public static int widget_small_info = 0x7f120002;

        private xml() {}
    }
}
