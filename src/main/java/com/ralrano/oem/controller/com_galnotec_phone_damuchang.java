/*
 * The constructor calls initConfig at once, so the package name and the four release API bases are
 * set on construction.
 */
package com.ralrano.oem.controller;

/**
 * Package "com.galnotec.phone.damuchang" uses domain "damuchang".
 */
public class com_galnotec_phone_damuchang extends BaseConfig {

    public com_galnotec_phone_damuchang() {
        initConfig();
    }

    @Override
    public void initConfig() {
        setAppPackageName("com.galnotec.phone.damuchang");

        // 默认配置
        changeDomainAndHost("damuchang");
    }
}
