/*
 * Construction runs initConfig, so the package name and all four release API base addresses are
 * set right away.
 */
package com.ralrano.oem.controller;

/**
 * Package "com.galnotec.phone.fs" uses domain "fs".
 */
public class com_galnotec_phone_fs extends BaseConfig {

    public com_galnotec_phone_fs() {
        initConfig();
    }

    @Override
    public void initConfig() {
        setAppPackageName("com.galnotec.phone.fs");

        // 默认配置
        changeDomainAndHost("fs");
    }
}
