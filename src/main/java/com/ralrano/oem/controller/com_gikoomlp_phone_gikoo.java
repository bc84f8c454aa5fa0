/*
 * Fixed settings for the gikoo build. Its constructor runs initConfig, which sets the package
 * name, the domain "gikoo", four production API bases derived from it, and default theme styles.
 */
package com.ralrano.oem.controller;

import com.gikoomlp.phone.midh.R;

public class com_gikoomlp_phone_gikoo extends BaseConfig {
    public com_gikoomlp_phone_gikoo() {
        initConfig();
    }

    @Override
    public void initConfig() {
        this.setAppPackageName("com.gikoomlp.phone.gikoo");
        this.setAppDomain("gikoo");
        this.setAppHost("https://" + getAppDomain() + ".prod.lms.example/api/v1/");
        this.setAppHostV2("https://" + getAppDomain() + ".prod.lms.example/api/v2/");
        this.setAppHostV3("https://" + getAppDomain() + ".prod.lms.example/api/v3/");
        this.setAppCustomHost("https://" + getAppDomain() + ".prod.lms.example/api/custom/");

        this.setMainThemeResId(R.style.ManagerTheme_defaut);
        this.setMsgCenterThemeResId(R.style.MessegeCenter_defaut);
        this.setNoticeThemeResId(R.style.NoticeTheme_defaut);
        this.setLoginThemeResId(R.style.LoginPager_default);
    }
}
