package fr.beldarel.service_smartvitale;

public final class R {
    private R() {}
    public static final class style {
        public static final int AppBaseTheme=0x7f0c0000;
        public static final int AppTheme=0x7f0c0001;
        private style() {}
    }
    public static final class string {
        public static final int app_name=0x7f0b0000;
        public static final int status_bar_notification_info_overflow=0x7f0b001e;
        private string() {}
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f090000;
        private mipmap() {}
    }
    public static final class layout {
        public static final int notification_media_action=0x7f080005;
        public static final int notification_media_cancel_action=0x7f080006;
        public static final int notification_template_big_media=0x7f080007;
        public static final int notification_template_big_media_narrow=0x7f080009;
        public static final int notification_template_media=0x7f08000e;
        public static final int notification_template_part_chronometer=0x7f080010;
        public static final int notification_template_part_time=0x7f080011;
        private layout() {}
    }
    public static final class integer {
        public static final int cancel_button_image_alpha=0x7f070000;
        public static final int status_bar_notification_info_maxnum=0x7f070002;
        private integer() {}
    }
    public static final class id {
        public static final int action0=0x7f060000;
        public static final int action_divider=0x7f060002;
        public static final int cancel_action=0x7f060011;
        public static final int chronometer=0x7f060013;
        public static final int end=0x7f060018;
        public static final int end_padder=0x7f060019;
        public static final int icon=0x7f06001f;
        public static final int info=0x7f060023;
        public static final int line1=0x7f060029;
        public static final int line3=0x7f06002a;
        public static final int media_actions=0x7f06002d;
        public static final int none=0x7f06002f;
        public static final int normal=0x7f060030;
        public static final int status_bar_latest_event_content=0x7f060041;
        public static final int text=0x7f060043;
        public static final int text2=0x7f060044;
        public static final int time=0x7f060045;
        public static final int title=0x7f060046;
        private id() {}
    }
    public static final class drawable {
        public static final int notification_template_icon_bg=0x7f05001e;
        private drawable() {}
    }
    public static final class dimen {
        public static final int notification_large_icon_height=0x7f04000d;
        public static final int notification_large_icon_width=0x7f04000e;
        public static final int notification_subtext_size=0x7f040015;
        private dimen() {}
    }
    public static final class color {
        public static final int colorAccent=0x7f030001;
        public static final int colorPrimary=0x7f030002;
        public static final int colorPrimaryDark=0x7f030003;
        public static final int primary_text_default_material_dark=0x7f030013;
        public static final int ripple_material_light=0x7f030014;
        public static final int secondary_text_default_material_dark=0x7f030015;
        public static final int secondary_text_default_material_light=0x7f030016;
        private color() {}
    }
    public static final class bool {
        public static final int abc_action_bar_embed_tabs=0x7f020000;
        private bool() {}
    }
}
