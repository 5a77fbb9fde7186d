package com.jalledor.mobile;

public final class R {
    public static final class drawable {
        public static final int jalledor_mark = 0x7f010000;
    }

    public static final class style {
        public static final int JalleDorTheme = 0x7f020000;
    }
}
