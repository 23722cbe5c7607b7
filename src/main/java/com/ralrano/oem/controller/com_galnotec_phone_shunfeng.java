/*
 * Constructor runs initConfig; the release API bases come from a domain label unlike the package
 * suffix.
 */
package com.ralrano.oem.controller;

public class com_galnotec_phone_shunfeng extends BaseConfig {

    public com_galnotec_phone_shunfeng() {
        initConfig();
    }

    @Override
    public void initConfig() {
        setAppPackageName("com.galnotec.phone.shunfeng");

        // 默认配置
        changeDomainAndHost("sf-express");
    }
}
