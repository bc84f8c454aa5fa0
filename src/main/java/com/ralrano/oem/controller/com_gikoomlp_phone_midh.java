/*
 * Fixed settings for the midh build. Its initConfig sets the package name, lets
 * changeDomainAndHost set the domain "midh" and all four production hosts, then applies the theme
 * styles.
 */
package com.ralrano.oem.controller;

import com.gikoomlp.phone.midh.R;

public class com_gikoomlp_phone_midh extends BaseConfig {
    public com_gikoomlp_phone_midh() {
        initConfig();
    }

    @Override
    public void initConfig() {
        this.setAppPackageName("com.gikoomlp.phone.midh");
        changeDomainAndHost("midh");


        this.setMainThemeResId(R.style.ManagerTheme_defaut);
        this.setMsgCenterThemeResId(R.style.MessegeCenter_defaut);
        this.setNoticeThemeResId(R.style.NoticeTheme_defaut);
        // Uses the blue login style.
        this.setLoginThemeResId(R.style.LoginPager_blue);
    }
}
