/*
 * Configures one app variant whose tenant domain is chosen at run time from a saved preference
 * rather than fixed in code. The four plain-HTTP API base URLs are built from that domain. The
 * default styles are used except on the login screen, which gets the grey style.
 */
package com.ralrano.oem.controller;

import com.gikoomlp.phone.midh.R;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.Preferences;

public class com_gikoomlp_phone_zhiding extends BaseConfig {
	{
		// Runs after the superclass constructor, so the preference is read each time an instance
		// is created.
		initConfig();
	}

	@Override
	public void initConfig() {
		setAppPackageName("com.gikoomlp.phone.zhiding");
		// The domain comes from the saved preferences, "test" when none is saved
		String curDomain = Preferences.getString("domain", "");
		if(GeneralTools.isEmpty(curDomain)){
			curDomain = "test";
		}
		setAppDomain(curDomain);
		// The domain is read only when initConfig runs, so a saved value changed later does not
		// alter these URLs until initConfig runs again.
		setAppHost("http://" + getAppDomain() + ".learning.example/api/v1/");
		setAppHostV2("http://" + getAppDomain() + ".learning.example/api/v2/");
		setAppHostV3("http://" + getAppDomain() + ".learning.example/api/v3/");
		setAppCustomHost("http://" + getAppDomain() + ".learning.example/api/custom/");
		
		setMainThemeResId(R.style.ManagerTheme_defaut);
		setMsgCenterThemeResId(R.style.MessegeCenter_defaut);
		setNoticeThemeResId(R.style.NoticeTheme_defaut);
		setLoginThemeResId(R.style.LoginPager_grey);
	}
}
