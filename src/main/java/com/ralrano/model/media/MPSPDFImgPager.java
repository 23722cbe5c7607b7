/*
 * Shows a document as a swipeable pager of page images, caches downloaded pages on disk, remembers
 * the last page of the last document opened, and reports reading progress as a percentage.
 * onCreate reads the intent extras and finds the views, initData sets up the adapter and restores
 * the saved page, and initViewPagerListener tracks each page selection. The adapter either decodes
 * a cached page at once or starts a DownloadImageTask. Both paths prepare one shared temp file and
 * decode it through getScaleBitmap. The furthest page reached feeds the static submitRatio, which
 * onPause sends either to the server or through LogicUtils.
 */
package com.ralrano.model.media;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralrano.app.BaseActivity;
import com.ralrano.listeners.OnCourseDetailRefreshListener;
import com.ralrano.listeners.OnSingleTaskChangedListener;
import com.ralrano.listeners.OnSubmitCustomRatioCallback;
import com.ralrano.listeners.OnTaskRefreshListener;
import com.ralrano.model.home.MPSHomeSearchPager;
import com.ralrano.model.openclass.SBCourseCatalogFragment;
import com.ralrano.model.task.MPSTaskFragment;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.services.NetStateService;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;
import com.ralrano.views.SharedDialog;

import galnotec.core.pdf.PDFGkp;
import galnotec.core.pdf.PDFTools;
import galnotec.core.pdf.PDFViewPager;
import galnotec.core.pdf.viewer.PDFView;
import galnotec.core.pdf.viewer.PDFViewAttacher;

import ralrano.core.R;
import ralrano.core.share.ReportParams;
import ralrano.core.share.ShareModel;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MPSPDFImgPager extends BaseActivity {

	private final static String TAG = MPSPDFImgPager.class.getSimpleName();
	/**
	 * When true, onResume opens a log file and the page-loading steps append lines to writer; when
	 * false, writer stays null and every log write is skipped.
	 */
	private static boolean DEBUG = false;
	/**
	 * The preference file keeps one last-opened document id under HISTORY_PDF_FN, and one page per
	 * document under HISTORY_PDF_PAGE followed by that document's id.
	 */
	private static final String HISTORY_PDF_FN = "pdf_history_fn";
	private static final String HISTORY_PDF_PAGE = "pdf_history_page";
	private static final String HISTORY_PREF_NAME = "pdf_history.pref";
	private Animation animationIn;
	private Animation animationOut;
	private boolean isShow = true;
	private static ViewPager mViewPager;
	private RelativeLayout pageLayout;
	private TextView pageText;
	private TextView waterMark;
	public static final String PDF_ID = "pdf_id";
	public static final String PDF_ENTITY = "pdf_gkp";
	public static final String PDF_SHARE_ENTITY = "pdf_share_entity";
	public static final String PDF_SHARE_ABLE = "pdf_share_able";
	public static final String PDF_TASK_ID = "pdf_task_id";
	public static final String PDF_TASK_IS_FIRE = "pdf_task_is_fire";//是否是开课更新的task的标志
	public static final String PDF_UPDATE_RATIO_FLAG = "pdf_update_ratio_flag";
	public static final String PDF_CURRENT_RATIO = "pdf_current_ratio";
	public static final String PDF_WATER_MARK = "pdf_water_mark";
	public static final String PDF_NOTICE_ID = "pdf_notice_id";
	private VolleyRequestHelper mRequestHelper;
	private String taskId = null;
	private boolean mIsFireTask;		//是否是开课更新的个task,默认为false
	private String pdfId = null;
	private PDFGkp pdfGkp = null;
	private boolean updateRatioAble = false;
	private int currentRatio = 0;
	/**
	 * Highest reading percentage reached in this opening; it is static, so every instance shares
	 * it, and onCreate resets it to zero.
	 */
	private static int submitRatio;
	/**
	 * One-based number of the furthest page shown so far; it never decreases, so swiping back
	 * cannot lower the percentage.
	 */
	private int hasReadPage = 0;
	private boolean shareable = false;
	private ShareModel model = null;
	private SharedDialog shareDialog = null;
	/**
	 * Page count taken from the document's detail list; zero means no adapter was set.
	 */
	private int itemSize = 0;
	private ImageView shareBtn;
	private ReportParams reportParams;
	private String noticeId;
	
	private Toast mCurrentToast = null;
	private static String historyFn = null;
	private static int historyPage = 0;
	
	private BufferedWriter writer = null;
	private SharedPreferences historyPref = null;
	
	
	/**
	 * Sends submitRatio with a PUT to the user-task endpoint for pdfId, with a timeout of
	 * 1000*60*3 = 180000 ms. On success it refreshes the task list and the single-task listener,
	 * then drops any pending ratio kept for pdfId. On error it stores the ratio as pending for
	 * pdfId in NetStateService.
	 */
	private void submitRatio(){
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("ratio", String.valueOf(submitRatio));
		Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (response != null) {
				    //提交进度后刷新任务列表
				    OnTaskRefreshListener taskListener = (OnTaskRefreshListener) MPSHomeSearchPager.listeners.getListener();
                    if(taskListener != null){
                        taskListener.onTaskRefresh();
                    }
                    // The single-task listener is told only when a task id came in the intent;
                    // open-class tasks get the ratio and pdfId, while others get the task id.
                    if(!GeneralTools.isEmpty(taskId)){
                        OnSingleTaskChangedListener listener = (OnSingleTaskChangedListener) MPSTaskFragment.listeners.getListener();
                        if(listener != null){
                            if(mIsFireTask){
                                listener.onSingleTaskConfigChanged(false,true,submitRatio,pdfId);
                            }else{
                                listener.onSingleTaskChanged(taskId);
                            }
                        }
                    }
					NetStateService.removePendingRatio(pdfId);
				}
			}
		};
		Response.ErrorListener error = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				NetStateService.putPendingRatio(pdfId, submitRatio);
			}
		};

		mRequestHelper
				.getJSONObject4Put(AppConfig.getHost() + "notification/user-task/" + pdfId + "/", params,
						1000 * 60 * 3, true, success, error);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pdf_view_pager);

		mRequestHelper = AppConfig.getRequestHelper(TAG);
		taskId = getIntent().getStringExtra(PDF_TASK_ID);
		mIsFireTask = getIntent().getBooleanExtra(PDF_TASK_IS_FIRE,false);//用来判断是否是开课的内容
		pdfId = getIntent().getStringExtra(PDF_ID);
		pdfGkp = (PDFGkp) getIntent().getSerializableExtra(PDF_ENTITY);
		updateRatioAble = getIntent().getBooleanExtra(PDF_UPDATE_RATIO_FLAG, false);
		currentRatio = getIntent().getIntExtra(PDF_CURRENT_RATIO, 0);
		// Reset here because the field is static and would otherwise carry the previous document's
		// progress into this one.
		submitRatio = 0;
		Log.v("sample", "pdfId:"+pdfId+" ,currentRatio:"+currentRatio);
		shareable = getIntent().getBooleanExtra(PDF_SHARE_ABLE, false);
		noticeId = getIntent().getStringExtra(PDF_NOTICE_ID);
		model = (ShareModel) getIntent().getSerializableExtra(PDF_SHARE_ENTITY);
		reportParams = new ReportParams();
		reportParams.setReportUrl(AppConfig.getHost()+"social/sharenotice/");
		reportParams.setId(noticeId);
		reportParams.setToken(Preferences.getString("token", ""));

		mViewPager = (PDFViewPager) findViewById(R.id.view_pager);
		pageLayout = (RelativeLayout) findViewById(R.id.pdf_page_layout);
		pageText = (TextView) findViewById(R.id.pdf_page_number);
		waterMark = (TextView) findViewById(R.id.waterText);

		
		shareBtn = (ImageView) findViewById(R.id.pdf_share_btn);
		shareBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (GKUtils.isFastDoubleClick()) {
					return;
				}else {
					shareDialog = new SharedDialog(MPSPDFImgPager.this, model,
							reportParams, "notice", null, null);
					shareDialog.show();
				}

			}
		});
		if(shareable){
			shareBtn.setVisibility(View.VISIBLE);
			if (AppConfig.getPackage().equals(AppConfig.PKG_BASE)) {
				shareBtn.setImageResource(R.drawable.share_do_blue_selector);
			}
		}else{
			shareBtn.setVisibility(View.GONE);
		}

		animationIn = AnimationUtils.loadAnimation(this, com.galnotec.phone.lenovo.los.R.anim.pdf_page_up);
		animationOut = AnimationUtils.loadAnimation(this, com.galnotec.phone.lenovo.los.R.anim.pdf_page_down);
		// initData runs before the page listener is attached, so restoring the saved page does not
		// go through onPageSelected; initData sets the label and read count itself and also
		// assigns historyPref, which the listener needs.
		initData();
		initViewPagerListener();
	}
	
	private  void initData(){

		// The watermark shows the real name, or the account name when the real name is empty.
		String realname = Preferences.getString("real_name", "");
		String accountname = Preferences.getString("account_name",
				"");
		String showname = realname;// 如果不为空的话，显示真实姓名
		if (GeneralTools.isEmpty(realname)) {
			showname = accountname;
		}
		waterMark.setText(showname);
		waterMark.setTextColor(Color.parseColor("#03a3ff"));
		
		// When no document came in the intent, neither the adapter nor the history is set up.
		if (pdfGkp != null) {
			
			List<PDFGkp.PdfUrl> list = pdfGkp.getGkp().getDetail();
			if (list != null && list.size() > 0) {
				itemSize = list.size();
				PDFPagerAdapter adapter = new PDFPagerAdapter(pdfGkp,new PDFTapListener());
				mViewPager.setAdapter(adapter);
				// Keeps one page on each side of the current one, so at most three page views are
				// alive and each new neighbour goes through instantiateItem.
				mViewPager.setOffscreenPageLimit(1);
			}
			historyPref = getSharedPreferences(HISTORY_PREF_NAME, MODE_PRIVATE);
			historyFn = historyPref.getString(HISTORY_PDF_FN, "");
			// A page is restored only when this document was also the last one opened. Opening
			// another document overwrites HISTORY_PDF_FN, so the saved page stays stored but is
			// not used.
			if(historyFn.equals(pdfId)){
				historyPage = historyPref.getInt(HISTORY_PDF_PAGE + pdfId, 0);
				mViewPager.setCurrentItem(historyPage);
				if(itemSize != 0){ 
					pageText.setText((historyPage + 1) + " of " + itemSize);
					// Example: saved index 4 in a 10-page file shows "5 of 10", counts 5 pages as
					// read and gives a ratio of 5*100/10 = 50.
					hasReadPage = historyPage + 1;
					caculatePDFRatio();
				}else{
					Toast.makeText(this, R.string.pdf_corrupt, Toast.LENGTH_SHORT).show();
				}
			}else{
				mViewPager.setCurrentItem(0);
				if(itemSize != 0){
					pageText.setText("1 of " + itemSize);
					hasReadPage = 1; 
					caculatePDFRatio();
				}else{
					Toast.makeText(this, R.string.pdf_corrupt, Toast.LENGTH_SHORT).show();
				}
			}
			// Written after the comparison above, so the check still sees the id of the previous
			// document.
			historyPref.edit().putString(HISTORY_PDF_FN, pdfId).commit();
		} 
	}
	
	
	
	private void initViewPagerListener(){
		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
				// When the pager comes to rest on the first or last page, a hint toast is shown.
				// With a single page both checks match, and the second toast replaces the first
				// through showToast.
				if (state == ViewPager.SCROLL_STATE_IDLE){
					if (mViewPager.getCurrentItem() == 0)
						showToast(getResources().getString(R.string.pdf_first_page));
					if (mViewPager.getCurrentItem() == itemSize - 1)
						showToast(getResources().getString(R.string.pdf_last_page));
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				if (mCurrentToast != null){
					mCurrentToast.cancel();
				}
				// The position is zero-based, so position 2 of 10 pages reads "3 of 10".
				pageText.setText((arg0+1) + " of " + itemSize);
				// Turning a page hides the page bar, and the share button, if they are showing.
				if(isShow) {
					pageLayout.startAnimation(animationOut);
					pageLayout.setVisibility(View.INVISIBLE);
					if(shareable)
						shareBtn.setVisibility(View.GONE);
					isShow = false;
				}
				// The page is saved on every selection, so reopening the same document resumes
				// here.
				historyPref.edit().putInt(HISTORY_PDF_PAGE + pdfId, arg0).commit();
				// Only moving past the furthest page so far raises hasReadPage and recomputes the
				// ratio.
				if((arg0+1) > hasReadPage){
					hasReadPage = arg0 + 1;
					caculatePDFRatio();
				}
			}
		});
	}
	
	/**
	 * Fetches the page image with a GET and a 5 second connect timeout. It returns the body bytes
	 * only for status 200 and null for any other status; I/O failures are thrown to the caller.
	 */
	public byte[] downloadImage(String path) throws Exception{
		URL url=new URL(path);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        //指定超时时间   
        conn.setConnectTimeout(5 * 1000);
        //指定请求方式，一定要全部大写   
        conn.setRequestMethod("GET");
        InputStream inStream=conn.getInputStream();
        byte[]btImg = null;
        if(conn.getResponseCode()==200){
        	btImg = readStream(inStream);
        }
        return btImg;
	}
	
	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, then closes both streams and
	 * returns the collected bytes.
	 */
	public static byte[] readStream(InputStream inStream) throws Exception{
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while( (len=inStream.read(buffer)) != -1){
            outStream.write(buffer, 0, len);

        }
        outStream.close();
        inStream.close();
        return outStream.toByteArray();
	}
	
	/**
	 * Downloads one missing page off the main thread, then caches it and shows it on the main
	 * thread in the view it was created for.
	 */
	class DownloadImageTask extends AsyncTask<Void, byte[], byte[]> {
		
		private PDFView pdfView;
		private String imageUrl;
		private String imageFn;

		public DownloadImageTask(PDFView pdfView, String url, String imageFn){
			this.pdfView = pdfView;
			this.imageUrl = url;
			this.imageFn = imageFn;
		}

		@Override
		protected byte[] doInBackground(Void... params) {
			byte[] rslt = null;
				try {
					rslt = downloadImage(imageUrl);
				} catch (Exception e) {
					e.printStackTrace();
				}
			return rslt;
		}

		@Override
		protected void onPostExecute(byte[] bt) {
			if(bt != null){
				if(DEBUG && (writer != null)){
					try {
						writer.write("download file byte array is not null! url:" + imageUrl + "\r\n");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// The bytes are saved under the page's file name first, so the next
				// instantiateItem for this page takes the cached branch. createTempBitmap then
				// prepares the temp file that getScaleBitmap decodes.
				PDFTools.saveBitmap(bt,imageFn);
				if(DEBUG && (writer != null)){
					try {
						writer.write("save new file byte array!\r\n");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				PDFTools.createTempBitmap(imageFn);
				if(DEBUG && (writer != null)){
					try {
						writer.write("create new pdf temp file success!\r\n");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// An out-of-memory error here leaves the view on its current image.
				try{
					pdfView.setImageBitmap(getScaleBitmap());  
				}catch(OutOfMemoryError e){
					
				}
				if(DEBUG && (writer != null)){
					try {
						writer.write("show new scaled pdf success!\r\n");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Decodes the shared temp file under PDFTools.SAVE_DIR in at most five attempts, raising
	 * inSampleSize by one after each out-of-memory error, so the sizes run 1, 2, 3 and so on. A
	 * decode that returns null without an error retries at the same size, and after five failed
	 * attempts the method returns null. All pages share this one temp file, so it must be called
	 * right after createTempBitmap for the page being shown.
	 */
	private Bitmap getScaleBitmap(){
		Bitmap bitmap = null;
		int samepleSize = 1;
		int cc = 0;
		if(writer != null){
			try {
				writer.write("get scale bitmap begin! sampleSize=" + samepleSize + "\r\n");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// 最多尝试 5 次，内存不足时增大采样率
		while(( bitmap == null ) && (cc != 5)){
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = samepleSize;
	        opts.inJustDecodeBounds = false;
	        try{
	        	bitmap = BitmapFactory.decodeFile(PDFTools.SAVE_DIR + "temp.pdf", opts);
	        }catch(OutOfMemoryError e){
	        	samepleSize++;
	        }
	        cc++;
		}
		if(writer != null){
			try {
				writer.write("get scale bitmap end! sampleSize=" + samepleSize + "\r\n");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	    return bitmap;
	}
	
	/**
	 * Cancels the previous toast before showing a new one, so page hints replace each other
	 * instead of queueing.
	 */
	private void showToast(CharSequence txt){
		if (mCurrentToast != null){
			mCurrentToast.cancel();
		}
		mCurrentToast = Toast.makeText(this, txt, Toast.LENGTH_SHORT);
		mCurrentToast.show();
	}
	
	/**
	 * Builds one zoomable page view per list entry; tapping any page calls the listener given at
	 * construction, which toggles the page bar.
	 */
	class PDFPagerAdapter extends PagerAdapter {

		private PDFGkp pdfGkp;
		private OnPDFTapListener pdfTapListener;
		
		//构造函数
		public PDFPagerAdapter(PDFGkp pdfGkp,OnPDFTapListener pdfTapListener){
			this.pdfGkp = pdfGkp;
			this.pdfTapListener = pdfTapListener;
		}

		@Override
		public int getCount() {
			// The count is read from the document on every call, and a null list gives zero pages.
			List<PDFGkp.PdfUrl> pdfList = pdfGkp.getGkp().getDetail();
			if(pdfList != null){
				return pdfList.size();
			}
			return 0;
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			PDFView pdfView = new PDFView(container.getContext());
			try{
				// The placeholder stays visible until the cached or downloaded image replaces it.
				pdfView.setImageResource(com.galnotec.phone.lenovo.los.R.drawable.pdf_load_default);
			}catch(OutOfMemoryError e){
				
			}
			pdfView.setOnViewTapListener(new PDFViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                	if(pdfTapListener != null){
                		pdfTapListener.showPage();
                	}
                }
            });
			String imagePre = pdfGkp.getGkp().getPre();
			String imageFn = pdfGkp.getGkp().getDetail().get(position).getFn();
			// Example: prefix "a" and file name "b" give the URL "a/b", and the same file name
			// names the cache file under SAVE_DIR.
			String imageUrl = imagePre + "/" + imageFn;
			container.addView(pdfView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			File tempFile = new File(PDFTools.SAVE_DIR + imageFn);
			// A cached page is decoded at once on the calling thread. Otherwise a download task
			// starts, and the view is returned still showing its placeholder.
			if(tempFile.exists()){
				if(DEBUG && (writer != null)){
					try {
						writer.write("file has existed!\r\n");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				PDFTools.createTempBitmap(imageFn);
				if(DEBUG && (writer != null)){
					try {
						writer.write("create temp file finished!\r\n");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				try{
					pdfView.setImageBitmap(getScaleBitmap());  
				}catch(OutOfMemoryError e){
					
				}
				if(DEBUG && (writer != null)){
					try {
						writer.write("show has scaled pdf success!\r\n");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}else{
				if(DEBUG && (writer != null)){
					try {
						writer.write("file is not exist!\r\n");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				DownloadImageTask imageTask = new DownloadImageTask(pdfView, imageUrl, imageFn);
				imageTask.execute();
			}
			return pdfView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes pages the pager drops beyond the offscreen limit; isViewFromObject works
			// because instantiateItem returns the view itself as the key.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
	
	/**
	 * Encodes the bitmap as PNG and returns its bytes, or null when encoding throws.
	 */
	public static byte[] bitmapToByteArray(Bitmap bitmap) {  
        byte[] result = null;  
        try {  
            ByteArrayOutputStream baos = new ByteArrayOutputStream();  
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);  
            result = baos.toByteArray();  
        } catch (Exception e) {  
            result = null;  
        }  
        return result;  
    }  
	
	
	interface OnPDFTapListener{
		public void showPage();
	}
	/**
	 * Toggles the page bar: a visible bar slides out and is hidden, and a hidden bar is shown and
	 * slides in. The share button follows when sharing is enabled.
	 */
	class PDFTapListener implements OnPDFTapListener{

		@Override
		public void showPage() {
			if (isShow) {
				pageLayout.startAnimation(animationOut);
				pageLayout.setVisibility(View.INVISIBLE);
				if(shareable)
					shareBtn.setVisibility(View.GONE);
				isShow = false;
			} else {
				pageLayout.setVisibility(View.VISIBLE);
				pageLayout.startAnimation(animationIn);
				if(shareable)
				    shareBtn.setVisibility(View.VISIBLE);
				isShow = true;
			}
		}
	}
	
	
	/**
	 * 按已读页数计算阅读进度（百分比），只增不减
	 */
	private void caculatePDFRatio(){
		int ratio = 0;
		try {
			// Integer division: 3 of 8 pages read gives 3*100/8 = 37. With itemSize zero the
			// division throws, the exception is caught, and the ratio stays 0.
			ratio = hasReadPage*100/itemSize;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// submitRatio only grows across pages; it is reset in onCreate, so each opening of this
		// screen starts from its own document's progress.
		if(submitRatio < ratio){
			submitRatio = ratio;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try {
			if (DEBUG) {
				// Opens the debug log in append mode, so each visit adds to the same file.
				writer = new BufferedWriter(new FileWriter(new File(PDFTools.SAVE_DIR + "/PDFLog.txt"), true));
				writer.write("============= pdf action log begin =============\r\n");
			}
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Progress is reported only when the intent allowed it, and every report is made here as
		// the screen leaves the foreground.
		if(updateRatioAble){
			if(AppConfig.isHasOpenClass()){
				// With open classes enabled, the reported value is never below the ratio passed
				// in.
				if(submitRatio < currentRatio){
					submitRatio = currentRatio;
				}
				int courseId = getIntent().getIntExtra("courseId", 0);
				int sectionId = getIntent().getIntExtra("sectionId", 0);
				int sectionOrder = getIntent().getIntExtra("sectionOrder", 0);
				boolean value = getIntent().getBooleanExtra("just_startbucks_course_detail", false);
				// The course-detail flag sends course, section, order and ratio through LogicUtils
				// and refreshes the course catalog listener on success; failures are ignored.
				if(value){
					LogicUtils util = LogicUtils.getInstance();
					Map<String,Object>param = new HashMap<String,Object>();
					param.put("course", courseId);
					param.put("section_id", sectionId);
					param.put("section_order", sectionOrder);
					param.put("ratio", submitRatio);
					util.submitCustomRatio(param, new OnSubmitCustomRatioCallback() {

						@Override
						public void onSubmitSuccess() {
							OnCourseDetailRefreshListener listener = (OnCourseDetailRefreshListener) SBCourseCatalogFragment.listeners.getListener();
							if(listener != null){
								listener.onCourseDetailRefresh();
							}
						}

						@Override
						public void onSubmitFailed() {
							
						}
					});
				}else{
					// submitRatio was raised to at least currentRatio above, so this branch always
					// submits.
					if(submitRatio >= currentRatio)
						submitRatio();
				}
			}else{
				// Without open classes, nothing is sent when the reader got less far than the
				// ratio already known; for example, currentRatio 60 with 4 of 10 pages read (40)
				// is not submitted.
				if(submitRatio >= currentRatio)
					submitRatio();
			}
		}
		// Closes the log opened in onResume; the next onResume opens a new writer.
		if (DEBUG && (writer != null)){
			try{  
				writer.write("============= pdf action log end =============");  
				writer.write("\r\n\r\n\r\n\r\n\r\n");
                writer.close();  
            }catch(IOException e){  
                e.printStackTrace(); 
            }
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Each focus change while the bar is showing schedules the bar, and the share button when
		// sharing is enabled, to slide out and hide 1500 ms later.
		if(isShow) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					pageLayout.startAnimation(animationOut);
					pageLayout.setVisibility(View.INVISIBLE);
					if(shareable)
					shareBtn.setVisibility(View.GONE);
					isShow = false;
				}
			}, 1500);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // A share dialog that is showing is rebuilt after a configuration change, so it is laid
	    // out for the new configuration.
	    if((shareDialog != null) && (shareDialog.isShowing())){
	    	shareDialog.dismiss();
		    shareDialog = new SharedDialog(MPSPDFImgPager.this, model, reportParams, "notice", 
					null, null);
		    shareDialog.show();
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press, ignoring key repeats, waits one second and then finishes the
        // activity; the event still goes on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK 
                        && event.getRepeatCount() == 0) {
                SystemClock.sleep(1000);
                finish();
        }
        return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
