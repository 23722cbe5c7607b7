/*
 * Shows one mobile task's details, taking the cover URL, text and resource URL from the launching
 * intent. It fills the text, and shows a thumbnail only when a cover exists, with a play badge
 * when the cover counts as video. Tapping the thumbnail opens a video player for videos or an
 * image viewer for images. "Send again" passes the same three values, plus a resend flag, to the
 * task-creation screen and closes this one. onCreate must read the extras before initViews and
 * loadExpandData, because both work from these fields.
 */
package com.ralrano.model.mobiletask;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.app.BaseActivity;
import com.ralrano.model.admin.create.SuperCreateMobileTaskPager;
import com.ralrano.model.media.ActivityVideoPlayer;
import com.ralrano.model.media.MPSGestureImagePager;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.MPSImageLoader;

/**
 * 任务详情界面
 */
public class SuperActivityMobileTaskDetail extends BaseActivity implements View.OnClickListener {

    private ImageView backImv;
    private TextView send_again;
    private ImageView contentIcon;
    private ImageView playIcon;
    private String coverUrlString; // 封面地址
    private String contentString; // 文字
    private TextView contentText;
    private String res_url;
    private FrameLayout icon_container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_activity_mobile_task_detail);
        // Any of the three extras may be missing and leave its field null; loadExpandData and
        // onClick read these fields, so they are set before the views are bound and filled.
        coverUrlString = getIntent().getStringExtra("coverUrlString");
        contentString = getIntent().getStringExtra("contentString");
        res_url = getIntent().getStringExtra("res_url");
        initViews();
        loadExpandData();
    }

    private void initViews() {
        icon_container = (FrameLayout) findViewById(R.id.icon_container);
        backImv = (ImageView) findViewById(R.id.titlebar_left_btn);
        send_again = (TextView) findViewById(R.id.titlebar_again_send);
        contentIcon = (ImageView) findViewById(R.id.content_icon);
        playIcon = (ImageView) findViewById(R.id.play_icon);
        contentText = (TextView) findViewById(R.id.content);
        // Only these three views share the click handler, and onClick tells them apart by
        // identity.
        send_again.setOnClickListener(this);
        backImv.setOnClickListener(this);
        contentIcon.setOnClickListener(this);
    }

    private void loadExpandData() {
        // A missing cover or the literal text "null" hides the whole thumbnail area, so the
        // thumbnail cannot be tapped and onClick never classifies an absent cover.
        if (TextUtils.isEmpty(coverUrlString) || "null".equals(coverUrlString)) {
            icon_container.setVisibility(View.GONE);
        } else {
            if (isAttachmentVideo(coverUrlString))
                playIcon.setVisibility(View.VISIBLE);
            else
                playIcon.setVisibility(View.GONE);
            icon_container.setVisibility(View.VISIBLE);
            // The cover is loaded into the thumbnail with the size arguments 90 and 90; the play
            // badge set above sits in the same container.
            MPSImageLoader.showHttpImage(coverUrlString, contentIcon, 90, 90);
        }
        contentText.setText(contentString);
    }
    /**
     * Classifies by file extension only, ignoring case: "a.JPG" lowercases to "a.jpg" and counts
     * as an image, while any other ending, such as "clip.mp4", counts as video. The argument must
     * not be null.
     */
    private boolean isAttachmentVideo(String coverUrlString){
        if (coverUrlString.toLowerCase().endsWith(".png")
                || coverUrlString.toLowerCase().endsWith(".jpg"))
            return false;
        else
            return true;
    }
    @Override
    public void onClick(View v) {
        // Taps that arrive in quick succession are dropped, so a double tap cannot open two
        // screens.
        if (GKUtils.isFastDoubleClick())
            return;
        if (v == backImv) {
            finish();
            overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,
                    R.anim.v4_anim_right_out_3s);
        }else if (v == send_again){
            Intent intent = new Intent(this, SuperCreateMobileTaskPager.class);
            intent.putExtra("coverUrlString", coverUrlString);
            intent.putExtra("contentString", contentString);
            intent.putExtra("res_url", res_url);
            // The flag marks these extras as a resend of this task; this screen finishes after
            // starting the next one, so pressing back does not return here.
            intent.putExtra("isReSend", true);
            startActivity(intent);
            overridePendingTransition(R.anim.v4_anim_right_in_3s,
                    R.anim.v4_anim_zoomout_95p_3s);
            finish();
        }else if (v == contentIcon){
            // For a video, the player gets res_url, because the cover is only the preview; an
            // image opens in the gesture viewer with the cover URL itself.
            if (isAttachmentVideo(coverUrlString)){
                Intent detailIntent = new Intent(SuperActivityMobileTaskDetail.this,
                        ActivityVideoPlayer.class);
                Bundle bundle = new Bundle();
                bundle.putString("video_url", res_url);
                bundle.putString("play_type", "network");
                bundle.putBoolean("update_ratio_able", false);
                detailIntent.putExtras(bundle);
                startActivity(detailIntent);
            }else{
                Intent detailIntent = new Intent(SuperActivityMobileTaskDetail.this,
                        MPSGestureImagePager.class);
                detailIntent.putExtra("image_path", coverUrlString);
                detailIntent.putExtra("image_type", 1);
                startActivity(detailIntent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.v4_anim_zoomin_100p_3s,
                R.anim.v4_anim_right_out_3s);
    }

}
