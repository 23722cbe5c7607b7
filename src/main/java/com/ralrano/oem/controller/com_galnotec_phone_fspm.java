/*
 * Its constructor runs initConfig immediately, so the package name and all four release API bases
 * exist on construction.
 */
package com.ralrano.oem.controller;

/**
 * Package "com.galnotec.phone.fspm" uses domain "fspm".
 */
public class com_galnotec_phone_fspm extends BaseConfig {

    public com_galnotec_phone_fspm() {
        initConfig();
    }

    @Override
    public void initConfig() {
        setAppPackageName("com.galnotec.phone.fspm");

        // 默认配置
        changeDomainAndHost("fspm");
    }
}
