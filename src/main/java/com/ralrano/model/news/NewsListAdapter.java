/*
 * Binds the shared list of NewsEntity items to rows of the news list. getView picks one of two row
 * kinds per position: a blank entity becomes a zero-height plain View, and any other entity is
 * drawn through an inflated item layout whose child views are cached in a ViewHolder tag.
 * getViewTypeCount, getItemViewType and isEnabled all rely on the same isBlank test, so the list
 * recycles each kind only into its own kind and refuses clicks on blank rows. Every field of a
 * recycled news row is rewritten on each bind, including the visibilities, so nothing carries over
 * from the item the row last showed.
 */
package com.ralrano.model.news;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.modules.NewsEntity;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.MPSImageLoader;

import java.util.List;

/**
 * 资讯列表adapter
 * <p>
 * One row per news item: cover, title, category, and the browse, praise, comment and share
 * counts. Praise and comment counts show only for items open to comments, the share count only
 * for shareable ones. The list is shared with the caller, which changes it and then calls
 * notifyDataSetChanged.
 * <p>
 * The news list may hold a blank entity (id 0, no name) that only keeps the list non-empty while
 * the headline header is shown; it is drawn as an empty row that cannot be clicked.
 */
public class NewsListAdapter extends BaseAdapter {

    /**
     * Values returned by getItemViewType; they must stay below getViewTypeCount.
     */
    private static final int TYPE_NEWS = 0;
    private static final int TYPE_BLANK = 1;

    private FragmentActivity mContext;
    private List<NewsEntity> mDatas;

    public NewsListAdapter(FragmentActivity context, List<NewsEntity> datas) {
        mContext = context;
        mDatas = datas;
    }

    @Override
    public int getCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public NewsEntity getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so ids are not stable across data changes.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two pools keep the zero-height blank View from ever being handed back as convertView for
        // a news row, whose getTag would then not be a ViewHolder.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isBlank(getItem(position)) ? TYPE_BLANK : TYPE_NEWS;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the ListView ask isEnabled for each position, which is how blank
        // rows become unclickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isBlank(getItem(position));
    }

    private boolean isBlank(NewsEntity entity) {
        // A null entry is treated as blank too, so it is drawn as an empty row rather than failing
        // in getView. An entity with id 0 but a name is still a news row.
        return entity == null || (entity.getId() == 0 && entity.getName() == null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NewsEntity entity = getItem(position);
        if (isBlank(entity)) {
            if (convertView == null) {
                // Height 0 keeps the blank entry invisible while it still occupies a list
                // position.
                convertView = new View(mContext);
                convertView.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, 0));
            }
            return convertView;
        }

        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated without a parent; the ListView supplies its own layout params when it adds
            // the row.
            convertView = View.inflate(mContext, R.layout.v4_tab_find_news_item, null);
            holder.cover = (ImageView) convertView.findViewById(R.id.news_image);
            holder.title = (TextView) convertView.findViewById(R.id.news_title);
            holder.label = (TextView) convertView.findViewById(R.id.news_label);
            holder.browseCount = (TextView) convertView.findViewById(R.id.news_broswer_count);
            holder.praiseIcon = (ImageView) convertView.findViewById(R.id.news_praise_icon);
            holder.praiseCount = (TextView) convertView.findViewById(R.id.news_praise_count);
            holder.commentIcon = (ImageView) convertView.findViewById(R.id.news_comment_icon);
            holder.commentCount = (TextView) convertView.findViewById(R.id.news_comment_count);
            holder.shareIcon = (ImageView) convertView.findViewById(R.id.news_share_icon);
            holder.shareCount = (TextView) convertView.findViewById(R.id.news_share_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The placeholder is set for an empty address too, so a recycled row never keeps the
        // previous item's cover.
        String cover = entity.getBigCover();
        if (GeneralTools.isEmpty(cover) || "null".equals(cover)) {
            // Null makes the loader fall back to the placeholder drawable.
            cover = null;
        }
        MPSImageLoader.showHttpImageNotAnim(cover, holder.cover, R.drawable.ic_v4_news_place_holder);

        holder.title.setText(entity.getName());
        String category = entity.getCategoryName();
        // The "null" text from a missing JSON value is shown as an empty label rather than the
        // word.
        holder.label.setText(GeneralTools.isEmpty(category) || "null".equals(category) ? "" : category);
        // Counts are printed as plain decimal numbers, so 1500 shows as "1500".
        holder.browseCount.setText(String.valueOf(entity.getBrowseCount()));
        holder.praiseCount.setText(String.valueOf(entity.getPraiseCount()));
        holder.commentCount.setText(String.valueOf(entity.getCommentCount()));
        holder.shareCount.setText(String.valueOf(entity.getShareCount()));

        // Both states are set, because a recycled row may come from an item with other flags.
        int commentVisibility = entity.isComment() ? View.VISIBLE : View.GONE;
        holder.praiseIcon.setVisibility(commentVisibility);
        holder.praiseCount.setVisibility(commentVisibility);
        holder.commentIcon.setVisibility(commentVisibility);
        holder.commentCount.setVisibility(commentVisibility);
        int shareVisibility = entity.isShareAble() ? View.VISIBLE : View.GONE;
        holder.shareIcon.setVisibility(shareVisibility);
        holder.shareCount.setVisibility(shareVisibility);

        return convertView;
    }

    /**
     * Holds the row's child views so a recycled row skips findViewById; it is stored as the row's
     * tag.
     */
    static class ViewHolder {
        ImageView cover;
        TextView title;
        TextView label;
        TextView browseCount;
        ImageView praiseIcon;
        TextView praiseCount;
        ImageView commentIcon;
        TextView commentCount;
        ImageView shareIcon;
        TextView shareCount;
    }
}
