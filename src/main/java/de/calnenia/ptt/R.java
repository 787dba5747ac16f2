package de.calnenia.ptt;

public final class R { private R() { }
    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f020001;
        public static int ic_launcher_monochrome = 0x7f020002;
        public static int special_icon = 0x7f020004;
        public static int special_dialog = 0x7f020003;
        public static int digitalfunke_logo = 0x7f020000;
        private drawable() { }
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_round = 0x7f030001;
        private mipmap() { }
    }
    public static final class color {
        public static int launcher_background = 0x7f010000;
        private color() { }
    }
    public static final class style {
        public static int SpecialTheme = 0x7f050001;
        public static int SpecialDialogTheme = 0x7f050000;
        private style() { }
    }
    public static final class raw {
        public static int xlx_connected = 0x7f040000;
        public static int xlx_disconnected = 0x7f040001;
        private raw() { }
    }
}
