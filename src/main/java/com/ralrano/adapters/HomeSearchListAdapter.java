/*
 * Shows mixed search results as list rows and opens the right viewer when a course chapter is
 * tapped. Each result is a JSONObject with a "type" field. getView reuses rows through ViewHolder
 * and fills each one by type. For a course it builds one row per chapter, with a progress icon, a
 * click handler and an expand/collapse footer. A chapter click goes by media_type to
 * openPDFDocument, openPlanTask or openVideo, and openPDFDocument falls back to openIMGDocument
 * when the manlist fetch returns nothing or fails. All requests go through the shared
 * VolleyRequestHelper, and every response callback dismisses the one shared wait dialog.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.model.media.MPSPDFImgPager;
import com.ralrano.model.media.PDFManlist;
import com.ralrano.model.media.PDFOpenHelper;
import com.ralrano.model.media.PDFParams;
import com.ralrano.model.mobiletask.MPSMobileTaskPreviewPager;
import com.ralrano.model.task.OutlineInfoListener;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.google.gson.Gson;

import galnotec.core.pdf.PDFGkp;

import ralrano.core.R;
import ralrano.core.component.MPSWaitDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ebookdroid.ui.viewer.PDFConfig;
import org.json.JSONArray;
import org.json.JSONObject;

public class HomeSearchListAdapter extends ArrayAdapter<JSONObject>{
	/**
	 * Relative to external storage; a cached video is looked for as this path plus the last
	 * segment of its URL.
	 */
	private static final String MEDIA_SAVE_PATH =
			"Android/data/" + AppConfig.getPackage() + "/files/media/"; 
	private VolleyRequestHelper mRequestHelper;
	
	/**
	 * One wait dialog for every request this adapter starts; cancelling it cancels the helper's
	 * pending request.
	 */
	private MPSWaitDialog mDialog;
	
	private Context mContext;
	
	public HomeSearchListAdapter(Context context, List<JSONObject> data, VolleyRequestHelper requestHelper) {
		super(context, 0, data);
		this.mContext = context;
		this.mRequestHelper = requestHelper;
		this.mDialog = new MPSWaitDialog(context, R.string.aq_wait_msg, 
				true, new MPSWaitDialog.OnDialogCancelListener(){
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final JSONObject jsonObj = getItem(position);
		ViewHolder viewHolder;
		// Only a new row inflates and looks up its views; a reused row gets its holder back from
		// the tag.
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = View.inflate(mContext, com.galnotec.phone.lenovo.los.R.layout.v4_home_search_list_item, null);
			viewHolder.typeIcon = (ImageView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.item_type_icon);
			viewHolder.title = (TextView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.item_title_text);
			
			viewHolder.courseLayout = (LinearLayout) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.item_course_layout);
			viewHolder.answerLayout = (LinearLayout) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.reply_layout);
			viewHolder.courseIcon = (ImageView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.img_course_icon);
			viewHolder.replayNum = (TextView) convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.reply_num);
			
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		if(jsonObj !=null){
			try{
				String type = jsonObj.optString("type");
				// Plane rows show the reply block with discuss_count as the number, and drop any
				// chapter rows left over from a reused course row.
				if("plane".equals(type)){
					viewHolder.courseLayout.setVisibility(View.GONE);
					viewHolder.courseIcon.setVisibility(View.GONE);
					viewHolder.answerLayout.setVisibility(View.VISIBLE);
					viewHolder.courseLayout.removeAllViews();
					viewHolder.typeIcon.setBackgroundResource(com.galnotec.phone.lenovo.los.R.drawable.v4_super_record_answer);
					viewHolder.title.setText(jsonObj.optString("title"));
					viewHolder.replayNum.setText(jsonObj.optString("discuss_count"));
					
				} else if("notice".equals(type)){
					// Notice and news rows show only the name and type icon, with the course,
					// chapter and reply blocks all hidden.
					viewHolder.courseIcon.setVisibility(View.GONE);
					viewHolder.courseLayout.setVisibility(View.GONE);
					viewHolder.courseLayout.removeAllViews();
					viewHolder.answerLayout.setVisibility(View.GONE);
					
					viewHolder.title.setText(jsonObj.optString("name"));
					viewHolder.typeIcon.setBackgroundResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_super_type_notice);
				} else if("news".equals(type)){
					viewHolder.courseIcon.setVisibility(View.GONE);
					viewHolder.courseLayout.setVisibility(View.GONE);
					viewHolder.courseLayout.removeAllViews();
					viewHolder.answerLayout.setVisibility(View.GONE);
					
					viewHolder.title.setText(jsonObj.optString("name"));
					viewHolder.typeIcon.setBackgroundResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_search_news_red);
				} else if("course".equals(type)){
					// A reused row may still hold chapter rows from an earlier course, and addView
					// below would add to them, so the layout is cleared first.
					viewHolder.courseLayout.removeAllViews();
					viewHolder.courseLayout.setVisibility(View.VISIBLE);
					viewHolder.courseIcon.setVisibility(View.VISIBLE);
					viewHolder.answerLayout.setVisibility(View.GONE);
					
					viewHolder.typeIcon.setBackgroundResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_super_type_course);
					viewHolder.title.setText(jsonObj.optString("name"));
					viewHolder.courseIcon.setOnClickListener(new OutlineInfoListener(mContext, mDialog, mRequestHelper, jsonObj.optString("image"), jsonObj.optString("id")));
					final String mCourseThumb = jsonObj.optString("image");
					JSONArray courseArray = jsonObj.optJSONArray("content");
					final List<View> itemViews = new ArrayList<View>();
					if(courseArray != null && courseArray.length() > 0){
						for (int i = 0; i < courseArray.length(); i++) {
							View itemView = View.inflate(mContext, com.galnotec.phone.lenovo.los.R.layout.v4_main_search_course_list_item, null);
							viewHolder.courseLayout.addView(itemView);
							itemViews.add(itemView);
							
							// Only indices 0 to 2 start visible; with 5 chapters, rows 3 and 4
							// stay hidden until the footer is tapped.
							if(i > 2){
								itemView.setVisibility(View.GONE);
							}
							
							final int chapterRatio = courseArray.optJSONObject(i).optInt("ratio");
							final int chapterType = courseArray.optJSONObject(i).optInt("media_type");
							final String chapterUrl = courseArray.optJSONObject(i).optString("url");
							final String mUserTaskId = courseArray.optJSONObject(i).optString("usertask_id");
							String mParentUserTaskId = jsonObj.optString("id");
							// Key for video resume history, joining the course id and the
							// chapter's usertask_id; for example 12 and 34 give "12;34".
							final String mVideoHistoryPointId = mParentUserTaskId + ";" +mUserTaskId;
							
							ImageView imageView = (ImageView) itemView.findViewById(com.galnotec.phone.lenovo.los.R.id.chapter_ratio);
							TextView tView = (TextView) itemView.findViewById(com.galnotec.phone.lenovo.los.R.id.chapter_title);
							tView.setText((i + 1) + "." + courseArray.optJSONObject(i).optString("title"));
							// Progress maps to one of six icons: 0 or less, under 40, under 60,
							// under 80, under 100, and 100 or more; for example, 45 picks the
							// 40-60 icon.
							if(chapterRatio <= 0){
								imageView.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_ratio_0);
							}else if(chapterRatio < 40){
								imageView.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_ratio_0_40);
							}else if(chapterRatio < 60){
								imageView.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_ratio_40_60);
							} else if(chapterRatio < 80){
								imageView.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_ratio_60_80);
							} else if(chapterRatio < 100){
								imageView.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_ratio_80_99);
							} else {
								imageView.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_ratio_100);
							}
							
							//章节列表点击事件：1为PDF文档，100为计划任务，其余按视频处理
							itemView.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View view) {
									// Ignores a second tap that comes too soon, so one viewer
									// opens per tap.
									if(!GKUtils.isFastDoubleClick()){
										if(1 == chapterType){
											openPDFDocument(mUserTaskId, chapterUrl,chapterRatio);
										}else if(100 == chapterType){
											openPlanTask(mUserTaskId, chapterUrl,chapterRatio);
										}else{
											// A video chapter plays the local copy when a file
											// named after the URL's last segment exists under
											// MEDIA_SAVE_PATH; otherwise it streams from the URL.
											String fileName = getDownloadFileName(chapterUrl);
											if (isMeidaExisted(fileName)) {
												// 本地播放
												File file = new File(Environment.getExternalStorageDirectory(), 
														MEDIA_SAVE_PATH + fileName);
												String path = file.getAbsolutePath();
												openVideo(mVideoHistoryPointId, path, mCourseThumb, "local",chapterRatio);
											} else {
												// 在线播放
												openVideo(mVideoHistoryPointId, chapterUrl, mCourseThumb, "network",chapterRatio);
											}
										}
									}
								}
							});
						}
						//课程章节列表展开收起事件
						if(courseArray.length() > 3){
							// The footer is added only when there are more than 3 chapters, which
							// makes itemViews.get(3) safe in its handler.
							final View bottomView = View.inflate(mContext, com.galnotec.phone.lenovo.los.R.layout.v4_search_course_list_bottom, null);
							viewHolder.courseLayout.addView(bottomView);
							
							final ViewHolder holder = viewHolder;
							bottomView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									if(!GKUtils.isFastDoubleClick()){
										// If row 3 is hidden the list is collapsed, so this tap
										// shows every row; otherwise it goes back to the first
										// three.
										if(View.GONE == itemViews.get(3).getVisibility()){
											for(int i = 0; i < itemViews.size(); i++){
												itemViews.get(i).setVisibility(View.VISIBLE);
											}
											((TextView)bottomView.findViewById(com.galnotec.phone.lenovo.los.R.id.tv_title)).setText(R.string.mps_content_collapse);
											((ImageView)bottomView.findViewById(com.galnotec.phone.lenovo.los.R.id.img_arrow)).setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_bottom_up);
											holder.courseLayout.postInvalidate();
										}else{
											for (int i = 0; i < itemViews.size(); i++) {
												if(i < 3){
													itemViews.get(i).setVisibility(View.VISIBLE);
												} else {
													itemViews.get(i).setVisibility(View.GONE);
												}
											}
											((TextView)bottomView.findViewById(com.galnotec.phone.lenovo.los.R.id.tv_title)).setText(R.string.mps_content_expand);
											((ImageView)bottomView.findViewById(com.galnotec.phone.lenovo.los.R.id.img_arrow)).setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_bottom_down);
											holder.courseLayout.postInvalidate();
										}
									}
								}
							});
						}
					}
				}
			}catch (Exception e) {
				// Any failure while binding is printed, and the row is returned partly filled
				// instead of breaking the list.
				e.printStackTrace();
			}
		}
		return convertView;
	}

	
	/**
	 * 判断视频在本地是否缓存了
	 */
	public boolean isMeidaExisted(String mediaUrl) {
		// Takes a URL or a bare name: it keeps the text after the last slash, or the whole string
		// when there is no slash.
		String name = mediaUrl.substring(mediaUrl.lastIndexOf("/") + 1);
		File file = new File(Environment.getExternalStorageDirectory(), MEDIA_SAVE_PATH
				+ name);
		return file.exists();
	}

	/**
	 * 获取文件名
	 */
	private String getDownloadFileName(String mediaUrl){
		String fileName = null;
		try {
			// lastIndexOf gives -1 when there is no slash, so +1 keeps the whole string; a null
			// URL is caught and null is returned.
			fileName = mediaUrl.substring(mediaUrl.lastIndexOf("/") + 1);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return fileName;
	}
	
	private void openPDFDocument(final String pdfId, final String baseUrl, final int currentRatio){
		// With no URL or no id nothing is fetched, and a dialog reports the missing parameters.
		if(GeneralTools.isAnyEmpty(baseUrl, pdfId)){
			PDFOpenHelper.showDialog(mContext, R.string.pdf_params_null);
		}else{
			// A saved manlist opens the document at once, with no network call.
			String savedManlist = PDFOpenHelper.getManlistContent(mContext, pdfId);
			if(GeneralTools.isEmpty(savedManlist)){
				// Without a saved manlist the document needs the network, so offline use stops
				// here with a dialog.
				if(!GeneralTools.isNetworkConnected()){
					PDFOpenHelper.showDialog(mContext, R.string.common_network_disable);
				}else{
					mDialog.show();
					Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							mDialog.dismiss();
							if(null != response){
								// The manlist is saved before opening, so later opens of this id
								// go through the saved branch below.
								PDFOpenHelper.saveManlistContent(mContext, pdfId, 
										response.toString());
								PDFManlist manlist = GeneralTools.convertJsonToObject(
										response.toString(), PDFManlist.class);
								PDFParams params = new PDFParams(baseUrl,
										manlist, null, false, pdfId, 
										true, false);
								params.setCurrentRatio(currentRatio);
								PDFOpenHelper.openDocument(mContext, params, false, 
										null, PDFConfig.Direct.None);
							}else{
								// A null response falls back to the image-based document for the
								// same id and URL.
								openIMGDocument(pdfId, baseUrl,currentRatio);
							}
						}
					};
					Response.ErrorListener error = new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							mDialog.dismiss();
							if(null != error && null != error.networkResponse){
								int statusCode = error.networkResponse.statusCode;
								// 401 or 403 shows the expired-login alert and skips the image
								// fallback; any other error goes to openIMGDocument.
								if(statusCode == 401 || statusCode == 403){
									LogicUtils.getInstance()
										.showAlertAfterTokenExpired(mContext);
									return;
								}
							}
							openIMGDocument(pdfId, baseUrl,currentRatio);
						}
					};
					// Fetches baseUrl + ".manlist" with a 3 * 60 * 1000 = 180000 ms timeout.
					mRequestHelper.getJSONObject4Get(
							baseUrl + ".manlist", 3 * 60 * 1000, 
							false, success, error);
				}
			}else{
				PDFManlist manlist = GeneralTools.convertJsonToObject(savedManlist, PDFManlist.class);
				PDFParams params = new PDFParams(baseUrl,
						manlist, null, false, pdfId, 
						true, false);
				params.setCurrentRatio(currentRatio);
				PDFOpenHelper.openDocument(mContext, params, false, 
						null, PDFConfig.Direct.None);
			}
		}
	}
	
	/**
	 * Opens a document as an image pager from its ".gkp" config, caching the config JSON in
	 * default SharedPreferences keyed by pdfId. An empty URL only shows a toast.
	 */
	private void openIMGDocument(final String pdfId, final String imgConfUrl, final int currentRatio){
		if(GeneralTools.isEmpty(imgConfUrl)){ 
			Toast.makeText(mContext, R.string.invalid_url, Toast.LENGTH_SHORT).show();
		}else{
			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					mDialog.dismiss();
					final SharedPreferences pdfPref = PreferenceManager
							.getDefaultSharedPreferences(mContext);
					if(null != response){
						// This saved copy is what the null-response branch below reads when a
						// later fetch returns nothing.
						pdfPref.edit().putString(pdfId, response.toString()).commit();
						PDFGkp pdfGkp = new Gson().fromJson(response.toString(), PDFGkp.class);
						Intent intent = new Intent(mContext, MPSPDFImgPager.class);
						intent.putExtra("pdf_id", pdfId);
						intent.putExtra("pdf_gkp", pdfGkp);
						intent.putExtra("pdf_update_ratio_flag", true);
						intent.putExtra("pdf_current_ratio", currentRatio);
						// Watermark text is the stored account name, or empty when none is stored.
						intent.putExtra("pdf_water_mark", Preferences.getString("account_name", ""));
						mContext.startActivity(intent);
					}else{
						// With no response, a config saved earlier under this id is used; with
						// none saved, the URL is reported invalid.
						String cache = pdfPref.getString(pdfId, "");
						if (!TextUtils.isEmpty(cache)) {
							PDFGkp pdfGkp = new Gson().fromJson(cache, PDFGkp.class);
							Intent intent = new Intent(mContext, MPSPDFImgPager.class);
							intent.putExtra("pdf_id", pdfId);
							intent.putExtra("pdf_gkp", pdfGkp);
							intent.putExtra("pdf_update_ratio_flag", true);
							intent.putExtra("pdf_current_ratio", currentRatio);
							intent.putExtra("pdf_water_mark", Preferences.getString("account_name", ""));
							mContext.startActivity(intent);
						} else {
							GeneralTools.showToast(mContext, R.string.invalid_url);
						}
					}
				}
			};
			
			Response.ErrorListener error = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					mDialog.dismiss();
					if(null != error && null != error.networkResponse){
						int statusCode = error.networkResponse.statusCode;
						if(statusCode == 401 || statusCode == 403){
							LogicUtils.getInstance()
								.showAlertAfterTokenExpired(mContext);
							return;
						}
						// 404 means the config is missing and shows the missing-parameter dialog;
						// all other failures show the invalid-URL dialog.
						if(statusCode == 404){
							PDFOpenHelper.showDialog(mContext, R.string.pdf_params_null);
							return;
						}
					}
					PDFOpenHelper.showDialog(mContext, R.string.invalid_url);
				}
			};
			// Same 180000 ms timeout, requesting imgConfUrl + ".gkp".
			mRequestHelper.getJSONObject4Get(imgConfUrl + ".gkp", 
					3 * 60 * 1000, false, success, error);
		}
	}            
     
	/**
	 * 打开计划任务预览
	 */
	private void openPlanTask(final String userTaskId, final String confUrl, final int currentRatio){
		// The raw response string is passed on as-is to the preview pager, which receives it
		// together with the page count.
		mDialog.show();
		Response.Listener<String> success = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				mDialog.dismiss();
				int totalCount = 0;
				if(null != response){
					try {
						// The page count is the length of the "result" array; if that array is
						// missing or the text is not JSON, the exception is caught and the count
						// stays 0.
						totalCount = new JSONObject(response).optJSONArray("result").length();
					} catch (Exception e) {
						e.printStackTrace();
					}
					Intent intent = new Intent(mContext, MPSMobileTaskPreviewPager.class);
					intent.putExtra("title_res_id", R.string.plantask_see_title);
					intent.putExtra("net_conf", response);
					intent.putExtra("update_ratio_able", true);
					intent.putExtra("usertask_id", userTaskId);
					intent.putExtra("current_ratio", currentRatio);
					intent.putExtra("total_page", totalCount);
					mContext.startActivity(intent);
				}else{
					GeneralTools.showToast(mContext, R.string.plantask_comment_conf_invalid);
				}
			}
		};
		
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				// 401 or 403 shows the expired-login alert; an error with no network response
				// shows the invalid-config toast.
				if(null != error && null != error.networkResponse){
					int statusCode = error.networkResponse.statusCode;
					if(statusCode == 401 || statusCode == 403){
						LogicUtils.getInstance()
							.showAlertAfterTokenExpired(mContext);
					}
				}else{
					GeneralTools.showToast(mContext, R.string.plantask_comment_conf_invalid);
				}
			}
		};
		mRequestHelper.getStringObject4Get(confUrl, 
				3 * 60 * 1000, false, success, error);
	}
	
	/**
	 * userTaskId here is the combined "course;chapter" key, and location is "local" or "network"
	 * to tell the player how to read videoUrl.
	 */
	private void openVideo(String userTaskId, String videoUrl, String bigCover, String location, int currentRatio){
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("video_url", videoUrl);
		bundle.putString("play_type", location);
		bundle.putString("user_task_id", userTaskId);
		bundle.putInt("current_ratio", currentRatio);
		bundle.putString("big_cover", bigCover);
		//是否能够更新进度
		bundle.putBoolean("update_ratio_able", true);
		intent.putExtras(bundle);
		intent.setClass(mContext, ActivityVideoPlayer.class);
		mContext.startActivity(intent);
	}
	
	/**
	 * Caches one row's child views so that reused rows skip findViewById.
	 */
	private class ViewHolder {
		// 信息类型图标
		ImageView typeIcon;
		// 标题
		TextView title;
		
		LinearLayout courseLayout;
		LinearLayout answerLayout;
		ImageView courseIcon;
		TextView replayNum;
	}
}
