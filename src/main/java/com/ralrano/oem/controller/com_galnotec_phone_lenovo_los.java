/*
 * Constructor runs initConfig, setting the package name and release API bases from a domain label
 * unlike the package suffix.
 */
package com.ralrano.oem.controller;

public class com_galnotec_phone_lenovo_los extends BaseConfig {

    public com_galnotec_phone_lenovo_los() {
        initConfig();
    }

    @Override
    public void initConfig() {
        setAppPackageName("com.galnotec.phone.lenovo.los");

        // 默认配置
        changeDomainAndHost("lenovo-international");
    }
}
