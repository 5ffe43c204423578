package com.obritra.app;

public final class R {
    public static final class id {
        public static final int w_cd = 2130903040;
        public static final int w_prayer = 2130903041;
        public static final int w_time = 2130903042;
        public static final int w_title = 2130903043;
        public static final int wa_ref = 2130903044;
        public static final int wa_root = 2130903045;
        public static final int wa_text = 2130903046;
        public static final int wa_title = 2130903047;
        public static final int ww_sub = 2130903048;
        public static final int ww_text = 2130903049;
        public static final int ww_title = 2130903050;
    }
    public static final class layout {
        public static final int widget_aya = 2130968576;
        public static final int widget_prayer = 2130968577;
        public static final int widget_wird = 2130968578;
    }
    public static final class raw {
        public static final int adhan_asr = 2131099648;
        public static final int adhan_dhuhr = 2131099649;
        public static final int adhan_fajr = 2131099650;
        public static final int adhan_isha = 2131099651;
        public static final int adhan_maghrib = 2131099652;
        public static final int salawat_sound = 2131099653;
    }
    public static final class style {
        public static final int AppTheme = 2131165184;
    }
    public static final class xml {
        public static final int widget_aya_info = 2131230720;
        public static final int widget_prayer_info = 2131230721;
        public static final int widget_wird_info = 2131230722;
    }
    public static final class mipmap {
        public static final int ic_launcher = 2131034112;
        public static final int ic_launcher_foreground = 2131034113;
        public static final int ic_launcher_round = 2131034114;
    }
    public static final class color {
        public static final int ic_launcher_background = 2130771968;
    }
    public static final class drawable {
        public static final int ic_stat = 2130837504;
    }
}
