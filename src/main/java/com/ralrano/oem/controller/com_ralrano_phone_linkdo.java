/*
 * Configures a variant at construction: package name, domain and hosts via the inherited
 * changeDomainAndHost given one label, then theme styles with a blue login page.
 */
package com.ralrano.oem.controller;

import com.gikoomlp.phone.midh.R;

public class com_ralrano_phone_linkdo extends BaseConfig {

	public com_ralrano_phone_linkdo() {
		initConfig();
	}

	@Override
	public void initConfig() {
		setAppPackageName("com.ralrano.phone.linkdo");
		changeDomainAndHost("linkdo");
		setMainThemeResId(R.style.ManagerTheme_defaut);
		setMsgCenterThemeResId(R.style.MessegeCenter_defaut);
		setNoticeThemeResId(R.style.NoticeTheme_defaut);
		setLoginThemeResId(R.style.LoginPager_blue);
	}
}
