/*
 * Its constructor runs initConfig immediately, so the package name and all four release API bases
 * exist on construction.
 */
package com.ralrano.oem.controller;

public class com_galnotec_phone_portqhd extends BaseConfig {

    public com_galnotec_phone_portqhd() {
        initConfig();
    }

    @Override
    public void initConfig() {
        // Package "com.galnotec.phone.portqhd" uses domain "portqhd".
        setAppPackageName("com.galnotec.phone.portqhd");

        // 默认配置
        changeDomainAndHost("portqhd");
    }
}
