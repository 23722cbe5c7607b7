/*
 * Decides where every link clicked in a WebView goes. Links without the mbj=1 marker are handed to
 * another app through ACTION_VIEW. Marked links open inside the app in SuperCreateHtmlSeePager,
 * with game links gated by two stored values. Any non-null URL is consumed, so the WebView never
 * navigates to it itself.
 */
package com.ralrano.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralrano.model.admin.create.SuperCreateHtmlSeePager;

import ralrano.core.R;

public class MyWebViewClient extends WebViewClient {

    private Context mContext;

    public MyWebViewClient(Context mContext) {
        super();
        this.mContext = mContext;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean shouldOverride;
        if (url != null) {
            // A plain substring test, so the marker counts wherever it appears in the URL.
            if (!url.contains("mbj=1")) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // A context that is not an Activity, such as the application context, cannot start
                // an activity without FLAG_ACTIVITY_NEW_TASK; an Activity context keeps the new
                // screen in its own task.
                if (!(mContext instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                try {
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    GeneralTools.dazhi("no activity for---" + url);
                }

            } else {

                boolean isIndia = Preferences.getBoolean("user_is_india", false);
                float score = Preferences.getFloat("gei_score_count", 0);
                GeneralTools.dazhi("isindia---" + isIndia);
                GeneralTools.dazhi("score---" + score);

                if (url.contains("drawgame=1")) {
                    // The game opens only when user_is_india is true and gei_score_count is at
                    // least 500; a score of 499.5 shows the failure alert instead.
                    if (isIndia && score >= 500) {
                        String newUrl = "";
                        String userName = Preferences.getString("account_name",
                                "");
                        // The account name is inserted after every "username=" in the URL, so
                        // "...&username=&x=1" with account amy becomes "...&username=amy&x=1";
                        // when the parameter is absent, "&username=amy" is appended at the end.
                        if (url.contains("username=")) {
                            newUrl = url.replace("username=", "username="
                                    + userName);
                        } else {
                            newUrl = url + "&username=" + userName;
                        }
                        Intent intent = new Intent(mContext,
                                SuperCreateHtmlSeePager.class);
                        intent.putExtra("html_title", "Game");

                        intent.putExtra("html_url", newUrl);
                        intent.putExtra("html_shareable", false);
                        intent.putExtra("is_lenovo_game", true);
                        mContext.startActivity(intent);
                    } else {
                        AlertHelper.show1BAlert(mContext,
                                R.string.lev_home_game_failed);
                    }
                } else {
                    Intent intent = new Intent(mContext,
                            SuperCreateHtmlSeePager.class);
                    intent.putExtra("html_title", "");
                    intent.putExtra("html_url", url);
                    intent.putExtra("html_shareable", false);
                    mContext.startActivity(intent);

                }

            }


            shouldOverride = true;
        } else {
            // A null URL is left to the default WebViewClient handling.
            shouldOverride = super.shouldOverrideUrlLoading(view, url);
        }
        return shouldOverride;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        view.getSettings().setJavaScriptEnabled(true);
        super.onPageFinished(view, url);
    }
}
