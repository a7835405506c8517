package com.htc.sync.provider.weather;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon_account=0x7f020000;
        public static final int icon_application=0x7f020001;
    }
    public static final class string {
        public static final int htc_company_short_name=0x7f050000;
        public static final int label_name=0x7f050002;
        public static final int account_name=0x7f050003;
        public static final int provider_name=0x7f050004;
        public static final int pref_general_title=0x7f050005;
        public static final int pref_account_title=0x7f050006;
        public static final int app_name=0x7f050001;
        public static final int account_settings_summary=0x7f050007;
        public static final int settings_label=0x7f050008;
        public static final int pref_check_frequency_title=0x7f050009;
        public static final int every_one_hour=0x7f05000a;
        public static final int every_three_hours=0x7f05000b;
        public static final int every_six_hours=0x7f05000c;
        public static final int every_twelve_hours=0x7f05000d;
        public static final int once_a_day=0x7f05000e;
        public static final int pref_temperature_unit_title=0x7f05000f;
        public static final int unit_c=0x7f050010;
        public static final int unit_f=0x7f050011;
        public static final int add_account_warning=0x7f050012;
    }
    public static final class array {
        public static final int update_interval_list=0x7f040000;
        public static final int update_interval_values=0x7f040001;
        public static final int temperature_unit_list=0x7f040002;
        public static final int temperature_unit_values=0x7f040003;
    }
    public static final class xml {
        public static final int account_authenticator=0x7f030000;
        public static final int account_preferences=0x7f030001;
        public static final int account_setting_pref=0x7f030002;
        public static final int sync_adapter=0x7f030003;
    }
}
