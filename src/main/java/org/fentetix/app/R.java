package org.fentetix.app;

/**
 * Resource identifier constants.
 */
public final class R {

    public static final class drawable {
        private drawable() {}
        /** Launcher icon background. */
        public static int ic_launcher_background = 0x7f04001b;
        /** Launcher icon foreground. */
        public static int ic_launcher_foreground = 0x7f04001c;

        /** Network-specific logo. */
        public static int network_logo = 0x7f04001d;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
    }

    public static final class xml {
        private xml() {}
        /** Data-extraction rules. */
        public static int data_extraction_rules = 0x7f0c0000;
        /** Network security configuration. */
        public static int network_security_config = 0x7f0c0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_FenteTix = 0x7f0a000a;
    }

    private R() {}
}
