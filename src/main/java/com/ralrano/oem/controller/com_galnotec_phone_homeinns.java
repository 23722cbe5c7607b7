/*
 * Its constructor runs initConfig immediately, so the package name and the four release API bases
 * built from the domain exist on construction.
 */
package com.ralrano.oem.controller;

public class com_galnotec_phone_homeinns extends BaseConfig {

    public com_galnotec_phone_homeinns() {
        initConfig();
    }

    @Override
    public void initConfig() {
        // Package "com.galnotec.phone.homeinns" uses domain "homeinns".
        setAppPackageName("com.galnotec.phone.homeinns");

        // 默认配置
        changeDomainAndHost("homeinns");
    }
}
