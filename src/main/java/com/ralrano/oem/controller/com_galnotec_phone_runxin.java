/*
 * The constructor calls initConfig at once, setting the package name and building the four release
 * API bases from the domain.
 */
package com.ralrano.oem.controller;

public class com_galnotec_phone_runxin extends BaseConfig {

    public com_galnotec_phone_runxin() {
        initConfig();
    }

    @Override
    public void initConfig() {
        // Package "com.galnotec.phone.runxin" uses domain "runxin".
        setAppPackageName("com.galnotec.phone.runxin");

        // 默认配置
        changeDomainAndHost("runxin");
    }
}
