package fr.beldarel.bibliothequesmartvitale;

public final class R {
    private R() {}

    public static final class bool {
        private bool() {}

        public static final int abc_action_bar_embed_tabs = 2130837504;
    }

    public static final class color {
        private color() {}

        public static final int colorAccent = 2130903041;
        public static final int colorPrimary = 2130903042;
        public static final int colorPrimaryDark = 2130903043;
        public static final int primary_text_default_material_dark = 2130903059;
        public static final int ripple_material_light = 2130903060;
        public static final int secondary_text_default_material_dark = 2130903061;
        public static final int secondary_text_default_material_light = 2130903062;
    }

    public static final class dimen {
        private dimen() {}

        public static final int notification_large_icon_height = 2130968589;
        public static final int notification_large_icon_width = 2130968590;
        public static final int notification_subtext_size = 2130968597;
    }

    public static final class drawable {
        private drawable() {}

        public static final int notification_template_icon_bg = 2131034142;
    }

    public static final class id {
        private id() {}

        public static final int action0 = 2131099648;
        public static final int action_divider = 2131099650;
        public static final int cancel_action = 2131099665;
        public static final int chronometer = 2131099667;
        public static final int end = 2131099672;
        public static final int end_padder = 2131099673;
        public static final int icon = 2131099679;
        public static final int info = 2131099683;
        public static final int line1 = 2131099689;
        public static final int line3 = 2131099690;
        public static final int media_actions = 2131099693;
        public static final int none = 2131099695;
        public static final int normal = 2131099696;
        public static final int status_bar_latest_event_content = 2131099713;
        public static final int text = 2131099715;
        public static final int text2 = 2131099716;
        public static final int time = 2131099717;
        public static final int title = 2131099718;
    }

    public static final class integer {
        private integer() {}

        public static final int cancel_button_image_alpha = 2131165184;
        public static final int status_bar_notification_info_maxnum = 2131165186;
    }

    public static final class layout {
        private layout() {}

        public static final int notification_media_action = 2131230725;
        public static final int notification_media_cancel_action = 2131230726;
        public static final int notification_template_big_media = 2131230727;
        public static final int notification_template_big_media_narrow = 2131230729;
        public static final int notification_template_media = 2131230734;
        public static final int notification_template_part_chronometer = 2131230736;
        public static final int notification_template_part_time = 2131230737;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 2131296256;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2131427328;
        public static final int status_bar_notification_info_overflow = 2131427358;
    }

    public static final class style {
        private style() {}

        public static final int AppBaseTheme = 2131492864;
        public static final int AppTheme = 2131492865;
    }
}
