package it.dortalin.nasosanwar;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int vista = 0x7f0800b2;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0b001c;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0d001c;
        public static int server_url = 0x7f0d0025;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_DortaLinWar = 0x7f0e010a;
    }

    public static final class color {
        private color() {
        }

        public static int accento = 0x7f05001b;
        public static int ic_launcher_background = 0x7f050036;
        public static int sfondo = 0x7f050053;
        public static int sfondo2 = 0x7f050054;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 0x7f100000;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
    }
}
