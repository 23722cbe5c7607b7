/*
 * The constructor calls initConfig at once, setting the package name and building the four release
 * API bases from the domain.
 */
package com.ralrano.oem.controller;

/**
 * Package "com.galnotec.phone.gikoo" uses domain "gikoo".
 */
public class com_galnotec_phone_gikoo extends BaseConfig {

    public com_galnotec_phone_gikoo() {
        initConfig();
    }

    @Override
    public void initConfig() {
        setAppPackageName("com.galnotec.phone.gikoo");

        // 默认配置
        changeDomainAndHost("gikoo");
    }
}
