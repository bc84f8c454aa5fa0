/*
 * Abstract holder of one build's settings: package name, tenant domain, four API base URLs (v1,
 * v2, v3, custom), a share URL, an info string and four theme style ids. Each subclass fills these
 * in initConfig. It either calls the setters one by one or calls changeDomainAndHost, which stores
 * the domain and rebuilds all four base URLs from it in one step. Everything else is plain getters
 * and setters, apart from getAppToken, which reads a saved token.
 */
package com.ralrano.oem.controller;

import com.ralrano.utils.Preferences;

/**
 * app基本配置，不同的oem配置不同的应用配置。
 * 在子类的initConfig中完成基本配置的设定
 */
public abstract class BaseConfig {
    protected String appPackageName;

    protected String oemDoamin;
    /**
     * The subdomain inserted into the hosts. setAppDomain alone does not rebuild them; only
     * changeDomainAndHost keeps this field and the four hosts in step.
     */
    protected String appDomain;

    protected String appHost;
    protected String appHostV2;
    protected String appHostV3;
    protected String appCustomHost;

    protected String appToken;
    protected String appShareUrl;
    protected String oemInfo;

    //theme
    protected int mainThemeResId;
    protected int msgCenterThemeResId;
    protected int noticeThemeResId;
    protected int loginThemeResId;
    /**
     * 应用oem配置初始化
     */
    public abstract void initConfig();

    /**
     * Stores the domain and then overwrites all four hosts with the production pattern, replacing
     * any hosts set earlier through the individual setters. It does not touch the separate OEM
     * domain field.
     */
    public void changeDomainAndHost(String domain) {
        appDomain = domain;
        configMLPPlus(domain);
    }

    private void configMLPPlus(String domain) {
        appHost = "https://" + domain + ".prod.lms.example/api/v1/";
        appHostV2 = "https://" + domain + ".prod.lms.example/api/v2/";
        appHostV3 = "https://" + domain + ".prod.lms.example/api/v3/";
        appCustomHost = "https://" + domain + ".prod.lms.example/api/custom/";
    }

    /**
     * Builds the same four URLs on the dev host pattern.
     */
    private void configMPSMongo(String domain) {
        appHost = "https://" + domain + ".dev.lms.example/api/v1/";
        appHostV2 = "https://" + domain + ".dev.lms.example/api/v2/";
        appHostV3 = "https://" + domain + ".dev.lms.example/api/v3/";
        appCustomHost = "https://" + domain + ".dev.lms.example/api/custom/";
    }

    private void configMPSStaging(String domain) {
        appHost = "https://" + domain + ".staging.lms.example/api/v1/";
        appHostV2 = "https://" + domain + ".staging.lms.example/api/v2/";
        appHostV3 = "https://" + domain + ".staging.lms.example/api/v3/";
        appCustomHost = "https://" + domain + ".staging.lms.example/api/custom/";
    }

    private void configMPSStaging1(String domain) {
        appHost = "https://" + domain + ".staging1.lms.example/api/v1/";
        appHostV2 = "https://" + domain + ".staging1.lms.example/api/v2/";
        appHostV3 = "https://" + domain + ".staging1.lms.example/api/v3/";
        appCustomHost = "https://" + domain + ".staging1.lms.example/api/custom/";
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }

    public String getAppDomain() {
        return appDomain;
    }

    public void setAppDomain(String appDomain) {
        this.appDomain = appDomain;
    }

    public String getAppHost() {
        return appHost;
    }

    public void setAppHost(String appHost) {
        this.appHost = appHost;
    }

    public String getAppHostV2() {
        return appHostV2;
    }

    public void setAppHostV2(String appHostV2) {
        this.appHostV2 = appHostV2;
    }

    public String getAppHostV3() {
        return appHostV3;
    }

    /**
     * Backed by oemDoamin, which is separate from appDomain; none of the host-building code reads
     * it.
     */
    public String getOEMDomain(){
        return oemDoamin;
    }

    public void setOEMDomain(String oemDomain){
        this.oemDoamin = oemDomain;
    }
    public void setAppHostV3(String appHostV3) {
        this.appHostV3 = appHostV3;
    }

    public String getAppCustomHost() {
        return appCustomHost;
    }

    public void setAppCustomHost(String appCustomHost) {
        this.appCustomHost = appCustomHost;
    }


    public String getOemInfo() {
        return oemInfo;
    }

    public void setOemInfo(String oemInfo) {
        this.oemInfo = oemInfo;
    }

    /**
     * Reads the token from Preferences under the key "token" on every call, passing "" as the
     * default.
     */
    public String getAppToken() {
        return Preferences.getString("token", "");
    }

    public String getAppShareUrl() {
        return appShareUrl;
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
