package com.renrerel.aigym;

/** Application-level resources used by the app UI. */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        /** `@drawable/aigym_app_icon` */
        public static int aigym_app_icon = 0x7f040000;
        /** `@drawable/figma_bench_top` */
        public static int figma_bench_top = 0x7f040001;
        /** `@drawable/figma_sensor` */
        public static int figma_sensor = 0x7f040002;
    }

    public static final class font {
        private font() {}
        /** Fira Sans Condensed Bold; `@font/fira_sans_condensed_bold` */
        public static int fira_sans_condensed_bold = 0x7f050000;
        /** Fira Sans Condensed Bold Italic; `@font/fira_sans_condensed_bold_italic` */
        public static int fira_sans_condensed_bold_italic = 0x7f050001;
        /** Fira Sans Condensed Medium; `@font/fira_sans_condensed_medium` */
        public static int fira_sans_condensed_medium = 0x7f050002;
        /** Inter Bold; `@font/inter_bold` */
        public static int inter_bold = 0x7f050003;
        /** Inter Medium; `@font/inter_medium` */
        public static int inter_medium = 0x7f050004;
        /** Inter Regular; `@font/inter_regular` */
        public static int inter_regular = 0x7f050005;
        /** Inter SemiBold; `@font/inter_semibold` */
        public static int inter_semibold = 0x7f050006;
    }

    public static final class style {
        private style() {}
        /** App theme; `@style/Theme.AiGym` */
        public static int Theme_AiGym = 0x7f0a0009;
    }
}
