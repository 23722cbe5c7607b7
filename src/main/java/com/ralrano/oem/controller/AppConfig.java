/*
 * Gives the rest of the app one static entry point to the per-build configuration object held by
 * MPSApplication. Every getter goes through config(), which looks up the application instance on
 * each call, so AppConfig caches nothing and always reads the configuration the application
 * currently returns. The package-name constants exist to be compared with getPackage(); that
 * comparison is how build-specific behaviour is switched, and OPEN_CLASS_PACKAGES is the one such
 * list kept here. Every method relies on MPSApplication.instance() being available when it is
 * called.
 */
package com.ralrano.oem.controller;

import com.ralrano.app.MPSApplication;
import com.ralrano.persistence.CacheDBManager;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

/**
 * Static front over the OEM config loaded by MPSApplication (a com_galnotec_phone_* subclass of
 * BaseConfig), plus the package names of every OEM build the code branches on.
 */
public class AppConfig {

    /*========================================================================================================*/
    // 各OEM的包名, 与 getPackage() 比较
    /**
     * The generic build, where the user types the company domain on the login page.
     */
    public static final String PKG_BASE = "com.galnotec.phone";

    /**
     * Each constant is a full application id. isHasOpenClass compares them with equals, so only an
     * exact match with getPackage() counts; a prefix or a differently cased id matches nothing.
     */
    public static final String LENOVO_LOS_PACKAGE = "com.galnotec.phone.lenovo.los";
    public static final String HOMEINNS_PACKAGE = "com.galnotec.phone.homeinns";
    public static final String PORTQHD_PACKAGE = "com.galnotec.phone.portqhd";
    public static final String MANULA_PACKAGE = "com.galnotec.phone.manula";
    public static final String RYBBABY_PACKAGE = "com.galnotec.phone.rybbaby";
    public static final String FORNET_PACKAGE = "com.galnotec.phone.fornet";
    /**
     * The config class for this build is com_galnotec_phone_vm (domain "vw").
     */
    public static final String VW_PACKAGE = "com.galnotec.phone.vm";
    public static final String GIKOOSPACE_PACKAGE = "com.galnotec.phone.gikoospace";
    public static final String GIKOO_PACAKAGE = "com.galnotec.phone.gikoo";
    public static final String DFJZT_PACKAGE = "com.galnotec.phone.dfjzt";
    public static final String FSPM_PACKAGE = "com.galnotec.phone.fspm";
    public static final String FS_PACKAGE = "com.galnotec.phone.fs";
    public static final String LOOKAHEAD_PACKAGE = "com.galnotec.phone.lookahead";
    public static final String RUNXIN_PACKAGE = "com.galnotec.phone.runxin";
    public static final String SHYOUYOU_PACKAGE = "com.galnotec.phone.shyouyou";
    public static final String SIMO_PACKAGE = "com.galnotec.phone.simo";
    public static final String HILLSTONE_PACKAGE = "com.galnotec.phone.hillstone";
    public static final String NDYY_PACKAGE = "com.galnotec.phone.ndyy";

    // 以下OEM在本仓库中没有对应的配置类
    public static final String KOOKO_PACKAGE = "com.galnotec.phone.kooko";
    public static final String EDUQX_PACKAGE = "com.galnotec.phone.eduqx";
    public static final String XMZ_PACKAGE = "com.galnotec.phone.xmz";
    public static final String ZJ_PACKAGE = "com.galnotec.phone.zj";
    public static final String LZ_PACKAGE = "com.galnotec.phone.lz";
    public static final String LEVOKE_PACKAGE = "com.galnotec.phone.levoke";
    public static final String CRTC_PACKAGE = "com.galnotec.phone.crtc";
    public static final String GJN_PACKAGE = "com.galnotec.phone.gjn";
    public static final String ITVALUE_PACKAGE = "com.galnotec.phone.itvalue";
    public static final String EAGLE_PACKAGE = "com.galnotec.phone.eagle";
    public static final String SJTU_PACKAGE = "com.galnotec.phone.sjtu";
    public static final String XTE_PACKAGE = "com.galnotec.phone.xte";
    public static final String CMATC_PACKAGE = "com.galnotec.phone.cmatc";
    public static final String LGXZ_PACKAGE = "com.galnotec.phone.lgxz";
    public static final String SZDS_PACKAGE = "com.galnotec.phone.szds";
    public static final String YOUYUE_PACKAGE = "com.galnotec.phone.youyue";
    public static final String YYZC_PACKAGE = "com.galnotec.phone.yyzc";
    public static final String ZHIDING_PACKAGE = "com.galnotec.phone.zhiding";
    public static final String BOLONI_PACKAGE = "com.galnotec.phone.boloni";
    public static final String DFXY_PACKAGE = "com.galnotec.phone.dfxy";
    public static final String HIALL_PACKAGE = "com.galnotec.phone.hiall";
    public static final String HISAP_PACKAGE = "com.galnotec.phone.hisap";
    public static final String QINGFENG_PACKAGE = "com.galnotec.phone.qingfeng";
    public static final String WXY_PACKAGE = "com.galnotec.phone.wxy";
    public static final String ZIZHU_PACKAGE = "com.galnotec.phone.zizhu";

    /**
     * Builds that carry the open-class (公开课) module: the ones whose main page has the open tab,
     * and Lenovo, whose recommend page is built from the open-class course lists.
     */
    private static final String[] OPEN_CLASS_PACKAGES = {
            LENOVO_LOS_PACKAGE, CMATC_PACKAGE, PORTQHD_PACKAGE, FORNET_PACKAGE, MANULA_PACKAGE,
            LZ_PACKAGE, ZJ_PACKAGE
    };

    /*========================================================================================================*/
    // 微信分享
    /**
     * Each OEM build registers its own WeChat app; the ids are not kept in the source, so the
     * placeholders below must be replaced per build.
     */
    private static final String WX_SHARE_APP_ID = "YOUR_WX_APP_ID";
    private static final String WX_SHARE_APP_SECRET = "YOUR_WX_APP_SECRET";

    /**
     * Private constructor: every member is static, so the class is never instantiated.
     */
    private AppConfig() {
    }

    /**
     * Looked up on every call instead of being kept in a field. AppConfig therefore holds no state
     * of its own and cannot keep a stale configuration object.
     */
    private static BaseConfig config() {
        return MPSApplication.instance().getAppConfig();
    }

    /* 基本配置 */
    public static String getPackage() {
        // This is the value callers compare with the *_PACKAGE constants above. It is read from
        // the config object on every call.
        return config().getAppPackageName();
    }

    public static String getDomain() {
        return config().getAppDomain();
    }

    /**
     * Base of the /api/v1/ paths.
     */
    public static String getHost() {
        return config().getAppHost();
    }

    /**
     * Each host version is read separately from the config; none of them is derived from
     * getHost().
     */
    public static String getHostV2() {
        return config().getAppHostV2();
    }

    public static String getHostV3() {
        return config().getAppHostV3();
    }

    public static String getCustomHost() {
        return config().getAppCustomHost();
    }

    /**
     * The token saved at login ("" when logged out), read through the config.
     */
    public static String getToken() {
        return config().getAppToken();
    }

    /**
     * The name shown for the logged-in user: the real name, or the account name when no real name
     * is stored.
     */
    public static String getShowName() {
        // The null and empty check applies to the real name only. The account name is returned as
        // Preferences gives it, with "" as the requested default.
        String realName = Preferences.getString("real_name", "");
        if (realName == null || realName.length() == 0) {
            return Preferences.getString("account_name", "");
        }
        return realName;
    }

    /**
     * Whether this build has the open-class module, whose course progress is submitted through the
     * custom ratio API.
     */
    public static boolean isHasOpenClass() {
        // Linear scan with equals over the array. A null package equals no entry and gives false.
        String pkg = getPackage();
        for (String openClassPkg : OPEN_CLASS_PACKAGES) {
            if (openClassPkg.equals(pkg)) {
                return true;
            }
        }
        return false;
    }

    /* 全局对象 */
    public static CacheDBManager getDBManager() {
        // Delegates to the application, which owns the cache database manager; AppConfig keeps no
        // reference to it.
        return MPSApplication.instance().getDBManager();
    }

    /**
     * The shared request helper, retagged with the given tag so the caller can cancel its own
     * requests.
     */
    public static VolleyRequestHelper getRequestHelper(String tag) {
        return MPSApplication.instance().getAppRequestHelper(tag);
    }

    /* 微信分享 */
    public static String getWXShareAppID(String pkg) {
        return WX_SHARE_APP_ID;
    }

    public static String getWXShareAppSecret(String pkg) {
        return WX_SHARE_APP_SECRET;
    }
}
