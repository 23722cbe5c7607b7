/*
 * Holds one app build's package name, domain label and four API base addresses, which subclasses
 * fill in by implementing initConfig. changeDomainAndHost records the domain and rebuilds all four
 * base addresses for the release host; until it or a setter runs, those fields are null. A host or
 * domain setter called before changeDomainAndHost is overwritten by it. The token is not kept here
 * but read from Preferences on each getAppToken call.
 */
package com.ralrano.oem.controller;

import com.ralrano.utils.Preferences;

/**
 * 项目的基本配置文件
 */
public abstract class BaseConfig {

    // app的包名
    protected String appPackageName;
    // app的域名
    protected String appDomain;
    // app的基本地址 v1 v2 v3
    protected String appHost;
    /**
     * Each base field ends in a slash, so a relative path such as user/login/ can be appended with
     * no extra separator.
     */
    protected String appHostV2;
    protected String appHostV3;
    protected String appCustomHost;

    // app的token
    protected String appToken;

    // app的简单信息
    protected String oemInfo;

    /**
     * 初始化配置,每个继承类需要实现该方法
     */
    public abstract void initConfig();

    /**
     * 改变域名并切换地址
     *
     * @param domain 要改变的域名
     */
    public void changeDomainAndHost(String domain) {
        appDomain = domain;
        // Release is the only environment this method selects. A null domain is not rejected;
        // string concatenation turns it into the text null inside each address.
        switchToReleaseEnv(domain);
    }

    /**
     * 切换到线上环境
     */
    private void switchToReleaseEnv(String domain) {
        // The domain becomes the leftmost host label ahead of a fixed release suffix, and the four
        // fields differ only in their last path segment: v1, v2, v3 or custom.
        appHost = "https://" + domain + ".mlpplus.learnhub.example" + "/api/v1/";
        appHostV2 = "https://" + domain + ".mlpplus.learnhub.example" + "/api/v2/";
        appHostV3 = "https://" + domain + ".mlpplus.learnhub.example" + "/api/v3/";
        appCustomHost = "https://" + domain + ".mlpplus.learnhub.example" + "/api/custom/";
    }

    /**
     * 切换到dev1测试环境
     */
    private void switchToDev1Env(String domain) {
        appHost = "https://" + domain + ".mpsdev1.learnhub.example" + "/api/v1/";
        appHostV2 = "https://" + domain + ".mpsdev1.learnhub.example" + "/api/v2/";
        appHostV3 = "https://" + domain + ".mpsdev1.learnhub.example" + "/api/v3/";
        appCustomHost = "https://" + domain + ".mpsdev1.learnhub.example" + "/api/custom/";
    }

    /**
     * 切换到staging测试环境
     */
    private void switchToStagingEnv(String domain) {
        appHost = "https://" + domain + ".mpsstaging.learnhub.example" + "/api/v1/";
        appHostV2 = "https://" + domain + ".mpsstaging.learnhub.example" + "/api/v2/";
        appHostV3 = "https://" + domain + ".mpsstaging.learnhub.example" + "/api/v3/";
        appCustomHost = "https://" + domain + ".mpsstaging.learnhub.example" + "/api/custom/";
    }

    /**
     * 切换到staging1测试环境
     */
    private void switchToStaging1Env(String domain) {
        appHost = "https://" + domain + ".mpsstaging1.learnhub.example" + "/api/v1/";
        appHostV2 = "https://" + domain + ".mpsstaging1.learnhub.example" + "/api/v2/";
        appHostV3 = "https://" + domain + ".mpsstaging1.learnhub.example" + "/api/v3/";
        appCustomHost = "https://" + domain + ".mpsstaging1.learnhub.example" + "/api/custom/";
    }

    /**
     * 切换到私有化环境
     */
    private void switchToPrivateEnv(String domain) {
        appHost = "https://" + domain + ".privcloud.example" + "/api/v1/";
        appHostV2 = "https://" + domain + ".privcloud.example" + "/api/v2/";
        appHostV3 = "https://" + domain + ".privcloud.example" + "/api/v3/";
        appCustomHost = "https://" + domain + ".privcloud.example" + "/api/custom/";
    }

    /* get、set */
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

    /**
     * Sets only the v1 base; the other three and appDomain are untouched, and the next
     * changeDomainAndHost call replaces this value.
     */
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
     * 获取token
     */
    public String getAppToken() {
        // Calls Preferences.getString with key "token" and default "" each time, so no copy is
        // kept in this object.
        return Preferences.getString("token", "");
    }


}
