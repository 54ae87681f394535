package be.mirevex.app;

public final class R {
    private R() {}
    public static final class array {
        private array() {}
        public static int additionalTrustedOrigins = 2130903040;
    }
    public static final class bool {
        private bool() {}
        public static int enableNotification = 2131034114;
        public static int enableSiteSettingsShortcut = 2131034115;
    }
    public static final class color {
        private color() {}
        public static int backgroundColor = 2131099677;
        public static int colorPrimary = 2131099696;
        public static int colorPrimaryDark = 2131099697;
        public static int icon_background_classic = 2131099708;
        public static int icon_background_garden = 2131099709;
        public static int icon_background_hearth = 2131099710;
        public static int icon_background_soft = 2131099711;
        public static int navigationColor = 2131099724;
        public static int navigationColorDark = 2131099725;
        public static int navigationDividerColor = 2131099726;
        public static int navigationDividerColorDark = 2131099727;
        public static int shortcut_background = 2131099744;
        public static int widget_alert = 2131099753;
        public static int widget_background = 2131099754;
        public static int widget_card = 2131099755;
        public static int widget_line = 2131099756;
        public static int widget_muted = 2131099757;
        public static int widget_on_primary = 2131099758;
        public static int widget_primary = 2131099759;
        public static int widget_primary_soft = 2131099760;
        public static int widget_text = 2131099761;
        public static int widget_warning = 2131099762;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_flame_classic = 2131230814;
        public static int ic_launcher_flame_garden = 2131230815;
        public static int ic_launcher_flame_hearth = 2131230816;
        public static int ic_launcher_flame_soft = 2131230817;
        public static int ic_notification_icon = 2131230818;
        public static int ic_widget_add = 2131230820;
        public static int ic_widget_box = 2131230821;
        public static int ic_widget_calendar = 2131230822;
        public static int ic_widget_cart = 2131230823;
        public static int ic_widget_notebook = 2131230824;
        public static int ic_widget_scan = 2131230825;
        public static int ic_widget_tasks = 2131230826;
        public static int shortcut_0 = 2131230840;
        public static int shortcut_1 = 2131230841;
        public static int shortcut_2 = 2131230842;
        public static int shortcut_3 = 2131230843;
        public static int shortcut_legacy_background = 2131230844;
        public static int splash = 2131230845;
        public static int widget_bg = 2131230849;
        public static int widget_button = 2131230850;
        public static int widget_check_circle = 2131230851;
        public static int widget_dialog_bg = 2131230852;
        public static int widget_dot_alert = 2131230853;
        public static int widget_dot_warning = 2131230854;
        public static int widget_pill = 2131230855;
        public static int widget_round = 2131230856;
        public static int widget_row_bg = 2131230857;
    }
    public static final class id {
        private id() {}
        public static int add_button = 2131296315;
        public static int add_close = 2131296316;
        public static int add_error = 2131296317;
        public static int add_name = 2131296318;
        public static int add_title = 2131296319;
        public static int day_label = 2131296341;
        public static int row_check = 2131296385;
        public static int row_check_icon = 2131296386;
        public static int row_dot = 2131296387;
        public static int row_root = 2131296388;
        public static int row_side = 2131296389;
        public static int row_text = 2131296390;
        public static int widget_add = 2131296454;
        public static int widget_badge = 2131296455;
        public static int widget_empty = 2131296456;
        public static int widget_footer = 2131296457;
        public static int widget_icon = 2131296458;
        public static int widget_link = 2131296459;
        public static int widget_list = 2131296460;
        public static int widget_root = 2131296461;
        public static int widget_rows = 2131296462;
        public static int widget_scan = 2131296463;
        public static int widget_summary = 2131296464;
        public static int widget_title = 2131296465;
    }
    public static final class integer {
        private integer() {}
        public static int splashScreenFadeOutDuration = 2131361796;
    }
    public static final class layout {
        private layout() {}
        public static int widget = 2131492907;
        public static int widget_add_item = 2131492908;
        public static int widget_compact = 2131492909;
        public static int widget_day = 2131492910;
        public static int widget_preview_agenda = 2131492911;
        public static int widget_preview_carnet = 2131492912;
        public static int widget_preview_shopping = 2131492913;
        public static int widget_preview_stock = 2131492914;
        public static int widget_preview_tasks = 2131492915;
        public static int widget_row = 2131492916;
        public static int widget_row_alert = 2131492917;
        public static int widget_row_event = 2131492918;
        public static int widget_row_note = 2131492919;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_classic = 2131558401;
        public static int ic_launcher_garden = 2131558402;
        public static int ic_launcher_hearth = 2131558403;
        public static int ic_launcher_soft = 2131558404;
        public static int ic_maskable = 2131558405;
    }
    public static final class raw {
        private raw() {}
        public static int web_app_manifest = 2131623936;
    }
    public static final class string {
        private string() {}
        public static int appName = 2131689501;
        public static int assetStatements = 2131689502;
        public static int fallbackType = 2131689511;
        public static int fullScopeUrl = 2131689515;
        public static int generatorApp = 2131689516;
        public static int hostName = 2131689517;
        public static int launchUrl = 2131689518;
        public static int launcherName = 2131689519;
        public static int orientation = 2131689523;
        public static int providerAuthority = 2131689524;
        public static int shareTarget = 2131689531;
        public static int shortcut_name_0 = 2131689532;
        public static int shortcut_name_1 = 2131689533;
        public static int shortcut_name_2 = 2131689534;
        public static int shortcut_name_3 = 2131689535;
        public static int shortcut_short_name_0 = 2131689536;
        public static int shortcut_short_name_1 = 2131689537;
        public static int shortcut_short_name_2 = 2131689538;
        public static int shortcut_short_name_3 = 2131689539;
        public static int webManifestUrl = 2131689542;
        public static int widget_agenda_description = 2131689543;
        public static int widget_carnet_description = 2131689544;
        public static int widget_shopping_description = 2131689545;
        public static int widget_stock_description = 2131689546;
        public static int widget_tasks_description = 2131689547;
        public static int widget_today_description = 2131689548;
    }
    public static final class style {
        private style() {}
        public static int MirevexAddDialog = 2131755169;
    }
    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 2131886080;
        public static int filepaths = 2131886081;
        public static int shortcuts = 2131886083;
        public static int widget_agenda_info = 2131886084;
        public static int widget_carnet_info = 2131886085;
        public static int widget_shopping_info = 2131886086;
        public static int widget_stock_info = 2131886087;
        public static int widget_tasks_info = 2131886088;
        public static int widget_today_info = 2131886089;
    }
}
