/*
 * Its constructor runs initConfig immediately, so the package name and all four release API bases
 * exist on construction.
 */
package com.ralrano.oem.controller;

/**
 * Package "com.galnotec.phone.cfetc" uses domain "cfetc".
 */
public class com_galnotec_phone_cfetc extends BaseConfig {

    public com_galnotec_phone_cfetc() {
        initConfig();
    }

    @Override
    public void initConfig() {
        setAppPackageName("com.galnotec.phone.cfetc");

        // 默认配置
        changeDomainAndHost("cfetc");
    }
}
