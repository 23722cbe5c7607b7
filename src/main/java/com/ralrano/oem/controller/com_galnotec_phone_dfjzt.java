/*
 * Its constructor runs initConfig immediately, so the package name and all four release API bases
 * exist on construction.
 */
package com.ralrano.oem.controller;

/**
 * Package "com.galnotec.phone.dfjzt" uses domain "dfjzt".
 */
public class com_galnotec_phone_dfjzt extends BaseConfig {

    public com_galnotec_phone_dfjzt() {
        initConfig();
    }

    @Override
    public void initConfig() {
        setAppPackageName("com.galnotec.phone.dfjzt");

        // 默认配置
        changeDomainAndHost("dfjzt");
    }
}
