package com.ralrano.oem.controller;

public class com_galnotec_phone_shunfengtest extends BaseConfig {

    public com_galnotec_phone_shunfengtest() {
        initConfig();
    }

    @Override
    public void initConfig() {
        // Same package name and domain as com_galnotec_phone_shunfeng.
        setAppPackageName("com.galnotec.phone.shunfeng");

        // 默认配置
        changeDomainAndHost("sf-express");
    }
}
