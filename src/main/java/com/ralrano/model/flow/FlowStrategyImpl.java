/*
 * Holds one shared instance that answers whether the current app package shows a splash image, and
 * that refreshes cached login data from the server. ifShowBootImage compares
 * AppConfig.getPackage() against a fixed set of package constants. doTokenValidJudgeRequest sends
 * a GET to the token endpoint through the caller's request helper. On any non-null reply it writes
 * the reply's detail, plus the stored username, password and domain, back through LoginTools, and
 * it drops failures. Callers can call it and move on, because nothing waits for the reply.
 */
package com.ralrano.model.flow;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.LoginTools;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import org.json.JSONObject;

public class FlowStrategyImpl implements FlowStrategyIf {
	
	/**
	 * Created eagerly when the class loads, so getInstance needs no locking and every caller
	 * shares this object; the private constructor keeps it the only one.
	 */
	private static FlowStrategyImpl instance = new FlowStrategyImpl();

	private FlowStrategyImpl() {
	}

	public static FlowStrategyImpl getInstance() {
		return instance;
	}

	@Override
	public boolean ifShowBootImage() {
		// True only when the package matches none of the constants below; a match on any one of
		// them, e.g. SJTU_PACKAGE, gives false and skips the splash.
		return !AppConfig.getPackage().equals(AppConfig.SHYOUYOU_PACKAGE)
				&& !AppConfig.getPackage().equals(AppConfig.SJTU_PACKAGE)
				&& !AppConfig.getPackage().equals(AppConfig.PORTQHD_PACKAGE)
				&& !AppConfig.getPackage().equals(AppConfig.EAGLE_PACKAGE)
				&& !AppConfig.getPackage().equals(AppConfig.VW_PACKAGE)
				&& !AppConfig.getPackage().equals(AppConfig.GJN_PACKAGE)
				&& !AppConfig.getPackage().equals(AppConfig.LGXZ_PACKAGE)
				&& !AppConfig.getPackage().equals(AppConfig.SJTU_PACKAGE)
				&& !AppConfig.getPackage().equals(AppConfig.PORTQHD_PACKAGE)
				&& !AppConfig.getPackage().equals(AppConfig.EAGLE_PACKAGE)
				&& !AppConfig.getPackage().equals(AppConfig.VW_PACKAGE)
				&& !AppConfig.getPackage().equals(AppConfig.GJN_PACKAGE)
				&& !AppConfig.getPackage().equals(AppConfig.XTE_PACKAGE)
				&& !AppConfig.getPackage().equals(AppConfig.CRTC_PACKAGE)
				&& !AppConfig.getPackage().equals(AppConfig.EDUQX_PACKAGE)
				&& !AppConfig.getPackage().equals(AppConfig.LOOKAHEAD_PACKAGE)
				&& !AppConfig.getPackage().equals(AppConfig.FS_PACKAGE)	
				&& !AppConfig.getPackage().equals(AppConfig.ZHIDING_PACKAGE)
				&& !AppConfig.getPackage().equals(AppConfig.YOUYUE_PACKAGE)
				&& !AppConfig.getPackage().equals(AppConfig.LEVOKE_PACKAGE)
				&& !AppConfig.getPackage().equals(AppConfig.LZ_PACKAGE)
				&& !AppConfig.getPackage().equals(AppConfig.ZJ_PACKAGE)
				&& !AppConfig.getPackage().equals(AppConfig.FSPM_PACKAGE)
				&& !AppConfig.getPackage().equals(AppConfig.RYBBABY_PACKAGE)
				&& !AppConfig.getPackage().equals(AppConfig.DFJZT_PACKAGE)
				&& !AppConfig.getPackage().equals(AppConfig.RUNXIN_PACKAGE)
				&& !AppConfig.getPackage().equals(AppConfig.FORNET_PACKAGE)
				&& !AppConfig.getPackage().equals(AppConfig.MANULA_PACKAGE)
				;
	}
	
	//检测登陆是否过期
		public void doTokenValidJudgeRequest(VolleyRequestHelper requestHelper) {
			// A null helper makes the whole call a no-op, and no request is sent.
			if(requestHelper != null){
				
				final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
				    @Override
				    public void onResponse(JSONObject response) {
				    	if (response != null) {
				    		// The reply's code field is not checked here; whatever detail object
				    		// is present, possibly null, is saved.
				    		JSONObject loginDetail = response.optJSONObject("detail");
				    		String username = Preferences.getString("username", null);
							String password = Preferences.getString("password", null);
							String domain = Preferences.getString("domain", null);
							
							//更新用户缓存
				    		LoginTools.saveUserInfoOnLoginSuccessed(loginDetail, username, password, domain, true);
				    	}
				    }
				};
				
				// Errors, including 401 or 403 statuses, are ignored, so a failed refresh leaves
				// the cached user data as it was.
				final Response.ErrorListener errorListener = new Response.ErrorListener() {
				     @Override
				     public void onErrorResponse(VolleyError error) {
				    	 
				     }	
				};
						
				String httpUrl = AppConfig.getHost() + "user/login/token/";
				requestHelper.getJSONObject4Get(httpUrl, 180000,
								true, responseListener, errorListener);
			}
		}
}
