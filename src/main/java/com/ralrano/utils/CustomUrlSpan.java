/*
 * A clickable text span that opens its URL when tapped and picks the destination from marker
 * substrings in that URL. Without the mbj=1 marker, the URL goes to the system as a view intent.
 * With it, the URL opens in the in-app HTML page activity. A drawgame=1 URL is further gated by
 * two stored preference values and gets the stored account name added before it opens.
 */
package com.ralrano.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

import com.ralrano.model.admin.create.SuperCreateHtmlSeePager;

import ralrano.core.R;

public class CustomUrlSpan extends ClickableSpan {

    private String url;
    private Context context;

    public CustomUrlSpan(Context context, String u) {
        this.context = context;
        this.url = u;
    }

    @Override
    public void onClick(View view) {
        // This is a plain substring test, so the marker matches anywhere in the URL, even inside
        // another parameter's value.
        if (!url.contains("mbj=1")) {
            Uri uri = Uri.parse(url);
            Intent send = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(send);
        } else {
            boolean isIndia = Preferences.getBoolean("user_is_india", false);
            float score = Preferences.getFloat("gei_score_count", 0.0f);
            GeneralTools.dazhi("isindia---" + isIndia);
            GeneralTools.dazhi("score---" + score);
            if (url.contains("drawgame=1")) {
                // Both stored values must pass. For example, a true flag with a score of 499.5
                // still shows the failure alert, while a score of 500.0 opens the game.
                if (isIndia && score >= 500) {
                    String gameUrl = null;
                    if (url.contains("username=")){
                        // String.replace inserts the account name right after every occurrence of
                        // the key. For example, ...&username= becomes ...&username=NAME.
                        gameUrl = url.replace("username=", "username=" + Preferences.getString("account_name", ""));
                    } else {
                        // The name is appended with an ampersand, which presumes the URL already
                        // carries a query string.
                        gameUrl = url + "&username=" + Preferences.getString("account_name", "");
                    }
                    Intent intent = new Intent(context, SuperCreateHtmlSeePager.class);
                    intent.putExtra("html_title", "Game");
                    intent.putExtra("html_url", gameUrl);
                    intent.putExtra("html_shareable", false);
                    intent.putExtra("is_lenovo_game", true);
                    context.startActivity(intent);
                } else {
                    // 提示用户：你不是印度用户或者GEI积分不满500分。
                    AlertHelper.show1BAlert(context, R.string.lev_home_game_failed);
                }
            } else {
                Intent intent = new Intent(context, SuperCreateHtmlSeePager.class);
                intent.putExtra("html_title", "");
                intent.putExtra("html_url", url);
                intent.putExtra("html_shareable", false);
                context.startActivity(intent);
            }
        }
    }
}
