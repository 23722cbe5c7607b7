/*
 * Shows the replies to a question as list rows and lets the user approve (like) a reply. getView
 * either inflates an empty-state layout for an item whose id is -2, or fills a cached reply row
 * with author name and organisation, avatar or text placeholder, time, approval count and icon,
 * and a preview of the HTML content. The preview is a short text or a single image, and a "view
 * all" arrow swaps it for a WebView holding the full content. A click on the approve area checks
 * local state and the user's id, then addApprove sends a PUT through the shared Volley helper
 * under the shared wait dialog, and on success updates the item in the list and redraws.
 */
package com.ralrano.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnotec.phone.lenovo.los.R;
import com.ralrano.modules.ZhiliaoReplyEntity;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.LogicUtils;
import com.ralrano.utils.MPSImageLoader;
import com.ralrano.utils.MyWebViewClient;
import com.ralrano.utils.Preferences;
import com.ralrano.utils.VolleyRequestHelper;

import ralrano.core.component.MPSWaitDialog;
import ralrano.core.component.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MPSZhiliaoDetailAdapter extends ArrayAdapter<ZhiliaoReplyEntity.ReplyResults> {

    private MPSWaitDialog mDialog;

    private VolleyRequestHelper mRequestHelper;

    private Context mContext;

    /**
     * This is the list given to super; the click handlers and addApprove read and change items
     * through it by position.
     */
    private List<ZhiliaoReplyEntity.ReplyResults> list;

    public MPSZhiliaoDetailAdapter(Context context, List<ZhiliaoReplyEntity.ReplyResults> list,
            MPSWaitDialog dialog, VolleyRequestHelper requestHelper) {

        super(context, 0, list);
        this.mContext = context;
        this.mDialog = dialog;
        this.mRequestHelper = requestHelper;
        this.list = list;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ZhiliaoReplyEntity.ReplyResults reply = getItem(position);
        ViewHolder viewHolder;
        // id为-2时显示空布局
        if (reply.getId() == -2) {
            convertView = View.inflate(mContext, R.layout.v4_answer_empty_view, null);
            // 如果是英文
            if (!GeneralTools.isZh(mContext)) {
                ImageView mEmptyImg = (ImageView) convertView.findViewById(R.id.img_answer_empty);
                mEmptyImg.setImageResource(R.drawable.ic_v4_airplane_empty_en);
            }
        } else {
            if (convertView == null || convertView.getTag() == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(mContext, R.layout.zhiliao_detail_item, null);

                viewHolder.ownerName = (TextView) convertView
                        .findViewById(R.id.tv_answer_owner_name);
                viewHolder.orgName = (TextView) convertView.findViewById(R.id.tv_item_org_name);
                viewHolder.answerNum = (TextView) convertView
                        .findViewById(R.id.tv_answer_owner_count);

                // 设置回答的标题
                viewHolder.title = (TextView) convertView.findViewById(R.id.tv_answer_title);

                // 没有头像的文本
                viewHolder.headDefault = (TextView) convertView
                        .findViewById(R.id.tv_answer_owner_img_default);
                // 设置时间
                viewHolder.time = (TextView) convertView.findViewById(R.id.tv_answer_owner_time);
                // 设置点赞图片
                viewHolder.img_zan = (ImageView) convertView.findViewById(R.id.img_answer_zan);
                // 设置头像
                viewHolder.headPhoto = (RoundedImageView) convertView
                        .findViewById(R.id.answer_owner_img);
                // 设置是否喜欢
                viewHolder.ll_answer_zan = (LinearLayout) convertView
                        .findViewById(R.id.ll_answer_zan);

                // 查看全文
                viewHolder.ll_arrow = (LinearLayout) convertView.findViewById(R.id.ll_arrow);

                viewHolder.img_content = (ImageView) convertView
                        .findViewById(R.id.img_answer_content);

                // webView
                viewHolder.webView = (WebView) convertView.findViewById(R.id.itme_webview);

                viewHolder.ll_web_contain = (LinearLayout) convertView
                        .findViewById(R.id.ll_webview_item);

                viewHolder.ll_linshi = (LinearLayout) convertView
                        .findViewById(R.id.ll_answer_linshi);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // 喜欢该答案（点赞）
            viewHolder.ll_answer_zan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // isFastDoubleClick filters repeated taps. An already approved reply only
                    // shows a toast; otherwise the stored "ue_id" is compared as a string with the
                    // author's id, and a match means the user wrote the reply, so the approval is
                    // refused.
                    if (!GKUtils.isFastDoubleClick()) {
                        if (list.get(position).getHas_approved()) { // 已赞
                            Toast.makeText(mContext, ralrano.core.R.string.zhiliao_answer_zan,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // 自我点赞判断
                            final String account_id = Preferences.getString("ue_id", "");
                            // An empty stored id never matches, so in that case the request is
                            // sent.
                            if (TextUtils.isEmpty(account_id)
                                    || !account_id.equals("" + reply.getUser_info().getId())) {
                                addApprove(position);
                            } else {
                                Toast.makeText(mContext, ralrano.core.R.string.zhiliao_not_able,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });

            // MyWebViewClient turns JavaScript on when a page finishes; replies keep it off.
            viewHolder.webView.setWebViewClient(new MyWebViewClient(mContext) {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    view.getSettings().setJavaScriptEnabled(false);
                }
            });
            // JavaScript is also turned off before loading, not only after each page finishes.
            viewHolder.webView.getSettings().setJavaScriptEnabled(false);
            String content = reply.getContent();
            if (!TextUtils.isEmpty(content)) {
                // Each URL found in the text is replaced with an anchor whose href and text are
                // that URL, and the result is loaded as UTF-8 HTML with no base URL.
                ArrayList<String> urlList = GeneralTools.getCompleteUrl(content);
                for (int i = 0; i < urlList.size(); i++) {
                    String reString = "<a href=\"" + urlList.get(i) + "\">" + urlList.get(i)
                            + "</a>";
                    content = content.replace(urlList.get(i), reString);
                }
                viewHolder.webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
            }

            /*
             * 处理内容的逻辑
             */
            boolean isShow = false;
            // 用\n分割，是几行
            String[] contents = (reply.getContent() == null ? "" : reply.getContent()).split("\n");
            // With several lines, the text lines before the first image line are joined with
            // spaces into one title. If an image line ends the join, the arrow is always shown; if
            // every line is text, it shows only when the joined text is too long. For example,
            // "a\nb\n<img ...>" shows "a b" with the arrow.
            if (contents.length > 1) {
                if (!contents[0].contains("<img")) { // 没有图片
                    boolean isAllText = true; // 判断后面是否有图片
                    String text = contents[0];
                    for (int i = 1; i < contents.length; i++) {
                        if (contents[i].contains("<img")) { // 有图片，舍弃后面的内容
                            isAllText = false;
                            break;
                        } else { // 全文字，所有文字显示在一行
                            text = text + " " + contents[i];
                        }
                    }
                    if (isAllText) { // 全文字
                        isShow = isTextLenthLess4(viewHolder.title, text);
                    } else {
                        isShow = true;
                    }

                    viewHolder.ll_web_contain.setVisibility(View.GONE);
                    viewHolder.ll_linshi.setVisibility(View.VISIBLE);
                    viewHolder.img_content.setVisibility(View.GONE);
                    viewHolder.title.setVisibility(View.VISIBLE);
                    viewHolder.title.setText(text);
                } else { // 有图片，一行
                    viewHolder.ll_web_contain.setVisibility(View.GONE);
                    viewHolder.ll_linshi.setVisibility(View.VISIBLE);
                    viewHolder.img_content.setVisibility(View.VISIBLE);
                    viewHolder.title.setVisibility(View.GONE);

                    // Splitting on double quotes makes element 1 the first quoted value. For
                    // example, <img src="x.png"> splits into <img src=, x.png and >, so x.png is
                    // loaded; with fewer than three parts no image is requested.
                    String[] url_txt = contents[0].split("\"");
                    if (url_txt.length > 2) {
                        MPSImageLoader.showHttpImageNotAnim(url_txt[1], viewHolder.img_content,
                                R.drawable.display_image_onerror);
                    }
                    isShow = true;
                }
            } else {
                // A single line holding an image goes straight to the WebView with no arrow, since
                // isShow stays false.
                if (contents[0].contains("<img")) { // 图片网页
                    viewHolder.ll_linshi.setVisibility(View.GONE);
                    viewHolder.ll_web_contain.setVisibility(View.VISIBLE);
                } else { // 文字
                    // A single text line is measured against three lines of width to decide
                    // whether the arrow is shown.
                    isShow = isTextLenthLess4(viewHolder.title, contents[0]);

                    viewHolder.ll_web_contain.setVisibility(View.GONE);
                    viewHolder.ll_linshi.setVisibility(View.VISIBLE);
                    viewHolder.img_content.setVisibility(View.GONE);
                    viewHolder.title.setVisibility(View.VISIBLE);

                    viewHolder.title.setText(contents[0]);
                }
            }

            // 设置看全文
            if (isShow) {
                viewHolder.ll_arrow.setVisibility(View.VISIBLE);
            } else {
                viewHolder.ll_arrow.setVisibility(View.GONE);
            }
            // A fresh listener is set per bind. Each branch above resets the web and preview
            // visibility, which undoes an earlier expand when the row is recycled.
            viewHolder.ll_arrow.setOnClickListener(new MyClickListener(viewHolder.ll_arrow,
                    viewHolder.ll_web_contain, viewHolder.ll_linshi)); // 点击看全文

            // 设置赞的次数
            viewHolder.answerNum.setText(reply.getUp_number() + "");

            // getUser_info() is used without a null check, so every reply is expected to carry
            // user info.
            String realName = reply.getUser_info().getReal_name();
            String accountName = reply.getUser_info().getAccount_name();
            String headUrl = reply.getUser_info().getIcon();

            // 判断真实姓名
            String showName;
            // The real name is preferred; an empty or literal "null" real name falls back to the
            // account name, which also feeds the text avatar.
            if (GeneralTools.isEmpty(realName) || "null".equals(realName)) {
                showName = accountName;
            } else {
                showName = realName;
            }
            viewHolder.ownerName.setText(showName);
            viewHolder.orgName.setText(reply.getUser_info().getOrg_name());

            // 头像为空处理
            if (GeneralTools.isEmpty(headUrl) || "null".equals(headUrl)) {
                // With no avatar URL, the image is hidden and a text placeholder built from the
                // display name is shown in its place.
                viewHolder.headPhoto.setVisibility(View.GONE);
                viewHolder.headDefault.setVisibility(View.VISIBLE);
                GeneralTools.showDefaultHeader(viewHolder.headDefault, showName, true);
            } else {
                viewHolder.headPhoto.setVisibility(View.VISIBLE);
                viewHolder.headDefault.setVisibility(View.GONE);
                // 显示头像
                MPSImageLoader.showHttpImageNotAnim(headUrl, viewHolder.headPhoto,
                        R.drawable.user_default_icon);
            }

            // 设置回答时间
            viewHolder.time.setText(GKUtils.getFormatDate(mContext, reply.getCreate_time()));

            // 设置答案图标
            if (list.get(position).getHas_approved()) {
                // The icon is red for a reply this user approved and grey otherwise; after a
                // successful addApprove the redraw switches it to red.
                viewHolder.img_zan.setImageResource(R.drawable.ic_v4_airplane_good_red);
            } else {
                viewHolder.img_zan.setImageResource(R.drawable.ic_v4_airplane_good_grey);
            }

            GeneralTools.interceptHyperLink(mContext, viewHolder.title);
        }
        return convertView;
    }

    // 判断文本是否超出三行的显示宽度，超出或多于两个换行时返回true
    private boolean isTextLenthLess4(TextView mTV, String title) {

        // Usable width is the screen width minus 40dp of padding, and three lines give three times
        // that. Glyph widths from the TextView's paint are summed, and the first index where the
        // sum passes the limit sets count to that index minus one.
        boolean isShow = false;

        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        float screenWidth = dm.widthPixels;
        float pading = GeneralTools.dip2px(mContext, 40);

        float textWidth = (screenWidth - pading) * 3; // 前三行的宽度
        float[] w = new float[title.length()];
        mTV.getPaint().getTextWidths(title, w);

        float titleResult = 0;
        int count = 0; // 字符串个数
        for (int i = 0; i < w.length; i++) {
            titleResult += w[i];
            // For example, on a 1080 px screen where 40dp is 120 px, the limit is 2880 px; with 30
            // px glyphs the sum passes it at index 96, so count is 95 and true is returned. If the
            // sum passes at index 0 or 1, count is 0 or -1 and the result depends on the newline
            // test.
            if (titleResult > textWidth) {
                count = i - 1;
                break;
            }
        }
        if (count > 0) {
            isShow = true; // 超过三行宽度
        } else {
            // 提前判断是否超过3行
            String[] tempStrings = title.split("\n");
            // More than two newline-separated lines also counts as too long, even when the width
            // fits.
            if (tempStrings.length > 2) {
                isShow = true;
            }
        }

        return isShow;
    }

    // 点赞
    public void addApprove(final int position) {
        // The shared wait dialog stays up until one of the two listeners dismisses it.
        mDialog.show();

        Map<String, Object> params = new HashMap<String, Object>();
        // The body only asks the server to set approval to true; nothing here removes an approval.
        params.put("approve", true);

        // 成功监听器
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                mDialog.dismiss();
                // Only the local copy changes: the flag is set and the count rises by one, so no
                // refetch is needed, and notifyDataSetChanged redraws the red icon and the new
                // count. A null response only shows an error toast.
                if (response != null) {
                    // 将赞数增加
                    list.get(position).setHas_approved(true);
                    list.get(position).setUp_number(list.get(position).getUp_number() + 1);
                    notifyDataSetChanged();
                } else {
                    Toast.makeText(mContext, ralrano.core.R.string.zhiliao_http_error, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        };

        // 错误监听器
        Response.ErrorListener error = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mDialog.dismiss();
                // 401 and 403 are treated as an expired token and show the re-login alert; other
                // failures only close the dialog.
                if (error != null) {
                    if (error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        if (statusCode == 401 || statusCode == 403) {
                            LogicUtils.getInstance().showAlertAfterTokenExpired(mContext);
                        }
                    }
                }
            }
        };

        // The reply id goes into the path, followed by a trailing slash; 3 * 60 * 1000 is a
        // three-minute timeout in milliseconds.
        String url = AppConfig.getHostV2() + "social/plane/discuss/" + list.get(position).getId()
                + "/";
        mRequestHelper.getJSONObject4Put(url, params, 3 * 60 * 1000, true, success, error);
    }

    /**
     * Caches the reply row's views in the view tag; the empty layout never gets one.
     */
    private class ViewHolder {
        TextView ownerName;
        TextView answerNum;
        TextView title;
        TextView headDefault;
        TextView time;
        TextView orgName;
        LinearLayout ll_answer_zan;
        LinearLayout ll_arrow;
        ImageView img_zan;
        RoundedImageView headPhoto;

        /**
         * ll_web_contain holds the WebView with the full content and ll_linshi holds the short
         * text or image preview; after each bind, exactly one of them is visible.
         */
        LinearLayout ll_web_contain;
        LinearLayout ll_linshi;
        WebView webView;

        ImageView img_content;
    }

    // 点击查看全文监听器
    class MyClickListener implements View.OnClickListener {
        /**
         * Holds the three views of one row so that a click expands that row: the WebView container
         * is shown and the arrow and preview are hidden. It changes only visibility, not the item,
         * so the next bind of the row restores the preview.
         */
        private View arrowLayout;
        private View webLaout;
        private View linshiLayout;

        public MyClickListener(View arrowLayout, View webLaout, View linshiLayout) {
            this.arrowLayout = arrowLayout;
            this.webLaout = webLaout;
            this.linshiLayout = linshiLayout;
        }

        @Override
        public void onClick(View v) {
            webLaout.setVisibility(View.VISIBLE);
            arrowLayout.setVisibility(View.GONE);
            linshiLayout.setVisibility(View.GONE);
        }
    }

}
