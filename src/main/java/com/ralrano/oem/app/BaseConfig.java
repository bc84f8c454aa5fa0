/*
 * Holds one product's settings, such as package name, domain, API host, OEM info and theme ids, in
 * mutable fields that a subclass fills in initConfig. Getters and setters read and overwrite these
 * fields directly. The token is read from Preferences on each call. changeDomainAndHost derives
 * the host from the domain so the two stay in step.
 */
package com.ralrano.oem.app;

import com.ralrano.common.Preferences;

/**
 * @brief 产品配置 <br>
 *        在这里进行全局的配置工作，包括产品包名、域名、HOST地址以及主题的配置<br>
 */
public abstract class BaseConfig {

    protected String appPackageName;
    protected String appDomain;
    protected String appHost;
    protected String appToken;
    protected String OEMInfo;

    protected int mainThemeResId;
    protected int msgCenterThemeResId;
    protected int noticeThemeResId;
    protected int loginThemeResId;

    /**
     * Until a subclass assigns the fields here, the string getters return null and the theme
     * getters return 0.
     */
    public abstract void initConfig();

    public void changeDomainAndHost(String domain) {
        this.appDomain = domain;
        this.appHost="https://" + domain + ".prod.lms.example/api/v1/";
    }

    /**
     * @brief 获得当前包名
     */
    public String getAppPackageName() {
        return appPackageName;
    }

    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }

    /**
     * @brief 获得当前产品的域名
     */
    public String getAppDomain() {
        return appDomain;
    }

    public void setAppDomain(String appDomain) {
        // Only the domain changes here; appHost keeps its old value.
        this.appDomain = appDomain;
    }

    /**
     * @brief 获得当前产品的HOST地址
     */
    public String getAppHost() {
        return appHost;
    }

    public void setAppHost(String appHost) {
        this.appHost = appHost;
    }

    /**
     * @brief 获得当前产品的Token <br>
     *        每次都是从存值器当中取
     */
    public String getAppToken() {
        // Looks up key "token" with an empty default on every call, so a newly stored token is
        // seen at once.
        return Preferences.getString("token", "");
    }

    public String getOEMInfo() {
        return OEMInfo;
    }

    public void setOEMInfo(String oemInfo) {
        this.OEMInfo = oemInfo;
    }

    public int getMainThemeResId() {
        return mainThemeResId;
    }

    public void setMainThemeResId(int mainThemeResId) {
        this.mainThemeResId = mainThemeResId;
    }

    public int getMsgCenterThemeResId() {
        return msgCenterThemeResId;
    }

    public void setMsgCenterThemeResId(int msgCenterThemeResId) {
        this.msgCenterThemeResId = msgCenterThemeResId;
    }

    public int getNoticeThemeResId() {
        return noticeThemeResId;
    }

    public void setNoticeThemeResId(int noticeThemeResId) {
        this.noticeThemeResId = noticeThemeResId;
    }

    public int getLoginThemeResId() {
        return loginThemeResId;
    }

    public void setLoginThemeResId(int loginThemeResId) {
        this.loginThemeResId = loginThemeResId;
    }

}
