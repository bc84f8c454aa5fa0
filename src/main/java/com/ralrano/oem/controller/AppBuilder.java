/*
 * Adapts login, menu and profile widgets to the running build: each static method reads
 * AppConfig.getPackage(), compares it with package constants, and sets visibility, text, colors,
 * drawables or layout on views the caller already inflated. The class holds no state of its own,
 * and every call reads the package again. configWaterMark also reads stored preferences, and
 * configSilderMenuName also checks the locale. Most methods write to their views without null
 * checks, so each view passed in must exist. Each method is an if/else chain, so a package listed
 * in several conditions takes only the first branch that matches.
 */
package com.ralrano.oem.controller;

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
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.Preferences;

import ralrano.core.component.LoginItemEditor;

/**
 * 类描述：构建差异化app，处理依赖于打包时的开关
 * 类名称：com.ralrano.oem.controller.AppBuilder
 */
@SuppressLint("NewApi")
public class AppBuilder {

    // 是否启用校园模块
    public static boolean configCollege() {

        // True only for the five listed packages; any other build gets false. The constant is the
        // receiver of each equals call, so the package value is never dereferenced here.
        return AppConfig.PKG_STARBUCKS.equals(AppConfig.getPackage())
                || AppConfig.QHTF_PACKAGE.equals(AppConfig.getPackage())
                || AppConfig.WIWJ_PACKAGE.equals(AppConfig.getPackage())
                || AppConfig.AYSH_PACKAGE.equals(AppConfig.getPackage())
                || AppConfig.FORNET_PACKAGE.equals(AppConfig.getPackage());

    }

    // 是否显示登录界面 powerd by
    public static void configLoginPoweredBy(ImageView imageView) {

        // Listed builds hide the powered-by image with GONE, which also removes the space it
        // takes, and all other builds show it. The three-argument overload below uses a different
        // list. HILLSTONE_PACKAGE is in both lists, but JRJR_PACAKGE is only in this one, so that
        // build hides the mark here and shows it through the overload.
        if (AppConfig.QHTF_PACKAGE.equals(AppConfig.getPackage()) ||
                AppConfig.JRJR_PACAKGE.equals(AppConfig.getPackage()) ||
                AppConfig.GOOANN_PACKAGE.equals(AppConfig.getPackage()) ||
                AppConfig.FORNET_PACKAGE.equals(AppConfig.getPackage()) ||
                AppConfig.WIWJ_PACKAGE.equals(AppConfig.getPackage()) ||
                AppConfig.NUCTECH_PACKAGE.equals(AppConfig.getPackage()) ||
                AppConfig.WUYUTAI_PACKAGE.equals(AppConfig.getPackage()) ||
                AppConfig.YIXIN_PACKAGE.equals(AppConfig.getPackage()) ||
                AppConfig.FS_PACKAGE.equals(AppConfig.getPackage()) ||
                AppConfig.CITIC_PACAKGE.equals(AppConfig.getPackage()) ||
                AppConfig.BCVC_PACKAGE.equals(AppConfig.getPackage()) ||
                AppConfig.YYZC_PACKAGE.equals(AppConfig.getPackage()) ||
                AppConfig.CFETC_PACKAGE.equals(AppConfig.getPackage()) ||
                AppConfig.HILLSTONE_PACKAGE.equals(AppConfig.getPackage())) {

            imageView.setVisibility(View.GONE);
        } else {

            imageView.setVisibility(View.VISIBLE);
        }
    }

    // 开启定制后设置登录按钮文字的颜色，主色色值
    public static void configLoginBtnTxt(Context ctx, TextView loginbtn) {

        // Only four packages get a text color here; for any other package the button keeps the
        // color it already had. Both parseColor with a six-digit value and Color.rgb give fully
        // opaque colors.
        if (AppConfig.GOOANN_PACKAGE.equals(AppConfig.getPackage())) {
            loginbtn.setTextColor(Color.parseColor("#3760AE"));
        } else if (AppConfig.LGXZ_PACKAGE.equals(AppConfig.getPackage())) {
            loginbtn.setTextColor(Color.rgb(58, 42, 31));
        } else if (AppConfig.BCVC_PACKAGE.equals(AppConfig.getPackage())) {
            loginbtn.setTextColor(Color.rgb(3, 53, 168));
        } else if (AppConfig.RYBBABY_PACKAGE.equals(AppConfig.getPackage())) {
            loginbtn.setTextColor(Color.parseColor("#ed5e19"));
        }
    }

    // 开启定制后设置菜单界面的名称
    public static void configSilderMenuName(Context ctx, TextView... tvs) {
        // Each index in tvs stands for one menu position. A label is written only when the loop
        // reaches that index, so a short array skips missing positions instead of throwing. With
        // five views under QHTF_PACKAGE, positions 1 and 4 are renamed and position 6 is never
        // reached.
        if (AppConfig.QHTF_PACKAGE.equals(AppConfig.getPackage())) {
            for (int i = 0; i < tvs.length; i++) {
                if (i == 1) {
                    tvs[1].setText("课程");
                } else if (i == 4) {
                    tvs[4].setText("图书馆");
                } else if (i == 6) {
                    tvs[6].setText("考试");
                }
            }
        } else if (AppConfig.CCFALM_PACKAGE.equals(AppConfig.getPackage())) {
            for (int i = 0; i < tvs.length; i++) {
                if (i == 1) {
                    tvs[1].setText("待读消息");
                } else if (i == 7) {
                    tvs[7].setText("历史消息");
                }
            }
        } else if (AppConfig.WIWJ_PACKAGE.equals(AppConfig.getPackage())) {
            for (int i = 0; i < tvs.length; i++) {
                if (i == 1) {
                    tvs[1].setText("我的");
                }
            }
        } else if (AppConfig.BCVC_PACKAGE.equals(AppConfig.getPackage())
                || AppConfig.CITIC_PACAKGE.equals(AppConfig.getPackage())) {
            // BCVC_PACKAGE and CITIC_PACAKGE share one rename of position 3. The text follows
            // GeneralTools.isZh(ctx) at the moment of the call, so after a locale change the
            // method must run again to update it.
            for (int i = 0; i < tvs.length; i++) {
                if (i == 3) {
                    if (GeneralTools.isZh(ctx)) {
                        tvs[3].setText("客户之声");
                    } else {
                        tvs[3].setText("FAQ");
                    }
                }
            }
        } else if (AppConfig.RYBBABY_PACKAGE.equals(AppConfig.getPackage())) {
            for (int i = 0; i < tvs.length; i++) {
                if (i == 1) {
                    tvs[1].setText("趣学习");
                } else if (i == 2) {
                    tvs[2].setText("品牌动态");
                } else if (i == 3) {
                    tvs[3].setText("答疑解惑");
                }
            }
        }
    }

    // 设置个人中心用户名
    public static void configWaterMark(TextView tv) {
        // A null view skips all work. Otherwise the stored real name is shown when it is
        // non-empty, and the account name is shown when it is not. Both reads default to an empty
        // string, so with neither value stored the text becomes empty.
        if (tv != null) {
            String un = Preferences.getString("account_name", "");
            String ru = Preferences.getString("real_name", "");
            if (TextUtils.isEmpty(ru)) {
                tv.setText(un);
            } else {
                tv.setText(ru);
            }
            // For CCFALM_PACKAGE the text is still set first and the view is then hidden, so the
            // hidden view keeps the current name.
            if (AppConfig.CCFALM_PACKAGE.equals(AppConfig.getPackage())) {
                tv.setVisibility(View.GONE);
            }
        }
    }

    // ---- Per-build switches of the older login screens (com.ralrano.ui, com.ralrano.oem.ui) ----


    public static void configLoginBg(final View window){

        // The package is read once and reused by every branch. Builds that are not matched fall
        // through to the plain login_bg drawable.
        String pkg = AppConfig.getPackage();
        if(AppConfig.PKG_BASE.equals(pkg)){
            window.setBackgroundColor(Color.parseColor("#327FB7"));
        }else if(AppConfig.SHBOC_PACKAGE.equals(pkg)){
            window.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }else if(AppConfig.VW_PACKAGE.equals(pkg)){
            window.setBackgroundResource(R.drawable.login_bg);
            // For VW_PACKAGE, setting a click listener makes the whole background view clickable.
            // The first tap switches to login_bg_light, later taps set the same resource again,
            // and no code here switches it back.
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
        // Listed builds show the logo. The others make it INVISIBLE rather than GONE, so it keeps
        // its space and the layout around it does not shift.
        if( AppConfig.LONGFOR_PACKAGE.equals(pkg) || AppConfig.TREND_PACKAGE.equals(pkg) ||
                AppConfig.BSCS_PACKAGE.equals(pkg) || AppConfig.BJRCB_PACKAGE.equals(pkg) || AppConfig.PKG_BASE.equals(pkg) ||
                AppConfig.TJCVS_PACKAGE.equals(pkg) || AppConfig.HOMEINNS_PACKAGE.equals(pkg) || AppConfig.G_TALK_PACKAGE.equals(pkg) ||
                AppConfig.AJISEN_PACKAGE.equals(pkg) || AppConfig.KUMASENSEN_PACKAGE.equals(pkg) || AppConfig.SHUNFENG_PACKAGE.equals(pkg)
                || AppConfig.CCFA_PACKAGE.equals(pkg) || AppConfig.SHBOC_PACKAGE.equals(pkg) || AppConfig.PORTQHD_PACKAGE.equals(pkg) ||
                AppConfig.FORNET_SCRET_PACKAGE.equals(pkg) || AppConfig.CFETC_PACKAGE.equals(pkg) || AppConfig.VW_PACKAGE.equals(pkg) || 
                AppConfig.JDPOWERCHINA_PACKAGE.equals(pkg) || AppConfig.XIANGWANG_PACKAGE.equals(pkg) || AppConfig.KUANXUE_PACKAGE.equals(pkg) || AppConfig.CMBC_PACKAGE.equals(pkg)
                || AppConfig.ESSENCE_PACKAGE.equals(pkg) || AppConfig.ISJQC_PACKAGE.equals(pkg) || AppConfig.TOBACCO_PACKAGE.equals(pkg) 
                || AppConfig.ZHANGGUANG_PACAKGE.equals(pkg) || AppConfig.TALENT_PACKAGE.equals(pkg) || AppConfig.LOOK_AHEAD_PACKAGE.equals(pkg)
                || AppConfig.SC_PACKAGE.equals(pkg) || AppConfig.SHYOUYOU_PACKAGE.equals(pkg) || AppConfig.YSFSD_PACKAGE.equals(pkg)
                || AppConfig.SKILLSOFT_PACKAGE.equals(pkg) || AppConfig.DFJQKIDS_PACKAGE.equals(pkg) || AppConfig.DAMUCHANG_PACKAGE.equals(pkg) 
                || AppConfig.YJY_PACKAGE.equals(pkg) 
                || AppConfig.PEPPER_LUNCH_PACKAGE.equals(pkg) || AppConfig.NDYY_PACKAGE.equals(pkg) || AppConfig.HOMEYOGA_PACAKAGE.equals(pkg) || AppConfig.WHRHKJ_PACKAGE.equals(pkg)
                || AppConfig.DFJZT_PACKAGE.equals(pkg) || AppConfig.CNDFE_PACKAGE.equals(pkg) 
                || AppConfig.YUCHAI_PACKAGE.equals(pkg) || AppConfig.BNJY_PACKAGE.equals(pkg)
                ){
            imageView.setVisibility(View.VISIBLE);
        }else{  
            imageView.setVisibility(View.INVISIBLE); 
        }
    }

    
    /**
     * Unlike the one-argument overload, this version can also reposition the image. companyUrl is
     * changed only for YSFSD_PACKAGE; in every other branch it keeps whatever visibility it
     * already had.
     */
    public static void configLoginPoweredBy(final ImageView imageView, final TextView companyUrl, boolean fromLogin){
        String pkg = AppConfig.getPackage();
        if(AppConfig.HUA_WEI_PACKAGE.equals(pkg) || AppConfig.HILLSTONE_PACKAGE.equals(pkg) ||
                AppConfig.XMZ_PACKAGE.equals(pkg) || AppConfig.MANULA_PACKAGE.equals(pkg)
                ||AppConfig.FORNET_PACKAGE.equals(pkg) || AppConfig.TJCVS_PACKAGE.equals(pkg) || 
                AppConfig.QI_HANG_PACKAGE_NAME.equals(pkg) || AppConfig.HOMEINNS_PACKAGE.equals(pkg) || 
                AppConfig.SHBOC_PACKAGE.equals(pkg) || AppConfig.BANKCOMM_PACKAGE.equals(pkg) ||
                AppConfig.PORTQHD_PACKAGE.equals(pkg) || AppConfig.LAOMA_PACKAGE.equals(pkg) || 
                AppConfig.XTE_PACKAGE.equals(pkg) || AppConfig.WIWJ_PACKAGE.equals(pkg) || 
                AppConfig.LENOVO_LOS_PACKAGE.equals(pkg) || AppConfig.PLIVE_PACKAGE.equals(pkg) ||
                AppConfig.CFETC_PACKAGE.equals(pkg) || AppConfig.QI_HANG_PACKAGE_NAME.equals(pkg) || 
                AppConfig.YIXIN_INVESTING_PACKAGE.equals(pkg) || AppConfig.BSCS_PACKAGE.equals(pkg) || 
                AppConfig.SIMO_PACKAGE.equals(pkg) || AppConfig.SEAGATE_PACKAGE.equals(pkg) || 
                AppConfig.HUASHI_PACKAGE.equals(pkg) || AppConfig.KXTX_PACKAGE.equals(pkg) || 
                AppConfig.XIANGWANG_PACKAGE.equals(pkg) || AppConfig.MIDH_PACKAGE.equals(pkg)
                || AppConfig.AITOUCH_PACKAGE.equals(pkg) || AppConfig.TREND_PACKAGE.equals(pkg) || 
                AppConfig.LOOK_AHEAD_PACKAGE.equals(pkg) || AppConfig.CNDFE_PACKAGE.equals(pkg) 
                ){
            imageView.setVisibility(View.GONE);
        }else if(AppConfig.YSFSD_PACKAGE.equals(pkg)){
            companyUrl.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
        }else if(AppConfig.DFJQKIDS_PACKAGE.equals(pkg)){
            if(fromLogin){
                // The cast requires the image's parent to be a RelativeLayout, otherwise it throws
                // ClassCastException. The rule and margins change the existing params object, and
                // setLayoutParams applies them. Margins are in pixels: 150 at the bottom for
                // DFJQKIDS_PACKAGE and 75 for SKILLSOFT_PACKAGE. When fromLogin is false the
                // position is left as it is and only visibility is set.
                LayoutParams lp = (LayoutParams) imageView.getLayoutParams();
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                lp.setMargins(0, 0, 0, 150);
                imageView.setLayoutParams(lp);
            }
            imageView.setVisibility(View.VISIBLE);
        }else if(AppConfig.SKILLSOFT_PACKAGE.equals(pkg)){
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
        // Only LENOVO_LOS_PACKAGE changes contactEmail and shows the mail container. Other builds
        // hide mailView and never touch contactEmail.
        String pkg = AppConfig.getPackage();
        if(AppConfig.LENOVO_LOS_PACKAGE.equals(pkg)){
            // setFlags replaces the paint's whole flag set with the underline flag alone, so any
            // other flags the paint had are cleared rather than kept.
            contactEmail.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            contactEmail.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
            contactEmail.setText("svc-training@mail.example");
            mailView.setVisibility(View.VISIBLE);
        }else{
            mailView.setVisibility(View.GONE);
        }
    }

    
    public static void configLoginEditor(LoginItemEditor mUserNameEditor, LoginItemEditor mPsdEditor,LoginItemEditor mCompanyNumEditor,  Context context){
        
        // Read once here; every branch except PEPPER_LUNCH_PACKAGE compares against this local
        // value.
        String pkg = AppConfig.getPackage();
        
        // Only AppConfig.PKG_BASE shows the company number editor; every other branch hides it. Each
        // branch sets only the attributes it names, so everything else keeps the editor's existing
        // values.
        if(AppConfig.PKG_BASE.equals(pkg)){
            mUserNameEditor.setIconVisibility(false);
            mPsdEditor.setIconVisibility(false);
            
            mCompanyNumEditor.setVisibility(View.VISIBLE);
        }else if(AppConfig.CFETC_PACKAGE.equals(pkg) ){
            mUserNameEditor.setIconVisibility(false);
            mPsdEditor.setIconVisibility(false);
            mUserNameEditor.setTextVisibility(true);
            mPsdEditor.setTextVisibility(true);
            //显示输入框下面的横线
            mPsdEditor.setGapLineVisibility(true);
            //修改编辑框左边的字体
            mUserNameEditor.setLeftText(ralrano.core.R.string.login_username);
            // Here the left labels come from core string resource ids, and an empty string is
            // passed to setCFETCGapLineOrHint. The SC_PACKAGE branch below instead resolves the
            // same two strings to text and passes them to that method.
            mPsdEditor.setLeftText(ralrano.core.R.string.login_password);
            //修改编辑框hint
            mUserNameEditor.setCFETCGapLineOrHint("");
            mPsdEditor.setCFETCGapLineOrHint("");
            
            mCompanyNumEditor.setVisibility(View.GONE);
        }else if(AppConfig.SC_PACKAGE.equals(pkg)){
            mUserNameEditor.setIconVisibility(true);
            mPsdEditor.setIconVisibility(true);
            mUserNameEditor.setTextVisibility(false);
            mPsdEditor.setTextVisibility(false);
            //显示输入框下面的横线
            mPsdEditor.setGapLineVisibility(true);
            //修改编辑框hint
            mUserNameEditor.setCFETCGapLineOrHint(context.getResources().getString(ralrano.core.R.string.login_username));
            // context is used only in this branch, so callers building for other packages never
            // reach its getResources call. For this build it must be non-null.
            mPsdEditor.setCFETCGapLineOrHint(context.getResources().getString(ralrano.core.R.string.login_password));
            
            mCompanyNumEditor.setVisibility(View.GONE);
        }else if( AppConfig.VW_PACKAGE.equals(pkg) ){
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
            // VW_PACKAGE gives both editors the same look through calls that take no arguments.
            // The gap-line visibility set in other branches is left unchanged here.
            mPsdEditor.setVWGapLineOrHint();
        }else if( AppConfig.DFJQKIDS_PACKAGE.equals(pkg) ){
            mUserNameEditor.setIconVisibility(true);
            mPsdEditor.setIconVisibility(true);
            mCompanyNumEditor.setVisibility(View.GONE);
            //修改编辑框左边logo
            mUserNameEditor.setIconRes(R.drawable.login_username_icon);
            mPsdEditor.setIconRes(R.drawable.login_password_icon);
            //修改输入框下面的横线的颜色
            mUserNameEditor.setEditGpLineColor(R.drawable.dfjq_input_line);
            // Unlike the PEPPER_LUNCH_PACKAGE, NDYY_PACKAGE and HOMEYOGA_PACAKAGE branches, this
            // build gives the line drawable to both editors. It also leaves the password gap-line
            // visibility unchanged.
            mPsdEditor.setEditGpLineColor(R.drawable.dfjq_input_line);
            //修改edittext的背景
            mUserNameEditor.setEditBackgroudRes(R.drawable.dfjq_input_bg);
            mPsdEditor.setEditBackgroudRes(R.drawable.dfjq_input_bg);
        }else if( AppConfig.PEPPER_LUNCH_PACKAGE.equals(AppConfig.getPackage()) ){
            // Here and in the next two branches the password editor's gap line is hidden, and only
            // the username editor gets a line drawable. Hint and input text are white in this
            // build and gray in NDYY_PACKAGE and HOMEYOGA_PACAKAGE.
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
        }else if( AppConfig.NDYY_PACKAGE.equals(pkg) ){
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
        }else if( AppConfig.HOMEYOGA_PACAKAGE.equals(pkg) ){
            // This branch sets no edit background on either editor, so both keep the background
            // they already had.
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
        }else if( AppConfig.DAMUCHANG_PACKAGE.equals(pkg) ){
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
            // Default for unlisted builds: icons shown with the standard drawables, password gap
            // line hidden, company number editor hidden. Text visibility, left labels and colors
            // keep their existing values.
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
        
        // Four outcomes: a red selector from the core module, the app's custom selector for a long
        // list of builds, a text-less custom button, or a VW-only selector. Every other build gets
        // the core gray selector.
        if(AppConfig.HOMEINNS_PACKAGE.equals(pkg) || AppConfig.TREND_PACKAGE.equals(pkg)){
            loginBtn.setBackgroundResource(ralrano.core.R.drawable.login_redbtn_selector);
        }else if(AppConfig.TJCVS_PACKAGE.equals(pkg) || AppConfig.G_TALK_PACKAGE.equals(pkg) ||
                AppConfig.AJISEN_PACKAGE.equals(pkg) || AppConfig.PYCF_PACKAGE.equals(pkg) || 
                AppConfig.HAIER_PACKAGE.equals(pkg) || AppConfig.KUMASENSEN_PACKAGE.equals(pkg) || 
                AppConfig.SHUNFENG_PACKAGE.equals(pkg) || AppConfig.TJCVS_PACKAGE.equals(pkg) || 
                AppConfig.TOTAL_PACKAGE.equals(pkg) || AppConfig.YILI_PACKAGE.equals(pkg) || 
                AppConfig.PORTQHD_PACKAGE.equals(pkg) || AppConfig.FORNET_SCRET_PACKAGE.equals(pkg) ||
                AppConfig.CFETC_PACKAGE.equals(pkg) || AppConfig.ESSENCE_PACKAGE.equals(pkg) ||
                AppConfig.BSCS_PACKAGE.equals(pkg) || AppConfig.XIANGWANG_PACKAGE.equals(pkg) || 
                AppConfig.CMBC_PACKAGE.equals(pkg) || AppConfig.ISJQC_PACKAGE.equals(pkg) ||
                AppConfig.TOBACCO_PACKAGE.equals(pkg) || AppConfig.ZHANGGUANG_PACAKGE.equals(pkg) ||
                AppConfig.TALENT_PACKAGE.equals(pkg) || AppConfig.LOOK_AHEAD_PACKAGE.equals(pkg) 
                || AppConfig.SC_PACKAGE.equals(pkg) || AppConfig.SHYOUYOU_PACKAGE.equals(pkg) 
                || AppConfig.YSFSD_PACKAGE.equals(pkg) || AppConfig.SKILLSOFT_PACKAGE.equals(pkg)
                || AppConfig.DFJQKIDS_PACKAGE.equals(pkg) || AppConfig.DAMUCHANG_PACKAGE.equals(pkg) || 
                AppConfig.YJY_PACKAGE.equals(pkg) ||
                AppConfig.PEPPER_LUNCH_PACKAGE.equals(pkg) || AppConfig.NDYY_PACKAGE.equals(pkg) || AppConfig.HOMEYOGA_PACAKAGE.equals(pkg)
                ||AppConfig.YIXIN_INVESTING_PACKAGE.equals(pkg) || AppConfig.WHRHKJ_PACKAGE.equals(pkg) || AppConfig.DFJZT_PACKAGE.equals(pkg)
                || AppConfig.CNDFE_PACKAGE.equals(pkg) 
                || AppConfig.YUCHAI_PACKAGE.equals(pkg) || AppConfig.BNJY_PACKAGE.equals(pkg)
                ){
            // All builds in this list share one selector from the app's own resources. The two
            // checks below add changes for single builds only after that shared background is set.
            loginBtn.setBackgroundResource(R.drawable.login_custombtn_selector);
            if(AppConfig.TJCVS_PACKAGE.equals(pkg)){
                loginBtn.setTextColor(Color.parseColor("#00684d")); 
            }
            
            if(AppConfig.CFETC_PACKAGE.equals(pkg)){//修改登录按钮的宽度
                // The width of 200 is in pixels. As with the image above, the cast assumes the
                // button's parent is a RelativeLayout.
                RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) loginBtn.getLayoutParams();
                linearParams.width = 200;
                loginBtn.setLayoutParams(linearParams);
            }
        }else if(AppConfig.MANULA_PACKAGE.equals(pkg) || AppConfig.LAOMA_PACKAGE.equals(pkg)){
            // Setting the text to null leaves the button with no label, so MANULA_PACKAGE and
            // LAOMA_PACKAGE show only the custom background.
            loginBtn.setText(null);
            loginBtn.setBackgroundResource(R.drawable.login_custombtn_selector);
        }else if( AppConfig.VW_PACKAGE.equals(pkg) ){  
            loginBtn.setBackgroundResource(R.drawable.vw_login_btn_selector);
        }else{
            loginBtn.setBackgroundResource(ralrano.core.R.drawable.login_graybtn_selector);
        }
    }


    /**
     * Chooses between the embedded webView and the normal login form, or hides both, depending on
     * the build.
     */
    public static void cofigHuaweiLogin(final WebView webView, View normal){
        String pkg = AppConfig.getPackage();

        // This build shows only the web view and removes the normal form from layout.
        if(AppConfig.HUA_WEI_PACKAGE.equals(pkg)){
            webView.setVisibility(View.VISIBLE);
            normal.setVisibility(View.GONE);
        }else if(AppConfig.RYBBABY_PACKAGE.equals(pkg)){
            // RYBBABY_PACKAGE hides both the web view and the normal form.
            webView.setVisibility(View.GONE);
            normal.setVisibility(View.GONE);
        }else if(AppConfig.PORTQHD_PACKAGE.equals(pkg)){ 
            webView.setVisibility(View.GONE);
            normal.setVisibility(View.VISIBLE);
            // setAlpha takes 0 to 255, so 120 makes the form's background about 47 percent opaque
            // (120/255). getBackground returns null when the view has no background, so this line
            // relies on the layout giving normal one.
            normal.getBackground().setAlpha(120);
        }else if (AppConfig.CFETC_PACKAGE.equals(pkg) || AppConfig.VW_PACKAGE.equals(pkg) || AppConfig.SC_PACKAGE.equals(pkg)
                || AppConfig.DAMUCHANG_PACKAGE.equals(pkg) ||
                AppConfig.PEPPER_LUNCH_PACKAGE.equals(pkg) || AppConfig.NDYY_PACKAGE.equals(pkg)) {
            // This branch only makes the form's background fully transparent, since the leading 00
            // is a zero alpha. It sets the visibility of neither view, so both keep their layout
            // state.
            normal.setBackgroundColor(Color.parseColor("#00000000"));
        }else{
            // Default for unlisted builds: web view hidden, normal form shown.
            webView.setVisibility(View.GONE);
            normal.setVisibility(View.VISIBLE);
        }
    }

    
    public static boolean inOrOut(final Bundle bundle){
        // A null bundle gives false, and Bundle.getBoolean also returns false when the
        // if_login_out key is absent. Only an explicit true stored under that key returns true.
        return bundle != null ? bundle.getBoolean("if_login_out") : false;
    }

    
    /**
     * 配置注册按钮
     * @param mRegisterBtn
     */
    public static void configRegisterBtn(Button mRegisterBtn) {
        String pkg = AppConfig.getPackage();
        // Only VW_PACKAGE shows the register button, and every other build hides it each time this
        // runs.
        if( AppConfig.VW_PACKAGE.equals(pkg) ){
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
        String pkg = AppConfig.getPackage();
        // Only VW_PACKAGE and HOMEINNS_PACKAGE show the forgot-password view. The list differs
        // from the register button's, so for HOMEINNS_PACKAGE this view is shown while the
        // register button is hidden.
        if( AppConfig.VW_PACKAGE.equals(pkg) ||AppConfig.HOMEINNS_PACKAGE.equals(pkg)){
            mForgetPsdView.setVisibility(View.VISIBLE);
        }else{
            mForgetPsdView.setVisibility(View.GONE);
        }
    }
}
