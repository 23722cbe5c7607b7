/*
 * Turns a local page URL that carries an "api" path and query parameters into a UrlSplitEntity
 * describing a remote request. urlSplit rebuilds the request URL from the given base plus the path
 * slice. It moves the LOCAL_* control parameters into entity fields and forwards every other
 * parameter unchanged; any parsing failure is printed and yields null.
 */
package com.ralrano.utils;

import android.text.TextUtils;

import com.ralrano.modules.UrlSplitEntity;

import java.net.URLDecoder;

public class UrlSplitTools {
	public static final String LOCAL_DATA_ID = "GIKOO-LBG-LOCAL-DATA-ID";
	public static final String LOCAL_DATA_CACHE = "GIKOO-LBG-LOCAL-DATA-CACHE";
	public static final String LOCAL_DATA_JSON = "GIKOO-LBG-LOCAL-DATA-JSON";
	public static final String LOCAL_DATA_UPDATING = "GIKOO-LBG-LOCAL-DATA-UPDATING";
	public static final String LOCAL_LOGOUT = "GIKOO-LBG-LOCAL-LOGOUT";
    public static final String LOCAL_UPLOAD = "GIKOO-LBG-LOCAL_UPLOAD";
    public static final String LOCAL_MOVIE = "GIKOO-LBG-LOCAL-MOVIE";
    public static final String LOCAL_PDF = "GIKOO-LBG-LOCAL-PDF";
	
	public static final int UPLOAD_SUCCESS = 0;
	public static final int UPLOAD_FAIL = 1;
	
	

	/**
	 * Returns null when either argument is empty or parsing throws, for example when jsUrl has no
	 * "?" or "api", or a parameter lacks "=".
	 */
	public static UrlSplitEntity urlSplit(String url, String jsUrl) {
		UrlSplitEntity urlEntity = null;
		if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(jsUrl)) {
			try {
				StringBuilder httpUrl = new StringBuilder(url+jsUrl.substring(jsUrl.indexOf("api")-1, jsUrl.indexOf("?"))+"?");
				String[] urls = jsUrl.substring(jsUrl.indexOf("?")+1).split("&");
				String id = null;
				String updateUrl = null;
				String jsonData = null;
				// Caching stays on unless LOCAL_DATA_CACHE is present with a value other than "1".
				boolean cache = true;
				for(String urlPar : urls) {
					String key = urlPar.substring(0, urlPar.indexOf("="));
					String value = urlPar.substring(urlPar.indexOf("=")+1);
					if (LOCAL_DATA_UPDATING.equals(key)) {
						updateUrl = value;
					} else if (LOCAL_DATA_JSON.equals(key)) {
						jsonData = URLDecoder.decode(value, "UTF-8");
					} else if (LOCAL_DATA_CACHE.equals(key)) {
						if ("1".equals(value)) {
							cache = true;
						} else {
							cache = false;
						}
					} else if (LOCAL_DATA_ID.equals(key)) {
						id = value;
					} else {
						httpUrl.append(urlPar+"&");
					}
				}
				// Drops the last '&', or the '?' itself when no plain parameter was appended; in
				// the example "?p=1&" becomes "?p=1".
				httpUrl.deleteCharAt(httpUrl.length()-1);
				urlEntity = new UrlSplitEntity();
				urlEntity.setUrlId(id);
				urlEntity.setOriginUrl(jsUrl.replace("file://", ""));
				urlEntity.setReqUrl(httpUrl.toString());
				urlEntity.setReqMethod(updateUrl);
				urlEntity.setDataJson(jsonData);
				urlEntity.setDoCache(cache);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return urlEntity;
	}
}
