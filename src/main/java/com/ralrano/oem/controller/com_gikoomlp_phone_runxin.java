/*
 * Configures one app variant. It sets the package name and the tenant domain, builds four HTTPS
 * API base URLs from that domain, and assigns the default style resources for the four screens.
 */
package com.ralrano.oem.controller;

import com.gikoomlp.phone.midh.R;

public class com_gikoomlp_phone_runxin extends BaseConfig {
	{
		// Runs once per instance, after the superclass constructor, so the values below override
		// earlier ones.
		initConfig();
	}
		
	@Override
	public void initConfig(){
		setAppPackageName("com.gikoomlp.phone.runxin");
		setAppDomain("tenant-b");
		setAppHost("https://"+getAppDomain()+".learning.example/api/v1/");
		setAppHostV2("https://"+getAppDomain()+".learning.example/api/v2/");
		setAppHostV3("https://"+getAppDomain()+".learning.example/api/v3/");
		setAppCustomHost("https://"+getAppDomain()+".learning.example/api/custom/");
		
		setMainThemeResId(R.style.ManagerTheme_defaut);
		setMsgCenterThemeResId(R.style.MessegeCenter_defaut);
		setNoticeThemeResId(R.style.NoticeTheme_defaut);
		setLoginThemeResId(R.style.LoginPager_default);
	}
}
