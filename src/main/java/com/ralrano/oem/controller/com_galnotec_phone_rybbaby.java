/*
 * Construction runs initConfig, so the package name and all four release API base addresses are
 * set right away.
 */
package com.ralrano.oem.controller;

public class com_galnotec_phone_rybbaby extends BaseConfig {

    public com_galnotec_phone_rybbaby() {
        initConfig();
    }

    @Override
    public void initConfig() {
        // Package "com.galnotec.phone.rybbaby" uses domain "rybbaby".
        setAppPackageName("com.galnotec.phone.rybbaby");

        // 默认配置
        changeDomainAndHost("rybbaby");
    }
}
