/*
 * Constructor runs initConfig; the release API bases come from a domain label unlike the package
 * suffix.
 */
package com.ralrano.oem.controller;

public class com_galnotec_phone_ndyy extends BaseConfig {

    public com_galnotec_phone_ndyy() {
        initConfig();
    }

    @Override
    public void initConfig() {
        setAppPackageName("com.galnotec.phone.ndyy");

        // 默认配置
        changeDomainAndHost("nd115");
    }
}
