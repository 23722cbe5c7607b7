/*
 * Construction runs initConfig, so the package name and the four release API bases are set right
 * away.
 */
package com.ralrano.oem.controller;

public class com_galnotec_phone_vm extends BaseConfig {

    public com_galnotec_phone_vm() {
        initConfig();
    }

    @Override
    public void initConfig() {
        setAppPackageName("com.galnotec.phone.vm");

        // 默认配置
        changeDomainAndHost("vw");
    }
}
