/*
 * Its constructor runs initConfig immediately, so the package name and the four release API bases
 * exist on construction.
 */
package com.ralrano.oem.controller;

public class com_galnotec_phone_sc extends BaseConfig {

    public com_galnotec_phone_sc() {
        initConfig();
    }

    @Override
    public void initConfig() {
        // Package "com.galnotec.phone.sc" uses domain "sc".
        setAppPackageName("com.galnotec.phone.sc");

        // 默认配置
        changeDomainAndHost("sc");
    }
}
