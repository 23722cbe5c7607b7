/*
 * Caches server JSON in a local SQLite database behind one lazily created shared instance, with
 * one table per kind of record (t_table, d_table, r_table, n_table, nd_table, u_table, e_table and
 * history_favorite_table). open() must run before any read or write, because every method works
 * through the db field it sets. Most sync methods follow one pattern: flatten the JSON into
 * ContentValues, query by the row's key columns, then update if a row exists or insert otherwise,
 * storing JSON text as byte blobs. The query methods reverse this, decoding blobs with
 * ConvertTools.byte2String and rebuilding JSONObjects or LearnRecordEntity results through Gson.
 * syncT also posts the cached ids to the server and blocks on the shared hasFinish flag until a
 * response callback runs, so rows the server reports with status 3 or 4 are removed before new
 * rows are written.
 */
package com.ralrano.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.modules.LearnRecordEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheDBManager {

	/**
	 * The single shared instance. It is created by the first getInstance call and then returned to
	 * every later caller.
	 */
	private static CacheDBManager instance = null;

	/**
	 * Helper built from the first caller's Context. open() takes the writable database from it,
	 * and close() closes it.
	 */
	private CacheDB dbProxy = null;

	/**
	 * Null until open() runs. syncT and syncR return early while it is null; every other method
	 * assumes it is set.
	 */
	private SQLiteDatabase db = null;

	private static final String TAG = "CacheDBManager";

	/**
	 * Static flag shared between syncT and its two network listeners. syncT sets it to false just
	 * before the status request. Every branch of both listeners sets it back to true, and that
	 * releases syncT's wait loop.
	 */
	static boolean hasFinish = true;

	/**
	 * Double-checked creation. The Context is used only when the instance is first built, and the
	 * Context passed on any later call is ignored.
	 */
	public static CacheDBManager getInstance(Context context)
	{

		if (instance == null)
		{
			synchronized (CacheDBManager.class)
			{
				// The check is repeated inside the lock so that two threads that both saw null
				// before the lock still create only one instance.
				if (instance == null)
				{
					instance = new CacheDBManager(context);
				}
			}

		}

		return instance;
	}

	/**
	 * Private, so getInstance is the only way to obtain the manager.
	 */
	private CacheDBManager(Context context)
	{
		this.dbProxy = new CacheDB(context);
	}

	/**
	 * 开启DB连接
	 */
	public synchronized void open()
	{
		if (this.dbProxy != null)
		{
			db = this.dbProxy.getWritableDatabase();
		}
	}

	/**
	 * 关闭DB连接
	 */
	public synchronized void close()
	{
		if (this.dbProxy != null)
		{
			this.dbProxy.close();
		}
	}

	/**
	 * 判断jsonarray中是否包含某个指定的taskid
	 */
	public boolean containsId(JSONArray jsonArr, String taskId) {
		boolean bol = false;
		if(jsonArr == null || jsonArr.length() == 0) {
			return bol;
		}

		try {
			for(int i = 0; i<jsonArr.length(); i++) {
				JSONObject job = jsonArr.optJSONObject(i);
				String jsonId = job.optString("id");
				if(taskId.equals(jsonId)) {
					bol = true;
					break;
				}
			}
		} catch(Exception e) {
			Log.e(TAG, "judge json array contains taskId exception:"+e.toString());
			bol = false;
		}

		return bol;
	}

	/**
	 * 删除表T条件过滤
	 * @param accountName
	 * @param autoType
	 */
	public synchronized void deleteT(String accountName, String autoType) {
		if(TextUtils.isEmpty(accountName) || TextUtils.isEmpty(autoType)) {
			return;
		}

		String where = "account_name=? and category_auto=?";
		String[] whereArgs = new String[]{accountName, autoType};
		db.delete("t_table", where, whereArgs);
	}

	/**
	 *
	 * 同步至表T
	 * @param jsonObj json内容
	 * @param accountName 帐号标识
	 * @param autoType 分类标识
	 */
	public synchronized void syncT(JSONObject jsonObj, final String accountName, final String autoType) {
		if(jsonObj == null) {
			return;
		}

		// A null database or an empty account returns without any change, so no request is sent.
		if(db == null || TextUtils.isEmpty(accountName)) {
			return;
		}
		try {
			// When the configured host contains "qcmps", the whole t_table is wiped for every
			// account and category, and the server status check below is skipped.
			if(AppConfig.getHost().contains("qcmps")) {
				clearT_table();
			} else {
				// Collects the ids of every row for this account, across all categories, as the
				// payload for the status request.
				JSONArray idsArr = new JSONArray();
				String where = "account_name=?";
				String[] whereArgs = new String[]{accountName};
				Cursor cursor = db.query("t_table", null, where, whereArgs, null, null, null);
				if(cursor != null && cursor.getCount() > 0) {
					while(cursor.moveToNext()) {
						int id = cursor.getInt(cursor.getColumnIndex("id"));
						idsArr.put(id);
					}
				}
				if(cursor != null) {
					cursor.close();
				}

				// The request is sent only when there are cached ids. With no rows, hasFinish
				// keeps its current value and the wait loop below is normally skipped.
				if(idsArr.length() > 0) {
					// Must be cleared before the request is sent. Otherwise the wait loop below
					// could end before a listener has run.
					hasFinish = false;
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("ids", idsArr);

					String url = AppConfig.getHost() + "notification/learner/usertask/ongoing-plan/status/";
					VolleyRequestHelper mRequestHelper = AppConfig.getRequestHelper("CacheDB");

					// Only a response with code 0 and a "detail" array deletes rows. Every other
					// shape of response just sets hasFinish to true, so syncT goes on without
					// pruning.
					Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							if(response != null) {
								if(response.optInt("code") == 0) {
									JSONArray arr = response.optJSONArray("detail");
									if(arr != null) {
										for(int i=0;i<arr.length();i++) {
											JSONObject obj = arr.optJSONObject(i);
											String id = obj.optString("id");
											int idStatus = obj.optInt("status");
											// For example, a detail of
											// [{"id":"12","status":4},{"id":"13","status":2}]
											// deletes row 12 for this account and keeps row 13.
											// The delete has no category filter, so it removes
											// that id from every category of the account.
											if(3 == idStatus || 4 == idStatus) {
												String where = "id=? and account_name=?";
												String[] whereArgs = new String[]{id, accountName};
												db.delete("t_table", where, whereArgs);
											}
										}
										// Set only after the whole detail array has been
										// processed, so syncT never writes new rows while
										// deletions are still pending.
										hasFinish = true;
									} else {
										hasFinish = true;
									}
								} else {
									hasFinish = true;
								}
							} else {
								hasFinish = true;
							}
						}
					};

					// A failed request leaves every row in place and only releases the wait.
					Response.ErrorListener error = new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							hasFinish = true;
						}
					};

					// The helper receives both listeners. The wait loop below ends only when one
					// of them sets hasFinish.
					mRequestHelper.getJSONObject4PostWithJsonParam(url, params, 180000,true,success,error);
				}

				// wait until the status request has removed finished tasks
				while(!hasFinish) {
					Thread.sleep(300);
				}
			}

			// If "results" is missing, optJSONArray returns null and jsonArr.length() throws. The
			// outer catch logs this, so no rows are written, even though any pruning above has
			// already happened.
			JSONArray jsonArr = jsonObj.optJSONArray("results");

			// Rows are keyed by id, account and category together, so the same task id can be
			// stored once per category for one account.
			String where = "id=? and account_name=? and category_auto=?";

			for(int i = 0; i<jsonArr.length(); i++) {
				JSONObject obj = jsonArr.optJSONObject(i);

				// Always written as an empty string. No method here ever sets it to anything else.
				String category_custom = "";
				String t_id = obj.optString("id");
				String task = obj.optString("task");
				String title = obj.optString("title");
				String type = obj.optString("type");
				String urgency = obj.optString("urgency");
				String idStatus = obj.optString("status");
				String ratio = obj.optString("ratio");
				String category = obj.optString("category");
				String plan_settop = obj.optString("plan_settop");
				String last_update_time = obj.optString("last_update_time");
				String create_time = obj.optString("create_time");
				String expired_time = obj.optString("expired_time");
				String release_time = obj.optString("release_time");
				String plan_type = obj.optString("plan_type");
				String order_control = obj.optString("order_control");
				String invalid = obj.optString("invalid");

				// content and depends are stored as the bytes of their JSON text in the platform
				// default charset. queryT later parses them back into lists with Gson.
				byte[] content = obj.optString("content").getBytes();
				byte[] depends = obj.optString("depends").getBytes();

				ContentValues values = new ContentValues();
				values.put("account_name", accountName);
				values.put("category_auto", autoType);
				values.put("category_custom", category_custom);
				values.put("id", t_id);
				values.put("task", task);
				values.put("title", title);
				values.put("type", type);
				values.put("urgency", urgency);
				values.put("status", idStatus);
				values.put("ratio", ratio);
				values.put("category", category);
				values.put("plan_settop", plan_settop);
				values.put("last_update_time", last_update_time);
				values.put("create_time", create_time);
				values.put("expired_time", expired_time);
				values.put("release_time", release_time);
				values.put("plan_type", plan_type);
				values.put("order_control", order_control);
				values.put("invalid", invalid);
				values.put("content", content);
				values.put("depends", depends);

				// Each row has its own try, so one failing element is logged and skipped while the
				// remaining elements are still written.
				try {
					// Upsert: update the row if one already matches all three key columns,
					// otherwise insert a new row.
					Cursor c = db.query("t_table", null, where, new String[]{t_id, accountName, autoType}, null, null, null);
					if(c != null) {
						if(c.getCount() > 0) {
							db.update("t_table", values, where, new String[]{t_id, accountName, autoType});
						} else {
							db.insert("t_table", "", values);
						}
					}

					if(c != null) {
						c.close();
					}
				} catch (Exception e) {
					Log.e("tbp", "sync task error="+e.toString());
				}
			}
			Log.v(TAG, "sync task table successed.");
		} catch (Exception e) {
			Log.e(TAG, "sync task table exception:"+e.toString());
		}
	}

	/**
	 *
	 * 更新表T
	 * @param jsonObj json内容
	 * @param accountName 帐号标识
	 */
	public synchronized void singleSyncT(JSONObject jsonObj, final String accountName) {
		try {
			String t_id = jsonObj.optString("id");
			String task = jsonObj.optString("task");
			String title = jsonObj.optString("title");
			String type = jsonObj.optString("type");
			String urgency = jsonObj.optString("urgency");
			String idStatus = jsonObj.optString("status");
			String ratio = jsonObj.optString("ratio");
			String category = jsonObj.optString("category");
			String plan_settop = jsonObj.optString("plan_settop");
			String last_update_time = jsonObj.optString("last_update_time");
			String create_time = jsonObj.optString("create_time");
			String expired_time = jsonObj.optString("expired_time");
			String release_time = jsonObj.optString("release_time");
			String plan_type = jsonObj.optString("plan_type");
			String order_control = jsonObj.optString("order_control");
			String invalid = jsonObj.optString("invalid");

			byte[] content = jsonObj.optString("content").getBytes();
			byte[] depends = jsonObj.optString("depends").getBytes();

			ContentValues values = new ContentValues();
			values.put("account_name", accountName);
			values.put("id", t_id);
			values.put("task", task);
			values.put("title", title);
			values.put("type", type);
			values.put("urgency", urgency);
			values.put("status", idStatus);
			values.put("ratio", ratio);
			values.put("category", category);
			values.put("plan_settop", plan_settop);
			values.put("last_update_time", last_update_time);
			values.put("create_time", create_time);
			values.put("expired_time", expired_time);
			values.put("release_time", release_time);
			values.put("plan_type", plan_type);
			values.put("order_control", order_control);
			values.put("invalid", invalid);
			values.put("content", content);
			values.put("depends", depends);

			String where = "id=? and account_name=?";

			// When no row matches, update affects zero rows and nothing is added.
			db.update("t_table", values, where, new String[]{t_id, accountName});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 查询表T
	 * @param accountName 帐号标识
	 * @param autoType 分类标识
	 * @param limit 查询条数限制
	 * @return
	 */
	public List<LearnRecordEntity.Results> queryT(String accountName, String autoType, String limit) {
		List<LearnRecordEntity.Results> results = new ArrayList<LearnRecordEntity.Results>();
		if(TextUtils.isEmpty(accountName)) {
			return results;
		}

		try {
			String where = "account_name=? and category_auto=?";
			String[] whereArgs = new String[]{accountName, autoType};
			String orderBy = "plan_settop DESC,release_time DESC";
			Cursor cursor = db.query("t_table", null, where, whereArgs, null, null, orderBy,limit);

			if(cursor != null && cursor.getCount() > 0) {
				while(cursor.moveToNext()) {

					String t_id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
					String task = cursor.getString(cursor.getColumnIndexOrThrow("task"));
					String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
					String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
					String urgency = cursor.getString(cursor.getColumnIndexOrThrow("urgency"));
					String status = cursor.getString(cursor.getColumnIndexOrThrow("status"));
					String ratio = cursor.getString(cursor.getColumnIndexOrThrow("ratio"));
					String category = cursor.getString(cursor.getColumnIndexOrThrow("category"));
					String plan_settop = cursor.getString(cursor.getColumnIndexOrThrow("plan_settop"));
					String last_update_time = cursor.getString(cursor.getColumnIndexOrThrow("last_update_time"));
					String create_time = cursor.getString(cursor.getColumnIndexOrThrow("create_time"));
					String expired_time = cursor.getString(cursor.getColumnIndexOrThrow("expired_time"));
					String release_time = cursor.getString(cursor.getColumnIndexOrThrow("release_time"));
					// plan_type is the only field here read directly as an int. The other numeric
					// fields are read as text and parsed below.
					int plan_type = cursor.getInt(cursor.getColumnIndexOrThrow("plan_type"));

					String content = ConvertTools.byte2String(cursor.getBlob(cursor.getColumnIndexOrThrow("content")));
					String depends = ConvertTools.byte2String(cursor.getBlob(cursor.getColumnIndexOrThrow("depends")));

					LearnRecordEntity newEntity = new LearnRecordEntity();
					LearnRecordEntity.Results result = newEntity.new Results();

					// Wraps the blob text as {content:<text>} so Gson can build a Results object
					// and return its content list. For example, "[{...}]" becomes
					// "{content:[{...}]}". Gson's default parsing accepts the unquoted key.
					List<LearnRecordEntity.ResultContents> contentList = new Gson().fromJson("{content:" + content + "}", LearnRecordEntity.Results.class).getContent();
					List<LearnRecordEntity.ResultDepends> dependsList = new Gson().fromJson("{depends:" + depends + "}", LearnRecordEntity.Results.class).getDepends();

					// Integer.parseInt runs on id, status, ratio, plan_settop, task and urgency. A
					// stored value that is not numeric, such as "" written when the server omitted
					// the field, throws NumberFormatException. The catch below logs it, and the
					// method returns only the rows added before that row.
					result.setId(Integer.parseInt(t_id));
					result.setStatus(Integer.parseInt(status));
					result.setRatio(Integer.parseInt(ratio));
					result.setPlan_settop(Integer.parseInt(plan_settop));
					result.setLast_update_time(last_update_time);
					result.setTask(Integer.parseInt(task));
					result.setRelease_time(release_time);
					result.setPlan_type(plan_type);
					result.setExpired_time(expired_time);
					result.setCreate_time(create_time);
					result.setType(type);
					result.setCategory(category);
					result.setTitle(title);
					result.setUrgency(Integer.parseInt(urgency));
					result.setContent(contentList);
					result.setDepends(dependsList);

					results.add(result);
				}
			}

			if (cursor != null) {
				cursor.close();
			}

		} catch(Exception e) {
			Log.e(TAG, "query task column exception:"+e.toString());
		}

		return results;
	}

	/**
	 * 查询表T条件过滤
	 * @param accountName 帐号标识
	 * @param autoType 分类标识
	 * @param customType
	 * @param limit 查询条数限制
	 * @return
	 */
	public List<LearnRecordEntity.Results> queryT_fliter(String accountName, String autoType, String customType, String limit) {
		List<LearnRecordEntity.Results> results = new ArrayList<LearnRecordEntity.Results>();
		if(TextUtils.isEmpty(accountName)) {
			return results;
		}

		try {
			Cursor cursor = db.query("t_table", null, "account_name=? and category_auto=?", new String[]{accountName, autoType}, null, null, null, limit);
			if(cursor != null && cursor.getCount() > 0) {
				while(cursor.moveToNext()) {

					String t_id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
					String task = cursor.getString(cursor.getColumnIndexOrThrow("task"));
					String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
					String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
					String urgency = cursor.getString(cursor.getColumnIndexOrThrow("urgency"));
					String status = cursor.getString(cursor.getColumnIndexOrThrow("status"));
					String ratio = cursor.getString(cursor.getColumnIndexOrThrow("ratio"));
					String category = cursor.getString(cursor.getColumnIndexOrThrow("category"));
					String plan_settop = cursor.getString(cursor.getColumnIndexOrThrow("plan_settop"));
					String last_update_time = cursor.getString(cursor.getColumnIndexOrThrow("last_update_time"));
					String create_time = cursor.getString(cursor.getColumnIndexOrThrow("create_time"));
					String expired_time = cursor.getString(cursor.getColumnIndexOrThrow("expired_time"));
					String release_time = cursor.getString(cursor.getColumnIndexOrThrow("release_time"));
					String content = ConvertTools.byte2String(cursor.getBlob(cursor.getColumnIndexOrThrow("content")));

					LearnRecordEntity newEntity = new LearnRecordEntity();
					LearnRecordEntity.Results result = newEntity.new Results();

					// Uses the same {content:...} wrapping as queryT, so Gson can parse the stored
					// array.
					List<LearnRecordEntity.ResultContents> contentList = new Gson().fromJson("{content:" + content + "}", LearnRecordEntity.Results.class).getContent();

					result.setId(Integer.parseInt(t_id));
					result.setStatus(Integer.parseInt(status));
					result.setRatio(Integer.parseInt(ratio));
					result.setPlan_settop(Integer.parseInt(plan_settop));
					result.setLast_update_time(last_update_time);
					result.setTask(Integer.parseInt(task));
					result.setRelease_time(release_time);
					result.setExpired_time(expired_time);
					result.setCreate_time(create_time);
					result.setType(type);
					result.setCategory(category);
					result.setTitle(title);
					result.setUrgency(Integer.parseInt(urgency));
					result.setContent(contentList);

					results.add(result);

				}
			}

			if (cursor != null) {
				cursor.close();
			}

		} catch(Exception e) {
			Log.e(TAG, "query task column exception:"+e.toString());
		}

		return results;
	}

	/**
	 * 查询表D
	 * @param taskId
	 * @param courseId
	 * @param accountName
	 * @return
	 */
	public JSONObject queryD(String taskId, String courseId, String accountName) {
		JSONObject rslt = null;
		String jsonString = null;

		try {
			String where = "id=? and course_id=? and account_name=?";
			String [] whereArgs = new String[]{taskId, courseId, accountName};
			Cursor cursor = db.query("d_table", null, where, whereArgs, null, null, null);

			if(cursor != null && cursor.getCount() > 0) {
				// Only the first matching row is used. syncD's upsert keeps at most one row per
				// key.
				cursor.moveToFirst();
				jsonString = ConvertTools.byte2String(cursor.getBlob(cursor.getColumnIndexOrThrow("json")));
			}

			if(cursor != null) {
				cursor.close();
			}

			if(jsonString != null){
				rslt = new JSONObject(jsonString);
			}
		} catch (Exception e) {
			Log.e(TAG, "query task detail columns exception:"+e.toString());
		}

		return rslt;
	}

	/**
	 * 同步(新增、更新)表D
	 * @param taskId
	 * @param courseId
	 * @param accountName
	 * @param json
	 */
	public synchronized void syncD(String taskId, String courseId, String accountName, String json) {
		try {
			ContentValues values = new ContentValues();
			values.put("id", taskId);
			values.put("course_id", courseId);
			values.put("account_name", accountName);
			values.put("json", json.getBytes());

			String where = "id=? and course_id=? and account_name=?";
			String[] whereArgs = new String[]{taskId, courseId, accountName};
			Cursor cursor = db.query("d_table", null, where, whereArgs, null, null, null);

			if(cursor != null) {
				if(cursor.getCount() > 0) {
					db.update("d_table", values, where, whereArgs);
				} else {
					db.insert("d_table", "", values);
				}
			}

		} catch(Exception e) {
			Log.e(TAG, "insert task detail exception:"+e.toString());
		}
	}

	/**
	 * 同步表R
	 * @param jsonObj json内容
	 * @param accountName 帐号标识
	 * @param searchKey
	 */
	public synchronized void syncR(JSONObject jsonObj, String accountName, String searchKey) {
		if(jsonObj == null) {
			return;
		}

		if(db == null || TextUtils.isEmpty(accountName)) {
			return;
		}

		// store learn records
		try {
			String where = "id=? and account_name=?";
			JSONArray jsonArr = jsonObj.optJSONArray("results");
			// A missing "results" array makes optJSONArray return null. length() then throws, the
			// catch logs it, and nothing is written.
			for(int i = 0; i<jsonArr.length(); i++) {
				JSONObject obj = jsonArr.optJSONObject(i);

				String id = obj.optString("id");
				String task = obj.optString("task");
				String title = obj.optString("title");
				String type = obj.optString("type");
				String urgency = obj.optString("urgency");
				String status = obj.optString("status");
				String ratio = obj.optString("ratio");
				String category = obj.optString("category");
				String plan_settop = obj.optString("plan_settop");
				String last_update_time = obj.optString("last_update_time");
				String create_time = obj.optString("create_time");
				String expired_time = obj.optString("expired_time");
				String release_time = obj.optString("release_time");
				String invalid = obj.optString("invalid");
				String order_control = obj.optString("order_control");
				byte[] content = obj.optString("content").getBytes();

				ContentValues values = new ContentValues();
				values.put("account_name", accountName);
				values.put("id", id);
				values.put("task", task);
				values.put("title", title);
				values.put("type", type);
				values.put("urgency", urgency);
				values.put("status", status);
				values.put("ratio", ratio);
				values.put("category", category);
				values.put("plan_settop", plan_settop);
				values.put("last_update_time", last_update_time);
				values.put("create_time", create_time);
				values.put("expired_time", expired_time);
				values.put("release_time", release_time);
				values.put("invalid", invalid);
				values.put("order_control", order_control);
				values.put("content", content);

				Cursor c = db.query("r_table", null, where, new String[]{id, accountName}, null, null, null);
				if(c != null) {
					// With a search key, an existing row gets ",<key>" appended to its old value,
					// and a new row gets the key alone. For example, "math" plus "java" becomes
					// "math,java". Syncing the same key again appends it again, giving
					// "math,math". With no search key, the column is left out of values, so an
					// update keeps the old keys.
					if(!TextUtils.isEmpty(searchKey)){
						if(c.moveToFirst()){
							String originSearchKey = c.getString(c.getColumnIndex("search_key"));
							values.put("search_key", originSearchKey + "," + searchKey);
						} else {
							values.put("search_key", searchKey);
						}

					}
					if(c.getCount() > 0) {
						db.update("r_table", values, where, new String[]{id, accountName});
					} else {
						db.insert("r_table", "", values);
					}
				}
				if(c != null) {
					c.close();
				}
			}
			Log.v(TAG, "sync R table successed.");
		} catch(Exception e) {
			Log.e(TAG, "sync R table exception:"+e.toString());
		}
	}

	/**
	 * 查询表R
	 * @param accountName 帐号标识
	 * @param searchKey
	 * @param limit 查询条数限制
	 * @return
	 */
	public List<LearnRecordEntity.Results> queryR(String accountName, String searchKey, String limit) {
		List<LearnRecordEntity.Results> results = new ArrayList<LearnRecordEntity.Results>();
		if(TextUtils.isEmpty(accountName)) {
			return results;
		}

		String where, whereArgs[];
		if(TextUtils.isEmpty(searchKey)) {
			where = "account_name=?";
			whereArgs = new String[]{accountName};
		} else {
			where = "account_name=? and search_key like ?";
			whereArgs = new String[]{accountName, "%"+searchKey+"%"};
		}

		try {
			String orderBy = "last_update_time DESC";
			Cursor cursor = db.query("r_table", null, where, whereArgs, null, null, orderBy, limit);

			if(cursor != null && cursor.getCount() > 0) {
				while(cursor.moveToNext()) {
					String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
					String task = cursor.getString(cursor.getColumnIndexOrThrow("task"));
					String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
					String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
					String urgency = cursor.getString(cursor.getColumnIndexOrThrow("urgency"));
					String status = cursor.getString(cursor.getColumnIndexOrThrow("status"));
					String ratio = cursor.getString(cursor.getColumnIndexOrThrow("ratio"));
					String category = cursor.getString(cursor.getColumnIndexOrThrow("category"));
					String plan_settop = cursor.getString(cursor.getColumnIndexOrThrow("plan_settop"));
					String last_update_time = cursor.getString(cursor.getColumnIndexOrThrow("last_update_time"));
					String create_time = cursor.getString(cursor.getColumnIndexOrThrow("create_time"));
					String expired_time = cursor.getString(cursor.getColumnIndexOrThrow("expired_time"));
					String release_time = cursor.getString(cursor.getColumnIndexOrThrow("release_time"));

					String content = ConvertTools.byte2String(cursor.getBlob(cursor.getColumnIndexOrThrow("content")));

					List<LearnRecordEntity.ResultContents> contentList = new Gson().fromJson("{content:" + content + "}", LearnRecordEntity.Results.class).getContent();

					// 跳过content为空的记录
					if(contentList == null || contentList.size() <= 0) {
						continue;
					}

					LearnRecordEntity.Results result = new LearnRecordEntity().new Results();
					// A stored id of "null", which optString writes for a JSON null, becomes 0.
					// The other numeric fields get no such handling and go straight to parseInt.
					result.setId("null".equals(id)?0:Integer.parseInt(id));
					result.setStatus(Integer.parseInt(status));
					result.setRatio(Integer.parseInt(ratio));
					result.setPlan_settop(Integer.parseInt(plan_settop));
					result.setLast_update_time(last_update_time);
					result.setTask(Integer.parseInt(task));
					result.setRelease_time(release_time);
					result.setExpired_time(expired_time);
					result.setCreate_time(create_time);
					result.setType(type);
					result.setCategory(category);
					result.setTitle(title);
					result.setUrgency(Integer.parseInt(urgency));
					result.setContent(contentList);

					results.add(result);
				}
			}

			if (cursor != null) {
				cursor.close();
			}

		} catch(Exception e) {
			Log.e(TAG, "query R table column exception:"+e.toString());
		}

		return results;
	}

	/**
	 * 同步(新增、更新)表N
	 * @param accountName
	 * @param jsonStr
	 */
	public void syncN(String accountName, String jsonStr) {
		if(TextUtils.isEmpty(accountName) || TextUtils.isEmpty(jsonStr)) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("account_name", accountName);
		values.put("json", jsonStr.getBytes());

		String where = "account_name=?";
		String[] whereArgs = new String[]{accountName};
		Cursor cursor = db.query("n_table", null, where, whereArgs, null, null, null);

		if(cursor != null) {
			if(cursor.getCount() > 0) {
				db.update("n_table", values, where, whereArgs);
			} else {
				db.insert("n_table", "", values);
			}
		}
	}

	/**
	 * 查询表N
	 * @param accountName
	 * @return
	 */
	public JSONObject queryN(String accountName) {
		JSONObject rslt = null;
		if(TextUtils.isEmpty(accountName)) {
            return rslt;
        }
		String where = "account_name=?";
		String[] whereArgs = new String[]{accountName};
		Cursor cursor = db.query("n_table", null, where, whereArgs, null, null, null);
		if(cursor != null && cursor.moveToFirst()) {
			String json = ConvertTools.byte2String(cursor.getBlob(cursor.getColumnIndexOrThrow("json")));
			try {
				rslt = new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(cursor != null) {
			cursor.close();
		}
		return rslt;
	}

	/**
	 * 同步表ND
	 * @param id
	 * @param accountName
	 * @param detailJson
	 */
	public void syncND(String id, String accountName, String detailJson) {
		if(TextUtils.isEmpty(id) || TextUtils.isEmpty(accountName) || TextUtils.isEmpty(detailJson)) {
			return;
		}

		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("account_name", accountName);
		values.put("json", detailJson.getBytes());

		String where = "id=? and account_name=?";
		String[] whereArgs = new String[]{id, accountName};
		Cursor cursor = db.query("nd_table", null, where, whereArgs, null, null, null);

		if(cursor != null) {
			if(cursor.getCount() > 0) {
				db.update("nd_table", values, where, whereArgs);
			} else {
				db.insert("nd_table", "", values);
			}
		}
	}

	/**
	 * 查询表ND
	 * @param id
	 * @param accountName
	 * @return
	 */
	public String queryND(String id, String accountName) {
		String rslt = null;
		if(TextUtils.isEmpty(id) || TextUtils.isEmpty(accountName)) {
			return rslt;
		}

		String where = "id=? and account_name=?";
		String[] whereArgs = new String[]{id, accountName};
		Cursor cursor = db.query("nd_table", null, where, whereArgs, null, null, null);

		if(cursor != null && cursor.moveToFirst()) {
			rslt = ConvertTools.byte2String(cursor.getBlob(cursor.getColumnIndexOrThrow("json")));
		}

		return rslt;
	}

	/**
	 * 同步表U
	 * @param id
	 * @param detailJson
	 */
	public void syncU(String id, String detailJson) {
		if(TextUtils.isEmpty(id) || TextUtils.isEmpty(detailJson)) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("json", detailJson.getBytes());

		String where = "id=?";
		String[] whereArgs = new String[]{id};
		Cursor cursor = db.query("u_table", null, where, whereArgs, null, null, null);

		if(cursor != null) {
			if(cursor.getCount() > 0) {
				db.update("u_table", values, where, whereArgs);
			} else {
				db.insert("u_table", "", values);
			}
		}
	}


	/**
	 * 查询表U
	 * @param id
	 * @return
	 */
	public JSONObject queryU(String id) {
		JSONObject rslt = null;
		if(TextUtils.isEmpty(id)) {
			return rslt;
		}
		String where = "id=?";
		String[] whereArgs = new String[]{id};
		Cursor cursor = db.query("u_table", null, where, whereArgs, null, null, null);

		if(cursor != null && cursor.moveToFirst()) {
			String json = ConvertTools.byte2String(cursor.getBlob(cursor.getColumnIndexOrThrow("json")));
			try {
				rslt = new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return rslt;
	}

	/**
	 * 查询表E
	 * @return
	 */
	public List<ExamCacheModel> queryE() {
		List<ExamCacheModel> list = new ArrayList<ExamCacheModel>();
		Cursor cursor = db.query("e_table", null, null, null, null, null, null);

		if(cursor != null && cursor.getCount() > 0) {
			while(cursor.moveToNext()) {
				ExamCacheModel model = new ExamCacheModel();
				long saveTime = cursor.getLong(cursor.getColumnIndexOrThrow("save_time"));
				String resultId = cursor.getString(cursor.getColumnIndexOrThrow("result_id"));
				String examType = cursor.getString(cursor.getColumnIndexOrThrow("exam_type"));
				String content = ConvertTools.byte2String(cursor.getBlob(cursor.getColumnIndexOrThrow("content")));

				JSONArray jsonArr = null;
				try {
					jsonArr = new JSONArray(content);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				model.setSaveTime(saveTime);
				model.setResultId(resultId);
				model.setExamType(examType);
				model.setContent(jsonArr);

				list.add(model);
			}
		}

		if (cursor != null) {
			cursor.close();
		}

		return list;
	}

	/**
	 * 同步(新增,更新)表E
	 * @param saveTime
	 * @param resultId
	 * @param examType
	 * @param jsonStr
	 */
	public synchronized void syncE(long saveTime, String resultId, String examType, String jsonStr) {
		try {
			String where = "result_id=? and exam_type=?";
			String[] whereArgs = new String[]{resultId, examType};
			Cursor cursor = db.query("e_table", null, where, whereArgs, null, null, null);

			if(cursor != null) {
				ContentValues values = new ContentValues();
				values.put("save_time", saveTime);
				values.put("result_id", resultId);
				values.put("exam_type", examType);
				values.put("content", jsonStr.getBytes());

				if(cursor.getCount() > 0) {
					db.update("e_table", values, where, whereArgs);
				} else {
					// Here the null-column hack is "content", whereas the other inserts in this
					// class pass "".
					db.insert("e_table", "content", values);
				}
				cursor.close();
			}
		} catch(Exception e) {

		}
	}

	/**
	 * 删除表E
	 * @param resultId
	 * @param examType
	 */
	public synchronized void deleteE(String resultId, String examType) {
		String where = "result_id=? and exam_type=?";
		String[] whereArgs = new String[]{resultId, examType};
		db.delete("e_table", where, whereArgs);
	}

	/**
	 * 添加到收藏表
	 * */
	public synchronized void addToFavorite(String task, String json) {

		if(GeneralTools.isEmpty(task) || GeneralTools.isEmpty(json)) {
			return;
		}

		// The user key is the "ue_id" preference followed directly by "account_name". For example,
		// "u1" and "acct" give "u1acct". The favorite methods below build the same key, so all of
		// them only see the current user's rows.
		String ue_id = Preferences.getString("ue_id","") + Preferences.getString("account_name","");

		ContentValues values = new ContentValues();
		values.put("ue_id", ue_id);
		values.put("task", task);
		values.put("json", json.getBytes());

		db.insertOrThrow("history_favorite_table", "", values);
	}

	/**
	 * 从收藏表中删除
	 * */
	public synchronized void removeFavorite(String task) {

		if(GeneralTools.isEmpty(task)) {
			return;
		}

		String where = "task=? and ue_id=?";
		String ue_id = Preferences.getString("ue_id","") + Preferences.getString("account_name","");
		String[] whereArgs = new String[]{task, ue_id};

		db.delete("history_favorite_table", where, whereArgs);

	}

	/**
	 * 获取收藏表中的所有task
	 * */
	public List<String> getAllTaskFromFavorite() {

		List<String> rslt = new ArrayList<String>();

		String where = "ue_id=?";
		String arg = Preferences.getString("ue_id","") + Preferences.getString("account_name","");
		String[] whereArgs = new String[]{arg};

		Cursor cursor = db.query("history_favorite_table", null, where, whereArgs, null, null, null);

		if(cursor != null && cursor.getCount() > 0) {
			while(cursor.moveToNext()) {

				String task = cursor.getString(cursor.getColumnIndexOrThrow("task"));

				rslt.add(task);

			}
		}

		if(cursor != null) {
			cursor.close();
		}

		return rslt;
	}

	/**
	 * 获取数据库中的所有jsonobj
	 * */
	public List<JSONObject> getAllJsonObjFromFavorite() {

		List<JSONObject> rslt = new ArrayList<JSONObject>();

		String where = "ue_id=?";
		String arg = Preferences.getString("ue_id","") + Preferences.getString("account_name","");
		String[] whereArgs = new String[]{arg};
		String orderBy = "_id DESC";

		Cursor cursor = db.query("history_favorite_table", null, where, whereArgs, null, null, orderBy);

		if(cursor != null && cursor.getCount() > 0) {
			while(cursor.moveToNext()) {

				String json = ConvertTools.byte2String(cursor.getBlob(cursor.getColumnIndexOrThrow("json")));

				try {
					rslt.add(new JSONObject(json));
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}

		if(cursor != null) {
			cursor.close();
		}

		return rslt;
	}

	/**
	 * 从数据库中拿出来这个taskID对应的jsonobj
	 * @param task
	 * @return
	 */
	public JSONObject getJsonObjFromTask(String task) {

		JSONObject rslt = null;

		if(!GeneralTools.isEmpty(task)) {

			String where = "task=? and ue_id=?";
			String arg = Preferences.getString("ue_id","") + Preferences.getString("account_name","");
			String[] whereArgs = new String[]{task, arg};

			Cursor cursor = db.query("history_favorite_table", null, where, whereArgs, null, null, null);

			if(cursor != null && cursor.moveToFirst()) {
				String json = ConvertTools.byte2String(cursor.getBlob(cursor.getColumnIndexOrThrow("json")));

				try {
					rslt = new JSONObject(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		}

		return rslt;
	}

	/**
	 * 清除表T内容
	 */
	public synchronized void clearT_table () {
		try {
			db.delete("t_table", null, null);
		} catch(Exception e) {
			Log.e(TAG, "clear T table exception:"+e.toString());
		}
	}

	/**
	 * 清除表D的内容
	 */
	public synchronized void clearD_table() {
		try {
			db.delete("d_table", null, null);
		} catch (Exception e) {
			Log.e(TAG, "clear D table exception:"+e.toString());
		}
	}

	/**
	 * 清除表R的内容
	 */
	public synchronized void clearR_table() {
		try {
			db.delete("r_table", null, null);
		} catch (Exception e) {
			Log.e(TAG, "clear R table exception:"+e.toString());
		}
	}

	/**
	 * 清除表N的内容
	 */
	public synchronized void clearN_table() {
		try {
			db.delete("n_table", null, null);
		} catch (Exception e) {
			Log.e(TAG, "clear N table exception:"+e.toString());
		}
	}

    /**
     * 清除表ND内容
     */
    public synchronized void clearND_table() {
        // Deletes every nd_table row for all accounts.
        try {
            db.delete("nd_table", null, null);
        } catch (Exception e) {
            Log.e(TAG, "clear R table exception:"+e.toString());
        }
    }
}
