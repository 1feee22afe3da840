package ru.galrarex.boarddog;

public final class R {
    private R() {
    }

    public static final class array {
        private array() {
        }

        public static int bundled_libs = 2130771968;
        public static int load_local_libs = 2130771969;
        public static int qt_libs = 2130771970;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_notify = 2131034118;
        public static int icon = 2131034119;
    }

    public static final class string {
        private string() {
        }

        public static int bundle_local_qt_libs = 2131296257;
        public static int fatal_error_msg = 2131296265;
        public static int system_libs_prefix = 2131296267;
        public static int use_local_qt_libs = 2131296268;
    }

    public static final class style {
        private style() {
        }

        public static int PokTheme = 2131361792;
    }

    public static final class xml {
        private xml() {
        }

        public static int qtprovider_paths = 2131492865;
        public static int network_security_config = 2131492864;
    }
}
