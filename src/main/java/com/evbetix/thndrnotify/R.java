package com.evbetix.thndrnotify;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int icon_notify_small = 0x7f070117;
        private drawable() {}
    }

    public static final class color {
        public static final int color_notify_small = 0x7f050024;
        private color() {}
    }
}
