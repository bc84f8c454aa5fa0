/*
 * Applies per-package branding to login, side-menu and watermark views by comparing
 * AppConfig.getPackage() with the package constants imported from AppConfig. Each method reads the
 * package again on every call, and holds no state of its own. Where no branch matches, the method
 * falls to a default look. Callers pass in views they have already inflated, so each method only
 * adjusts views that already exist. Several methods only ever hide views or set attributes without
 * restoring them, so each call relies on the layout's starting state for the packages it doesn't
 * touch.
 */
package com.ralrano.oem;

import static com.ralrano.oem.AppConfig.*;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.gikoomlp.phone.midh.R;
import com.ralrano.common.Preferences;

import ralrano.core.component.LoginItemEditor;
import ralrano.core.component.RotateTextView;
import ralrano.core.utils.Trace;

@SuppressLint("NewApi")
public class AppBuilder {

	/**
	 * Sets the login screen background: two packages get a solid parsed color, and all the others
	 * use the login_bg drawable. For VM_PACKAGE a click listener swaps in login_bg_light. The
	 * background is never reset to login_bg, so after the first tap it stays light, and the
	 * listener stays registered on the view.
	 */
	public static void configLoginBg(final View window){

		String pkg = AppConfig.getPackage();
		if(PACKAGE_NAME.equals(pkg)){
			window.setBackgroundColor(Color.parseColor("#327FB7"));
		}else if(SHBOC_PACKAGE.equals(pkg)){
			window.setBackgroundColor(Color.parseColor("#FFFFFF"));
		}else if(VM_PACKAGE.equals(pkg)){
			window.setBackgroundResource(R.drawable.login_bg);
			window.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					window.setBackgroundResource(R.drawable.login_bg_light);
				}
			});
		}else{
			window.setBackgroundResource(R.drawable.login_bg);
		}
	}
	
	@SuppressLint("NewApi")
	public static void configLoginLogo(final ImageView imageView){ 
		String pkg = AppConfig.getPackage();
		if( LONGFOR_PACKAGE.equals(pkg) || TREND_PACKAGE.equals(pkg) ||
				BSCS_PACKAGE.equals(pkg) || BJRCB_PACKAGE.equals(pkg) || PACKAGE_NAME.equals(pkg) ||
				TJCVS_PACKAGE.equals(pkg) || HOMEINNS_PACKAGE.equals(pkg) || G_TALK_PACKAGE.equals(pkg) ||
				AJISEN_PACKAGE.equals(pkg) || KUMASENSEN_PACKAGE.equals(pkg) || SHUNFENG_PACKAGE.equals(pkg)
				|| CCFA_PACKAGE.equals(pkg) || SHBOC_PACKAGE.equals(pkg) || PORTQHD_PACKAGE.equals(pkg) ||
				FORNET_SCRET_PACKAGE.equals(pkg) || CFETC_PACKAGE.equals(pkg) || VM_PACKAGE.equals(pkg) || 
				JDPOWERCHINA_PACKAGE.equals(pkg) || XIANGWANG_PACKAGE.equals(pkg) || KUANXUE_PACKAGE.equals(pkg) || CMBC_PACKAGE.equals(pkg)
				|| ESSENCE_PACKAGE.equals(pkg) || ISJQC_PACKAGE.equals(pkg) || TOBACCO_PACKAGE.equals(pkg) 
				|| ZHANGGUANG_PACAKGE.equals(pkg) || TALENT_PACKAGE.equals(pkg) || LOOK_AHEAD_PACKAGE.equals(pkg)
				|| SC_PACKAGE.equals(pkg) || SHYOUYOU_PACKAGE.equals(pkg) || YSFSD_PACKAGE.equals(pkg)
				|| SKILLSOFT_PACKAGE.equals(pkg) || DFJQKIDS_PACKAGE.equals(pkg) || DAMUCHANG_PACKAGE.equals(pkg) 
				|| YJY_PACKAGE.equals(pkg) 
				|| PEPPERLUNCH_PACKAGE.equals(pkg) || NDYY_PACKAGE.equals(pkg) || HOMEYOGA_PACAKGE.equals(pkg) || WHRHKJ_PACKAGE.equals(pkg)
				|| DFJZT_PACKAGE.equals(pkg) || CNDFE_PACKAGE.equals(pkg) 
				|| YUCHAI_PACKAGE.equals(pkg) || BNJY_PACKAGE.equals(pkg)
				){
			imageView.setVisibility(View.VISIBLE);
		}else{  
			imageView.setVisibility(View.INVISIBLE); 
		}
	}
	
	/**
	 * Shows or hides the "powered by" image; companyUrl is only changed for YSFSD_PACKAGE and is
	 * otherwise left in whatever state the layout gave it. For DFJQKIDS_PACKAGE and
	 * SKILLSOFT_PACKAGE, fromLogin also re-centres the image horizontally and lifts it with a
	 * bottom margin of 150 or 75. The cast to RelativeLayout.LayoutParams needs imageView to sit
	 * inside a RelativeLayout, or it throws ClassCastException.
	 */
	public static void configLoginPoweredBy(final ImageView imageView, final TextView companyUrl, boolean fromLogin){
		String pkg = AppConfig.getPackage();
		if(HUA_WEI_PACKAGE.equals(pkg) || HILL_STONE_PACKAGE.equals(pkg) ||
				XIAO_MU_ZHI_PACKAGE.equals(pkg) || MANULA_PACKAGE.equals(pkg)
				||FORNET_PACKAGE.equals(pkg) || TJCVS_PACKAGE.equals(pkg) || 
				QI_HANG_PACKAGE_NAME.equals(pkg) || HOMEINNS_PACKAGE.equals(pkg) || 
				SHBOC_PACKAGE.equals(pkg) || BANKCOMM_PACKAGE.equals(pkg) ||
				PORTQHD_PACKAGE.equals(pkg) || LAOMA_PACKAGE.equals(pkg) || 
				XIAOTIANE_PACKAGE.equals(pkg) || WIWJ_PACKAGE.equals(pkg) || 
				LENOVO_LOS_PACKAGE.equals(pkg) || PLIVE_PACKAGE.equals(pkg) ||
				CFETC_PACKAGE.equals(pkg) || QI_HANG_PACKAGE_NAME.equals(pkg) || 
				YIXIN_INVESTING_PACKAGE.equals(pkg) || BSCS_PACKAGE.equals(pkg) || 
				SIMO_PACKAGE.equals(pkg) || SEAGATE_PACKAGE.equals(pkg) || 
				HUASHI_PACKAGE.equals(pkg) || KXTX_PACKAGE.equals(pkg) || 
				XIANGWANG_PACKAGE.equals(pkg) || MIDH_PACKAGE.equals(pkg)
				|| AITOUCH_PACKAGE.equals(pkg) || TREND_PACKAGE.equals(pkg) || 
				LOOK_AHEAD_PACKAGE.equals(pkg) || CNDFE_PACKAGE.equals(pkg) 
				){
			imageView.setVisibility(View.GONE);
		}else if(YSFSD_PACKAGE.equals(pkg)){
			companyUrl.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.GONE);
		}else if(DFJQKIDS_PACKAGE.equals(pkg)){
			if(fromLogin){
				// Changing the rule and margin on the existing params does not reposition the view
				// by itself. The setLayoutParams call that follows is what asks for a new layout.
				LayoutParams lp = (LayoutParams) imageView.getLayoutParams();
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				lp.setMargins(0, 0, 0, 150);
				imageView.setLayoutParams(lp);
			}
			imageView.setVisibility(View.VISIBLE);
		}else if(SKILLSOFT_PACKAGE.equals(pkg)){
			if(fromLogin){
				LayoutParams lp = (LayoutParams) imageView.getLayoutParams();
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				lp.setMargins(0, 0, 0, 75);
				imageView.setLayoutParams(lp);
			}
			imageView.setVisibility(View.VISIBLE);
		}else{
			imageView.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * 配置客服邮箱
	 * @param contactEmail
	 * @param mailView
	 */
	public static void configLenovoSurportEmail(TextView contactEmail, View mailView){
		// Only LENOVO_LOS_PACKAGE shows the mail row; its address text is underlined and drawn in
		// monospace italic. Every other package hides mailView, and contactEmail is then left
		// untouched.
		String pkg = AppConfig.getPackage();
		if(LENOVO_LOS_PACKAGE.equals(pkg)){
			// setFlags replaces all of the paint's flags with UNDERLINE_TEXT_FLAG alone, so any
			// flags set on this paint before, such as anti-aliasing, are dropped.
			contactEmail.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			contactEmail.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
			contactEmail.setText("svc-training@mail.example");
			mailView.setVisibility(View.VISIBLE);
		}else{
			mailView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 配置客服邮箱
	 * @param mailTxt 
	 */
	public static void configSurportEmail(TextView mailTxt) {
		// Same pattern as the Lenovo email method, keyed to HILL_STONE_PACKAGE; this only toggles
		// visibility and never sets the text.
		String pkg = AppConfig.getPackage();
		if(HILL_STONE_PACKAGE.equals(pkg)){
			mailTxt.setVisibility(View.VISIBLE);
		}else{
			mailTxt.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Styles the username and password LoginItemEditor rows and the company-number row for each
	 * package. Only PACKAGE_NAME makes mCompanyNumEditor visible. Most other branches set it to
	 * GONE, but DFJQKIDS_PACKAGE does not touch it, so it keeps its layout state there. Branches
	 * differ in which editor setters they call, and any setter a branch skips keeps its earlier
	 * value. For example, only some branches call setGapLineVisibility.
	 */
	public static void configLoginEditor(LoginItemEditor mUserNameEditor, LoginItemEditor mPsdEditor,LoginItemEditor mCompanyNumEditor,  Context context){
		
		String pkg = AppConfig.getPackage();
		
		// PACKAGE_NAME hides both row icons and is the only branch that shows the company-number
		// field.
		if(PACKAGE_NAME.equals(pkg)){
			mUserNameEditor.setIconVisibility(false);
			mPsdEditor.setIconVisibility(false);
			
			mCompanyNumEditor.setVisibility(View.VISIBLE);
		}else if(CFETC_PACKAGE.equals(pkg) ){
			mUserNameEditor.setIconVisibility(false);
			mPsdEditor.setIconVisibility(false);
			mUserNameEditor.setTextVisibility(true);
			mPsdEditor.setTextVisibility(true);
			//显示输入框下面的横线
			mPsdEditor.setGapLineVisibility(true);
			//修改编辑框左边的字体
			mUserNameEditor.setLeftText(ralrano.core.R.string.login_username);
			mPsdEditor.setLeftText(ralrano.core.R.string.login_password);
			//修改编辑框hint
			mUserNameEditor.setCFETCGapLineOrHint("");
			mPsdEditor.setCFETCGapLineOrHint("");
			
			mCompanyNumEditor.setVisibility(View.GONE);
		}else if(SC_PACKAGE.equals(pkg)){
			mUserNameEditor.setIconVisibility(true);
			mPsdEditor.setIconVisibility(true);
			mUserNameEditor.setTextVisibility(false);
			mPsdEditor.setTextVisibility(false);
			//显示输入框下面的横线
			mPsdEditor.setGapLineVisibility(true);
			//修改编辑框hint
			mUserNameEditor.setCFETCGapLineOrHint(context.getResources().getString(ralrano.core.R.string.login_username));
			mPsdEditor.setCFETCGapLineOrHint(context.getResources().getString(ralrano.core.R.string.login_password));
			
			mCompanyNumEditor.setVisibility(View.GONE);
		}else if( VM_PACKAGE.equals(pkg) ){
			mUserNameEditor.setIconVisibility(true);
			mPsdEditor.setIconVisibility(true);
			mCompanyNumEditor.setVisibility(View.GONE);
			//修改编辑框左边的字体
			mUserNameEditor.setLeftText(ralrano.core.R.string.login_username);
			mPsdEditor.setLeftText(ralrano.core.R.string.login_password);
			//修改编辑框左边logo
			mUserNameEditor.setIconRes(R.drawable.login_username_icon);
			mPsdEditor.setIconRes(R.drawable.login_password_icon);
			//修改输入框下面的横线的颜色
			mUserNameEditor.setVWGapLineOrHint();
			mPsdEditor.setVWGapLineOrHint();
		}else if( DFJQKIDS_PACKAGE.equals(pkg) ){
			mUserNameEditor.setIconVisibility(true);
			mPsdEditor.setIconVisibility(true);
			mCompanyNumEditor.setVisibility(View.GONE);
			//修改编辑框左边logo
			mUserNameEditor.setIconRes(R.drawable.login_username_icon);
			mPsdEditor.setIconRes(R.drawable.login_password_icon);
			//修改输入框下面的横线的颜色
			mUserNameEditor.setEditGpLineColor(R.drawable.dfjq_input_line);
			mPsdEditor.setEditGpLineColor(R.drawable.dfjq_input_line);
			//修改edittext的背景
			mUserNameEditor.setEditBackgroudRes(R.drawable.dfjq_input_bg);
			mPsdEditor.setEditBackgroudRes(R.drawable.dfjq_input_bg);
		}else if( PEPPERLUNCH_PACKAGE.equals(AppConfig.getPackage()) ){
			mUserNameEditor.setIconVisibility(true);
			mPsdEditor.setIconVisibility(true);
			//修改编辑框左边logo
			mUserNameEditor.setIconRes(R.drawable.login_username_icon);
			mPsdEditor.setIconRes(R.drawable.login_password_icon);
			//设置底下的横线
			mPsdEditor.setGapLineVisibility(false);
			//修改输入框下面的横线的颜色
			mUserNameEditor.setEditGpLineColor(R.drawable.pepper_input_line);
			//修改edittext的背景
			mUserNameEditor.setEditBackgroudRes(R.drawable.pepper_input_bg);
			mPsdEditor.setEditBackgroudRes(R.drawable.pepper_input_bg);
			//修改提示颜色和输入框颜色
			mUserNameEditor.setEditorHintAndInputColor(Color.WHITE);
			mPsdEditor.setEditorHintAndInputColor(Color.WHITE);
			//隐藏公司域名
			mCompanyNumEditor.setVisibility(View.GONE);
		}else if( NDYY_PACKAGE.equals(pkg) ){
			mUserNameEditor.setIconVisibility(true);
			mPsdEditor.setIconVisibility(true);
			//修改编辑框左边logo
			mUserNameEditor.setIconRes(R.drawable.login_username_icon);
			mPsdEditor.setIconRes(R.drawable.login_password_icon);
			//设置底下的横线
			mPsdEditor.setGapLineVisibility(false);
			//修改输入框下面的横线的颜色
			mUserNameEditor.setEditGpLineColor(R.drawable.ndyy_input_line);
			//修改edittext的背景
			mUserNameEditor.setEditBackgroudRes(R.drawable.ndyy_input_bg);
			mPsdEditor.setEditBackgroudRes(R.drawable.ndyy_input_bg);
			//修改提示颜色和输入框颜色
			mUserNameEditor.setEditorHintAndInputColor(Color.GRAY);
			mPsdEditor.setEditorHintAndInputColor(Color.GRAY);
			//隐藏公司域名
			mCompanyNumEditor.setVisibility(View.GONE);
		}else if( HOMEYOGA_PACAKGE.equals(pkg) ){
			mUserNameEditor.setIconVisibility(true);
			mPsdEditor.setIconVisibility(true);
			//修改编辑框左边logo
			mUserNameEditor.setIconRes(R.drawable.login_username_icon);
			mPsdEditor.setIconRes(R.drawable.login_password_icon);
			//设置底下的横线
			mPsdEditor.setGapLineVisibility(false);
			//修改输入框下面的横线的颜色
			mUserNameEditor.setEditGpLineColor(R.drawable.homeyoga_input_line);
			//修改提示颜色和输入框颜色
			mUserNameEditor.setEditorHintAndInputColor(Color.GRAY);
			mPsdEditor.setEditorHintAndInputColor(Color.GRAY);
			//隐藏公司域名
			mCompanyNumEditor.setVisibility(View.GONE);
		}else if( DAMUCHANG_PACKAGE.equals(pkg) ){
			mUserNameEditor.setIconVisibility(true);
			mPsdEditor.setIconVisibility(true);
			mCompanyNumEditor.setVisibility(View.GONE);
			//修改编辑框左边logo
			mUserNameEditor.setIconRes(R.drawable.login_username_icon);
			mPsdEditor.setIconRes(R.drawable.login_password_icon);
			//修改输入框下面的横线的颜色
			mUserNameEditor.setEditGpLineColor(R.drawable.damuchang_login_line);
			mPsdEditor.setEditGpLineColor(R.drawable.damuchang_login_line);
		}else{
			// Default for every other package: icons shown with the shared login icons, password
			// gap line hidden, company-number field hidden.
			mUserNameEditor.setIconVisibility(true);
			mPsdEditor.setIconVisibility(true);
			//修改编辑框左边logo
			mUserNameEditor.setIconRes(R.drawable.login_username_icon);
			mPsdEditor.setIconRes(R.drawable.login_password_icon);
			//设置底下的横线
			mPsdEditor.setGapLineVisibility(false);
			mCompanyNumEditor.setVisibility(View.GONE);
		}
	}
	
	@SuppressLint("NewApi") 
	public static void configLoginBtn(Button loginBtn) {
		String pkg = AppConfig.getPackage();
		
		if(HOMEINNS_PACKAGE.equals(pkg) || TREND_PACKAGE.equals(pkg)){
			loginBtn.setBackgroundResource(ralrano.core.R.drawable.login_redbtn_selector);
		}else if(TJCVS_PACKAGE.equals(pkg) || G_TALK_PACKAGE.equals(pkg) ||
				AJISEN_PACKAGE.equals(pkg) || PYCF_PACKAGE.equals(pkg) || 
				HAIER_PACKAGE.equals(pkg) || KUMASENSEN_PACKAGE.equals(pkg) || 
				SHUNFENG_PACKAGE.equals(pkg) || TJCVS_PACKAGE.equals(pkg) || 
				TOTAL_PACKAGE.equals(pkg) || YILI_PACKAGE.equals(pkg) || 
				PORTQHD_PACKAGE.equals(pkg) || FORNET_SCRET_PACKAGE.equals(pkg) ||
				CFETC_PACKAGE.equals(pkg) || ESSENCE_PACKAGE.equals(pkg) ||
				BSCS_PACKAGE.equals(pkg) || XIANGWANG_PACKAGE.equals(pkg) || 
				CMBC_PACKAGE.equals(pkg) || ISJQC_PACKAGE.equals(pkg) ||
				TOBACCO_PACKAGE.equals(pkg) || ZHANGGUANG_PACAKGE.equals(pkg) ||
				TALENT_PACKAGE.equals(pkg) || LOOK_AHEAD_PACKAGE.equals(pkg) 
				|| SC_PACKAGE.equals(pkg) || SHYOUYOU_PACKAGE.equals(pkg) 
				|| YSFSD_PACKAGE.equals(pkg) || SKILLSOFT_PACKAGE.equals(pkg)
				|| DFJQKIDS_PACKAGE.equals(pkg) || DAMUCHANG_PACKAGE.equals(pkg) || 
				YJY_PACKAGE.equals(pkg) ||
				PEPPERLUNCH_PACKAGE.equals(pkg) || NDYY_PACKAGE.equals(pkg) || HOMEYOGA_PACAKGE.equals(pkg)
				||YIXIN_INVESTING_PACKAGE.equals(pkg) || WHRHKJ_PACKAGE.equals(pkg) || DFJZT_PACKAGE.equals(pkg)
				|| CNDFE_PACKAGE.equals(pkg) 
				|| YUCHAI_PACKAGE.equals(pkg) || BNJY_PACKAGE.equals(pkg)
				){
			loginBtn.setBackgroundResource(R.drawable.login_custombtn_selector);
			// A text color and a size change are added inside the shared custom-selector branch,
			// so only these packages differ from the rest of that group.
			if(TJCVS_PACKAGE.equals(pkg)){
				loginBtn.setTextColor(Color.parseColor("#00684d")); 
			}
			
			if(CFETC_PACKAGE.equals(pkg)){//修改登录按钮的宽度
				RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) loginBtn.getLayoutParams();
				// LayoutParams width is in pixels, so 200 gives a different physical size at each
				// screen density. The cast needs a RelativeLayout parent.
				linearParams.width = 200;
				loginBtn.setLayoutParams(linearParams);
			}
		}else if(MANULA_PACKAGE.equals(pkg) || LAOMA_PACKAGE.equals(pkg)){
			// Clearing the text leaves only the custom selector drawable, so any label has to come
			// from that image.
			loginBtn.setText(null);
			loginBtn.setBackgroundResource(R.drawable.login_custombtn_selector);
		}else if( VM_PACKAGE.equals(pkg) ){  
			loginBtn.setBackgroundResource(R.drawable.vw_login_btn_selector);
		}else{
			loginBtn.setBackgroundResource(ralrano.core.R.drawable.login_graybtn_selector);
		}
	}

	/**
	 * Picks between the web login view and the normal login panel. HUA_WEI_PACKAGE shows only the
	 * WebView, RYBBABY_PACKAGE hides both, and the default shows only the normal panel.
	 */
	public static void cofigHuaweiLogin(final WebView webView, View normal){
		String pkg = AppConfig.getPackage();

		if(HUA_WEI_PACKAGE.equals(pkg)){
			webView.setVisibility(View.VISIBLE);
			normal.setVisibility(View.GONE);
		}else if(RYBBABY_PACKAGE.equals(pkg)){
			webView.setVisibility(View.GONE);
			normal.setVisibility(View.GONE);
		}else if(PORTQHD_PACKAGE.equals(pkg)){ 
			webView.setVisibility(View.GONE);
			normal.setVisibility(View.VISIBLE);
			// Alpha is on a 0–255 scale, so 120 makes the panel's background drawable a little
			// under half opaque. This needs normal to already have a background, because
			// getBackground() may return null.
			normal.getBackground().setAlpha(120);
		}else if (CFETC_PACKAGE.equals(pkg) || VM_PACKAGE.equals(pkg) || SC_PACKAGE.equals(pkg)
				|| DAMUCHANG_PACKAGE.equals(pkg) ||
				PEPPERLUNCH_PACKAGE.equals(pkg) || NDYY_PACKAGE.equals(pkg)) {
			// For this group, only the panel's background is set, to a fully transparent color.
			// Neither view's visibility changes, so both keep the state the layout gave them.
			normal.setBackgroundColor(Color.parseColor("#00000000"));
		}else{
			webView.setVisibility(View.GONE);
			normal.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Reads the "if_login_out" flag from the launch extras. A null bundle, or a bundle without
	 * that key, gives false, because Bundle.getBoolean defaults to false.
	 */
	public static boolean inOrOut(final Bundle bundle){
		return bundle != null ? bundle.getBoolean("if_login_out") : false;
	}
	

	/**
	 * Hides side-menu entries by their position in the varargs array; it never makes an entry
	 * visible. The loops stop at itemsView.length, so a shorter array skips the higher indices
	 * instead of going out of bounds.
	 */
	public static void configMenuItems(View ... itemsView){
		if(itemsView == null || itemsView.length == 0){
			return;
		}
		//按包名隐藏侧边菜单项
		String pkg = AppConfig.getPackage();
		// flag marks the three packages that use the second set of hiding rules in the else block
		// below.
		boolean flag = false;
		if(DAOFENG_PACKAGE.equals(pkg) || HILL_STONE_PACKAGE.equals(pkg) || FORNET_SCRET_PACKAGE.equals(pkg)){
			flag = true;
		}
		
		
		if(!flag){
			// Trace for the non-flag packages: most packages hide indices 2, 5, 6, 7 and 8.
			// HUA_WEI_PACKAGE keeps those and hides index 1 instead. CCFA_PACKAGE also hides index
			// 4, along with the five above.
			for(int i = 0; i < itemsView.length; i++){
				if(i == 2 || i == 5 || i == 6 || i ==7  || i == 8){
					if(!HUA_WEI_PACKAGE.equals(pkg)){
						itemsView[i].setVisibility(View.GONE);
					}
				}
				
				if(HUA_WEI_PACKAGE.equals(pkg) && i == 1){
					itemsView[i].setVisibility(View.GONE);
				}
				
				if(i == 4 &&  CCFA_PACKAGE.equals(pkg)){
					itemsView[i].setVisibility(View.GONE);
				}
			}
		}else{ 
			// For the flag packages, index 1 is always hidden, and FORNET_SCRET_PACKAGE also hides
			// index 4. With a 3-item array for DAOFENG_PACKAGE, only itemsView[1] changes.
			for(int i = 0; i < itemsView.length; i++){
				if(i == 1){
					itemsView[i].setVisibility(View.GONE);
				}
				
				if(i == 4 &&  FORNET_SCRET_PACKAGE.equals(pkg)){
					itemsView[i].setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Renames side-menu tabs by their position for the packages listed below. Most labels come
	 * from core string resources; two branches set literal text. Indices above 3 are never
	 * renamed, and packages not listed keep their layout labels.
	 */
	public static void configMenuItemsName(TextView ... tabsView){
		if(tabsView == null || tabsView.length == 0){
			return;
		}
		String pkg = AppConfig.getPackage();
		// The package is logged at error level, so it shows in the log whatever filter level is
		// set.
		Trace.e("oem", "the package == " + pkg);
		if( G_TALK_PACKAGE.equals(pkg) ){
			// The bound check lets a caller pass fewer tabs. With two tabs, only indices 0 and 1
			// are relabelled.
			for(int i =0; i < tabsView.length; i++){
				if(i == 0){
					tabsView[0].setText(ralrano.core.R.string.gtalk_silder_task);
				}else if(i == 1){
					tabsView[1].setText(ralrano.core.R.string.gtalk_silder_zhiliao);
				}else if(i == 2){
					tabsView[2].setText(ralrano.core.R.string.gtalk_silder_history);
				}else if(i == 3){
					tabsView[3].setText(ralrano.core.R.string.gtalk_silder_news);
				}
			} 
		}else if( CCFA_PACKAGE.equals(pkg) ){
			for(int i =0; i < tabsView.length; i++){
				if(i == 0){
					tabsView[0].setText(ralrano.core.R.string.ccfa_slider_task);
				}else if(i == 2){
					tabsView[2].setText(ralrano.core.R.string.ccfa_slider_history);
				}
			}
		}else if( HOMEINNS_PACKAGE.equals(pkg) ){
			for(int i =0; i < tabsView.length; i++){
				if(i == 1){
					tabsView[1].setText(ralrano.core.R.string.silder_zhiliao_homeinns);
				}
			}
		}else if( RYBBABY_PACKAGE.equals(pkg) ){
			for(int i = 0; i < tabsView.length; i++){
				if(i == 0){
					tabsView[0].setText("趣学习");
				}else if(i == 1){
					tabsView[1].setText("答疑解惑");
				}else if(i == 2){
					tabsView[2].setText("学习档案");
				}else if(i == 3){
					tabsView[3].setText("品牌动态");
				}
			}
		}else if( MIDH_PACKAGE.equals(pkg) ){
			for(int i  = 0; i < tabsView.length; i++){
				if(i == 3){
					tabsView[3].setText(ralrano.core.R.string.midh_easyring);
				}
			}
		}else if( FORNET_SCRET_PACKAGE.equals(pkg) ){
			for(int i = 0; i < tabsView.length; i++){
				if(i == 0){
					tabsView[0].setText("我的问卷");
				}else if(i == 2){
					tabsView[2].setText("已完成问卷");
				}
			}
		}else if( SEAGATE_PACKAGE.equals(pkg) ){
			for(int i  = 0; i < tabsView.length; i++){
				if( i == 0){
					tabsView[i].setText(ralrano.core.R.string.seagate_silder_task);
				}else if( i == 2){
					tabsView[i].setText(ralrano.core.R.string.seagate_silder_history);
				}else if( i == 3){
					tabsView[i].setText(ralrano.core.R.string.seagate_silder_news);
				}
			}
		}
		
	}
	
	/**
	 * 配置水印
	 * @param waterMark
	 * @param diagnalTxt 
	 * @param diagnalTxt2 
	 */
	public static void configWaterMark(TextView waterMark, RotateTextView diagnalTxt,
			RotateTextView diagnalTxt2) {
		// A null waterMark skips everything, including the two diagonal texts. The name fallback
		// is read from Preferences: account_name, then real_name, each defaulting to an empty
		// string.
		if(waterMark != null){
			String user_name =  Preferences.getString("account_name", "");
			String real_name = Preferences.getString("real_name", "");
			
			// The color is set before the text branch, so it still applies even if a later step
			// hides the watermark.
			if(HOMEINNS_PACKAGE.equals(AppConfig.getPackage())){
				waterMark.setTextColor(Color.parseColor("#db1513")); 
			}
			

			//显示真实姓名
			if(AppConfig.getPackage().equals(XIAO_MU_ZHI_PACKAGE)){
				// XIAO_MU_ZHI_PACKAGE always shows real_name, even when it is empty, with no
				// fallback to the account name.
				waterMark.setText(real_name);
			}else if(AppConfig.getPackage().equals(VM_PACKAGE)){
				// VM_PACKAGE moves the name off the plain watermark and onto the two rotated
				// texts. These must be non-null for this package, while other packages never touch
				// them.
				waterMark.setVisibility(View.GONE);
				if(TextUtils.isEmpty(real_name)){
					diagnalTxt.setText(user_name);
					diagnalTxt2.setText(user_name);
				}else{
					diagnalTxt.setText(real_name);
					diagnalTxt2.setText(real_name);
				}
			} else if(TextUtils.isEmpty(real_name)){
				waterMark.setText(user_name);  
			}else{
				waterMark.setText(real_name);
			}
			
			
			// CCFA_PACKAGE gets its text set first and is then hidden, so the text set above is
			// never shown.
			if(CCFA_PACKAGE.equals(AppConfig.getPackage())){
				waterMark.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * 是否显示火焰角标样式
	 * @return
	 */
	public static boolean hasFireFeature(){
		// True only for these three packages. The package is read again for each comparison.
		return (PACKAGE_NAME.equals(AppConfig.getPackage()) || 
				CCFA_PACKAGE.equals(AppConfig.getPackage()) ||
				WIWJ_PACKAGE.equals(AppConfig.getPackage()) ); 
	}
	
	/**
	 * 配置注册按钮
	 * @param mRegisterBtn
	 */
	public static void configRegisterBtn(Button mRegisterBtn) {
		// Only VM_PACKAGE gets a visible register button; every other package hides it with GONE,
		// so it takes no space.
		String pkg = AppConfig.getPackage();
		if( VM_PACKAGE.equals(pkg) ){
			mRegisterBtn.setVisibility(View.VISIBLE);
		}else{
			mRegisterBtn.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 配置忘记密码按钮
	 * @param mForgetPsdView
	 */
	public static void configForgetView(View mForgetPsdView) {
		// The forgot-password view is visible for VM_PACKAGE and HOMEINNS_PACKAGE and GONE for
		// every other package.
		String pkg = AppConfig.getPackage();
		if( VM_PACKAGE.equals(pkg) ||HOMEINNS_PACKAGE.equals(pkg)){
			mForgetPsdView.setVisibility(View.VISIBLE);
		}else{
			mForgetPsdView.setVisibility(View.GONE);
		}
	}
}
