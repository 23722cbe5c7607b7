/*
 * Adapter that renders history rows from JSON objects, reusing each row's views through a
 * ViewHolder stored as the view tag. Each non-null item shows a user name and organization. mModel
 * and mFeature then choose extra content for all rows: a cover image with a rating when both are
 * 0, an exam score when they are 4 and 0x10, or neither. Rows can be clicked only in the first of
 * these cases.
 */
package com.ralrano.model.admin.history;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;

import java.util.List;

import org.json.JSONObject;

public class SuperHistoryTabAdapter extends ArrayAdapter<JSONObject> {

    /**
     * view holder for list items
     */
    private class ViewHolder {
        LinearLayout 	mThumbLayout;		// container for thumb image
        RelativeLayout  mScoreLayout;       // container for exam score
        ImageView		mCoverThumb;		// courseware cover thumb
        RatingBar		mRatingbar;			// ratingbar for course rate
        TextView 		mUserName;			// real name or account name
        TextView 		mOrgName;			// organization name
        TextView        mExamScore;         // exam score
        TextView        mExamScoreUnit;
    }

    private Context 	mContext;
    /**
     * mModel and mFeature are fixed at construction and compared only as the pairs (0, 0) and (4,
     * 0x10).
     */
    private int 		mModel;
    private int 		mFeature;

    public SuperHistoryTabAdapter(Context context, List<JSONObject> list,
                                  int model, int feature) {
        // Resource id 0 is passed because getView below inflates its own layout and never uses the
        // parent's.
        super(context, 0, list);
        mContext = context;
        mModel = model;
        mFeature = feature;
    }
    @Override
    public boolean isEnabled(int position){
        // Only the cover and rating mode makes rows clickable; in other modes every row reports
        // disabled.
        return mModel == 0 && mFeature == 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup arg2) {
        ViewHolder viewHolder;
        JSONObject jsonObj = getItem(position);

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(mContext,
                    R.layout.v4_super_history_tab_list_item, null);
            viewHolder.mThumbLayout = (LinearLayout) convertView
                    .findViewById(R.id.super_history_thumb_layout);
            viewHolder.mScoreLayout = (RelativeLayout) convertView
                    .findViewById(R.id.super_history_score_layout);
            viewHolder.mExamScore = (TextView) convertView
                    .findViewById(R.id.super_history_score);
            viewHolder.mExamScoreUnit = (TextView) convertView
                    .findViewById(R.id.super_history_score_unit);
            viewHolder.mCoverThumb = (ImageView) convertView
                    .findViewById(R.id.super_history_thumb);
            viewHolder.mRatingbar = (RatingBar) convertView
                    .findViewById(R.id.super_history_ratingbar);
            viewHolder.mUserName = (TextView) convertView
                    .findViewById(R.id.super_history_user);
            viewHolder.mOrgName = (TextView) convertView
                    .findViewById(R.id.super_history_org);

            convertView.setTag(viewHolder);
        } else {
            // A recycled row still holds the previous item's content, which is why every branch
            // below sets both layouts' visibility.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (jsonObj != null) {
            String accountName = jsonObj.optString("account_name");
            String realName = jsonObj.optString("real_name");
            String orgName = jsonObj.optString("org_name");
            // Falls back to account_name when real_name is empty or the literal text "null"; for
            // example, real_name "null" with account_name "user01" shows "user01".
            if (GeneralTools.isEmpty(realName) || "null".equals(realName)) {
                viewHolder.mUserName.setText(accountName);
            } else {
                viewHolder.mUserName.setText(realName);
            }
            viewHolder.mOrgName.setText(orgName);

            if (mModel == 0 && mFeature == 0) {
                viewHolder.mThumbLayout.setVisibility(View.VISIBLE);
                viewHolder.mScoreLayout.setVisibility(View.GONE);
                JSONObject extraObj = jsonObj.optJSONObject("extra");
                String bigCover = extraObj.optString("big_cover");
                // A missing "scored" gives 0, an empty rating bar; the value is always set as a
                // whole number.
                int score = extraObj.optInt("scored", 0);

                MPSImageLoader.showHttpImage(bigCover, viewHolder.mCoverThumb);

                viewHolder.mRatingbar.setRating(score);
            } else if (mModel == 4 && mFeature == 0x10) {
                viewHolder.mThumbLayout.setVisibility(View.GONE);
                viewHolder.mScoreLayout.setVisibility(View.VISIBLE);
                JSONObject extraObj = jsonObj.optJSONObject("extra");
                String score = extraObj.optString("score");
                viewHolder.mExamScore.setText(score);
                // When GeneralTools.isZh returns false the unit text is hidden.
                if (!GeneralTools.isZh(mContext)) {
                    viewHolder.mExamScoreUnit.setVisibility(View.GONE);
                }
            } else {
                // Any other pair shows neither thumbnail nor score, only name and organization.
                viewHolder.mThumbLayout.setVisibility(View.GONE);
                viewHolder.mScoreLayout.setVisibility(View.GONE);
            }
        }

        return convertView;
    }
}
