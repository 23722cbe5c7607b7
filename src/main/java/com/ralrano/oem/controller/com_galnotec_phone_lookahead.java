/*
 * The constructor calls initConfig at once, so the package name and all four release API bases
 * from the domain are set on construction.
 */
package com.ralrano.oem.controller;

public class com_galnotec_phone_lookahead extends BaseConfig {

    public com_galnotec_phone_lookahead() {
        initConfig();
    }

    @Override
    public void initConfig() {
        // Package "com.galnotec.phone.lookahead" uses domain "lookahead".
        setAppPackageName("com.galnotec.phone.lookahead");

        // 默认配置
        changeDomainAndHost("lookahead");
    }
}
