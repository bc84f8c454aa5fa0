/*
 * Configures a variant at construction: package name, domain, four API base URLs built on that
 * domain, and the main, message-center and notice theme styles.
 */
package com.ralrano.oem.controller;

import com.gikoomlp.phone.midh.R;

public class com_ralrano_phone_wy extends BaseConfig {
	public com_ralrano_phone_wy() {
		initConfig();
	}

	@Override
	public void initConfig() {
		setAppPackageName("com.ralrano.phone.wy");
		setAppDomain("wy");
		setAppHost("http://" + getAppDomain() + ".lms-host.example/api/v1/");
		setAppHostV2("http://" + getAppDomain() + ".lms-host.example/api/v2/");
		setAppHostV3("http://" + getAppDomain() + ".lms-host.example/api/v3/");
		setAppCustomHost("http://" + getAppDomain()
				+ ".lms-host.example/api/custom/");
		setMainThemeResId(R.style.ManagerTheme_defaut);
		setMsgCenterThemeResId(R.style.MessegeCenter_defaut);
		setNoticeThemeResId(R.style.NoticeTheme_defaut);
	}
}
