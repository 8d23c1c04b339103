package ps.salvation.tayaroffline;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int card_bg = 2130771968;
        public static int ic_launcher_background = 2130771969;
        public static int input_bg = 2130771970;
        public static int stats_bg = 2130771971;
        public static int tayar_logo = 2130771972;

        private drawable() {
        }
    }

    public static final class id {
        public static int distLabel = 2130837504;
        public static int downloadBtn = 2130837505;
        public static int filterSpinner = 2130837506;
        public static int finishCycleBtn = 2130837507;
        public static int list = 2130837508;
        public static int loginBtn = 2130837509;
        public static int mainScroll = 2130837510;
        public static int netStatus = 2130837511;
        public static int search = 2130837512;
        public static int sortSpinner = 2130837513;
        public static int stats = 2130837514;
        public static int syncBtn = 2130837515;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2130903040;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2130968576;
        public static int ic_launcher_foreground = 2130968577;
        public static int ic_launcher_round = 2130968578;

        private mipmap() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131034112;

        private style() {
        }
    }
}
