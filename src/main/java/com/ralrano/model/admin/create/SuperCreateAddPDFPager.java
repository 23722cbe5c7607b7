/*
 * Lets the user pick a PDF from external storage, uploads it and hands the resulting "refUrl" back
 * to the calling activity. On start it checks that the SD card is available: if it is not, an
 * alert finishes the activity; if it is, GetGroupDataThread walks external storage on a background
 * thread and fills mPdfs. The adapter's selection callback then enables the preview and confirm
 * buttons and records mPdfSelectPos. Confirm first fetches an upload token over Volley, then
 * passes the file and a hashed key to QiNiuUploadHelper. Leaving without uploading sets RESULT_OK
 * with an empty "refUrl".
 */
package com.ralrano.model.admin.create;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.SuperCreatePDFAdapter;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.media.MPSPDFPager;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKSDCardUtils;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.QiNiuUploadHelper;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSAlert1BDialog;
import ralrano.core.component.MPSAlertInterface;
import ralrano.core.component.MPSProgressDialog;
import ralrano.core.component.MPSWaitDialog;
import ralrano.core.utils.EncryptUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 超级用户建课-添加pdf
 */
public class SuperCreateAddPDFPager extends BaseActivity implements View.OnClickListener{

	private static final String TAG = SuperCreateAddPDFPager.class.getSimpleName();
	private TextView mTitleLeftBtn;
	private TextView mTitleRightBtn;
	/**
	 * Filled in place by getSdCardPDF on the background thread, returned by the task and shared
	 * with the adapter as its data.
	 */
	private List<PDFInfo> mPdfs = new ArrayList<PDFInfo>();
	private ListView mPdfList;
	private SuperCreatePDFAdapter mPDFAdapter;
	private MPSWaitDialog mDialog;
	private Button mConfirmBtn;
	/**
	 * -1 means nothing chosen; it is set only when the adapter reports a selection, and both
	 * preview and upload check it first.
	 */
	private int mPdfSelectPos = -1;
	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mUploadDialog;
	private MPSProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_super_create_add_pdf);
		initViews();
	}



	protected void initViews() {
		mDialog = new MPSWaitDialog(this, ralrano.core.R.string.plantask_album_loading, true, null);
		mProgressDialog = new MPSProgressDialog(this, false, null);
		// Cancelling this wait dialog cancels the pending Volley request, which is the token
		// request made by uploadPDF.
		mUploadDialog = new MPSWaitDialog(this, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {

			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		mTitleLeftBtn = (TextView) findViewById(R.id.titlebar_left_btn);
		mTitleRightBtn = (TextView) findViewById(R.id.titlebar_right_btn);
		mConfirmBtn = (Button) findViewById(R.id.add_pdf_confirm_btn);
		mPdfList = (ListView) findViewById(R.id.add_pdf_list);
		mTitleLeftBtn.setOnClickListener(this);
		mTitleRightBtn.setOnClickListener(this);
		mConfirmBtn.setOnClickListener(this);

		// With no SD card, scanning never starts and the alert's confirm button is the way out,
		// because it finishes the activity.
		if(!GKSDCardUtils.isSDCardAvailable()){//SD卡不存在
			MPSAlert1BDialog.Builder builder = new MPSAlert1BDialog.Builder(this);
			builder.setTitle(ralrano.core.R.string.dialog_general_title);
			builder.setMessage(ralrano.core.R.string.sdcard_unmount);
			builder.setOnPositiveClickListener(ralrano.core.R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {

				@Override
				public void onPositiveClick(Dialog dlg) {
					dlg.dismiss();
					finish();
				}

			});
			builder.create().show();
		}else{
			new GetGroupDataThread().execute();
		}

	}


	/**
	 * 扫描SD卡中的PDF文件，放在list中
	 */
	class GetGroupDataThread extends AsyncTask<Void, Void, List<PDFInfo>>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog.show();
		}

		@Override
		protected List<PDFInfo> doInBackground(Void... params) {
			// The recursive scan adds straight into mPdfs, so the list returned below is that same
			// object.
			getSdCardPDF(mPdfs, Environment.getExternalStorageDirectory());//递归查找PDF文件
			return mPdfs;
		}

		@Override
		protected void onPostExecute(List<PDFInfo> videos) {
			super.onPostExecute(videos);
			mDialog.dismiss();
			if(videos!=null){
				// Selecting a row enables both the preview and confirm buttons and stores its
				// position; deselecting disables them.
				mPDFAdapter = new SuperCreatePDFAdapter(SuperCreateAddPDFPager.this, mPdfs, new SuperCreatePDFAdapter.OnSelectedListener() {

					@Override
					public void onSelected(int position, boolean isSelected) {
						if(isSelected){
							mConfirmBtn.setEnabled(true);
							mTitleRightBtn.setEnabled(true);
							mPdfSelectPos = position;
						}else{
							mConfirmBtn.setEnabled(false);
							mTitleRightBtn.setEnabled(false);
						}
					}
				});
				mPdfList.setAdapter(mPDFAdapter);
			}
		}

	}

	/**
	 * 递归查找目录下的PDF文件
	 *
	 */
	private void getSdCardPDF(final List<PDFInfo> list, File path) {
		// listFiles is called only for the filter's side effects: each PDF is added to list and
		// each directory is searched depth-first, and the returned array is discarded.
		path.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				boolean pdfAdd = false;
				String name = pathname.getName();
				// The extension starts at the last dot, so "a.b.pdf" and "report.pdf" both yield
				// ".pdf" and are added; directories are always searched.
				int i = name.lastIndexOf('.');
				// Directories are excluded here even when their name contains a dot, so they still
				// reach the recursion branch below; files with no dot match neither branch and are
				// skipped.
				if (i != -1 && !pathname.isDirectory()) {
					name = name.substring(i);
					if (name.equalsIgnoreCase(".pdf")) {
						PDFInfo pdf = new PDFInfo();
						pdf.setPdfName(pathname.getName());
						pdf.setPdfPath(pathname.getAbsolutePath());
						// The byte length is turned into a display string at scan time, so the
						// adapter never touches the file.
						pdf.setPdfSize(GeneralTools.getFormatFileSize(pathname.length()));
						list.add(pdf);
						pdfAdd = true;
					}
				} else if (pathname.isDirectory()) {// 是文件夹
					getSdCardPDF(list, pathname);// 继续搜索子文件夹
				}
				// This value only decides what listFiles would return, and that array is ignored.
				return pdfAdd;
			}
		});

	}

	@Override
	public void onBackPressed() {
		// Back gives the same result as the title's left button: RESULT_OK with an empty "refUrl".
		Intent intent = new Intent();
		intent.putExtra("refUrl", "");
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
	}


	@Override
	public void onClick(View v) {
		if(GKUtils.isFastDoubleClick()){
			return;
		}
		if(v==mTitleLeftBtn){
			Intent intent = new Intent();
			intent.putExtra("refUrl", "");
			setResult(RESULT_OK, intent);
			finish();
			overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
		}else if(v==mTitleRightBtn){
			// Preview opens MPSPDFPager with an ACTION_VIEW intent carrying a file Uri for the
			// selected PDF.
			if(mPdfSelectPos != -1){
				PDFInfo pdfInfo = mPDFAdapter.getItem(mPdfSelectPos);
				File pdf = new File(pdfInfo.getPdfPath());
				Intent filication = new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf));
				filication.setClass(this, MPSPDFPager.class);
				startActivity(filication);
			}
		}else if(v==mConfirmBtn){
			if(mPdfSelectPos != -1){
				uploadPDF();
			}
		}
	}

	/**
	 * 上传文件
	 */
	private void uploadPDF(){
		// Uploading takes two stages: a GET for an upload token, then the file transfer in
		// QiNiuUploadHelper, which reports through the callbacks below.
		mUploadDialog.show();
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				mUploadDialog.dismiss();
				// The selection is read when the token arrives, not when confirm was pressed.
				PDFInfo pdfInfo = mPDFAdapter.getItem(mPdfSelectPos);
				String pdfPath = pdfInfo.getPdfPath();
				// The remote key is the MD5 of the current token, the path and the time, plus the
				// file's extension, so each upload gets its own key.
				String mdPath = EncryptUtil.getMD5String(AppConfig.getToken() + pdfPath + System.currentTimeMillis())+ pdfPath.substring(pdfPath.lastIndexOf("."));
				if(response != null){
					JSONObject detail = response.optJSONObject("detail");
					// The upload token is taken from the "token" field inside the response's
					// "detail" object.
					String token = detail.optString("token");
					QiNiuUploadHelper qiNiuHelper = QiNiuUploadHelper.getInstance();
					qiNiuHelper.upload(pdfPath, mdPath, token, new QiNiuUploadHelper.UploadCallback() {

						@Override
						public void onStart() {
							mProgressDialog.show();
							// With a maximum of 100, the percent from onProgress is used as the
							// progress value directly.
							mProgressDialog.setMax(100);
							mProgressDialog.setProgress(0);
							mProgressDialog.setProgressTip("0%");
						}

						@Override
						public void onProgress(int percent) {
							mProgressDialog.setProgress(percent);
							mProgressDialog.setProgressTip(percent+"%");
						}

						@Override
						public void onError() {
							// On error the progress dialog is dismissed and a toast is shown.
							mProgressDialog.dismiss();
							GeneralTools.showToast(SuperCreateAddPDFPager.this, ralrano.core.R.string.upload_pdf_failed);
						}

						@Override
						public void onCancelled() {

						}

						@Override
						public void onCompletion(String refUrl) {
							mProgressDialog.dismiss();
							GeneralTools.showToast(SuperCreateAddPDFPager.this, ralrano.core.R.string.upload_success);

							Intent intent= new Intent();
							intent.putExtra("refUrl", refUrl);
							setResult(RESULT_OK, intent);

							SuperCreateAddPDFPager.this.finish();
							overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s, R.anim.v4_anim_right_out_3s);
						}
					});
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mUploadDialog.dismiss();
				GeneralTools.showToast(SuperCreateAddPDFPager.this, ralrano.core.R.string.obtain_update_token_failed);
			}
		};
		// The timeout is 180000 ms, which is three minutes; any Volley failure shows the
		// token-failure toast and no upload starts.
		mRequestHelper.getJSONObject4Get(AppConfig.getHost()+"util/uptoken/", 180000, true, successListener, errorListener);
	}

	/**
	 * One scanned PDF: its file name for display, its absolute path for preview and upload, and
	 * its size already formatted as text.
	 */
	public class PDFInfo{
		private String pdfPath;
		private String pdfName;
		private String pdfSize;
		public String getPdfPath() {
			return pdfPath;
		}
		public void setPdfPath(String pdfPath) {
			this.pdfPath = pdfPath;
		}
		public String getPdfName() {
			return pdfName;
		}
		public void setPdfName(String pdfName) {
			this.pdfName = pdfName;
		}
		public String getPdfSize() {
			return pdfSize;
		}
		public void setPdfSize(String pdfSize) {
			this.pdfSize = pdfSize;
		}
	}

}
