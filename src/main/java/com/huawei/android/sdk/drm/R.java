package com.huawei.android.sdk.drm;

public final class R {

    private R() {}

    public static final class color {
        public static final int emui_color_gray_1 = 2131099789;
        public static final int emui_color_gray_10 = 2131099790;
        public static final int emui_color_gray_7 = 2131099791;

        private color() {
        }
    }

    public static final class id {
        public static final int enable_service_text = 2131296593;

        private id() {}
    }

    public static final class layout {
        public static final int activity_endisable_service = 2131492893;

        private layout() {}
    }

    public static final class string {
        public static final int drm_appstore_name = 2131886550;
        public static final int drm_dialog_message_agreement = 2131886551;
        public static final int drm_dialog_message_apptouch_not_logged = 2131886552;
        public static final int drm_dialog_message_apptouch_notinstalled = 2131886553;
        public static final int drm_dialog_message_apptouch_other_errorcode = 2131886554;
        public static final int drm_dialog_message_check_failed = 2131886555;
        public static final int drm_dialog_message_check_failed_without_name = 2131886556;
        public static final int drm_dialog_message_get_sign_failed = 2131886557;
        public static final int drm_dialog_message_hiapp_not_installed = 2131886558;
        public static final int drm_dialog_message_no_internet = 2131886559;
        public static final int drm_dialog_message_not_logged = 2131886560;
        public static final int drm_dialog_message_other_errorcode = 2131886561;
        public static final int drm_dialog_message_over_limit = 2131886562;
        public static final int drm_dialog_message_over_limit_without_name = 2131886563;
        public static final int drm_dialog_message_user_interrupt = 2131886564;
        public static final int drm_dialog_message_waiting = 2131886565;
        public static final int drm_dialog_text_buy = 2131886566;
        public static final int drm_dialog_text_confirm = 2131886567;
        public static final int drm_dialog_text_hasknow = 2131886568;
        public static final int drm_dialog_text_install = 2131886569;
        public static final int drm_dialog_text_login = 2131886570;
        public static final int hiapp_download_url = 2131886799;
        public static final int drm_dialog_text_ok = 2131886571;
        public static final int drm_dialog_text_quit = 2131886572;
        public static final int drm_dialog_text_retry = 2131886573;
        public static final int hms_apk_not_installed_hints = 2131886822;
        public static final int hms_bindfaildlg_message = 2131886823;
        public static final int hms_bindfaildlg_title = 2131886824;
        public static final int hms_confirm = 2131886825;
        public static final int hms_is_spoof = 2131886826;
        public static final int hms_spoof_hints = 2131886827;

        private string() {
        }
    }

    public static final class style {
        public static final int AppBaseTheme = 2131951630;
        public static final int AppTheme = 2131951633;
        public static final int Base_Translucent = 2131951911;

        private style() {
        }
    }

}
