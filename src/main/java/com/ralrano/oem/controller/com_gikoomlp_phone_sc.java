/*
 * Configures one app variant. It sets the package name and the tenant domain, builds four
 * plain-HTTP API base URLs from that domain, and assigns the default style resources for the four
 * screens.
 */
package com.ralrano.oem.controller;

import com.gikoomlp.phone.midh.R;

public class com_gikoomlp_phone_sc extends BaseConfig {
	{
		// Runs once per instance, after the superclass constructor, so the values below override
		// earlier ones.
		initConfig();
	}
		
	@Override
	public void initConfig(){
		setAppPackageName("com.gikoomlp.phone.sc");
		setAppDomain("tenant-d");
		setAppHost("http://"+getAppDomain()+".learning.example/api/v1/");
		setAppHostV2("http://"+getAppDomain()+".learning.example/api/v2/");
		setAppHostV3("http://"+getAppDomain()+".learning.example/api/v3/");
		setAppCustomHost("http://"+getAppDomain()+".learning.example/api/custom/");
		
		setMainThemeResId(R.style.ManagerTheme_defaut);
		setMsgCenterThemeResId(R.style.MessegeCenter_defaut);
		setNoticeThemeResId(R.style.NoticeTheme_defaut);
		setLoginThemeResId(R.style.LoginPager_default);
	}
}
