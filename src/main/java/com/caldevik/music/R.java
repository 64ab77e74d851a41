package com.caldevik.music;

public final class R {
    private R() {}
    public static final class color { private color() {} public static int bg = 0x7f040002; }
    public static final class drawable {
        private drawable() {}
        public static int ic_shuffle = 0x7f06001b, ic_shuffle_on = 0x7f06001c;
        public static int ic_repeat = 0x7f060018, ic_repeat_on = 0x7f060019, ic_repeat_one = 0x7f06001a;
        public static int widget_bg = 0x7f060029;
    }
    public static final class mipmap { private mipmap() {} public static int ic_launcher = 0x7f0a0000; }
    public static final class layout { private layout() {} public static int widget = 0x7f090007; }
    public static final class id {
        private id() {}
        public static int w_root = 0x7f07005d, w_art = 0x7f070058, w_title = 0x7f07005e, w_artist = 0x7f070059,
                w_prev = 0x7f07005c, w_play = 0x7f07005b, w_next = 0x7f07005a;
    }
    public static final class xml { private xml() {} public static int widget_info = 0x7f0e0001, file_paths = 0x7f0e0000; }
    public static final class style { private style() {} public static int AppTheme = 0x7f0c0000; }
}
