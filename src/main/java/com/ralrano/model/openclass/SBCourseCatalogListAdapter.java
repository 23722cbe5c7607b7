/*
 * Binds course chapter JSON rows into list items that show a numbered title, a study-ratio icon
 * and, for media chapters, a download control whose state comes from a private SharedPreferences
 * file keyed by chapter id plus url. Tapping a row routes on media_type: 1 opens a PDF from a
 * cached or fetched manlist and falls back to a .gkp image view, 100 fetches a plan-task conf, and
 * any other type plays video locally when downloaded or else from the network. Download start,
 * progress, completion and cancellation all write that same key and then call
 * notifyDataSetChanged, so getView redraws by re-reading the stored percent. Course id,
 * highlighted order and thumbnail come only from the three-argument notifyDataSetChanged; before
 * it is called they stay 0, -1 and null and are passed as such into launch intents.
 */
package com.ralrano.model.openclass;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.download.DownloadManager;
import com.ralrano.download.DownloadService;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.model.media.MPSPDFImgPager;
import com.ralrano.model.media.PDFManlist;
import com.ralrano.model.media.PDFOpenHelper;
import com.ralrano.model.media.PDFParams;
import com.ralrano.model.mobiletask.MPSMobileTaskPreviewPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.google.gson.Gson;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import galnotec.core.pdf.PDFGkp;

import ralrano.core.R;
import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.PinProgressView;
import ralrano.core.utils.EncryptUtil;

import java.io.File;
import java.util.List;

import org.ebookdroid.ui.viewer.PDFConfig;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Item views are built from a layout and recycled through ViewHolder; every click handler is
 * re-created on each bind so it captures that row's own chapter values.
 */
public class SBCourseCatalogListAdapter extends ArrayAdapter<JSONObject>{
	public static final String TAG = SBCourseCatalogListAdapter.class.getSimpleName();
	/**
	 * -1 leaves every row grey until a real order is set, because a row missing "order" reads as 0
	 * through optInt, not -1.
	 */
	private int mLastOrder = -1;
	/**
	 * Static, so all instances share one manager; each constructor reassigns it from
	 * DownloadService.
	 */
	private static DownloadManager mDownloadManager;
	/**
	 * Relative to the external storage root; files are named only by the last url segment, so
	 * chapters whose urls end in the same name map to the same path.
	 */
	private static final String MEDIA_SAVE_PATH = "Android/data/" + AppConfig.getPackage() + "/files/media/";
	private MPSWaitDialog mDialog;
	private Context mContext;
	private int mCourseId;
	private String mCourseThumb;
	/**
	 * Values per key: absent means not started, 0..99 means downloading, 100 means complete;
	 * removing the key resets the row to its download button.
	 */
	private SharedPreferences mProgressPref;
	private VolleyRequestHelper mRequestHelper;
	
	public SBCourseCatalogListAdapter(Context context, List<JSONObject> objects) {
		super(context, 0, objects);
		mContext = context;
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// One wait dialog is shared by the PDF and plan-task requests; cancelling it cancels the
		// helper's pending request.
		mDialog = new MPSWaitDialog(context , R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {

					@Override
					public void onCancel() {
						mRequestHelper.cancelRequest();
					}
				});
		mDownloadManager = DownloadService.getDownloadManager(context);
		mProgressPref = mContext.getSharedPreferences("media_progress.pref", Context.MODE_PRIVATE);
	}
	
	/**
	 * Stores the course context before redrawing, so row colours and later launch intents use the
	 * new values.
	 */
	public void notifyDataSetChanged(int courseId , int lastOrder , String courseThumb) {
		this.mCourseId = courseId;
		this.mLastOrder = lastOrder;
		this.mCourseThumb = courseThumb;
		this.notifyDataSetChanged();
	}
	
	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		ViewHolder viewHolder = null;
		final JSONObject jsonObj = getItem(position);
		// A fresh view is inflated and its children looked up once; recycled views reuse the
		// holder stored in their tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(mContext, com.galnotec.phone.lenovo.los.R.layout.v4_sb_course_catalog_list_item, null);
			viewHolder.chapterLayout = (RelativeLayout)convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_chapter_layout);//按钮
			viewHolder.chapterRatio = (ImageView)convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_chapter_ratio);//学习进度
			viewHolder.chapterDownloadBtn = (ImageView)convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_chapter_download_btn);//下载按钮
			viewHolder.chapterRecycleBtn = (ImageView)convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_chapter_recycle_btn);//回收按钮
			viewHolder.chapterDownloadProgress = (PinProgressView)convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_chapter_download_progress);//下载进度
			viewHolder.chapterTitle = (TextView)convertView.findViewById(com.galnotec.phone.lenovo.los.R.id.child_chapter_title);//章节标题
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		try {
			if (jsonObj != null) {
				final String chapterId = jsonObj.optString("id");
				final int chapterOrder = jsonObj.optInt("order");
				String chapterTitle = jsonObj.optString("title");
				final String chapterUrl = jsonObj.optString("url");
				final int chapterType = jsonObj.optInt("media_type");
				final int chapterRatio = jsonObj.optInt("ratio");
				// Key for both the progress preference and the download entry, e.g. id "7" and url
				// "v/a.mp4" give "7v/a.mp4".
				final String fileKeyName = chapterId+chapterUrl;
				final String mVideoHistoryPointId = chapterId;

				// Orders are 0-based in the data and shown 1-based: order 0 becomes "1. " plus the
				// title.
				viewHolder.chapterTitle.setText((chapterOrder + 1) + ". " + chapterTitle);
				// The row whose order equals mLastOrder is drawn red, all others grey.
				if (mLastOrder == jsonObj.optInt("order")) {
					viewHolder.chapterTitle.setTextColor(Color.parseColor("#e70834"));
				} else {
					viewHolder.chapterTitle.setTextColor(Color.parseColor("#808080"));
				}
				
				// Ratio is bucketed into six icons, e.g. 55 fails "< 40" and passes "< 60", giving
				// the 40_60 icon; 0 or below is empty and 100 or above is full.
				if (chapterRatio <= 0) {
					viewHolder.chapterRatio.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_sb_ratio_0);
				} else if (chapterRatio < 40) {
					viewHolder.chapterRatio.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_sb_ratio_0_40);
				} else if (chapterRatio < 60) {
					viewHolder.chapterRatio.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_sb_ratio_40_60);
				} else if (chapterRatio < 80) {
					viewHolder.chapterRatio.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_sb_ratio_60_80);
				} else if (chapterRatio < 100) {
					viewHolder.chapterRatio.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_sb_ratio_80_99);
				} else {
					viewHolder.chapterRatio.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.ic_v4_sb_ratio_100);
				}
				

				// Types 1 and 100 are opened online only, so all three download controls are
				// hidden for them.
				if (chapterType != 1 && chapterType != 100) {
					// The -1 default stands for no stored entry, i.e. not started.
					int percent = mProgressPref.getInt(fileKeyName, -1);
					if (percent == -1) {// not start
						viewHolder.chapterDownloadBtn.setVisibility(View.VISIBLE);
						viewHolder.chapterRecycleBtn.setVisibility(View.GONE);
						viewHolder.chapterDownloadProgress.setVisibility(View.GONE);
					} else if (percent == 100) {// complete
						viewHolder.chapterRecycleBtn.setVisibility(View.VISIBLE);
						viewHolder.chapterDownloadBtn.setVisibility(View.GONE);
						viewHolder.chapterDownloadProgress.setVisibility(View.GONE);
					} else {// downloading
						viewHolder.chapterDownloadProgress.setVisibility(View.VISIBLE);
						viewHolder.chapterDownloadBtn.setVisibility(View.GONE);
						viewHolder.chapterRecycleBtn.setVisibility(View.GONE);
					}
					// The percent is pushed even when the progress view is hidden, so -1 or 100
					// reach it too.
					viewHolder.chapterDownloadProgress.setProgress(percent);
				} else {
					viewHolder.chapterDownloadBtn.setVisibility(View.GONE);
					viewHolder.chapterRecycleBtn.setVisibility(View.GONE);
					viewHolder.chapterDownloadProgress.setVisibility(View.GONE);
				}


				viewHolder.chapterDownloadBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Downloading needs either Wi-Fi or the stored "can_download" setting;
						// otherwise a toast is shown and nothing is written.
						boolean canDownload = Preferences.getBoolean("can_download", false);
						if (!GeneralTools.isWifiNetwork(mContext) && !canDownload) {
							GeneralTools.showToast(mContext, mContext.getString(R.string.net_down_setting_error));
							return;
						}

						// Writing 0 first makes the redraw show the progress view at once, before
						// any loading tick arrives.
						mProgressPref.edit().putInt(fileKeyName, 0).commit();
						notifyDataSetChanged();
						String fileName = getDownloadFileName(chapterUrl);
						startDownload(chapterUrl, fileKeyName, fileName);
					}
				});
				// Deleting a finished download goes through the same path as cancelling one:
				// confirm, then cancelDownload clears the entry, file and key.
				viewHolder.chapterRecycleBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
						builder.setTitle(R.string.dialog_general_title);
						builder.setMessage(R.string.is_delete_downfile);
						builder.setOnPositiveClickListener(R.string.dialog_btn_yes, new MPSAlertInterface.PositiveClickListener() {
							@Override
							public void onPositiveClick(Dialog dialog) {
								dialog.dismiss();
								String fileName = getDownloadFileName(chapterUrl);
								cancelDownload(chapterUrl, fileKeyName, fileName);
							}
						});
						builder.setOnNegativeClickListener(R.string.dialog_btn_no, null);
						builder.create().show();
					}
				});
				// Tapping the progress view offers to cancel; on yes the partial file and key are
				// removed and the row returns to its download button.
				viewHolder.chapterDownloadProgress.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(mContext);
						builder.setTitle(R.string.dialog_general_title);
						builder.setMessage(R.string.is_cancel_downfile);
						builder.setOnPositiveClickListener(R.string.dialog_btn_yes, new MPSAlertInterface.PositiveClickListener() {
							@Override
							public void onPositiveClick(Dialog dialog) {
								dialog.dismiss();
								String fileName = getDownloadFileName(chapterUrl);
								cancelDownload(chapterUrl, fileKeyName, fileName);
							}
						});
						builder.setOnNegativeClickListener(R.string.dialog_btn_no, null);
						builder.create().show();
					}
				});

				// Routes by media_type to the PDF, plan-task or video opener, passing this row's
				// id, order, url and ratio.
				viewHolder.chapterLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (1 == chapterType) {
							SBCourseCatalogListAdapter.this.openPDFDocument(chapterId, chapterOrder, chapterUrl, chapterRatio);
						} else if (100 == chapterType) {
							SBCourseCatalogListAdapter.this.openPlanTask(chapterId, chapterOrder, chapterUrl, chapterRatio);
						} else {
							// Here an absent key reads as 0, so local play needs both a stored 100
							// and the file actually present on disk.
							int currentProgress = mProgressPref.getInt(fileKeyName, 0);
							String fileName = getDownloadFileName(chapterUrl);
							// isMeidaExisted re-trims after the last "/"; a name without one has
							// lastIndexOf -1, so substring(0) returns it unchanged.
							if (currentProgress == 100 && isMeidaExisted(fileName)) {
								File file = new File(Environment.getExternalStorageDirectory(), MEDIA_SAVE_PATH+fileName);
								String path = file.getAbsolutePath();
								SBCourseCatalogListAdapter.this.openVideo(mVideoHistoryPointId, chapterOrder, path, mCourseThumb, "local", chapterRatio);
							} else {
								SBCourseCatalogListAdapter.this.openVideo(mVideoHistoryPointId, chapterOrder, chapterUrl, mCourseThumb, "network", chapterRatio);
							}
						}
					}
				});

			}
		} catch (Exception ex) {
			// Any exception while binding is only printed, and the view is returned as far as it
			// was bound.
			ex.printStackTrace();
		}
		return convertView;
	}

	/**
	 * starting downloading
	 * @param url
	 * @param fileKeyName
	 * @param fileName
	 */
	private void startDownload(final String url, final String fileKeyName, final String fileName) {
		// Same path that isMeidaExisted and cancelDownload compute from the file name.
		final File target = new File(Environment.getExternalStorageDirectory(), MEDIA_SAVE_PATH + fileName);
		try {
			// Registered under fileKeyName and url, the pair cancelDownload later uses to find the
			// entry's index.
			mDownloadManager.addNewDownload(url, fileKeyName,
					target.getAbsolutePath(),
					true, // 如果目标文件存在，接着未完成的部分继续下载。服务器不支持RANGE时将从新下载。
					false, // 如果从请求返回信息中获取到文件名，下载完成后自动重命名。
					new RequestCallBack<File>() {

						@Override
						public void onSuccess(
								ResponseInfo<File> responseInfo) {
							// The file is encrypted in place and marked not decrypted before 100
							// is stored, so the row shows complete only after encryption has run.
							EncryptUtil.encryptVideo(target.getAbsolutePath());	//加密该资源
							GeneralTools.setDecryptedStatus(mContext, target.getAbsolutePath(), false);
							mProgressPref.edit().putInt(fileKeyName, 100).commit();
							notifyDataSetChanged();
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// A failed download is cleaned up like a user cancel, removing the
							// entry, the partial file and the key.
							cancelDownload(url, fileKeyName, fileName);
						}


						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {
							super.onLoading(total, current, isUploading);
							// Percent of bytes received, e.g. 3,000 of 12,000 gives 25. The
							// multiply comes before the divide so the long math keeps precision. A
							// total of 0 or less means the size is unknown, so that tick is skipped,
							// and a total above current
							// cannot give more than 100, but the cap still keeps the stored value
							// within the 0..100 range the row display expects.
							if (total <= 0) {
								return;
							}
							int progress = (int)(100 * current / total);
							if (progress > 100) {
								progress = 100;
							}
							mProgressPref.edit().putInt(fileKeyName, progress).commit();
							notifyDataSetChanged();
						}

					}
					);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * remove downloading
	 * @param url
	 * @param fileKeyName
	 * @param fileName
	 */
	private void cancelDownload(String url, String fileKeyName, String fileName) {
		try {
			// Order of steps: drop the manager entry, delete the file, remove the key, then redraw
			// so getView reads -1.
			int index = mDownloadManager.getDownloadInfoIndex(fileKeyName, url);
			mDownloadManager.removeDownload(index);
			File file = new File(Environment.getExternalStorageDirectory(), MEDIA_SAVE_PATH + fileName);
			file.delete();
			mProgressPref.edit().remove(fileKeyName).commit();
			notifyDataSetChanged();
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Check if the media file exists in the download directory.
	 * @param mediaUrl
	 * @return true means the file exists ; Otherwise, it does not.
	 */
	public boolean isMeidaExisted(String mediaUrl) {
		// Takes either a url or a bare file name, since it trims after the last "/" itself.
		String fileName = mediaUrl.substring(mediaUrl.lastIndexOf("/")+1);
		File file = new File(Environment.getExternalStorageDirectory(), MEDIA_SAVE_PATH+fileName);
		return file.exists();
	}
	
	/**
	 * get downloading file name
	 * @param mediaUrl
	 * @return the part of the url after the last "/"
	 */
	private String getDownloadFileName(String mediaUrl) {
		String fileName = null;
		try {
			// E.g. "a/b/c.mp4" gives "c.mp4"; a null url throws inside the try and the method
			// returns null.
			fileName = mediaUrl.substring(mediaUrl.lastIndexOf("/")+1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileName;
	}
	
	/**
	 * Caches one item view's children so recycled rows skip repeated findViewById calls.
	 */
	final class ViewHolder {
		RelativeLayout chapterLayout;
		ImageView chapterRatio;
		ImageView chapterDownloadBtn;
		ImageView chapterRecycleBtn;
		PinProgressView chapterDownloadProgress;
		TextView chapterTitle;
	}

	/**
	 * 打开PDF文档
	 * 
	 * @param pdfId
	 * @param order
	 * @param baseUrl
	 * @param currentRatio
	 */
	private void openPDFDocument(final String pdfId, final int order, final String baseUrl, final int currentRatio) {

		// Both the base url and the id are required; pdfId is later parsed as an int section id,
		// so it must be numeric.
		if (GeneralTools.isAnyEmpty(baseUrl, pdfId)) {
			PDFOpenHelper.showDialog(mContext, R.string.pdf_params_null);
			return;
		}
		
		// A manlist cached per pdfId lets the document open at once without a request; only an
		// empty cache leads to the network branch.
		String savedManlist = PDFOpenHelper.getManlistContent(mContext, pdfId);
		if (GeneralTools.isEmpty(savedManlist)) {
			// no network
			if (!GeneralTools.isNetworkConnected()) {
				// Without a cached manlist and without a network connection nothing can be opened,
				// so an alert is shown instead.
				PDFOpenHelper.showDialog(mContext, R.string.common_network_disable);
				return;
			}

			// 显示等待提示
			mDialog.show();
			
			// 请求Manlist
			Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
				
				@Override
				public void onResponse(JSONObject response) {
					// The wait dialog is closed before either outcome, including the fallback to
					// the image view.
					mDialog.dismiss();
					
					if (response != null) {
						// 缓存Manlist内容
						PDFOpenHelper.saveManlistContent(mContext, pdfId, response.toString());
						// 打开PDF预览
						PDFManlist manlist = GeneralTools.convertJsonToObject(response.toString(), PDFManlist.class);
						PDFParams params = new PDFParams(baseUrl, manlist, null, false, pdfId, true, false);
						params.setCurrentRatio(currentRatio);
						params.setCourseId(mCourseId);
						params.setSectionId(Integer.parseInt(pdfId));
						params.setSectionOrder(order);
						params.setLaunchFromSBCourseDetail(true);
						PDFOpenHelper.openDocument(mContext, params, false, null, PDFConfig.Direct.None);
					} else {
						// PDF转出图片
						openIMGDocument(pdfId, order, baseUrl, currentRatio);
					}
				}
			};
			// 失败回调
			Response.ErrorListener error = new Response.ErrorListener() {
				
				@Override
				public void onErrorResponse(VolleyError error) {
					mDialog.dismiss();
					
					if (error != null && error.networkResponse != null) {
						int statusCode = error.networkResponse.statusCode;
						// 401 and 403 show the expired-login alert and stop; every other failure
						// falls back to the image view.
						if (statusCode == 401 || statusCode == 403) {
							LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
							return;
						}
					}
					
					// PDF转出图片
					openIMGDocument(pdfId, order, baseUrl, currentRatio);
				}
			};
			// Fetches baseUrl plus ".manlist" with a 180000 ms (three-minute) timeout.
			mRequestHelper.getJSONObject4Get(baseUrl + ".manlist", 180000, false, success, error);
		} else {
			// 打开PDF预览
			PDFManlist manlist = GeneralTools.convertJsonToObject(savedManlist, PDFManlist.class);
			PDFParams params = new PDFParams(baseUrl, manlist, null, false, pdfId, true, false);
			params.setCurrentRatio(currentRatio);
			params.setCourseId(mCourseId);
			params.setSectionId(Integer.parseInt(pdfId));
			params.setSectionOrder(order);
			params.setLaunchFromSBCourseDetail(true);
			PDFOpenHelper.openDocument(mContext, params, false, null, PDFConfig.Direct.None);
		}
		
	}
	
	/**
	 * PDF转图片显示
	 * 
	 * @param pdfId
	 * @param order
	 * @param baseUrl
	 * @param currentRatio
	 */
	private void openIMGDocument(final String pdfId, final int order, final String baseUrl, final int currentRatio) {

		// Only the base url is checked here; pdfId is still parsed as an int when an intent is
		// built.
		if (GeneralTools.isEmpty(baseUrl)) {
			Toast.makeText(mContext, R.string.invalid_url, Toast.LENGTH_SHORT).show();
			return;
		}

		// PDF转图片Gkp请求回调
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			
			@Override
			public void onResponse(JSONObject response) {
				mDialog.dismiss();
				// Gkp JSON is cached in the default SharedPreferences under pdfId, separately from
				// the manlist cache.
				SharedPreferences pdfPref = PreferenceManager.getDefaultSharedPreferences(mContext);
				// 跳转PDF转图片显示页面
				if (response != null) {
					// Saved so a later null response can still open this document from the cached
					// copy.
					pdfPref.edit().putString(pdfId, response.toString()).commit();
					// 服务器取出的配置参数
					Gson gson = new Gson();
					PDFGkp pdfGkp = gson.fromJson(response.toString(), PDFGkp.class);
					Intent intent = new Intent(mContext, MPSPDFImgPager.class);
					intent.putExtra("pdf_id", pdfId);
					intent.putExtra("pdf_gkp", pdfGkp);
					intent.putExtra("pdf_update_ratio_flag", true);
					intent.putExtra("pdf_current_ratio", currentRatio);
					intent.putExtra("pdf_water_mark", Preferences.getString("account_name", ""));
					intent.putExtra("courseId", mCourseId);
					intent.putExtra("sectionId", Integer.parseInt(pdfId));
					intent.putExtra("sectionOrder", order);
					intent.putExtra("just_startbucks_course_detail", true);
					mContext.startActivity(intent);
				} else {//如果该文件已经下载但gkp宕机了(加载该缓存)
					// An empty string default means no cached gkp, which ends in the invalid-url
					// toast.
					String cache = pdfPref.getString(pdfId, "");
					if (!TextUtils.isEmpty(cache)) {
						PDFGkp pdfGkp = new Gson().fromJson(cache, PDFGkp.class);
						Intent intent = new Intent(mContext, MPSPDFImgPager.class);
						intent.putExtra("pdf_id", pdfId);
						intent.putExtra("pdf_gkp", pdfGkp);
						intent.putExtra("pdf_update_ratio_flag", true);
						intent.putExtra("pdf_current_ratio", currentRatio);
						intent.putExtra("pdf_water_mark", Preferences.getString("account_name", ""));
						intent.putExtra("courseId", mCourseId);
						intent.putExtra("sectionId", Integer.parseInt(pdfId));
						intent.putExtra("sectionOrder", order);
						intent.putExtra("just_startbucks_course_detail", true);
						mContext.startActivity(intent);
					} else {
						GeneralTools.showToast(mContext, R.string.invalid_url);
					}
				}
			}
		};

		// 失败回调
		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					// Error mapping: 401 or 403 shows the login alert, 404 shows the
					// missing-params dialog, and any other failure the invalid-url dialog.
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
						return;
					} else if (statusCode == 404) {
						PDFOpenHelper.showDialog(mContext, R.string.pdf_params_null);
						return;
					}
				}
				// 资源不存在
				PDFOpenHelper.showDialog(mContext, R.string.invalid_url);
			}
		};
		
		// Fetches baseUrl plus ".gkp" with the same 180000 ms timeout; mDialog.dismiss in the
		// callbacks is harmless when the dialog was already closed by the caller.
		mRequestHelper.getJSONObject4Get(baseUrl + ".gkp", 180000, false, success, error);
	}
	
	/**
	 * 打开计划任务
	 * 
	 * @param userTaskId
	 * @param order
	 * @param confUrl
	 * @param currentRatio
	 */
	private void openPlanTask(final String userTaskId, final int order, final String confUrl, final int currentRatio) {
		
		// The conf is requested as a plain string with a 5000 ms timeout and passed whole to the
		// preview pager.
		mDialog.show();
		
		// 获取conf回调
		Response.Listener<String> success = new Response.Listener<String>() {
			
			@Override
			public void onResponse(String response) {
				mDialog.dismiss();
				
				if (response != null) {
					// Page count is the length of the "result" array; it stays 0 if the response
					// fails to parse.
					int totalCount = 0;
					try {
						JSONObject jsonObject = new JSONObject(response);
						JSONArray resultArray = jsonObject.optJSONArray("result");
						totalCount = resultArray.length();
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
					intent.putExtra("courseId", mCourseId);
					intent.putExtra("sectionId", Integer.parseInt(userTaskId));
					intent.putExtra("sectionOrder", order);
					intent.putExtra("just_startbucks_course_detail", true);
					mContext.startActivity(intent);
				} else {
					// 资源不存在
					GeneralTools.showToast(mContext, R.string.plantask_comment_conf_invalid);
				}
			}
		};
		
		// 失败回调
		Response.ErrorListener error = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mDialog.dismiss();
				
				// With an HTTP response only 401 and 403 act, showing the login alert; other
				// statuses show nothing, while a failure without any response shows the
				// invalid-conf toast.
				if (error != null && error.networkResponse != null) {
					int statusCode = error.networkResponse.statusCode;
					if (statusCode == 401 || statusCode == 403) {
						LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
					}
				} else {
					// 资源不存在
					GeneralTools.showToast(mContext, R.string.plantask_comment_conf_invalid);
				}
			}
		};
		
		// 发起StringRequest请求conf
		mRequestHelper.getStringObject4Get(confUrl, 5000, false, success, error);
	}
	
	/**
	 * 浏览视频
	 * @param userTaskId
	 * @param order
	 * @param videoUrl
	 * @param bigCover
	 * @param location network\local
	 * @param currentRatio
	 */
	private void openVideo(String userTaskId , int order , String videoUrl , String bigCover , String location , int currentRatio) {
		// Most values travel in a Bundle merged in with putExtras, so they arrive as ordinary
		// extras beside the flag set directly on the intent.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("video_url", videoUrl);
		// play_type is "local" with an absolute file path, or "network" with the original url.
		bundle.putString("play_type",location);
		// The id is sent with the literal prefix "123;", while sectionId below carries the bare id
		// parsed as an int.
		bundle.putString("user_task_id", "123;" + userTaskId);
		bundle.putInt("current_ratio", currentRatio);
		bundle.putString("big_cover", bigCover);
		bundle.putBoolean("update_ratio_able", true);
		bundle.putInt("courseId", mCourseId);
		bundle.putInt("sectionId", Integer.parseInt(userTaskId));
		bundle.putInt("sectionOrder", order);
		// video operate flag.
		intent.putExtra("just_startbucks_course_detail", true);
		intent.putExtras(bundle);
		intent.setClass(mContext, ActivityVideoPlayer.class);
		mContext.startActivity(intent);
	}
}
