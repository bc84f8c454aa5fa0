/*
 * Static entry point to application-wide configuration and shared services. All accessors but one
 * look up the MPSApplication singleton on every call and delegate to its BaseConfig, its request
 * helper or its cache database manager. They therefore return whatever the application holds at
 * that moment rather than a copy kept here. The exception, hasPlanPermission, reads a boolean from
 * Preferences instead. Alongside these accessors sits a list of package-name strings, each equal
 * to "com.gikoomlp.phone" or that value plus one more segment. Each delegating method depends on
 * MPSApplication.instance() being usable at the time it is called.
 */
package com.ralrano.oem;

import com.android.gikoomlp.cache.CacheDBManager;
import com.ralrano.common.Preferences;
import com.ralrano.common.http.VolleyRequestHelper;
import com.ralrano.engine.MPSApplication;
import com.ralrano.oem.app.BaseConfig;

/**
 * All members are static, and the package-name fields below are the only state the class owns
 * itself.
 */
public class AppConfig {


	/**
	 * These fields are public static but not final, so any code can reassign them at runtime and
	 * later readers see the new value. Not being compile-time constants, they are read at run time
	 * rather than inlined into other classes. PACKAGE_NAME is the base id, and every other entry
	 * appends a segment to it; for example, PACKAGE_TEST_NAME is the base plus ".test".
	 */
	public static String PACKAGE_NAME = "com.gikoomlp.phone";
	public static String PACKAGE_TEST_NAME = "com.gikoomlp.phone.test";
	public static String LENOVO_LOS_PACKAGE = "com.gikoomlp.phone.lenovo.los";
	public static String QI_HANG_PACKAGE_NAME = "com.gikoomlp.phone.qihang";
	public static String WXY_PACKAGE_NAME = "com.gikoomlp.phone.wxy";
	public static String HILL_STONE_PACKAGE = "com.gikoomlp.phone.hillstone";
	public static String HUA_WEI_PACKAGE = "com.gikoomlp.phone.huawei";
	public static String SEAGATE_PACKAGE = "com.gikoomlp.phone.seagate";
	public static String HUASHI_PACKAGE = "com.gikoomlp.phone.huashi";
	public static String YIXIN_PACKAGE = "com.gikoomlp.phone.yixin";
	public static String YIXIN_INVESTING_PACKAGE = "com.gikoomlp.phone.yixininvesting";
	public static String BJRCB_PACKAGE = "com.gikoomlp.phone.bjrcb";
	public static String CCFA_PACKAGE  = "com.gikoomlp.phone.ccfa";
	public static String XIAO_MU_ZHI_PACKAGE = "com.gikoomlp.phone.xmz";
	public static String MIDH_PACKAGE = "com.gikoomlp.phone.midh";
	public static String HOMEINNS_PACKAGE = "com.gikoomlp.phone.homeinns";
	public static String PLIVE_PACKAGE = "com.gikoomlp.phone.plive";
	public static String FORNET_PACKAGE = "com.gikoomlp.phone.fornet";
	public static String FORNET_SCRET_PACKAGE = "com.gikoomlp.phone.fornetscret";
	public static String BANKCOMM_PACKAGE = "com.gikoomlp.phone.jiaohang";
	public static String HAIER_PACKAGE = "com.gikoomlp.phone.haier";
	public static String LONGFOR_PACKAGE = "com.gikoomlp.phone.longfor";
	public static String TREND_PACKAGE = "com.gikoomlp.phone.trend";
	public static String RYBBABY_PACKAGE = "com.gikoomlp.phone.rybbaby";
	public static String KXTX_PACKAGE = "com.gikoomlp.phone.kxtx";
	public static String FSPM_PACKAGE = "com.gikoomlp.phone.fspm";
	public static String TJCVS_PACKAGE = "com.gikoomlp.phone.tjcvs";
	public static String BSCS_PACKAGE = "com.gikoomlp.phone.bscs";
	public static String SIMO_PACKAGE = "com.gikoomlp.phone.simo";
	public static String FS_PACKAGE = "com.gikoomlp.phone.fs";
	public static String WUYUTAI_PACKAGE = "com.gikoomlp.phone.wuyutai";
	public static String ZHIDING_PACKAGE = "com.gikoomlp.phone.zhiding";
	public static String G_TALK_PACKAGE = "com.gikoomlp.phone.cs";
	public static String AJISEN_PACKAGE = "com.gikoomlp.phone.ajisen";
	public static String PYCF_PACKAGE = "com.gikoomlp.phone.pycf";
	public static String SHUNFENG_PACKAGE = "com.gikoomlp.phone.shunfeng";
	public static String KUMASENSEN_PACKAGE = "com.gikoomlp.phone.kumasensen";
	public static String TATA_PACKAGE = "com.gikoomlp.phone.tata";
	public static String DAOFENG_PACKAGE = "com.gikoomlp.phone.daofeng";
	public static String MANULA_PACKAGE = "com.gikoomlp.phone.manula";
	public static String TOTAL_PACKAGE = "com.gikoomlp.phone.total";
	public static String YILI_PACKAGE = "com.gikoomlp.phone.yili";
	public static String SHBOC_PACKAGE = "com.gikoomlp.phone.shboc";
	public static String PORTQHD_PACKAGE = "com.gikoomlp.phone.portqhd";
	public static String LAOMA_PACKAGE = "com.gikoomlp.phone.xzy";
	public static String XIAOTIANE_PACKAGE = "com.gikoomlp.phone.xte";
	public static String WIWJ_PACKAGE = "com.gikoomlp.phone.wiwj";
	public static String CFETC_PACKAGE = "com.gikoomlp.phone.cfetc";
	public static String VM_PACKAGE = "com.gikoomlp.phone.vm";
	public static String JDPOWERCHINA_PACKAGE = "com.gikoomlp.phone.jdpowerchina";
	public static String XIANGWANG_PACKAGE = "com.gikoomlp.phone.xiangwang";
	public static String RUNXIN_PACKAGE = "com.gikoomlp.phone.runxin";
	public static String AITOUCH_PACKAGE = "com.gikoomlp.phone.aitouch";
	public static String KUANXUE_PACKAGE = "com.gikoomlp.phone.kuanxue";
	public static String CMBC_PACKAGE = "com.gikoomlp.phone.cmbc";
	public static String HR_PACKAGE = "com.gikoomlp.phone.hr";
	public static String ESSENCE_PACKAGE = "com.gikoomlp.phone.essence";
	public static String ISJQC_PACKAGE = "com.gikoomlp.phone.isjqc";
	public static String TOBACCO_PACKAGE = "com.gikoomlp.phone.tobacco";
	public static String ZHANGGUANG_PACAKGE = "com.gikoomlp.phone.zhangguang";
	public static String TALENT_PACKAGE = "com.gikoomlp.phone.talent";
	public static String LOOK_AHEAD_PACKAGE = "com.gikoomlp.phone.lookahead";
	public static String SC_PACKAGE = "com.gikoomlp.phone.sc";
	public static String SHYOUYOU_PACKAGE = "com.gikoomlp.phone.shyouyou";
	public static String YSFSD_PACKAGE = "com.gikoomlp.phone.ysfxd";
	public static String SKILLSOFT_PACKAGE = "com.gikoomlp.phone.skillsoft";
	public static String DAMUCHANG_PACKAGE = "com.gikoomlp.phone.damuchang";
	public static String DFJQKIDS_PACKAGE = "com.gikoomlp.phone.dfjqkids";
	public static String YJY_PACKAGE = "com.gikoomlp.phone.yjy";
	public static String NDYY_PACKAGE = "com.gikoomlp.phone.ndyy";
	public static String JRJR_PACKAGE = "com.gikoomlp.phone.jrjr";
	public static String PEPPERLUNCH_PACKAGE = "com.gikoomlp.phone.pepperlunch";
	public static String HOMEYOGA_PACAKGE = "com.gikoomlp.phone.homeyoga";
	public static String WHRHKJ_PACKAGE = "com.gikoomlp.phone.whrhkj";
	public static String DFJZT_PACKAGE = "com.gikoomlp.phone.dfjzt";
	public static String CNDFE_PACKAGE = "com.gikoomlp.phone.cndfe";
	public static String YUCHAI_PACKAGE = "com.gikoomlp.phone.yuchai";
	public static String BNJY_PACKAGE = "com.gikoomlp.phone.bnjy";


	/**
	 * Returns the BaseConfig the application currently holds. The getters below repeat the same
	 * lookup themselves instead of calling this method, so each call re-reads the application
	 * state.
	 */
	public static BaseConfig getConfig(){
		return MPSApplication.instance().getAppConfig();
	}

	/**
	 * Package name as reported by the active config, which may differ from the hard-coded strings
	 * above.
	 */
	public static String getPackage(){
		return MPSApplication.instance().getAppConfig().getAppPackageName();
	}
	
	/**
	 * AppHttpUrls joins this value with relative paths that have no leading slash, so it must end
	 * in a slash for those URLs to be well formed. AppHttpUrls reads it only once, during its own
	 * class initialization, so a later change here does not reach those URLs.
	 */
	public static String getHost(){
		return MPSApplication.instance().getAppConfig().getAppHost();
	}
	
	/**
	 * Domain string from the active config, fetched fresh on each call.
	 */
	public static String getDomain(){
		return MPSApplication.instance().getAppConfig().getAppDomain();
	}
	
	/**
	 * OEM info string from the active config, fetched fresh on each call.
	 */
	public static String getOEMInfo(){
		return MPSApplication.instance().getAppConfig().getOEMInfo();
	}

	/**
	 * Token read from the active config on every call, so a token replaced in the config is seen
	 * immediately.
	 */
	public static String getToken(){
		return MPSApplication.instance().getAppConfig().getAppToken();
	}

	/**
	 * Reads the stored "can_plan" flag. A missing key yields false, so planning access stays off
	 * until something stores true under that key.
	 */
	public static boolean hasPlanPermission(){
		return Preferences.getBoolean("can_plan", false);
	}

	/**
	 * Default request helper owned by the application.
	 */
	public static VolleyRequestHelper getRequestHelper(){
		return MPSApplication.instance().getAppRequestHelper();
	}
	
	/**
	 * Passes the tag unchanged to MPSApplication.getAppRequestHelper, which alone decides what the
	 * tag selects or creates.
	 */
	public static VolleyRequestHelper getRequestHelper(String tag){
		return MPSApplication.instance().getAppRequestHelper(tag);
	}
	
	/**
	 * Cache database manager owned by the application, returned as-is with no wrapping.
	 */
	public static CacheDBManager getDBManager(){
		return MPSApplication.instance().getDBManager();
	}
	

}
