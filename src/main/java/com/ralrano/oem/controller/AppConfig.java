/*
 * Holds the package-name constants for many builds and static shortcuts to the per-build
 * configuration, request helpers, cache database and stored user preferences. Each getter goes
 * through MPSApplication.instance() on every call, so results follow whatever config the
 * application holds at that moment. getPackage() returns the running build's package, which
 * isCustomLoginPage() compares against a fixed list of the constants. The two share lookups
 * compare a caller-supplied package name against the constants in the same way. The encampment
 * helpers key their preferences by the stored username, so saving and reading must happen under
 * the same logged-in user.
 */
package com.ralrano.oem.controller;

import com.ralrano.app.MPSApplication;
import com.ralrano.persistence.CacheDBManager;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

/**
 * Every member is static, so callers use the class without creating an instance; package checks
 * pair getPackage() with the constants below.
 */
public class AppConfig {
	/**
	 * Evaluates to 180000, which is three minutes when read as milliseconds; as a plain static
	 * int, a value assigned at runtime is seen by every later reader.
	 */
	public static int HTTP_TIMEOUT = 3 * 60 * 1000;

	/**
	 * Package-name constants are compared with String.equals, so each must match the build's
	 * package exactly; some use the "com.ralrano" prefix and others "com.gikoomlp".
	 */
	public static String PKG_BASE = "com.ralrano.phone";
	/**
	 * Listed in isCustomLoginPage and given its own branch in both share lookups.
	 */
	public static String PKG_STARBUCKS = "com.ralrano.phone.starbucks";

	/**
	 * No branch in isCustomLoginPage or in either share lookup tests this value, so for this
	 * package those methods return false and the default ID and secret.
	 */
	public static String GIKOO_SPACE_PACKAGE = "com.gikoomlp.phone.gikoospace";
	public static String JRJR_PACAKGE = "com.ralrano.phone.jrjr";
	public static String HOMEYOGA_PACAKAGE = "com.ralrano.phone.homeyoga";
	/**
	 * TREND_PACKAGE, QHTF_PACKAGE and CCFALM_PACKAGE are left out of isCustomLoginPage, so those
	 * builds answer false there while still having their own share branches.
	 */
	public static String TREND_PACKAGE = "com.ralrano.phone.trend";
	public static String GIKOO_PACAKAGE = "com.gikoomlp.phone.gikoo";
	public static String QHTF_PACKAGE = "com.ralrano.phone.nuctechqhtf";
	public static String CCFALM_PACKAGE = "com.ralrano.phone.ccfalm";
	public static String KASIKORN_PACKAGE = "com.ralrano.phone.kasikorn";
	public static String SHUNFENG_PACKAGE = "com.gikoomlp.phone.shunfeng";
	public static String GOOANN_PACKAGE = "com.ralrano.phone.gooann";
	public static String FORNET_PACKAGE = "com.gikoomlp.phone.fornet";
	public static String NNST_PACKAGE = "com.ralrano.phone.nnst";
	public static String WIWJ_PACKAGE = "com.gikoomlp.phone.wiwj";
	public static String SC_PACKAGE = "com.gikoomlp.phone.sc";
	public static String PEPPER_LUNCH_PACKAGE = "com.gikoomlp.phone.pepperlunch";
	public static String AYSH_PACKAGE = "com.ralrano.phone.aysh";
	public static String NUCTECH_PACKAGE = "com.ralrano.phone.nuctech";
	public static String WUYUTAI_PACKAGE = "com.gikoomlp.phone.wuyutai";
	public static String VW_PACKAGE = "com.gikoomlp.phone.vm";
	public static String YIXIN_PACKAGE = "com.gikoomlp.phone.yixin";
	public static String DAMUCHANG_PACKAGE = "com.gikoomlp.phone.damuchang";
	public static String XTE_PACKAGE = "com.gikoomlp.phone.xte";
	public static String EAGLE_PACKAGE = "com.ralrano.phone.eagle";
	public static String LGXZ_PACKAGE = "com.ralrano.phone.lgxz";
	public static String SHYOUYOU_PACKAGE = "com.gikoomlp.phone.shyouyou";
	public static String WXY_PACKAGE = "com.gikoomlp.phone.wxy";
	public static String CKO_PACKAGE = "com.ralrano.phone.cko";
	public static String YOUYUE_PACKAGE = "com.ralrano.phone.youyue";
	public static String SFIT_PACKAGE = "com.ralrano.phone.sfit";
	public static String FS_PACKAGE = "com.gikoomlp.phone.fs";
	public static String CITIC_PACAKGE = "com.ralrano.phone.citic";
	public static String BCVC_PACKAGE = "com.ralrano.phone.bcvc";
	public static String XMZ_PACKAGE = "com.gikoomlp.phone.xmz";
	public static String YYZC_PACKAGE = "com.ralrano.phone.yyzc";
	public static String DFJQKIDS_PACKAGE = "com.gikoomlp.phone.dfjqkids";
	public static String RYBBABY_PACKAGE = "com.gikoomlp.phone.rybbaby";
	public static String NUSKIN_PACKAGE = "com.ralrano.phone.nuskin";
	public static String CFETC_PACKAGE = "com.gikoomlp.phone.cfetc";
	public static String TALENT_PACKAGE = "com.gikoomlp.phone.talent";
	public static String ZHIDING_PACKAGE = "com.gikoomlp.phone.zhiding";
	public static String RUNXIN_PACKAGE = "com.gikoomlp.phone.runxin";

	/**
	 * The constants from here through LINKDO_PACKAGE do not appear in isCustomLoginPage, so those
	 * builds answer false there, yet each has its own branch in both share lookups.
	 */
	public static String FUTURE_PACKAGE = "com.ralrano.phone.future";
	public static String DFJZT_PACKAGE = "com.gikoomlp.phone.dfjzt";
	public static String SIMO_PACKAGE = "com.gikoomlp.phone.simo";
	public static String HILLSTONE_PACKAGE = "com.gikoomlp.phone.hillstone";
	public static String LEVOKE_PACKAGE = "com.ralrano.phone.levoke";

	public static String MIDH_PACKAGE = "com.gikoomlp.phone.midh";
	/**
	 * A different string from MIDH_PACKAGE, so it matches its own share branches rather than
	 * MIDH's.
	 */
	public static String MIDH_TEST_PACKAGE = "com.gikoomlp.phone.midhtest";

	public static String SJTU_PACKAGE = "com.ralrano.phone.sjtu";
	public static String LINKDO_PACKAGE = "com.ralrano.phone.linkdo";

	/**
	 * Builds that only the older screens (com.ralrano.ui, com.ralrano.oem.ui,
	 * com.android.gikoomlp.phone) still test; the values are those of their package names.
	 */
	public static String AITOUCH_PACKAGE = "com.gikoomlp.phone.aitouch";
	/**
	 * None of the constants in this group is listed in isCustomLoginPage or in either share
	 * lookup, so passing one to getWXShareAppID or getWXShareAppSecret yields the default values.
	 */
	public static String AJISEN_PACKAGE = "com.gikoomlp.phone.ajisen";
	public static String BANKCOMM_PACKAGE = "com.gikoomlp.phone.jiaohang";
	public static String BJRCB_PACKAGE = "com.gikoomlp.phone.bjrcb";
	public static String BNJY_PACKAGE = "com.gikoomlp.phone.bnjy";
	public static String BSCS_PACKAGE = "com.gikoomlp.phone.bscs";
	public static String CCFA_PACKAGE = "com.gikoomlp.phone.ccfa";
	public static String CMBC_PACKAGE = "com.gikoomlp.phone.cmbc";
	public static String CNDFE_PACKAGE = "com.gikoomlp.phone.cndfe";
	public static String ESSENCE_PACKAGE = "com.gikoomlp.phone.essence";
	public static String FORNET_SCRET_PACKAGE = "com.gikoomlp.phone.fornetscret";
	public static String FSPM_PACKAGE = "com.gikoomlp.phone.fspm";
	public static String G_TALK_PACKAGE = "com.gikoomlp.phone.cs";
	public static String HAIER_PACKAGE = "com.gikoomlp.phone.haier";
	public static String HOMEINNS_PACKAGE = "com.gikoomlp.phone.homeinns";
	public static String HUASHI_PACKAGE = "com.gikoomlp.phone.huashi";
	public static String HUA_WEI_PACKAGE = "com.gikoomlp.phone.huawei";
	public static String ISJQC_PACKAGE = "com.gikoomlp.phone.isjqc";
	public static String JDPOWERCHINA_PACKAGE = "com.gikoomlp.phone.jdpowerchina";
	public static String KUANXUE_PACKAGE = "com.gikoomlp.phone.kuanxue";
	public static String KUMASENSEN_PACKAGE = "com.gikoomlp.phone.kumasensen";
	public static String KXTX_PACKAGE = "com.gikoomlp.phone.kxtx";
	public static String LAOMA_PACKAGE = "com.gikoomlp.phone.xzy";
	public static String LENOVO_LOS_PACKAGE = "com.gikoomlp.phone.lenovo.los";
	public static String LONGFOR_PACKAGE = "com.gikoomlp.phone.longfor";
	public static String LOOK_AHEAD_PACKAGE = "com.gikoomlp.phone.lookahead";
	public static String MANULA_PACKAGE = "com.gikoomlp.phone.manula";
	public static String NDYY_PACKAGE = "com.gikoomlp.phone.ndyy";
	public static String PLIVE_PACKAGE = "com.gikoomlp.phone.plive";
	public static String PORTQHD_PACKAGE = "com.gikoomlp.phone.portqhd";
	public static String PYCF_PACKAGE = "com.gikoomlp.phone.pycf";
	public static String QI_HANG_PACKAGE_NAME = "com.gikoomlp.phone.qihang";
	public static String SEAGATE_PACKAGE = "com.gikoomlp.phone.seagate";
	public static String SHBOC_PACKAGE = "com.gikoomlp.phone.shboc";
	public static String SKILLSOFT_PACKAGE = "com.gikoomlp.phone.skillsoft";
	public static String TATA_PACKAGE = "com.gikoomlp.phone.tata";
	public static String TJCVS_PACKAGE = "com.gikoomlp.phone.tjcvs";
	public static String TOBACCO_PACKAGE = "com.gikoomlp.phone.tobacco";
	public static String TOTAL_PACKAGE = "com.gikoomlp.phone.total";
	public static String WHRHKJ_PACKAGE = "com.gikoomlp.phone.whrhkj";
	public static String XIANGWANG_PACKAGE = "com.gikoomlp.phone.xiangwang";
	public static String YILI_PACKAGE = "com.gikoomlp.phone.yili";
	public static String YIXIN_INVESTING_PACKAGE = "com.gikoomlp.phone.yixininvesting";
	public static String YJY_PACKAGE = "com.gikoomlp.phone.yjy";
	public static String YSFSD_PACKAGE = "com.gikoomlp.phone.ysfxd";
	public static String YUCHAI_PACKAGE = "com.gikoomlp.phone.yuchai";
	public static String ZHANGGUANG_PACAKGE = "com.gikoomlp.phone.zhangguang";

	/**
	 * Fetches the config object from the application singleton on each call instead of caching it,
	 * so a config the application replaces later is picked up; the getters below each read one
	 * field from that same object.
	 */
	public static BaseConfig getConfig() {
		return MPSApplication.instance().getAppConfig();
	}

	/**
	 * Supplies the string that isCustomLoginPage tests; that method calls this getter again for
	 * each operand it compares.
	 */
	public static String getPackage() {
		return MPSApplication.instance().getAppConfig().getAppPackageName();
	}

	/**
	 * The four host getters (base, V2, V3, custom) each read one field of the current config;
	 * which host a request is built on is left to the caller.
	 */
	public static String getHost() {
		return MPSApplication.instance().getAppConfig().getAppHost();
	}

	public static String getHostV2() {
		return MPSApplication.instance().getAppConfig().getAppHostV2();
	}

	public static String getHostV3() {
		return MPSApplication.instance().getAppConfig().getAppHostV3();
	}

	public static String getCustomHost() {
		return MPSApplication.instance().getAppConfig().getAppCustomHost();
	}

	public static String getDomain() {
		return MPSApplication.instance().getAppConfig().getAppDomain();
	}

	/**
	 * Read from the config object, unlike the user fields further down, which come from
	 * Preferences.
	 */
	public static String getToken() {
		return MPSApplication.instance().getAppConfig().getAppToken();
	}

	/**
	 * Answers false whenever no "can_plan" value has been stored, so planning stays denied until
	 * true is written under that key.
	 */
	public static boolean hasPlanPermission() {

		return Preferences.getBoolean("can_plan", false);

	}

	/**
	 * Untagged helper from the application; the overload below passes a tag through.
	 */
	public static VolleyRequestHelper getRequestHelper() {
		return MPSApplication.instance().getAppRequestHelper();
	}

	/**
	 * Hands the tag unchanged to the application's tagged helper lookup.
	 */
	public static VolleyRequestHelper getRequestHelper(String tag) {
		return MPSApplication.instance().getAppRequestHelper(tag);
	}

	/**
	 * Returns whatever database manager the application currently holds.
	 */
	public static CacheDBManager getDBManager() {
		return MPSApplication.instance().getDBManager();
	}

	/**
	 * Chooses a display name: real_name wins when non-empty, otherwise account_name. Example:
	 * real_name "" and account_name "acct01" give "acct01"; real_name "R" gives "R" whatever
	 * account_name holds.
	 */
	public static String getShowName() {
		String realname = Preferences.getString("real_name", "");
		String accountname = Preferences.getString("account_name", "");
		if (!GeneralTools.isEmpty(realname)) {
			accountname = realname;
		}
		// At this point realname has already been copied in if it was non-empty, so this branch
		// runs only when both stored names are empty and returns a single space.
		if (GeneralTools.isEmpty(accountname)) {
			accountname = " ";
		}
		return accountname;
	}

	public static boolean isMyEncampment() {
		String userName = Preferences.getString("username", "");
		String orgId = Preferences.getString("org_id", "");
		// The saved organization sits under a per-user key, "org_checked_id_" plus the username,
		// and a missing entry reads as null; equals against null is false, so the user counts as
		// being in their own organization only after an id equal to org_id has been saved.
		String orgCheckedId = Preferences.getString("org_checked_id_" + userName, null);
		return orgId.equals(orgCheckedId);
	}

	/**
	 * Writes the id and name under the current username's keys; the username must already be
	 * stored, because isMyEncampment and getMyEncampmentCheckedOrgId rebuild the same keys from it
	 * and would otherwise read a different entry.
	 */
	public static void saveMyEncampment(String checkedId, String checkedName) {
		String userName = Preferences.getString("username", "");
		Preferences.putString("org_checked_id_" + userName, checkedId);
		Preferences.putString("org_checked_name_" + userName, checkedName);
	}

	/**
	 * Same key as isMyEncampment, but the default passed here is "" rather than null.
	 */
	public static String getMyEncampmentCheckedOrgId() {
		String userName = Preferences.getString("username", "");
		return Preferences.getString("org_checked_id_" + userName, "");
	}

	/**
	 * True only when the current package equals one of the listed constants; the || chain stops at
	 * the first match, so clause order affects only how many comparisons run, never the result.
	 */
	public static boolean isCustomLoginPage() {

		// Enabling the custom login page for another build means adding one more || clause with
		// its constant; any package not listed here returns false.
		return JRJR_PACAKGE.equals(getPackage()) || getPackage().equals(HOMEYOGA_PACAKAGE)
				|| getPackage().equals(GIKOO_PACAKAGE) || getPackage().equals(JRJR_PACAKGE)
				|| getPackage().equals(HOMEYOGA_PACAKAGE) || getPackage().equals(SHUNFENG_PACKAGE)
				|| getPackage().equals(GOOANN_PACKAGE) || getPackage().equals(FORNET_PACKAGE)
				|| getPackage().equals(NNST_PACKAGE) || getPackage().equals(WIWJ_PACKAGE)
				|| getPackage().equals(PEPPER_LUNCH_PACKAGE)
				|| getPackage().equals(SC_PACKAGE) || getPackage().equals(NUCTECH_PACKAGE)
				|| getPackage().equals(WUYUTAI_PACKAGE)
				|| getPackage().equals(VW_PACKAGE)
				|| getPackage().equals(YIXIN_PACKAGE)
				|| getPackage().equals(DAMUCHANG_PACKAGE)
				|| getPackage().equals(XTE_PACKAGE)
				|| getPackage().equals(EAGLE_PACKAGE)
				|| getPackage().equals(LGXZ_PACKAGE)
				|| getPackage().equals(PKG_STARBUCKS)
				|| getPackage().equals(SHYOUYOU_PACKAGE)
				|| getPackage().equals(WXY_PACKAGE)
				|| getPackage().equals(CKO_PACKAGE)
				|| getPackage().equals(YOUYUE_PACKAGE)
				|| getPackage().equals(SFIT_PACKAGE)
				|| getPackage().equals(FS_PACKAGE)
				|| getPackage().equals(CITIC_PACAKGE)
				|| getPackage().equals(BCVC_PACKAGE)
				|| getPackage().equals(XMZ_PACKAGE)
				|| getPackage().equals(YYZC_PACKAGE)
				|| getPackage().equals(DFJQKIDS_PACKAGE)
				|| getPackage().equals(RYBBABY_PACKAGE)
				|| getPackage().equals(NUSKIN_PACKAGE)
				|| getPackage().equals(CFETC_PACKAGE)
				|| getPackage().equals(TALENT_PACKAGE)
				|| getPackage().equals(ZHIDING_PACKAGE)
				|| getPackage().equals(RUNXIN_PACKAGE)
				|| getPackage().equals(KASIKORN_PACKAGE)
				|| getPackage().equals(AYSH_PACKAGE)

				;

	}

	/**
	 * Maps a package name to its share app ID through an if/else chain of equals tests. Both share
	 * lookups test the same 51 constants in the same order, so the IDs and secrets line up per
	 * build; a build added to one chain needs a matching branch in the other.
	 */
	public static String getWXShareAppID(String packageName) {

		// Any package that matches no branch, such as GIKOO_SPACE_PACKAGE or AITOUCH_PACKAGE,
		// returns this default; the PKG_BASE branch below assigns the same value.
		String appID = "YOUR_WX_APP_ID";

		// equals is called on packageName, so a null argument throws NullPointerException here
		// instead of returning the default. The constants tested are distinct strings, so at most
		// one branch can match.
		if (packageName.equals(AppConfig.PKG_BASE)) {
			appID = "YOUR_WX_APP_ID";

		} else if (packageName.equals(AppConfig.PKG_STARBUCKS)) {
			appID = "YOUR_WX_APP_ID_STARBUCKS";

		} else if (packageName.equals(AppConfig.JRJR_PACAKGE)) {
			appID = "YOUR_WX_APP_ID_JRJR";

		} else if (packageName.equals(AppConfig.HOMEYOGA_PACAKAGE)) {
			appID = "YOUR_WX_APP_ID_HOMEYOGA";

		} else if (packageName.equals(AppConfig.TREND_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_TREND";

		} else if (packageName.equals(AppConfig.GIKOO_PACAKAGE)) {
			appID = "YOUR_WX_APP_ID_GIKOO";

		} else if (packageName.equals(AppConfig.QHTF_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_QHTF";

		} else if (packageName.equals(AppConfig.CCFALM_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_CCFALM";

		} else if (packageName.equals(AppConfig.KASIKORN_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_KASIKORN";

		} else if (packageName.equals(AppConfig.SHUNFENG_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_SHUNFENG";

		} else if (packageName.equals(AppConfig.GOOANN_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_GOOANN";

		} else if (packageName.equals(AppConfig.FORNET_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_FORNET";

		} else if (packageName.equals(AppConfig.NNST_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_NNST";

		} else if (packageName.equals(AppConfig.WIWJ_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_WIWJ";

		} else if (packageName.equals(AppConfig.SC_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_SC";

		} else if (packageName.equals(AppConfig.PEPPER_LUNCH_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_PEPPER_LUNCH";

		} else if (packageName.equals(AppConfig.AYSH_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_AYSH";

		} else if (packageName.equals(AppConfig.NUCTECH_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_NUCTECH";

		} else if (packageName.equals(AppConfig.WUYUTAI_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_WUYUTAI";

		} else if (packageName.equals(AppConfig.VW_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_VW";

		} else if (packageName.equals(AppConfig.YIXIN_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_YIXIN";

		} else if (packageName.equals(AppConfig.DAMUCHANG_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_DAMUCHANG";

		} else if (packageName.equals(AppConfig.XTE_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_XTE";

		} else if (packageName.equals(AppConfig.EAGLE_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_EAGLE";

		} else if (packageName.equals(AppConfig.LGXZ_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_LGXZ";

		} else if (packageName.equals(AppConfig.SHYOUYOU_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_SHYOUYOU";

		} else if (packageName.equals(AppConfig.WXY_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_WXY";

		} else if (packageName.equals(AppConfig.CKO_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_CKO";

		} else if (packageName.equals(AppConfig.YOUYUE_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_YOUYUE";

		} else if (packageName.equals(AppConfig.SFIT_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_SFIT";

		} else if (packageName.equals(AppConfig.FS_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_FS";

		} else if (packageName.equals(AppConfig.CITIC_PACAKGE)) {
			appID = "YOUR_WX_APP_ID_CITIC";

		} else if (packageName.equals(AppConfig.BCVC_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_BCVC";
		} else if (packageName.equals(AppConfig.XMZ_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_XMZ";

		} else if (packageName.equals(AppConfig.YYZC_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_YYZC";

		} else if (packageName.equals(AppConfig.DFJQKIDS_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_DFJQKIDS";

		} else if (packageName.equals(AppConfig.RYBBABY_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_RYBBABY";

		} else if (packageName.equals(AppConfig.NUSKIN_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_NUSKIN";

		} else if (packageName.equals(AppConfig.CFETC_PACKAGE)) {

			appID = "YOUR_WX_APP_ID_CFETC";
		} else if (packageName.equals(AppConfig.TALENT_PACKAGE)) {

			appID = "YOUR_WX_APP_ID_TALENT";
		} else if (packageName.equals(AppConfig.ZHIDING_PACKAGE)) {

			appID = "YOUR_WX_APP_ID_ZHIDING";
		} else if (packageName.equals(AppConfig.RUNXIN_PACKAGE)) {

			appID = "YOUR_WX_APP_ID_RUNXIN";
		} else if (packageName.equals(AppConfig.FUTURE_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_FUTURE";

		} else if (packageName.equals(AppConfig.DFJZT_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_DFJZT";

		} else if (packageName.equals(AppConfig.SIMO_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_SIMO";

		} else if (packageName.equals(AppConfig.HILLSTONE_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_HILLSTONE";

		} else if (packageName.equals(AppConfig.LEVOKE_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_LEVOKE";

		} else if (packageName.equals(AppConfig.MIDH_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_MIDH";

		} else if (packageName.equals(AppConfig.SJTU_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_SJTU";

		} else if (packageName.equals(AppConfig.LINKDO_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_LINKDO";

		} else if (packageName.equals(AppConfig.MIDH_TEST_PACKAGE)) {
			appID = "YOUR_WX_APP_ID_MIDH_TEST";

		}

		// Example: passing TREND_PACKAGE's string skips the first four branches, matches the fifth
		// and returns that build's ID; an unmatched string runs through all 51 tests and returns
		// the default.
		return appID;

	}

	/**
	 * Same branch structure as getWXShareAppID, returning the secret for the same package; callers
	 * should pass the same package name to both so the ID and secret belong to one build.
	 */
	public static String getWXShareAppSecret(String packageName) {

		// Unmatched packages receive this default, which the PKG_BASE branch also assigns.
		String AppSecret = "YOUR_WX_APP_SECRET";

		// As in getWXShareAppID, a null packageName throws NullPointerException at this first
		// equals.
		if (packageName.equals(AppConfig.PKG_BASE)) {
			AppSecret = "YOUR_WX_APP_SECRET";

		} else if (packageName.equals(AppConfig.PKG_STARBUCKS)) {
			AppSecret = "YOUR_WX_APP_SECRET_STARBUCKS";

		} else if (packageName.equals(AppConfig.JRJR_PACAKGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_JRJR";

		} else if (packageName.equals(AppConfig.HOMEYOGA_PACAKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_HOMEYOGA";

		} else if (packageName.equals(AppConfig.TREND_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_TREND";

		} else if (packageName.equals(AppConfig.GIKOO_PACAKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_GIKOO";

		} else if (packageName.equals(AppConfig.QHTF_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_QHTF";

		} else if (packageName.equals(AppConfig.CCFALM_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_CCFALM";

		} else if (packageName.equals(AppConfig.KASIKORN_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_KASIKORN";

		} else if (packageName.equals(AppConfig.SHUNFENG_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_SHUNFENG";

		} else if (packageName.equals(AppConfig.GOOANN_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_GOOANN";
		} else if (packageName.equals(AppConfig.FORNET_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_FORNET";
		} else if (packageName.equals(AppConfig.NNST_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_NNST";
		} else if (packageName.equals(AppConfig.WIWJ_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_WIWJ";
		} else if (packageName.equals(AppConfig.SC_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_SC";
		} else if (packageName.equals(AppConfig.PEPPER_LUNCH_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_PEPPER_LUNCH";
		} else if (packageName.equals(AppConfig.AYSH_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_AYSH";
		} else if (packageName.equals(AppConfig.NUCTECH_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_NUCTECH";
		} else if (packageName.equals(AppConfig.WUYUTAI_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_WUYUTAI";
		} else if (packageName.equals(AppConfig.VW_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_VW";
		} else if (packageName.equals(AppConfig.YIXIN_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_YIXIN";
		} else if (packageName.equals(AppConfig.DAMUCHANG_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_DAMUCHANG";
		} else if (packageName.equals(AppConfig.XTE_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_XTE";
		} else if (packageName.equals(AppConfig.EAGLE_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_EAGLE";
		} else if (packageName.equals(AppConfig.LGXZ_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_LGXZ";
		} else if (packageName.equals(AppConfig.SHYOUYOU_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_SHYOUYOU";

		} else if (packageName.equals(AppConfig.WXY_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_WXY";
		} else if (packageName.equals(AppConfig.CKO_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_CKO";
		} else if (packageName.equals(AppConfig.YOUYUE_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_YOUYUE";

		} else if (packageName.equals(AppConfig.SFIT_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_SFIT";

		} else if (packageName.equals(AppConfig.FS_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_FS";

		} else if (packageName.equals(AppConfig.CITIC_PACAKGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_CITIC";

		} else if (packageName.equals(AppConfig.BCVC_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_BCVC";

		} else if (packageName.equals(AppConfig.XMZ_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_XMZ";
		} else if (packageName.equals(AppConfig.YYZC_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_YYZC";
		} else if (packageName.equals(AppConfig.DFJQKIDS_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_DFJQKIDS";
		} else if (packageName.equals(AppConfig.RYBBABY_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_RYBBABY";

		} else if (packageName.equals(AppConfig.NUSKIN_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_NUSKIN";

		} else if (packageName.equals(AppConfig.CFETC_PACKAGE)) {

			AppSecret = "YOUR_WX_APP_SECRET_CFETC";
		} else if (packageName.equals(AppConfig.TALENT_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_TALENT";
		} else if (packageName.equals(AppConfig.ZHIDING_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_ZHIDING";
		} else if (packageName.equals(AppConfig.RUNXIN_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_RUNXIN";
		} else if (packageName.equals(AppConfig.FUTURE_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_FUTURE";
		} else if (packageName.equals(AppConfig.DFJZT_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_DFJZT";
		} else if (packageName.equals(AppConfig.SIMO_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_SIMO";
		} else if (packageName.equals(AppConfig.HILLSTONE_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_HILLSTONE";
		} else if (packageName.equals(AppConfig.LEVOKE_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_LEVOKE";
		} else if (packageName.equals(AppConfig.MIDH_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_MIDH";
		} else if (packageName.equals(AppConfig.SJTU_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_SJTU";

		} else if (packageName.equals(AppConfig.LINKDO_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_LINKDO";

		} else if (packageName.equals(AppConfig.MIDH_TEST_PACKAGE)) {
			AppSecret = "YOUR_WX_APP_SECRET_MIDH_TEST";

		}

		// Holds either the matched build's secret or the default set before the chain, so the
		// method never returns null.
		return AppSecret;
	}

}
