/*
 * Renders one choice question inside a fragment and turns the user's picks into an answer JSON.
 * onCreate parses the "question" argument into a QuestionEntity and, in mode 3, merges a saved
 * survey answer into it. It then inflates the root layout once and builds the header, the optional
 * result footer and the option list in initData. The option adapter's click handlers and the sort
 * clear button change the checked flags and the sort list on that shared entity. Callers read the
 * outcome back through getQuestionHasDo and getAnswerObject.
 */
package com.ralrano.model.exam;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.adapters.TestOptionPicsAdapter;
import com.ralrano.adapters.TestTopicAdapter;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.OptionEntity;
import com.ralrano.utils.QuestionEntity;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All views are built in onCreate rather than onCreateView, so one view tree is reused each time
 * the fragment's view is recreated.
 */
public class MPSExamChoiceFragment extends Fragment implements View.OnClickListener {

	public static final String TAG = MPSExamChoiceFragment.class.getSimpleName();

	/**
	 * The host activity, captured in onCreate; it is the context for every inflation, string
	 * lookup and media open in this class.
	 */
	private Activity mContent;
	private LinearLayout mRootLayout;

	private ListView mListView;
	private TextView mTitle;
	private ExamSingleAdapter mAdapter;
	private GridView mTitleGridView;

	private RelativeLayout mSortAnswerlayout;
	private TextView mSortAswer;
	private Button mSortClear;

	/**
	 * The raw question JSON; in mode 2 it also supplies my_answer, answer and my_answer_orders for
	 * the result footer.
	 */
	private JSONObject mJsonObject;
	/**
	 * Set only when mType is 3 and the survey_answer argument is non-empty.
	 */
	private JSONObject surveyAnswerObject;
	/**
	 * Mode taken from the "type" argument: 0 and 1 allow option taps and differ in the answer keys
	 * produced, 2 shows a result footer, 2 and 3 ignore option taps.
	 */
	private int mType;
	private ExamOrSurveyActionListener mListener;
	/**
	 * State shared by initData, the adapter, the click handlers and getAnswerObject; checked flags
	 * and the sort list live here.
	 */
	private QuestionEntity mQuestionEntity;
	private boolean mIsShowAnswer;
	private VolleyRequestHelper mRequestHelper;
	private MPSWaitDialog mDialog;
	/**
	 * Replaced on each image tap with the instance from ExamOrSurveyOpenMedia.getInstance.
	 */
	private ExamOrSurveyOpenMedia mOpenQuestionType;

	@Override
	public void onAttach(Activity activity) {
		try {
			// The listener is kept only when the activity implements the interface; otherwise
			// mListener stays null and notifyAnswerStatusChanged skips the callback.
			if (activity != null && activity instanceof ExamOrSurveyActionListener) {
				mListener = (ExamOrSurveyActionListener) activity;
			}
		} catch (Exception e) {
			throw new ClassCastException(activity.toString() + " must implement ExamOrSurveyActionListener");
		}
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mContent = getActivity();

		// A parse failure in the try block is printed and swallowed, so later steps see whatever
		// fields were assigned before it.
		Bundle args = getArguments();
		if (args != null) {
			String jsonString = args.getString("question");
			mType = args.getInt("type");
			mIsShowAnswer = args.getBoolean("isShowAnswer");
			try {
				mJsonObject = new JSONObject(jsonString);
				mQuestionEntity = GeneralTools.getJsontoQuestionEntity(mJsonObject);
				// In mode 3 a saved survey answer marks the question done and preselects options;
				// an empty answer string marks it not done.
				if (mType == 3) {
					String answerString = args.getString("survey_answer");
					if (!TextUtils.isEmpty(answerString)) {
						surveyAnswerObject = new JSONObject(answerString);
						putSurveyAnswerToQuestion();
					} else {
						mQuestionEntity.setIfHasDo(false);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mRootLayout = (LinearLayout) LayoutInflater.from(mContent).inflate(R.layout.v4_exam_single_fragment, null);
		initData();
	}

	/**
	 * Marks the question done, then scans the "answers" array for entries whose question_id equals
	 * this question's id. Each match's order is 1-based: order 2 checks option index 1, while
	 * order 0 checks nothing. For sort questions (type 9) the entry's answers string becomes the
	 * sort answer. If the array is absent, the call on it throws and the catch leaves the question
	 * marked done.
	 */
	private void putSurveyAnswerToQuestion() {
		try {

			JSONArray answerJsonList = surveyAnswerObject.optJSONArray("answers");
			mQuestionEntity.setIfHasDo(true);
			for (int j = 0; j < answerJsonList.length(); j++) {
				JSONObject answerJson = answerJsonList.optJSONObject(j);
				String jsonId = answerJson.optString("question_id");
				int order = answerJson.optInt("order");
				if (mQuestionEntity.get_QuesitonID().equals(jsonId)) {
					String answerStr = answerJson.optString("answers");

					if (mQuestionEntity.get_Type() == 9) {
						mQuestionEntity.setSortAnswer(answerStr);
					}
					if (order > 0) {
						mQuestionEntity.getOptions().get(order - 1).setChecked(true);
						mQuestionEntity.getOptions().get(order - 1).set_correctOrder(true);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root view outlives the fragment's view, so it is detached from any previous parent
		// first; adding a view that still has a parent throws IllegalStateException.
		ViewGroup p = (ViewGroup) mRootLayout.getParent();
		if (p != null) {
			p.removeView(mRootLayout);
		}
		return mRootLayout;
	}

	/**
	 * Builds the header with the title, the question images and the sort strip, adds the result
	 * footer in mode 2, and attaches the option adapter.
	 */
	private void initData() {
		mRequestHelper = AppConfig.getRequestHelper(TAG);
		// Cancelling the wait dialog cancels the pending request on the helper created for this
		// TAG.
		mDialog = new MPSWaitDialog(mContent, ralrano.core.R.string.aq_wait_msg, true, new MPSWaitDialog.OnDialogCancelListener() {
			@Override
			public void onCancel() {
				mRequestHelper.cancelRequest();
			}
		});
		mListView = (ListView) mRootLayout.findViewById(R.id.exam_single_lv);
		View mHeadView = LayoutInflater.from(mContent).inflate(R.layout.v4_exam_single_head, null);
		mTitle = (TextView) mHeadView.findViewById(R.id.topic_content);
		mTitleGridView = (GridView) mHeadView.findViewById(R.id.topic_imgs);
		mSortAnswerlayout = (RelativeLayout) mHeadView.findViewById(R.id.sort_layout);
		mSortAswer = (TextView) mHeadView.findViewById(R.id.sort_text);
		mSortClear = (Button) mHeadView.findViewById(R.id.sort_clear);
		mSortClear.setOnClickListener(this);

		// Question type codes: 5 single choice, 6 multiple choice, 8 judge, 9 sort
		if (mQuestionEntity.get_Type() == 9 && mType != 2) {
			// Sort questions outside mode 2 show the answer strip at once, but the clear button
			// stays hidden until the first option tap.
			mSortAnswerlayout.setVisibility(View.VISIBLE);
			mSortClear.setVisibility(View.INVISIBLE);
		}
		// Modes 1 and 3 show only the type prefix and the title; every other mode also appends the
		// score, formatted through the answer_single string.
		if (mType == 1 || mType == 3) {
			if (mQuestionEntity.get_Type() == 5)
				mTitle.setText(mContent.getString(ralrano.core.R.string.answer_single_other) + " " + mQuestionEntity.get_Title());
			else if (mQuestionEntity.get_Type() == 6)
				mTitle.setText(mContent.getString(ralrano.core.R.string.answer_multiply_other) + " " + mQuestionEntity.get_Title());
			else if (mQuestionEntity.get_Type() == 8)
				mTitle.setText(mContent.getString(ralrano.core.R.string.answer_judge_other) + " " + mQuestionEntity.get_Title());
			else if (mQuestionEntity.get_Type() == 9)
				mTitle.setText(mContent.getString(ralrano.core.R.string.answer_sort_other) + " " + mQuestionEntity.get_Title());
		} else {
			if (mQuestionEntity.get_Type() == 5) {
				mTitle.setText(mContent.getString(ralrano.core.R.string.answer_single_other) + " " + mQuestionEntity.get_Title()
						+ String.format(mContent.getString(ralrano.core.R.string.answer_single), mQuestionEntity.get_Score()));
			} else if (mQuestionEntity.get_Type() == 6)
				mTitle.setText(mContent.getString(ralrano.core.R.string.answer_multiply_other) + " " + mQuestionEntity.get_Title()
						+ String.format(mContent.getString(ralrano.core.R.string.answer_single), mQuestionEntity.get_Score()));

			else if (mQuestionEntity.get_Type() == 8)
				mTitle.setText(mContent.getString(ralrano.core.R.string.answer_judge_other) + " " + mQuestionEntity.get_Title()
						+ String.format(mContent.getString(ralrano.core.R.string.answer_single), mQuestionEntity.get_Score()));

			else if (mQuestionEntity.get_Type() == 9)
				mTitle.setText(mContent.getString(ralrano.core.R.string.answer_sort_other) + mQuestionEntity.get_Title()
						+ String.format(mContent.getString(ralrano.core.R.string.answer_single), mQuestionEntity.get_Score()));
		}
		// The header and footer are added before setAdapter is called at the end of this method,
		// an order that older ListView versions require.
		mListView.addHeaderView(mHeadView);
		View mAnswerView;
		TextView mAnswerTv;
		TextView mRightAnswerTv;
		ImageView mAnswerIcon;
		try {
			// my_answer and answer are compared as plain strings; on a mismatch, the correct
			// answer is shown only when mIsShowAnswer is set.
			if (mType == 2) {
				mAnswerView = LayoutInflater.from(mContent).inflate(R.layout.exam_answer_foot, null);
				mAnswerTv = (TextView) mAnswerView.findViewById(R.id.exam_answer_tv);
				mRightAnswerTv = (TextView) mAnswerView.findViewById(R.id.exam_right_answer_tv);
				mAnswerIcon = (ImageView) mAnswerView.findViewById(R.id.exam_answer_img);
				mListView.addFooterView(mAnswerView);
				String myAnswer = mJsonObject.optString("my_answer");
				String rightAnswer = mJsonObject.optString("answer");
				if (myAnswer.equals(rightAnswer)) {
					mAnswerIcon.setImageResource(R.drawable.ic_v4_exam_answer_right);
					mAnswerTv.setTextColor(Color.parseColor("#1ca7c6"));
					mAnswerTv.setText(ralrano.core.R.string.exam_do_right_answer);
					mRightAnswerTv.setVisibility(View.INVISIBLE);
				} else {
					mAnswerIcon.setImageResource(R.drawable.ic_v4_exam_answer_error);
					mAnswerTv.setTextColor(Color.parseColor("#E70834"));
					mAnswerTv.setText(ralrano.core.R.string.exam_do_error_answer);
					mRightAnswerTv.setText(getString(ralrano.core.R.string.exam_the_right_answer) + rightAnswer);
					if (mIsShowAnswer) {
						mRightAnswerTv.setVisibility(View.VISIBLE);
					} else {
						mRightAnswerTv.setVisibility(View.INVISIBLE);
					}

				}

				// A sorted answer is shown as its stored text, and all option checks are cleared.
				if (mQuestionEntity.get_Type() == 9) {
					mSortAnswerlayout.setVisibility(View.VISIBLE);
					mSortAswer.setText(myAnswer);
					mSortClear.setVisibility(View.GONE);
					for (int i = 0; i < mQuestionEntity.getOptions().size(); i++) {
						mQuestionEntity.getOptions().get(i).setChecked(false);
					}
				} else {
					// my_answer_orders holds 1-based orders, so the option with order 0 is checked
					// when the array contains 1. If the array is absent, the exception is caught,
					// and options from that point keep their current flags.
					JSONArray mArray = mJsonObject.optJSONArray("my_answer_orders");
					try {
						for (int i = 0; i < mQuestionEntity.getOptions().size(); i++) {
							boolean isChose = false;
							for (int j = 0; j < mArray.length(); j++) {
								if ((mQuestionEntity.getOptions().get(i).get_OptionOrder() + 1) == mArray.getInt(j)) {
									isChose = true;
								}
							}
							mQuestionEntity.getOptions().get(i).setChecked(isChose);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (mType == 3) {
				// Mode 3 shows the survey's sort answer read-only, with no clear button.
				mSortAnswerlayout.setVisibility(View.VISIBLE);
				mSortAswer.setText(mQuestionEntity.getSortAnswer());
				mSortClear.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Question images get a grid in the header; a tap opens the image through
		// ExamOrSurveyOpenMedia using its category, id and url.
		List<QuestionEntity.QuestionImage> questionImages = mQuestionEntity.getQuestionImages();
		if (questionImages != null && questionImages.size() > 0) {
			TestTopicAdapter adapter = new TestTopicAdapter(mContent, questionImages);
			mTitleGridView.setAdapter(adapter);

			mTitleGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					QuestionEntity.QuestionImage questionImage = (QuestionEntity.QuestionImage) parent.getItemAtPosition(position);
					mOpenQuestionType = ExamOrSurveyOpenMedia.getInstance(mDialog, mRequestHelper);
					mOpenQuestionType.openMedia(mContent, questionImage.getImageCategory(), questionImage.getImageID(), questionImage.getImageUrl());
				}
			});

		}
		// getView reads options through mQuestionEntity rather than getItem, so the list passed
		// here only sets the row count.
		mAdapter = new ExamSingleAdapter(mContent, mQuestionEntity.getOptions());
		mListView.setAdapter(mAdapter);
	}

	public boolean getQuestionHasDo() {
		// Returns false while no question has been parsed.
		return mQuestionEntity == null ? false : mQuestionEntity.isIfHasDo();
	}

	/**
	 * Records the done flag on the entity; only mode 1 forwards the change to the listener.
	 */
	private void notifyAnswerStatusChanged(boolean done) {
		mQuestionEntity.setIfHasDo(done);
		if (mType == 1 && mListener != null) {
			mListener.questionAnswerChanged();
		}
	}

	/**
	 * Builds {"question": id} plus the answer. When no entity exists yet, it first parses the
	 * jsonObject argument. Sort questions put the sort list under "answers". Mode 0 lists the
	 * checked option ids under "ids", and mode 1 lists their 1-based orders under "orders"; for
	 * example, checked orders 0 and 2 give [1,3]. Both modes set "answers" to "" and send [""] for
	 * an empty selection. Other modes add only the question id.
	 */
	public JSONObject getAnswerObject(JSONObject jsonObject) {
		JSONObject object = new JSONObject();
		try {
			if (mQuestionEntity == null) {
				mQuestionEntity = GeneralTools.getJsontoQuestionEntity(jsonObject);
			}
			object.put("question", mQuestionEntity.get_QuesitonID());
			if (mQuestionEntity.get_Type() == 9) {
				object.put("answers", mQuestionEntity.getSortList());
			} else {
				JSONArray orderJsonArray = new JSONArray();
				if (mType == 0) {
					for (OptionEntity optionEntity : mQuestionEntity.getOptions()) {
						if (optionEntity.isChecked()) {
							orderJsonArray.put(optionEntity.getOptionID());
						}
					}
					object.put("answers", "");
					if (orderJsonArray.length() == 0) {
						orderJsonArray.put("");
					}
					object.put("ids", orderJsonArray);
				} else if (mType == 1) {

					for (OptionEntity optionEntity : mQuestionEntity.getOptions()) {
						if (optionEntity.isChecked()) {
							orderJsonArray.put(optionEntity.get_OptionOrder() + 1);
						}
					}
					object.put("answers", "");
					if (orderJsonArray.length() == 0) {
						orderJsonArray.put("");
					}
					object.put("orders", orderJsonArray);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return object;

	}

	@Override
	public void onClick(View v) {
		// Repeated taps inside the window checked by GKUtils.isFastDoubleClick are ignored, here
		// and in the option rows.
		if (GKUtils.isFastDoubleClick()) {
			return;
		}
		// Resets a sort answer by clearing the text, the sort list and every checked flag, and
		// marks the question not done. No adapter refresh is needed because sort rows are never
		// highlighted.
		if (v == mSortClear) {
			mSortAswer.setText("");
			mQuestionEntity.clearSortList();
			mQuestionEntity.setSortListText("");
			mSortClear.setVisibility(View.INVISIBLE);
			notifyAnswerStatusChanged(false);
			for (int i = 0; i < mQuestionEntity.getOptions().size(); i++) {
				mQuestionEntity.getOptions().get(i).setChecked(false);
			}
		}

	}

	/**
	 * Binds one option row: letter badge, text, highlight, tap handling and option images.
	 */
	public class ExamSingleAdapter extends ArrayAdapter<OptionEntity> {
		public ExamSingleAdapter(Context context, ArrayList<OptionEntity> list) {

			// Resource id 0 is unused because getView inflates its own row layout.
			super(context, 0, list);

		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the ViewHolder stored in the tag instead of looking up the views
			// again.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(mContent, R.layout.answer_selection_cell, null);
				holder.content = (TextView) convertView.findViewById(R.id.answer_content);
				holder.answer_icon = (TextView) convertView.findViewById(R.id.answer_icon);
				holder.answerSinglePics = (GridView) convertView.findViewById(R.id.answer_pics);
				holder.answer_bg = (LinearLayout) convertView.findViewById(R.id.answer_bg);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.content.setText(mQuestionEntity.getOptions().get(position).get_OptionValue());
			// The badge letter is the order plus 65 as a char: order 0 gives 'A', and order 2
			// gives 'C'.
			holder.answer_icon.setText(String.valueOf((char) (mQuestionEntity.getOptions().get(position).get_OptionOrder() + 65)));
			// Only checked options of non-sort questions are highlighted; sort choices show up
			// only in the sort text.
			if (mQuestionEntity.getOptions().get(position).isChecked() && mQuestionEntity.get_Type() != 9) {
				holder.answer_bg.setBackgroundColor(mContent.getResources().getColor(R.color.test_light_blue));
				holder.answer_icon.setBackgroundResource(R.drawable.exam_icon_bg);
			} else {
				holder.answer_bg.setBackgroundColor(mContent.getResources().getColor(R.color.white));
				holder.answer_icon.setBackgroundResource(R.drawable.exam_icon_unbg);
			}
			// A new listener is set on every bind because each one captures this row's position.
			holder.answer_bg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (GKUtils.isFastDoubleClick()) {
						return;
					}

					// Modes 2 and 3 ignore option taps.
					if (mType == 2 || mType == 3) {
						return;
					}
					// For sort questions the first tap on an option checks it, appends its id to
					// the sort list and its letter to the sort text, then shows the accumulated
					// text. Later taps on an already checked option change nothing.
					if (mQuestionEntity.get_Type() == 9) {
						notifyAnswerStatusChanged(true);
						if (!mQuestionEntity.getOptions().get(position).isChecked()) {
							mQuestionEntity.getOptions().get(position).setChecked(true);
							mSortAnswerlayout.setVisibility(View.VISIBLE);
							mSortClear.setVisibility(View.VISIBLE);
							mQuestionEntity.setSortList(mQuestionEntity.getOptions().get(position).getOptionID());
							mQuestionEntity.setSortListText(String.valueOf((char) (mQuestionEntity.getOptions().get(position).get_OptionOrder() + 65)));
							mSortAswer.setText(mQuestionEntity.getSortListText());
						}
					} else if (mQuestionEntity.get_Type() == 6) {
						// Multiple choice toggles the tapped option; after unchecking, it rescans
						// the options so the done flag turns false only when none stay checked.
						boolean isOtherCheck = false;
						if (mQuestionEntity.getOptions().get(position).isChecked()) {

							mQuestionEntity.getOptions().get(position).setChecked(false);
							for (int i = 0; i < mQuestionEntity.getOptions().size(); i++) {
								if (mQuestionEntity.getOptions().get(i).isChecked()) {
									isOtherCheck = true;
								}
							}
							notifyAnswerStatusChanged(isOtherCheck);
						} else {
							mQuestionEntity.getOptions().get(position).setChecked(true);
							notifyAnswerStatusChanged(true);
						}
						mAdapter.notifyDataSetChanged();

					} else {
						// Single choice checks the tapped option and clears all the others, so at
						// most one option stays checked.
						for (int i = 0; i < mQuestionEntity.getOptions().size(); i++) {
							if (i == position) {
								mQuestionEntity.getOptions().get(i).setChecked(true);
								notifyAnswerStatusChanged(true);
							} else {
								mQuestionEntity.getOptions().get(i).setChecked(false);
							}
						}
						mAdapter.notifyDataSetChanged();
					}
				}
			});
			// Option images appear in the row's own grid; the row hides the grid when an option
			// has none.
			List<OptionEntity.ImageUrl> imgs = mQuestionEntity.getOptions().get(position).getImageUrls();
			if (imgs != null && imgs.size() > 0) {
				holder.answerSinglePics.setVisibility(View.VISIBLE);
				TestOptionPicsAdapter picsSingleAdapter = new TestOptionPicsAdapter(mContent, imgs);
				holder.answerSinglePics.setAdapter(picsSingleAdapter);
				holder.answerSinglePics.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						OptionEntity.ImageUrl image = (OptionEntity.ImageUrl) parent.getItemAtPosition(position);

						mOpenQuestionType = ExamOrSurveyOpenMedia.getInstance(mDialog, mRequestHelper);
						mOpenQuestionType.openMedia(mContent, image.getImageCategory(), image.getImageID(), image.getImageUrl());

					}
				});
			} else {
				holder.answerSinglePics.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	/**
	 * Caches a row's child views so that recycled rows skip findViewById.
	 */
	private class ViewHolder {
		TextView content;
		TextView answer_icon;
		GridView answerSinglePics;
		LinearLayout answer_bg;
	}

}
