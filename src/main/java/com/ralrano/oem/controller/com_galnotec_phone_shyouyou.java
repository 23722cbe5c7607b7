/*
 * Construction runs initConfig, which sets the package name and then builds all four release API
 * base addresses from the domain.
 */
package com.ralrano.oem.controller;

public class com_galnotec_phone_shyouyou extends BaseConfig {

    public com_galnotec_phone_shyouyou() {
        initConfig();
    }

    @Override
    public void initConfig() {
        // Package "com.galnotec.phone.shyouyou" uses domain "shyouyou".
        setAppPackageName("com.galnotec.phone.shyouyou");

        // 默认配置
        changeDomainAndHost("shyouyou");
    }
}
