package com.cynotia.myspace;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int quick_note_voice = 0x7f08007c;
        public static int quick_note_text = 0x7f08007b;
        public static int quick_note_widget_title = 0x7f08007d;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int quick_note_widget = 0x7f0b0028;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f07005f;
        public static int ic_launcher_foreground = 0x7f070060;
        public static int quick_note_widget_mic = 0x7f070070;
        public static int quick_note_widget_pen = 0x7f070071;
        public static int quick_note_widget_background = 0x7f07006f;
        public static int quick_note_widget_voice_background = 0x7f070073;
        public static int quick_note_widget_text_background = 0x7f070072;
        public static int splash = 0x7f070074;
    }

    public static final class color {
        private color() {}
        public static int quick_note_widget_voice_text = 0x7f050055;
        public static int quick_note_widget_voice_background = 0x7f050054;
        public static int quick_note_widget_text_background = 0x7f050051;
        public static int quick_note_widget_text_color = 0x7f050052;
        public static int quick_note_widget_background = 0x7f05004f;
        public static int quick_note_widget_border = 0x7f050050;
        public static int quick_note_widget_title = 0x7f050053;
        public static int ic_launcher_background = 0x7f050038;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0002;
        public static int ic_launcher_foreground = 0x7f0c0001;
    }

    public static final class xml {
        private xml() {}
        public static int config = 0x7f100000;
        public static int file_paths = 0x7f100001;
        public static int quick_note_widget_info = 0x7f100002;
    }

    public static final class string {
        private string() {}
        public static int quick_note_voice = 0x7f0d0029;
        public static int quick_note_text = 0x7f0d0027;
        public static int quick_note_voice_prompt = 0x7f0d002b;
        public static int quick_note_widget_label = 0x7f0d002d;
        public static int quick_note_widget_description = 0x7f0d002c;
        public static int quick_note_widget_title = 0x7f0d002e;
        public static int quick_note_text_description = 0x7f0d0028;
        public static int quick_note_voice_description = 0x7f0d002a;
        public static int custom_url_scheme = 0x7f0d0024;
        public static int package_name = 0x7f0d0026;
        public static int app_name = 0x7f0d001c;
        public static int title_activity_main = 0x7f0d0031;
    }

    public static final class style {
        private style() {}
        public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;
        public static int AppTheme_NoActionBar = 0x7f0e0006;
        public static int AppTheme = 0x7f0e0005;
    }
}
