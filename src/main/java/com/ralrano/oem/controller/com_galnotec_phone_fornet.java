/*
 * The constructor calls initConfig at once, setting the package name and building the four release
 * API bases from the domain.
 */
package com.ralrano.oem.controller;

/**
 * Package "com.galnotec.phone.fornet" uses domain "fornet".
 */
public class com_galnotec_phone_fornet extends BaseConfig {

    public com_galnotec_phone_fornet() {
        initConfig();
    }

    @Override
    public void initConfig() {
        setAppPackageName("com.galnotec.phone.fornet");

        // 默认配置
        changeDomainAndHost("fornet");
    }
}
