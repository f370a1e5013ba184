package com.sonyericsson.androidapp.fbsetupwizard;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int fbi_sign_on_frame_dummy_icn=0x7f020000;
        public static final int fbi_sign_on_frame_icn=0x7f020001;
        public static final int fbi_sign_on_wizard=0x7f020002;
    }
    public static final class dimen {
        public static final int loggedin_screen_common_button_marginTop=0x7f040002;
        public static final int loggedin_screen_common_button_width=0x7f040001;
        public static final int loggedin_screen_common_spacer=0x7f040000;
        public static final int loggedin_screen_done_button_holder_marginTop=0x7f040006;
        public static final int loggedin_screen_done_button_marginTop=0x7f040005;
        public static final int loggedin_screen_name_space_bottom=0x7f04000c;
        public static final int loggedin_screen_name_space_top=0x7f040004;
        public static final int loggedin_screen_profile_image_height=0x7f040008;
        public static final int loggedin_screen_profile_image_paddingBottom=0x7f04000b;
        public static final int loggedin_screen_profile_image_paddingLeftRight=0x7f040009;
        public static final int loggedin_screen_profile_image_paddingTop=0x7f04000a;
        public static final int loggedin_screen_profile_image_width=0x7f040007;
        public static final int loggedin_screen_titletext_marginTop=0x7f040003;
    }
    public static final class id {
        public static final int customize_button=0x7f07000a;
        public static final int customize_header=0x7f070008;
        public static final int customize_text=0x7f070009;
        public static final int done_button=0x7f07000b;
        public static final int follow_button=0x7f070007;
        public static final int follow_header=0x7f070005;
        public static final int follow_text=0x7f070006;
        public static final int loggedin_text=0x7f070004;
        public static final int loggedin_title=0x7f070003;
        public static final int name=0x7f070002;
        public static final int profile_image=0x7f070001;
        public static final int user_container=0x7f070000;
    }
    public static final class layout {
        public static final int loggedin=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int sso_fbi_action_failed_toast_txt=0x7f050001;
        public static final int sso_fbi_customize_facebook_button_txt=0x7f05000a;
        public static final int sso_fbi_customize_facebook_title_txt=0x7f05000b;
        public static final int sso_fbi_customize_facebook_txt=0x7f05000c;
        public static final int sso_fbi_done_button_txt=0x7f050002;
        public static final int sso_fbi_facebook_explanation_txt=0x7f050003;
        public static final int sso_fbi_facebook_header_txt=0x7f050004;
        public static final int sso_fbi_facebook_intro_txt=0x7f05000e;
        public static final int sso_fbi_facebook_set_up_button_txt=0x7f050005;
        public static final int sso_fbi_follow_semc_button_txt=0x7f050006;
        public static final int sso_fbi_follow_semc_title_txt=0x7f050007;
        public static final int sso_fbi_follow_semc_txt=0x7f050008;
        public static final int sso_fbi_following_semc_feedback_toast_txt=0x7f050009;
        public static final int sso_fbi_logged_in_title_txt=0x7f05000d;
        public static final int sso_fbi_logged_in_txt=0x7f05000f;
        public static final int sso_fbi_music_info_txt=0x7f050010;
        public static final int sso_fbi_phonebook_info_txt=0x7f050011;
        public static final int sso_fbi_photos_info_txt=0x7f050012;
        public static final int sso_fbi_sign_on_button_txt=0x7f050013;
        public static final int sso_fbi_speechbubble_prompt_txt=0x7f050014;
        public static final int sso_fbi_unboxing_status_anonymous_txt=0x7f050015;
        public static final int sso_fbi_unboxing_status_feedback_toast_txt=0x7f050016;
        public static final int sso_fbi_unboxing_status_post_button_txt=0x7f050017;
        public static final int sso_fbi_unboxing_status_txt=0x7f050018;
    }
    public static final class style {
        public static final int FacebookSetupTheme=0x7f060003;
        public static final int FacebookSetup_TextAppearence_Large=0x7f060002;
        public static final int FacebookSetup_TextAppearence_Medium=0x7f060001;
        public static final int FacebookSetup_TextAppearence_Small=0x7f060000;
    }
}
