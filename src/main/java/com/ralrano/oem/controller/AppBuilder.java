package com.ralrano.oem.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.Preferences;

/**
 * 类描述：构建差异化app，处理依赖于打包时的开关
 * 类名称：com.ralrano.oem.controller.AppBuilder
 */
@SuppressLint("NewApi")
public class AppBuilder {

    // 是否启用校园模块
    public static boolean configCollege() {

        // True only for the listed packages; every other package returns false.
        return AppConfig.PKG_STARBUCKS.equals(AppConfig.getPackage())
                || AppConfig.QHTF_PACKAGE.equals(AppConfig.getPackage())
                || AppConfig.WIWJ_PACKAGE.equals(AppConfig.getPackage())
                || AppConfig.AYSH_PACKAGE.equals(AppConfig.getPackage())
                || AppConfig.FORNET_PACKAGE.equals(AppConfig.getPackage());

    }

    // 是否显示登录界面 powerd by
    public static void configLoginPoweredBy(ImageView imageView) {

        // The listed packages hide the powered-by image. Every other package sets it visible
        // explicitly, so the view is visible even if it was hidden before.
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

        // There is no else branch, so other packages keep the text color the button already has.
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
        // Indices are checked against tvs.length, so a shorter array skips missing slots instead
        // of throwing. For example, with 5 views here only tvs[1] and tvs[4] are renamed, and "考试"
        // is never set.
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
            for (int i = 0; i < tvs.length; i++) {
                if (i == 3) {
                    // Chinese locales get the Chinese label, and every other locale gets "FAQ".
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
        // A null view is ignored, and the preferences are not read.
        if (tv != null) {
            String un = Preferences.getString("account_name", "");
            String ru = Preferences.getString("real_name", "");
            // The real name wins when it is non-empty. Otherwise the account name is shown, which
            // falls back to "" when it was never stored.
            if (TextUtils.isEmpty(ru)) {
                tv.setText(un);
            } else {
                tv.setText(ru);
            }
            // The text is still set before hiding, so this package only changes visibility.
            if (AppConfig.CCFALM_PACKAGE.equals(AppConfig.getPackage())) {
                tv.setVisibility(View.GONE);
            }
        }
    }
}
