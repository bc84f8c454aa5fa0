/*
 * Fixed settings for the cfetc build. Its constructor runs initConfig, which sets the package
 * name, the domain "cfetc", four production API bases built from that domain, and the theme
 * styles.
 */
package com.ralrano.oem.controller;

import com.gikoomlp.phone.midh.R;

public class com_gikoomlp_phone_cfetc extends BaseConfig {
    public com_gikoomlp_phone_cfetc() {
        initConfig();
    }

    @Override
    public void initConfig() {
        this.setAppPackageName("com.gikoomlp.phone.cfetc");
        this.setAppDomain("cfetc");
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
