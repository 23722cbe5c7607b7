/*
 * Turns a list of survey-question JSON objects into list rows, where "question_type" picks one of
 * three containers per row. Types 1 and 2 build one bar row per candidate, with a percentage and a
 * progress bar measured against "finish_num". Type 3 lists individual open answers with name and
 * text. Option and answer views are inflated anew on every bind, while the row shell and its
 * ViewHolder are recycled. The shared drawables array must be refilled by initDrawableArray before
 * option views are built. Tapping an open answer opens MPSSurveyAnswerDetailPager, and tapping its
 * more area reports the question id to OnMoreAnswerClickListener.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.model.admin.history.MPSSurveyAnswerDetailPager;
import com.ralrano.utils.GKUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuperRecordSurveyListAdapter extends ArrayAdapter<JSONObject> {
	private Context mContext;
	private Resources mResources;
	/**
	 * Receives the question id when the more area inside an open-answer view is tapped; it may be
	 * null and is checked before each call.
	 */
	private OnMoreAnswerClickListener mMoreListener;
	/**
	 * Progress drawables indexed by option position, with room for ten; they are rewritten for
	 * each question bound, so the contents only match the question currently being built.
	 */
	private Drawable[] drawables = new Drawable[10];

	public SuperRecordSurveyListAdapter(Context context, List<JSONObject> objects, OnMoreAnswerClickListener listener) {
		// Resource id 0 is passed because getView inflates its own layout; the base class only
		// keeps the list and serves getItem.
		super(context, 0, objects);
		mContext = context;
		mMoreListener = listener;
		mResources = mContext.getResources();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject jsonObj = getItem(position);

		ViewHolder holder;
		if(convertView==null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.v4_super_history_survey_list_item, null);
			holder.itemIndex = (TextView) convertView.findViewById(R.id.record_survey_index);
			holder.itemContent = (TextView) convertView.findViewById(R.id.record_survey_content);
			holder.singleLayout = (LinearLayout) convertView.findViewById(R.id.record_single_answer_layout);
			holder.multiLayout = (LinearLayout) convertView.findViewById(R.id.record_multi_answer_layout);
			holder.openLayout = (LinearLayout) convertView.findViewById(R.id.record_open_answer_layout);

			// The holder rides on the row's tag so a recycled row reuses its looked-up views
			// instead of searching again.
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		if(jsonObj != null){
			try{
				String content = jsonObj.optString("text");
				int type = jsonObj.optInt("question_type");

				// Numbering is 1-based, so position 0 shows "1. ".
				holder.itemIndex.setText((position + 1) + ". ");
				holder.itemContent.setText(content);

				// A recycled row can still hold option or answer views from a different question,
				// possibly of another type; emptying all three containers keeps them from piling
				// up.
				holder.singleLayout.removeAllViews();
				holder.multiLayout.removeAllViews();
				holder.openLayout.removeAllViews();

				// Single-choice (1) and multi-choice (2) rows are built the same way and differ
				// only in which container is shown and filled.
				if(type == 1){
					holder.singleLayout.setVisibility(View.VISIBLE);
					holder.multiLayout.setVisibility(View.GONE);
					holder.openLayout.setVisibility(View.GONE);

					// "finish_num" is the denominator for every option's percentage and the max of
					// every progress bar in this question.
					int totalNum = jsonObj.optInt("finish_num");
					JSONArray candidates = jsonObj.optJSONArray("candidates");
					JSONObject answers = jsonObj.optJSONObject("answers");

					// answer counts are keyed by 1-based option number
					int[] checkNum = new int[candidates.length()];
					for(int i = 0; i < candidates.length(); i++){
						// Candidate index 0 reads answers["1"], index 1 reads answers["2"], and so
						// on; a missing key gives 0 through optInt.
						checkNum[i] = answers.optInt((i + 1) + "");
					}

					// This must run before the loop below, because buildSurveyOptionView reads
					// drawables[pos] for the colour.
					initDrawableArray(candidates.length());

					for(int i = 0; i < candidates.length(); i++){
						View child = buildSurveyOptionView(i, checkNum[i], totalNum, candidates.optString(i));
						holder.singleLayout.addView(child);
					}
				}else if(type == 2){
					holder.singleLayout.setVisibility(View.GONE);
					holder.multiLayout.setVisibility(View.VISIBLE);
					holder.openLayout.setVisibility(View.GONE);

					int totalNum = jsonObj.optInt("finish_num");
					JSONArray candidates = jsonObj.optJSONArray("candidates");
					JSONObject answers = jsonObj.optJSONObject("answers");

					int[] checkNum = new int[candidates.length()];
					for(int i = 0; i < candidates.length(); i++){
						checkNum[i] = answers.optInt((i + 1) + "");
					}

					initDrawableArray(candidates.length());

					for(int i = 0; i < candidates.length(); i++){
						View child = buildSurveyOptionView(i, checkNum[i], totalNum, candidates.optString(i));
						holder.multiLayout.addView(child);
					}
				}else if(type == 3){
					holder.singleLayout.setVisibility(View.GONE);
					holder.multiLayout.setVisibility(View.GONE);
					holder.openLayout.setVisibility(View.VISIBLE);

					// "total" is the overall number of open answers, which can exceed the entries
					// in the "answers" array; it feeds the check-all text and the more-than-3 test
					// below.
					int totalNum = jsonObj.optInt("total");
					final String questionId = jsonObj.optString("question_id");
					JSONArray jsonArr = jsonObj.optJSONArray("answers");

					for(int i = 0; i < jsonArr.length(); i++){
						final JSONObject obj = jsonArr.optJSONObject(i);
						String name = obj.optString("real_name");
						String answer = obj.optString("answer");
						JSONArray jsonArray = obj.optJSONArray("medias");
						// A non-empty "medias" array only adds "..." after the answer text; the
						// media itself is not shown here.
						boolean isHasMedia = false;
						if(null != jsonArray && jsonArray.length()> 0){
							isHasMedia = true;
						}
						View child = buildSurveyOpenView(totalNum, name, answer, questionId, isHasMedia);

						// only the last answer shows the "check all" entry, and only when more exist
						LinearLayout allLayout = (LinearLayout) child.findViewById(R.id.record_more_layout);
						if(i == jsonArr.length() - 1){
							if(totalNum > 3){
								allLayout.setVisibility(View.VISIBLE);
							}else{
								allLayout.setVisibility(View.GONE);
							}
						}else{
							allLayout.setVisibility(View.GONE);
						}

						holder.openLayout.addView(child);

						// Each listener captures its own final obj, so tapping any answer passes
						// that answer's JSON as the "data" string extra.
						child.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Nothing happens when GKUtils.isFastDoubleClick returns true.
								if (!GKUtils.isFastDoubleClick()) {
									Intent intent =new Intent(mContext, MPSSurveyAnswerDetailPager.class);
									intent.putExtra("data", obj.toString());
									mContext.startActivity(intent);
								}
								
							}
						});
					}
				}
			}catch(Exception e){
				// Any exception stops binding for this row, and the row is returned with whatever
				// was set before the failure.
				e.printStackTrace();
			}
		}

		return convertView;
	}

	/**
	 * Builds one option view from a vote count and a total. With 3 of 8 the text is "37%", because
	 * 37.5 is truncated by the int cast. With 1 of 200 it is "<1%", since 0.5 < 1. A zero count
	 * shows "0%" without dividing.
	 */
	private View buildSurveyOptionView(int pos, int checkNum, int totalNum, String candidate){
		View view = LayoutInflater.from(mContext).inflate(R.layout.v4_super_history_survey_option_item, null);
		TextView index = (TextView) view.findViewById(R.id.record_option_index_tv);
		TextView progressValue = (TextView) view.findViewById(R.id.record_option_value_tv);
		TextView optionValue = (TextView) view.findViewById(R.id.record_choose_option_tv);
		ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.record_option_progress_pb);

		// option label A, B, C, ...
		index.setText((char)(pos + 65) + ".");
		if(checkNum == 0){
			progressValue.setText("0%");
		}else{
			float percent =(float)checkNum/(float)totalNum*100;
			if(percent < 1){
				progressValue.setText("<1%");
			}else{
				progressValue.setText((int)percent + "%");
			}
		}
		optionValue.setText(candidate);

		// Using totalNum as max and checkNum as progress makes the bar fill match the percentage
		// shown in the text.
		progressBar.setMax(totalNum);
		progressBar.setProgress(checkNum);

		// The colour comes from the shared drawables array filled for the current option count.
		progressBar.setProgressDrawable(drawables[pos]);		

		return view;
	}

	/**
	 * Builds one open-answer view. An empty answer or the literal text "null" shows an underlined
	 * string resource instead of the answer.
	 */
	private View buildSurveyOpenView(int total, String name, String answer, final String questionId, boolean isHasMedia){
		View view = LayoutInflater.from(mContext).inflate(R.layout.v4_super_history_survey_open_item, null);
		TextView nameTv = (TextView) view.findViewById(R.id.record_option_name_tv);
		TextView answerTv = (TextView) view.findViewById(R.id.record_option_answer_tv);
		TextView moreTv = (TextView) view.findViewById(R.id.record_option_more_tv);
		LinearLayout moreBtn = (LinearLayout) view.findViewById(R.id.record_option_more_layout);

		// The more area reports the question id rather than this single answer, unlike the
		// whole-view tap set in getView.
		moreBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!GKUtils.isFastDoubleClick()) {
					if(null != mMoreListener){
						mMoreListener.onMoreAnswerClick(questionId);
					}
				}
			}
		});

		nameTv.setText(name);
		if(TextUtils.isEmpty(answer) || "null".equals(answer)){
			answerTv.setText(Html.fromHtml("<u>"+mContext.getString(ralrano.core.R.string.zhiliao_answer_detail)+"</u>"));
		}else{
			if(isHasMedia){
				answerTv.setText(answer + "...");
			}else{
				answerTv.setText(answer);
			}
		}
		// survey_check_all is formatted with the overall answer total.
		moreTv.setText(mContext.getString(ralrano.core.R.string.survey_check_all, total));
		
		return view;
	}
	
	/**
	 * Caches the row's index, content and three answer containers so getView can rebind recycled
	 * rows.
	 */
	private class ViewHolder{
		private TextView itemIndex;
		private TextView itemContent;
		private LinearLayout singleLayout;
		private LinearLayout multiLayout;
		private LinearLayout openLayout;
	}
	
	/**
	 * Implemented by the host to handle a tap on the more area, given the question id of that row.
	 */
	public interface OnMoreAnswerClickListener{
		public void onMoreAnswerClick(String questionId);
	}
	
	// picks progress bar colours spread across the palette for the given option count
	private void initDrawableArray(int optionCount){
		// Only the first optionCount slots are filled for counts 2 to 9, picking spaced colours; 3
		// options get bg1, bg3 and bg5. Any other count, including 0, 1 or more than 9, fills all
		// ten slots from bg1 to bg10.
		if(optionCount == 2){
			drawables[0] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg1);
			drawables[1] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg5);
		}else if(optionCount == 3){
			drawables[0] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg1);
			drawables[1] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg3);
			drawables[2] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg5);
		}else if(optionCount == 4){
			drawables[0] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg1);
			drawables[1] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg2);
			drawables[2] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg3);
			drawables[3] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg5);
		}else if(optionCount == 5){
			drawables[0] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg1);
			drawables[1] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg2);
			drawables[2] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg3);
			drawables[3] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg5);
			drawables[4] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg7);
		}else if(optionCount == 6){
			drawables[0] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg1);
			drawables[1] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg2);
			drawables[2] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg3);
			drawables[3] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg5);
			drawables[4] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg7);
			drawables[5] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg8);
		}else if(optionCount == 7){
			drawables[0] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg1);
			drawables[1] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg2);
			drawables[2] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg3);
			drawables[3] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg4);
			drawables[4] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg5);
			drawables[5] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg7);
			drawables[6] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg8);
		}else if(optionCount == 8){
			drawables[0] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg1);
			drawables[1] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg2);
			drawables[2] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg3);
			drawables[3] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg4);
			drawables[4] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg5);
			drawables[5] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg6);
			drawables[6] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg7);
			drawables[7] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg8);
		}else if(optionCount == 9){
			drawables[0] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg1);
			drawables[1] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg2);
			drawables[2] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg3);
			drawables[3] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg4);
			drawables[4] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg5);
			drawables[5] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg6);
			drawables[6] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg7);
			drawables[7] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg8);
			drawables[8] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg9);
		}else{
			drawables[0] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg1);
			drawables[1] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg2);
			drawables[2] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg3);
			drawables[3] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg4);
			drawables[4] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg5);
			drawables[5] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg6);
			drawables[6] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg7);
			drawables[7] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg8);
			drawables[8] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg9);
			drawables[9] = mResources.getDrawable(R.drawable.v4_super_record_option_progrsss_bg10);
		}
	}

}
