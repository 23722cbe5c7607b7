/*
 * Builds the pages of the news headline carousel. Each page is a full-size ImageView created on
 * demand from the shared headline list, either showing the big cover or falling back to the
 * placeholder drawable. The view returned by instantiateItem is also the key object the pager
 * passes back to isViewFromObject and destroyItem. Because getItemPosition always answers
 * POSITION_NONE, a notifyDataSetChanged drops and rebuilds every live page rather than matching
 * old pages to new positions.
 */
package com.ralrano.model.news;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.modules.NewsEntity;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;

import java.util.List;

/**
 * 资讯轮播栏adapter
 * <p>
 * One page per headline: its big cover, filling the page. A tap on a page hands the headline to
 * the OnHeadItemClickListener. The list is shared with the caller, which changes it and then
 * calls notifyDataSetChanged; every page is then rebuilt from the new list.
 */
public class NewsHeaderAdapter extends PagerAdapter {

    /**
     * Used only as the Context for the ImageViews it creates.
     */
    private FragmentActivity mContext;
    private List<NewsEntity> mDatas;
    /**
     * May be null; taps are then ignored.
     */
    private OnHeadItemClickListener mListener;

    /**
     * Tap on a headline page.
     */
    public interface OnHeadItemClickListener {
        void onHeadItemClick(NewsEntity entity);
    }

    public NewsHeaderAdapter(FragmentActivity context, List<NewsEntity> datas,
            OnHeadItemClickListener listener) {
        mContext = context;
        mDatas = datas;
        mListener = listener;
    }

    @Override
    public int getCount() {
        // A null list counts as no pages, so the pager can be built before the data arrives.
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Pages are rebuilt after every data change, because the list may have been cleared and
     * refilled with other headlines at the same positions.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The pager only asks for positions below getCount, so the list must not shrink without a
        // following notifyDataSetChanged.
        final NewsEntity entity = mDatas.get(position);
        ImageView imageView = new ImageView(mContext);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        String coverUrl = entity.getBigCover();
        // A missing JSON value can reach the entity as the text "null", so that text is treated
        // like an empty address.
        if (GeneralTools.isEmpty(coverUrl) || "null".equals(coverUrl)) {
            imageView.setImageResource(R.drawable.ic_v4_news_place_holder);
        } else {
            // The placeholder also shows while the remote cover is loading or if it fails.
            MPSImageLoader.showHttpImageNotAnim(coverUrl, imageView, R.drawable.ic_v4_news_place_holder);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked at tap time, so a null listener simply makes the page inert.
                if (mListener != null) {
                    mListener.onHeadItemClick(entity);
                }
            }
        });
        // The page must be added to the container here; the pager does not attach the returned
        // object itself.
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Undoes the addView of instantiateItem; the object is the ImageView returned there.
        container.removeView((View) object);
    }
}
