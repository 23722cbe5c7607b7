/*
 * Maps a pair of codes, a content model from Model and a status tab from Feature, to three results
 * for a history screen: the request URL for that tab, the HistoryStatusIf count callback that
 * receives the tab's total, and the empty-list message for a TextView. All three methods walk the
 * same nested if/else ladder over the same model and feature pairs, so a pair handled by one is
 * handled by the others. Any other pair gives null, no callback or an unchanged view. The string
 * constants are plain key values that nothing inside this class reads.
 */
package com.ralrano.model.admin.history;

import android.widget.TextView;

import com.ralrano.oem.controller.AppConfig;

import ralrano.core.R;

/**
 * Holds no per-call state; each method reads only its arguments and AppConfig, so a result depends
 * only on the inputs and the configured host.
 */
public class HistoryUtils {
	
	/**
	 * Created eagerly when the class loads; the private constructor makes this the only instance,
	 * and getInstance returns it.
	 */
	private static HistoryUtils instance = new HistoryUtils();
	
	//常量
	public static final int TYPE_EXAM_REVIEW = 0x000;
	/**
	 * Review-type codes: exam review is 0 and survey review is 1; they are written in hex, but
	 * only these two small values are defined.
	 */
	public static final int TYPE_SURVEY_REVIEW = 0x001;
	
	private HistoryUtils(){}
	public  static HistoryUtils getInstance(){
		return instance;
	}
	
	/**
	 * Shared key strings; since callers agree on the literal value, changing one changes it for
	 * every place that stores or reads under that key.
	 */
	public static final String MODEL = "model";
	public static final String FEATURE = "feature";
	public static final String DETAIL_ID = "detail_id";
	public static final String EXAM_ID = "exam_id";
	public static final String REVIEW_QUES_INDEX = "review_ques_index"; 
	public static final String REVIEW_ROOT_DATA = "review_root_data"; 
	
	
	public static final String REVIEW_TYPE_CODE = "reivew_type_code"; 
	
	public static final String SURVEY_TASKID = "survey_task_id"; //survey_taskId
	public static final String SURVEY_ID = "survey_id";  //surveyId
	
	
	public static final String SURVEY_REVIEW_TASK_ID = "survey_review_task_id"; 
	public static final String SURVEY_REVIEW_ID = "survey_review_id"; 
	public static final String EXAM_REVIEW_ID = "exam_review_id"; 
	
	
	
	public static final String FROM_REVIEW_PAGER = "from_review_pager";
	
	
	
	public static final String DETAIL_STATUS = "detail_status";
	public static final String FROM_MIXED = "from_mixed";
	public static final String MIXED_ITEMS_JSON = "mixed_item_json";

	public static final String MIXED_ITEM_TITLE = "mixed_item_title";
	public static final String MIXED_ITEM_CREATOR = "mixed_item_creator";
	
	/**
	 * Content model codes 0 to 6, passed as the model argument to all three methods here.
	 */
	public interface Model{
		public static final int MOBILETASK = 0;
		public static final int COURSE 		= 1;
		public static final int NOTICE		= 2;
		public static final int SURVEY 	= 3;
		public static final int EXAM			= 4;
		public static final int LIGHTAPP = 5;
		public static final int MIXED = 6;
		
	}
	/**
	 * Status tab codes run 0 to 9, then 16 and 17, so the methods compare them only for equality
	 * and never treat them as indexes or ranges.
	 */
	public interface Feature{
		public static final int FINISH = 0;
		public static final int EXPIRE = 1;
		public static final int UNFINISH = 2;
		public static final int UNFETCH = 3;
		public static final int ONGOING = 4;
		public static final int UNSTART = 5;
		public static final int HASREAD = 6;
		public static final int UNREAD = 7;
		public static final int SUBMIT = 8;
		public static final int UNSUBMIT = 9;
		public static final int PASSED = 16;
		public static final int UNPASS = 17;
	}
	/**
	 * Builds the detail query URL by appending a fixed path and the detail id to
	 * AppConfig.getHostV3(); each branch varies only the type and status parameters. It returns
	 * null for any pair that is not listed, so callers must check the result before using it.
	 * Example: COURSE (1), ONGOING (4) and detail id 42 give host +
	 * notification/task/process/detail/new/?task_id=42&type=0&status=2.
	 */
	public String getHttpUrl(int model,int feature,HistoryStatusIf historyStatusIf){
		// With no listener, the id is the empty string and the record counts as not expired, so a
		// URL is still built, with an empty task_id.
		String detailId = historyStatusIf == null ? "" : historyStatusIf.getDetailId();

		boolean isExpiredHistory = historyStatusIf == null ? false : historyStatusIf.isExpired();  //判断是不是过期档

		
		// In every model, UNFETCH is the only tab that uses type=1, and its status depends on the
		// expired flag. The exam pass tabs use type=2, and all other tabs use type=0.
		if(model == Model.MOBILETASK){
			if(feature == Feature.FINISH){
				return AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=0&status=3";

			}else if(feature == Feature.EXPIRE ){
				return AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=0&status=4";
				
			}else if(feature == Feature.UNFINISH){
				// The status parameter appears twice, so this query carries both 1 and 2.
				return AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=0&status=1&status=2";
				
			}else if(feature == Feature.UNFETCH){
				// An expired record requests type=1&status=3 and any other requests
				// type=1&status=256; the ternary picks between the two complete URLs.
				return isExpiredHistory ? AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=1&status=3" : AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=1&status=256";
				
			}
		}else if(model == Model.COURSE){
			// Course splits the unfinished state into ONGOING (status=2) and UNSTART (status=1),
			// the two values that UNFINISH requests together in the task model.
			if(feature == Feature.FINISH){
				return AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=0&status=3";

			}else if(feature == Feature.EXPIRE ){
				return AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=0&status=4";
				
			}else if(feature == Feature.ONGOING ){
				return AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=0&status=2";
				
			}else if(feature == Feature.UNSTART ){
				return AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=0&status=1";
				
			}else if(feature == Feature.UNFETCH){
				return isExpiredHistory ? AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=1&status=3" : AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=1&status=256";
				
			}
		}else if(model == Model.NOTICE){
			if(feature == Feature.HASREAD){
				return AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=0&status=3";

			}else if(feature == Feature.UNREAD ){
				// UNREAD is the other tab that reads the expired flag: an expired record gets
				// status=4, the same as the EXPIRE tab, and any other gets status=1&status=2.
				return isExpiredHistory ? AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=0&status=4" : AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=0&status=1&status=2";
				
			}else if(feature == Feature.EXPIRE ){
				return AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=0&status=4";
				
			}else if(feature == Feature.UNFETCH ){
				return isExpiredHistory ? AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=1&status=3" : AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=1&status=256";
				
			}
		}else if(model == Model.SURVEY){
			if(feature == Feature.SUBMIT){
				return AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=0&status=3";

			}else if(feature == Feature.UNSUBMIT ){
				return AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=0&status=1&status=2";
				
			}else if(feature == Feature.EXPIRE){
				return AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=0&status=4";
				
			}else if(feature == Feature.UNFETCH){
				return isExpiredHistory ? AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=1&status=3" : AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=1&status=256";
				
			}
		}else if(model == Model.EXAM){
			if(feature == Feature.PASSED){
				// Exam pass results use type=2, with status 1 for passed and 0 for not passed.
				return AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=2&status=1";
				
			}else if(feature == Feature.UNPASS ){
				return AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=2&status=0";
				
			}else if(feature == Feature.UNFINISH ){
				return AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=0&status=1&status=2";
				
			}else if(feature == Feature.EXPIRE ){
				return AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=0&status=4";
				
			}else if(feature == Feature.UNFETCH ){
				return isExpiredHistory ? AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=1&status=3" : AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=1&status=256";
				
			}
		
		}else if(model == Model.LIGHTAPP){
			// Light app tabs request the same URLs as the notice tabs, including UNREAD switching
			// on the expired flag.
			if(feature == Feature.EXPIRE ){
				return  AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id=" + detailId+"&type=0&status=4";
			
			}else if(feature == Feature.HASREAD ){
				return AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=0&status=3";  //完成档
				
			}else if(feature == Feature.UNREAD ){
				return isExpiredHistory ? AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=0&status=4" : AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=0&status=1&status=2";
				
			}else if(feature == Feature.UNFETCH ){
				return isExpiredHistory ? AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=1&status=3" : AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=1&status=256";
				
			}
		}else if(model == Model.MIXED){
			// Mixed tabs request the same URLs as the course tabs with the same feature.
			if(feature == Feature.FINISH){
				return AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id=" + detailId+"&type=0&status=3";
				
			}else if(feature == Feature.UNFETCH ){
				return isExpiredHistory ? AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=1&status=3" : AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=1&status=256";
				
			}else if(feature == Feature.EXPIRE ){
				return AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=0&status=4";   //过期档
				
			}else if(feature == Feature.ONGOING ){
				return AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=0&status=2";   //进行中
				
			}else if(feature == Feature.UNSTART ){
				return AppConfig.getHostV3() + "notification/task/process/detail/new/?task_id="+detailId+"&type=0&status=1";   //未开始
			}
		}
		// Reached when the model is unknown or the feature is not handled for that model.
		return null;
	}
	
	/**
	 * Sends count to exactly one callback on historyStatusIf, chosen by the same model and feature
	 * pairs as getHttpUrl; an unlisted pair calls nothing. Several tabs share a callback: EXPIRE
	 * in every model calls expireCountCallback, and UNFINISH in both MOBILETASK and EXAM calls
	 * unFinishCountCallback.
	 */
	public void setModelCountCallback(int count,int model,int feature,HistoryStatusIf historyStatusIf){
		// Without a listener there is nowhere to send the count, so the method returns here
		// instead of failing.
		if  (historyStatusIf == null) return;
		if(model == Model.MOBILETASK){
			if(feature == Feature.FINISH){
				historyStatusIf.finishCountCallback(count);
				
			}else if(feature == Feature.EXPIRE ){
				historyStatusIf.expireCountCallback(count);
			}else if(feature == Feature.UNFINISH){
				historyStatusIf.unFinishCountCallback(count);
			}else if(feature == Feature.UNFETCH){
				historyStatusIf.unFetchCountCallback(count);
			}
		}else if(model == Model.COURSE){
			if(feature == Feature.FINISH){
				historyStatusIf.finishCountCallback(count);
			}else if(feature == Feature.EXPIRE ){
				historyStatusIf.expireCountCallback(count);
			}else if(feature == Feature.ONGOING){
				historyStatusIf.onGoingCountCallback(count);
			}else if(feature == Feature.UNSTART){
				historyStatusIf.unStartCountCallback(count);
			}else if(feature == Feature.UNFETCH){
				historyStatusIf.unFetchCountCallback(count);
			}
		}else if(model == Model.NOTICE){
			// Notice and light app read states have their own callbacks, separate from the finish
			// and unfinished ones.
			if(feature == Feature.HASREAD){
				historyStatusIf.hasReadCountCallback(count);
	
			}else if(feature == Feature.UNREAD){
				historyStatusIf.unReadCountCallback(count);
				
			}else if(feature == Feature.EXPIRE ){
				historyStatusIf.expireCountCallback(count);
				
			}else if(feature == Feature.UNFETCH ){
				historyStatusIf.unFetchCountCallback(count);
				
			}
		}else if(model == Model.SURVEY){
			// Survey tabs report through the submit callbacks, not the finish ones, so an
			// implementer that shows surveys must handle those.
			if(feature == Feature.SUBMIT){
				historyStatusIf.submitCountCallback(count);

			}else if(feature == Feature.UNSUBMIT ){
				historyStatusIf.unSubmitCountCallback(count);
				
			}else if(feature == Feature.EXPIRE){
				historyStatusIf.expireCountCallback(count);
				
			}else if(feature == Feature.UNFETCH){
				historyStatusIf.unFetchCountCallback(count);
				
			}
		}else if(model == Model.EXAM){
			// Exam counts go to the passed and not-passed callbacks, which Feature values 16 and
			// 17 select.
			if(feature == Feature.PASSED){
				historyStatusIf.passedCountCallback(count);
				
			}else if(feature == Feature.UNPASS ){
				historyStatusIf.unPassCountCallback(count);
				
			}else if(feature == Feature.UNFINISH ){
				historyStatusIf.unFinishCountCallback(count);
				
			}else if(feature == Feature.EXPIRE ){
				historyStatusIf.expireCountCallback(count);
				
			}else if(feature == Feature.UNFETCH ){
				historyStatusIf.unFetchCountCallback(count);
				
			}
		
		}else if(model == Model.LIGHTAPP){
			if(feature == Feature.HASREAD){
				historyStatusIf.hasReadCountCallback(count);
				
			}else if(feature == Feature.UNREAD ){
				historyStatusIf.unReadCountCallback(count);
				
			}else if(feature == Feature.EXPIRE ){
				historyStatusIf.expireCountCallback(count);
				
			}else if(feature == Feature.UNFETCH ){
				historyStatusIf.unFetchCountCallback(count);
				
			}
		}else if(model == Model.MIXED){
			// Mixed counts use the same callbacks as course counts.
			if(feature == Feature.FINISH){
				historyStatusIf.finishCountCallback(count);
			}else if(feature == Feature.EXPIRE ){
				historyStatusIf.expireCountCallback(count);
			}else if(feature == Feature.ONGOING){
				historyStatusIf.onGoingCountCallback(count);
			}else if(feature == Feature.UNSTART){
				historyStatusIf.unStartCountCallback(count);
			}else if(feature == Feature.UNFETCH){
				historyStatusIf.unFetchCountCallback(count);
			}
		}
		
	}
	
	/**
	 * Sets the empty-list message for a tab from string resources. emptyView must be non-null,
	 * because every listed pair calls setText on it; an unlisted pair leaves its current text.
	 * Tabs with the same meaning share a resource across models, for example EXPIRE always shows
	 * super_history_expire_empty and UNFETCH always shows super_history_unfetch_empty.
	 */
	public void setEmptyViewText(TextView emptyView,int model,int feature){
		if(model == Model.MOBILETASK){
			if(feature == Feature.FINISH){
				emptyView.setText(R.string.super_history_finish_empty);
			
			}else if(feature == Feature.EXPIRE ){
				emptyView.setText(R.string.super_history_expire_empty);
				
			}else if(feature == Feature.UNFINISH){
				emptyView.setText(R.string.super_history_unfinish_empty);
				
			}else if(feature == Feature.UNFETCH){
				emptyView.setText(R.string.super_history_unfetch_empty);
				
			}
		}else if(model == Model.COURSE){
			if(feature == Feature.FINISH){
				emptyView.setText(R.string.super_history_finish_empty);
				
			}else if(feature == Feature.EXPIRE ){
				emptyView.setText(R.string.super_history_expire_empty);
				
			}else if(feature == Feature.ONGOING ){
				emptyView.setText(R.string.super_history_ongoing_empty);
				
			}else if(feature == Feature.UNSTART ){
				emptyView.setText(R.string.super_history_unstart_empty);
				
			}else if(feature == Feature.UNFETCH){
				emptyView.setText(R.string.super_history_unfetch_empty);
				
			}
		}else if(model == Model.NOTICE){
			if(feature == Feature.HASREAD){
				emptyView.setText(R.string.super_history_hasread_empty);
				
			}else if(feature == Feature.UNREAD ){
				emptyView.setText(R.string.super_history_unread_empty);
				
			}else if(feature == Feature.EXPIRE ){
				emptyView.setText(R.string.super_history_expire_empty);
				
			}else if(feature == Feature.UNFETCH ){
				emptyView.setText(R.string.super_history_unfetch_empty);
				
			}
		}else if(model == Model.SURVEY){
			if(feature == Feature.SUBMIT){
				// Survey tabs use their own submitted and not-submitted messages.
				emptyView.setText(R.string.super_history_hassubmit_empty);
				
			}else if(feature == Feature.UNSUBMIT ){
				emptyView.setText(R.string.super_history_notsubmit_empty);
				
			}else if(feature == Feature.EXPIRE){
				emptyView.setText(R.string.super_history_expire_empty);
				
			}else if(feature == Feature.UNFETCH){
				emptyView.setText(R.string.super_history_unfetch_empty);
			}
		}else if(model == Model.EXAM){
			if(feature == Feature.PASSED){
				emptyView.setText(R.string.super_history_pass_empty);
				
			}else if(feature == Feature.UNPASS ){
				emptyView.setText(R.string.super_history_unpass_empty);
				
			}else if(feature == Feature.UNFINISH ){
				emptyView.setText(R.string.super_history_unfinish_empty);
				
			}else if(feature == Feature.EXPIRE ){
				emptyView.setText(R.string.super_history_expire_empty);
				
			}else if(feature == Feature.UNFETCH ){
				emptyView.setText(R.string.super_history_unfetch_empty);
				
			}
		
		}else if(model == Model.LIGHTAPP){
			// Light app tabs reuse the notice read and unread messages.
			if(feature == Feature.HASREAD){
				emptyView.setText(R.string.super_history_hasread_empty);
				
			}else if(feature == Feature.UNREAD ){
				emptyView.setText(R.string.super_history_unread_empty);
				
			}else if(feature == Feature.EXPIRE ){
				emptyView.setText(R.string.super_history_expire_empty);
				
			}else if(feature == Feature.UNFETCH ){
				emptyView.setText(R.string.super_history_unfetch_empty);
				
			}
		}else if(model == Model.MIXED){
			// Mixed tabs use the same messages as course tabs.
			if(feature == Feature.FINISH){
				emptyView.setText(R.string.super_history_finish_empty);
				
			}else if(feature == Feature.EXPIRE ){
				emptyView.setText(R.string.super_history_expire_empty);
				
			}else if(feature == Feature.ONGOING ){
				emptyView.setText(R.string.super_history_ongoing_empty);
				
			}else if(feature == Feature.UNSTART ){
				emptyView.setText(R.string.super_history_unstart_empty);
				
			}else if(feature == Feature.UNFETCH){
				emptyView.setText(R.string.super_history_unfetch_empty);
				
			}
		}
	}
}
