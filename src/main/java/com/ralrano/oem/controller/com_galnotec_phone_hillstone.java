/*
 * Constructor runs initConfig, setting the package name and release API bases from a domain label
 * unlike the package suffix.
 */
package com.ralrano.oem.controller;

public class com_galnotec_phone_hillstone extends BaseConfig {

    public com_galnotec_phone_hillstone() {
        initConfig();
    }

    @Override
    public void initConfig() {
        setAppPackageName("com.galnotec.phone.hillstone");

        // 默认配置
        changeDomainAndHost("hillstonenet");
    }
}
