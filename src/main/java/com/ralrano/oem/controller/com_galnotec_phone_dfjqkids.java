/*
 * Construction runs initConfig, which sets the package name and then builds all four release API
 * base addresses from the domain.
 */
package com.ralrano.oem.controller;

/**
 * Package "com.galnotec.phone.dfjqkids" uses domain "dfjqkids".
 */
public class com_galnotec_phone_dfjqkids extends BaseConfig {

    public com_galnotec_phone_dfjqkids() {
        initConfig();
    }

    @Override
    public void initConfig() {
        setAppPackageName("com.galnotec.phone.dfjqkids");

        // 默认配置
        changeDomainAndHost("dfjqkids");
    }
}
