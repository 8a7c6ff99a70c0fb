package store.thefitpro.instacrm;

public final class R {
    private R() {}

    public static final class layout   { public static int activity_main = 2131165184;             private layout() {} }
    public static final class id       {
        public static int web = 2131034196, offline = 2131034172, offline_text = 2131034173, retry = 2131034175, progress = 2131034174,
                nav = 2131034163, nav_home = 2131034165, nav_refresh = 2131034167, nav_map = 2131034166, nav_duty = 2131034164; private id() {}
    }
    public static final class string   {
        public static int app_name = 2131296257, offline_title = 2131296269, try_again = 2131296271,
                nav_home = 2131296266, nav_refresh = 2131296268, nav_map = 2131296267, nav_duty = 2131296265; private string() {}
    }
    public static final class color    { public static int bg = 2130837506, brand = 2130837507, ink = 2130837510, muted = 2130837513, line = 2130837511, live = 2130837512; private color()   {} }
    public static final class drawable { public static int splash = 2130968602, splash_logo = 2130968603,
                ic_offline = 2130968586, btn_primary = 2130968576,
                ic_home = 2130968584, ic_refresh = 2130968587, ic_map = 2130968585, ic_duty = 2130968583,
                ic_stat_track = 2130968588; private drawable() {} }
    public static final class mipmap   { public static int ic_launcher = 2131230720, ic_launcher_round = 2131230721; private mipmap() {} }
    public static final class xml      { public static int file_paths = 2131492864; private xml() {} }
    public static final class style    {
        public static int AppTheme = 2131361792, AppTheme_Launch = 2131361793, NavItem = 2131361795, NavIcon = 2131361794, NavText = 2131361796;
        private style() {}
    }
}
