/*
 * Configures a variant at construction, handing domain and host setup to the inherited
 * changeDomainAndHost with one label and setting the main, message-center and notice theme styles.
 */
package com.ralrano.oem.controller;

import com.gikoomlp.phone.midh.R;

public class com_ralrano_phone_levoke extends BaseConfig {

	public com_ralrano_phone_levoke() {
		initConfig();
	}

	@Override
	public void initConfig() {
		setAppPackageName("com.ralrano.phone.levoke");
		changeDomainAndHost("levoke");
		setMainThemeResId(R.style.ManagerTheme_defaut);
		setMsgCenterThemeResId(R.style.MessegeCenter_defaut);
		setNoticeThemeResId(R.style.NoticeTheme_defaut);
	}
}
