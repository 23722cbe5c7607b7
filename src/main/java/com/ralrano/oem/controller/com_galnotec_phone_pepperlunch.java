/*
 * Construction runs initConfig, which sets the package name and then builds all four release API
 * base addresses from the domain.
 */
package com.ralrano.oem.controller;

public class com_galnotec_phone_pepperlunch extends BaseConfig {

    public com_galnotec_phone_pepperlunch() {
        initConfig();
    }

    @Override
    public void initConfig() {
        // Package "com.galnotec.phone.pepperlunch" uses domain "pepperlunch".
        setAppPackageName("com.galnotec.phone.pepperlunch");

        // 默认配置
        changeDomainAndHost("pepperlunch");
    }
}
