package co.callevex.zer0steam.tv;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_discover = 0x7f0b001c;
        public static int activity_setup = 0x7f0b001d;
        private layout() {}
    }

    public static final class id {
        public static int etHost = 0x7f080064;
        public static int etToken = 0x7f080065;
        public static int etCompany = 0x7f080062;
        public static int etExtra = 0x7f080063;
        public static int cbAutostart = 0x7f080045;
        public static int cbKeepAwake = 0x7f080048;
        public static int cbSelfSigned = 0x7f080049;
        public static int cbShowToken = 0x7f08004a;
        public static int cbCleanUi = 0x7f080046;
        public static int cbHttps = 0x7f080047;
        public static int btnFetchToken = 0x7f080042;
        public static int btnAutoFind = 0x7f080041;
        public static int btnSave = 0x7f080043;
        // discover
        public static int dStatus = 0x7f08005a;
        public static int dProgress = 0x7f080057;
        public static int dResults = 0x7f080058;
        public static int dGo = 0x7f080054;
        public static int dManual = 0x7f080056;
        public static int dRetry = 0x7f080059;
        public static int dIp = 0x7f080055;
        private id() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        public static int brand_name = 0x7f0d001d;
        public static int setup_title = 0x7f0d0052;
        public static int setup_intro = 0x7f0d0050;
        public static int label_host = 0x7f0d0047;
        public static int hint_host = 0x7f0d0040;
        public static int label_company = 0x7f0d0045;
        public static int hint_company = 0x7f0d003d;
        public static int hint_company_help = 0x7f0d003e;
        public static int label_token = 0x7f0d004c;
        public static int hint_token = 0x7f0d0041;
        public static int token_optional_hint = 0x7f0d0054;
        public static int label_extra = 0x7f0d0046;
        public static int hint_extra = 0x7f0d003f;
        public static int label_https = 0x7f0d0048;
        public static int label_self_signed = 0x7f0d004a;
        public static int label_autostart = 0x7f0d0043;
        public static int label_keep_awake = 0x7f0d0049;
        public static int label_show_token = 0x7f0d004b;
        public static int label_clean_ui = 0x7f0d0044;
        public static int btn_fetch_token = 0x7f0d0020;
        public static int btn_auto_find = 0x7f0d001e;
        public static int btn_save = 0x7f0d0023;
        public static int btn_connect = 0x7f0d001f;
        public static int reconnecting = 0x7f0d004e;
        public static int setup_reopen_hint = 0x7f0d0051;
        public static int connecting = 0x7f0d002c;
        public static int connecting_fetch_token = 0x7f0d002d;
        public static int cannot_reach = 0x7f0d002b;
        public static int host_required = 0x7f0d0042;
        public static int provisioned_ok = 0x7f0d004d;
        public static int discover_connecting = 0x7f0d002e;
        public static int discover_title = 0x7f0d0033;
        public static int discover_scanning = 0x7f0d0032;
        public static int discover_intro = 0x7f0d0030;
        public static int discover_found_multi = 0x7f0d002f;
        public static int discover_none = 0x7f0d0031;
        public static int btn_manual = 0x7f0d0021;
        public static int btn_retry = 0x7f0d0022;
        private string() {}
    }

    public static final class style {
        public static int Theme_Zer0SteamTv = 0x7f0e010d;
        public static int Theme_Zer0SteamTv_Fullscreen = 0x7f0e010e;
        public static int SetupInput = 0x7f0e00bd;
        public static int SetupCheck = 0x7f0e00bc;
        public static int SetupLabel = 0x7f0e00be;
        private style() {}
    }

    public static final class color {
        public static int black = 0x7f050022;
        public static int white = 0x7f05005c;
        public static int bg_dark = 0x7f050021;
        public static int jade = 0x7f050037;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f07005d;
        public static int ic_launcher_foreground = 0x7f07005e;
        public static int tv_banner = 0x7f07006f;
        public static int zignsteam_tv_banner = 0x7f070071;
        public static int zer0_enso_white = 0x7f070070;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
        private mipmap() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f100001;
        public static int device_admin = 0x7f100000;
        private xml() {}
    }
}
