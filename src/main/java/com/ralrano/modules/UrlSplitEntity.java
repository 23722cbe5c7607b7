/*
 * Plain holder for one request description: the original and request URLs, a method string, a JSON
 * body string, a cache flag and an id.
 */
package com.ralrano.modules;

public class UrlSplitEntity {
    private String originUrl;
    private String reqUrl;
    private String reqMethod;
    private String dataJson;
    private boolean doCache;
    private String urlId;
    public String getUrlId() {
		// Only this getter maps null to an empty string; the others return null when unset.
		return urlId == null ? "" : urlId;
	}
	public void setUrlId(String urlId) {
		this.urlId = urlId;
	}
	
	public String getOriginUrl() {
		return originUrl;
	}
	public void setOriginUrl(String originUrl) {
		this.originUrl = originUrl;
	}
	
	public String getReqUrl() {
		return reqUrl;
	}
	public void setReqUrl(String reqUrl) {
		this.reqUrl = reqUrl;
	}
	
	public String getReqMethod() {
		return reqMethod;
	}
	public void setReqMethod(String reqMethod) {
		this.reqMethod = reqMethod;
	}
	
	public String getDataJson() {
		return dataJson;
	}
	public void setDataJson(String dataJson) {
		this.dataJson = dataJson;
	}
	
	public boolean isDoCache() {
		return doCache;
	}
	public void setDoCache(boolean doCache) {
		this.doCache = doCache;
	}
	
	@Override
	public String toString(){
		// Lists every field except urlId, one per line, printing null for unset strings.
		return "originUrl:" + originUrl + "\n" + "reqUrl:" + reqUrl + "\n" + "reqMethod:" + reqMethod + "\n" + "dataJson:" + dataJson + "\n" + "doCache:" + doCache;
	}
	
}
