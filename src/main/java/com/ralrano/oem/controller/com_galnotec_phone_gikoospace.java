/*
 * Construction runs initConfig, which sets the package name and then builds all four release API
 * base addresses from the domain.
 */
package com.ralrano.oem.controller;

/**
 * Package "com.galnotec.phone.gikoospace" uses domain "gikoospace".
 */
public class com_galnotec_phone_gikoospace extends BaseConfig {

    public com_galnotec_phone_gikoospace() {
        initConfig();
    }

    @Override
    public void initConfig() {
        setAppPackageName("com.galnotec.phone.gikoospace");

        // 默认配置
        changeDomainAndHost("gikoospace");
    }
}
