/*
 * The constructor calls initConfig at once, setting the package name and building the four release
 * API bases from the domain.
 */
package com.ralrano.oem.controller;

public class com_galnotec_phone_talent extends BaseConfig {

    public com_galnotec_phone_talent() {
        initConfig();
    }

    @Override
    public void initConfig() {
        // Package "com.galnotec.phone.talent" uses domain "talent".
        setAppPackageName("com.galnotec.phone.talent");

        // 默认配置
        changeDomainAndHost("talent");
    }
}
