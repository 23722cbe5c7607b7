/*
 * Builds Volley requests for GET, PUT, DELETE and POST calls plus a form-encoded login, and hands
 * each to the inherited addToRequestQueue under this instance's tag. Each JSON or string request
 * gets its headers from getHttpHeader and decodes its reply with one of the two convert methods.
 * Those methods may rewrite the default resource domain before the listener sees the text.
 * Exceptions thrown while a request is being built are only logged through printException, so
 * neither listener is called in that case.
 */
package com.ralrano.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.ralrano.app.MPSApplication;
import com.ralrano.oem.controller.AppConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VolleyRequestHelper extends MPSApplication {
	private static final String TAG = "GikooHttpRequest";
	/**
	 * Host name searched for in response bodies and replaced by the "res_domain" preference in the
	 * convert methods.
	 */
	private static final String DEFAULT_DOMAIN = "iap-bucket.qiniudn.com";

	/**
	 * Tag passed with every queued request and to cancelPendingRequests; null when set by the
	 * one-argument constructor.
	 */
	private String mVolleyTag;

	/**
	 * The Context argument is not stored; both constructors only set the tag.
	 */
	public VolleyRequestHelper(Context mContext) {
		setVolleyTag(null);
	}
	
	public VolleyRequestHelper(Context mContext, String volleyTag) {
		setVolleyTag(volleyTag);
	}
	
	public void setVolleyTag(String volleyTag) {
		mVolleyTag = volleyTag;
	}

	/**
	 * 默认HTTP请求头
	 * @param
	 * 			tokenTransfer
	 * @return
	 * 			Map<String, String>
	 */
	private Map<String, String> getHttpHeader(boolean tokenTransfer) {
		// Content-Type is always JSON; the header "Authorization: Token <token>" is added only
		// when tokenTransfer is true and AppConfig holds a nonempty token.
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json; charset=UTF-8");
		if (!GeneralTools.isEmpty(AppConfig.getToken()) && tokenTransfer)
			headers.put("Authorization", "Token " + AppConfig.getToken());

		return headers;
	}

	private Response<String> convertStringResponseEncode(NetworkResponse response) {
		String parsed = null;
		try {
			// The body is decoded as UTF-8 regardless of any charset the response headers declare.
			parsed = new String(response.data, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// Domain rewriting applies only when the app package equals AppConfig.PKG_BASE and a
		// nonempty "res_domain" is stored; otherwise the decoded text passes through unchanged.
		if(AppConfig.PKG_BASE.equals(AppConfig.getPackage())) {
			String domain = Preferences.getString("res_domain", null);
			if((!TextUtils.isEmpty(parsed)) && (!TextUtils.isEmpty(domain))) {
				parsed = parsed.replaceAll(DEFAULT_DOMAIN, domain);

			}
		}
		// Cache metadata comes from the response headers via HttpHeaderParser, so Volley's caching
		// follows what the server sends.
		return Response.success(parsed,
				HttpHeaderParser.parseCacheHeaders(response));
	}

	/**
	 * Same decoding and domain rewrite as the string variant, followed by parsing the text as a
	 * JSON object.
	 */
	private Response<JSONObject> convertJSONObjectResponseEncode(NetworkResponse response) {
		JSONObject jsonObject = null;
		String parsed = null;
		try {
            parsed = new String(response.data, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		if(AppConfig.PKG_BASE.equals(AppConfig.getPackage())) {
			String domain = Preferences.getString("res_domain", null);
			if((!TextUtils.isEmpty(parsed)) && (!TextUtils.isEmpty(domain))) {
				parsed = parsed.replaceAll(DEFAULT_DOMAIN, domain);
				try {
					// A parse failure leaves jsonObject null, and that null is still delivered as
					// a success to the response listener.
					jsonObject = new JSONObject(parsed);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return Response.success(jsonObject,
						HttpHeaderParser.parseCacheHeaders(response));
			}
		}
		// Reached when no rewrite applies; the unmodified text is parsed.
		try {
			jsonObject = new JSONObject(parsed);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return Response.success(jsonObject,
				HttpHeaderParser.parseCacheHeaders(response));
	}

	/**
	 * GET JSONObject
	 * @param
	 * 			url
	 * 			requestTimeOut
	 * 			onResponseListener
	 * @return
	 * 			void
	 */
	public void getJSONObject4Get(String url, int requestTimeOut, final boolean tokenTransfer,
                                  Response.Listener<JSONObject> onResponseListener,
                                  Response.ErrorListener onErrorListener) {
		try {
			//中文UTF-8编码
			String convertUtfUrl = new String(url.getBytes(),"UTF-8");
			JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
					convertUtfUrl,
					null,
					onResponseListener,
					onErrorListener) {
				/**
				 * 设置HTTP请求头
				 */
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					return getHttpHeader(tokenTransfer);
				}

				@Override
				protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
					return convertJSONObjectResponseEncode(response);
				}
			};
			// GET requests pass true as the last queue argument, while the PUT, DELETE and POST
			// calls pass false.
			addToRequestQueue(jsObjRequest, mVolleyTag, requestTimeOut, true);
		} catch (Exception e) {
			printException(url, e);
		}

	}

	/**
	 * GET String
	 * @param
	 * 			url
	 * 			requestTimeOut
	 * 			onResponseListener
	 * @return
	 * 			void
	 */
	public void getStringObject4Get(String url, int requestTimeOut,final boolean tokenTransfer,
			Response.Listener<String> onResponseListener,
			Response.ErrorListener onErrorListener) {
		try {
			// Unlike the JSON GET, the URL is used as given, without re-decoding.
			StringRequest jsObjRequest = new StringRequest(
					Request.Method.GET, 
					url, 
					onResponseListener,
					onErrorListener) {
				/**
				 * 设置HTTP请求头
				 */
				@Override
				public Map<String,String> getHeaders() throws AuthFailureError {
					return getHttpHeader(tokenTransfer);
				}
				@Override
				protected Response<String> parseNetworkResponse(NetworkResponse response) {
					return convertStringResponseEncode(response);
				}
			};
			addToRequestQueue(jsObjRequest, mVolleyTag, requestTimeOut, true);
		} catch (Exception e) {
			printException(url, e);
		}
	}

	/**
	 * PUT
	 * @param
	 * 			url
	 * 			params
	 * 			requestTimeOut
	 * 			onResponseListener
	 * @return
	 * 			void
	 */
	public void getJSONObject4Put(String url, Map<String, Object> params,
			int requestTimeOut,final boolean tokenTransfer,
			Response.Listener<JSONObject> onResponseListener,
			Response.ErrorListener onErrorListener) {

		try {
			// The params map is serialized into the JSON body of the PUT.
			JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.PUT,
					url,
					new JSONObject(params),
					onResponseListener,
					onErrorListener) {
				/**
				 * 设置HTTP请求头
				 */
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					return getHttpHeader(tokenTransfer);
				}

				@Override
				protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
					return convertJSONObjectResponseEncode(response);
				}
			};

			addToRequestQueue(jsonRequest, mVolleyTag ,requestTimeOut, false);
		} catch (Exception e) {
			printException(url, e);
		}

	}

	/**
	 * DELETE
	 * @param
	 * 			url
	 * 			params
	 * 			requestTimeOut
	 * 			onResponseListener
	 * @return
	 * 			void
	 */
	public void getJSONObject4Delete(String url, Map<String, Object> params,
									 int requestTimeOut,final boolean tokenTransfer,
									 Response.Listener<JSONObject> onResponseListener,
									 Response.ErrorListener onErrorListener) {
		try {
			// The params map is sent as a JSON body with the DELETE.
			JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.DELETE,
					url,
					new JSONObject(params),
					onResponseListener,
					onErrorListener) {
				/**
				 * 设置HTTP请求头
				 */
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					return getHttpHeader(tokenTransfer);
				}

				@Override
				protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
					return convertJSONObjectResponseEncode(response);
				}
			};

			addToRequestQueue(jsonRequest, mVolleyTag ,requestTimeOut, false);
		} catch (Exception e) {
			printException(url, e);
		}

	}

	/**
	 * DELETE
	 * @param
	 * 			url
	 * 			requestTimeOut
	 * 			onResponseListener
	 * @return
	 * 			void
	 */
	public void getString4Delete(String url, int requestTimeOut,final boolean tokenTransfer,
								 Response.Listener<String> onResponseListener,
								 Response.ErrorListener onErrorListener) {

		try {
			// A DELETE without a body, whose reply is handled as text by
			// convertStringResponseEncode.
			StringRequest jsonRequest = new StringRequest(Request.Method.DELETE,
					url,
					onResponseListener,
					onErrorListener) {
				/**
				 * 设置HTTP请求头
				 */
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					return getHttpHeader(tokenTransfer);
				}

				@Override
				protected Response<String> parseNetworkResponse(NetworkResponse response) {
					return convertStringResponseEncode(response);
				}
			};

			addToRequestQueue(jsonRequest, mVolleyTag ,requestTimeOut, false);
		} catch (Exception e) {
			printException(url, e);
		}

	}
	
	/** 
	 * POST方式--附带Json参数
	 * @param
	 * 			url
	 * 			params
	 * 			requestTimeOut
	 * 			onResponseListener
	 * @return
	 * 			void
	 */
	public void getJSONObject4PostWithJsonParam(String url, Map<String, Object> params,
			int requestTimeOut,final boolean tokenTransfer,
			Response.Listener<JSONObject> onResponseListener,
			Response.ErrorListener onErrorListener) {
		try {
			// The map is serialized once here and becomes the POST body.
			JSONObject jsonPrams = new JSONObject(params);

			JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
					url,
					jsonPrams,
					onResponseListener,
					onErrorListener) {
				/**
				 * 设置HTTP请求头
				 */
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					return getHttpHeader(tokenTransfer);
				}

				@Override
				protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
					return convertJSONObjectResponseEncode(response);
				}
			};
			
			addToRequestQueue(jsonRequest, mVolleyTag, requestTimeOut, false);
		} catch (Exception e) {
			printException(url, e);
		}

	}

	/**
	 * POST方式--body的参数
	 * @param
	 * 			url
	 * 			params
	 * 			requestTimeOut
	 * 			onResponseListener
	 * @return
	 * 			void
	 */
	public void getJSONObject4PostWithBodyArray(String url, final JSONArray params,
							int requestTimeOut,final boolean tokenTransfer,
							Response.Listener<JSONObject> onResponseListener,
							Response.ErrorListener onErrorListener) {
		try {
			// A null JSON body is passed because getBody below supplies the array text instead.
			JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
					url,
					null,
					onResponseListener,
					onErrorListener) {
				/**
				 * 设置HTTP请求头
				 */
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					return getHttpHeader(tokenTransfer);
				}

				@Override
				public byte[] getBody() {
					// Serialized with toString and the platform default charset; the JSON
					// Content-Type from getHttpHeader still applies.
					return params.toString().getBytes();
				}

				@Override
				protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
					return convertJSONObjectResponseEncode(response);
				}
			};

			addToRequestQueue(jsonRequest, mVolleyTag, requestTimeOut, false);
		} catch (Exception e) {
			printException(url, e);
		}

	}

	/**
	 * 登录专用接口, 以表单方式提交
	 * @param
	 * 			url
	 * 			email
	 * 			passwd
	 * 			requestTimeOut
	 * 			onResponseListener
	 * @return
	 * 			void
	 */
	public void doLoginForITValue(String url, final String email, final String passwd, int requestTimeOut, Response.Listener<JSONObject> onResponseListener,
			Response.ErrorListener onErrorListener) {
		try {
			JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
					url,
					null,
					onResponseListener,
					onErrorListener) {
				/**
				 * 设置HTTP请求头
				 */
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					// The login request sends only the form Content-Type and never the
					// Authorization token.
					Map<String, String> headers = new HashMap<String, String>();
					headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

					return headers;
				}

				@Override
				public byte[] getBody() {
					StringBuilder sb = new StringBuilder();
					// Values are URL-encoded, so an email "a b@c" is sent as "a+b%40c".
					sb.append("email="+encodeFormValue(email)+"&passwd="+encodeFormValue(passwd));
					return sb.toString().getBytes();
					
				}
			};
			
			addToRequestQueue(jsonRequest, mVolleyTag, requestTimeOut, false);
		} catch (Exception e) {
			printException(url, e);
		}

	}

	/**
	 * 表单参数值的URL编码
	 */
	private static String encodeFormValue(String value) {
		try {
			// String.valueOf turns a null value into the text "null"; if UTF-8 were unsupported,
			// the raw value would be returned unencoded.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}

	/**
	 * 取消请求方法
	 * @param
	 * @return
	 * 			void
	 */
	public void cancelRequest() {
		// Hands mVolleyTag to the inherited cancelPendingRequests; this helper queued every one of
		// its requests under that same tag.
		cancelPendingRequests(mVolleyTag);
	}

	/**
	 * 捕获的异常的提示 
	 * @param
	 * 			url
	 * 			e
	 * @return
	 * 			void
	 */
	private void printException(String url, Exception e) {
		// Only logs the URL and exception, and neither listener gets a callback.
		Log.e(TAG, "[" + url + "] request exception:" + e.toString());
	}
}
