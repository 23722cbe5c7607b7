/*
 * Reuses the notice comment row adapter unchanged for news comments, handing the pager and its
 * shared list of comment JSON objects straight to the parent constructor.
 */
package com.ralrano.model.news;

import com.ralrano.adapters.ActionNoticeCommentAdapter;

import java.util.List;

import org.json.JSONObject;

/**
 * 资讯评论列表adapter
 * <p>
 * One row per comment object of GET news/comment/?news=: the commenter's icon and name (from
 * "user_info": real name, else account name), the date of "create_time" and the "comment" text.
 * The list is shared with MPSNewsCommentPager, which changes it and then calls
 * notifyDataSetChanged. The rows are those of the notice comments.
 */
public class NewsCommentAdapter extends ActionNoticeCommentAdapter {

    public NewsCommentAdapter(MPSNewsCommentPager context, List<JSONObject> datas) {
        super(context, datas);
    }
}
