package com.ralrano.model.login;

import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

/**
 * 登陆策略接口
 */
public interface LoginStrategyIf<T extends BaseLoginPager> {

    /**
     * Kooko 登陆策略
     */
    public void onKookoLoginStrategy(T loginPager, String userName, String passWord, String domain, MPSWaitDialog waitDialog, final VolleyRequestHelper requestHelper, OnLoginStrategyExtendIf extendListener);

    /**
     * It-value 登陆策略
     */
    public void onITValueLoginStrategy(T loginPager, String userName, String passWord, String domain, MPSWaitDialog waitDialog, final VolleyRequestHelper requestHelper, OnLoginStrategyExtendIf extendListener);

    /**
     * 可以在此方法中实现各参数的UI
     */
    public void onUIChangeStrategy(T loginPager);

    /**
     * 获取自定义Layout
     */
    int getCustomLayout();

}
