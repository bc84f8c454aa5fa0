/*
 * Configures a variant at construction; the label passed to the inherited changeDomainAndHost is
 * "sjtu-oec" rather than the package suffix, and the login style is blue.
 */
package com.ralrano.oem.controller;

import com.gikoomlp.phone.midh.R;

public class com_ralrano_phone_sjtu extends BaseConfig {
	public com_ralrano_phone_sjtu() {
		initConfig();
	}

	@Override
	public void initConfig() {
		setAppPackageName("com.ralrano.phone.sjtu");
		changeDomainAndHost("sjtu-oec");
		setMainThemeResId(R.style.ManagerTheme_defaut);
		setMsgCenterThemeResId(R.style.MessegeCenter_defaut);
		setNoticeThemeResId(R.style.NoticeTheme_defaut);
		setLoginThemeResId(R.style.LoginPager_blue);
	}
}
