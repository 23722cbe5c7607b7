/*
 * Declares a callback that extends login with a URL, a JSON payload and a type.
 */
package com.ralrano.model.login;

public interface OnLoginStrategyExtendIf {
	/**
	 * 登录扩展接口
	 * **/
	public void onLoginStrategyExtend(String url,String json,String type);
}
