package br.com.renvetro.mobile;

public final class R {
    public static final class xml {
        public static final int device_admin_policies = 0x7F050000;
        public static final int network_security_config = 0x7F050001;
    }
    public static final class string {
        public static final int admin_desc = 0x7F040000;
        public static final int app_name = 0x7F040001;
    }
    public static final class raw {
        public static final int tbx_chime_ok = 0x7F030000;
        public static final int tbx_siren_alert = 0x7F030001;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7F020000;
    }
    public static final class drawable {
        public static final int ic_launcher_bg = 0x7F010000;
        public static final int ic_launcher_fg = 0x7F010001;
        public static final int tbx_brand_banner = 0x7F010002;
        public static final int tbx_lost_mode_card = 0x7F010003;
        public static final int tbx_tech_console_banner = 0x7F010004;
    }
}
