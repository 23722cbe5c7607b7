/*
 * Runs the two-step course creation flow through SuperCreateStepPager.initSteps and receives every
 * activity result that either step starts. onActivityResult matches the request code and turns
 * each result into chapter entities or settings values. It then forwards them to the chapter
 * fragment (request codes 0 to 6) or to the settings fragment (7, 8, 9 and 16). The two fragments
 * are created once in onCreate and live in fields so that results can reach the same instances.
 * getChapters lets other code read the first step's live chapter list.
 */
package com.ralrano.model.admin.create;

import android.content.Intent;
import android.os.Bundle;

import com.galnotec.phone.lenovo.los.R;
import com.ralrano.modules.SuperChapterEntity;
import com.ralrano.modules.SuperMatrialEntity;
import com.ralrano.modules.SuperMemberEntity;
import com.ralrano.utils.GeneralTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 创建课程：第一步编辑章节（SuperCreateCourseFragment1），第二步设置并发布（SuperCreateCourseFragment2）。
 * The steps start their pickers on this activity, so every result comes back here and is handed
 * to the step that asked for it. A resend (extras "isReSend" and "reContent") opens the second
 * step directly with the stored sections.
 */
public class SuperCreateCoursePager extends SuperCreateStepPager {
    public static final String TAG = SuperCreateCoursePager.class.getSimpleName();

    // request codes used by SuperCreateCourseFragment1
    private static final int REQUEST_CHAPTER_TYPE = 0;
    private static final int REQUEST_LOCAL_FILE_TYPE = 1;
    private static final int REQUEST_MATRIAL = 2;
    private static final int REQUEST_MOBILETASK = 3;
    private static final int REQUEST_VIDEO = 4;
    private static final int REQUEST_PDF = 5;
    private static final int REQUEST_HTML = 6;
    // request codes used by SuperCreateCourseFragment2
    private static final int REQUEST_MEMBERS = 7;
    private static final int REQUEST_TYPE = 8;
    private static final int REQUEST_CONDITIONS = 9;
    private static final int REQUEST_SENDTO_TYPE = 16;

    // chapter types, as SuperCreateCourseFragment2 maps them to material types
    private static final int CHAPTER_VIDEO = 0;
    private static final int CHAPTER_PDF = 1;
    private static final int CHAPTER_MOBILETASK = 2;
    private static final int CHAPTER_HTML = 3;

    private SuperCreateCourseFragment1 mChapterFragment;
    private SuperCreateCourseFragment2 mSettingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_super_create_step_pager);

        // Both extras are read on every start, but they are used only when isReSend is true.
        // reContent may be null and is passed on as it is.
        boolean isReSend = getIntent().getBooleanExtra("isReSend", false);
        String reContent = getIntent().getStringExtra("reContent");

        mChapterFragment = new SuperCreateCourseFragment1();
        mSettingFragment = new SuperCreateCourseFragment2();
        // Index 0 opens the chapter step and index 1 opens the settings step.
        int startStepIndex = 0;
        if (isReSend) {
            Bundle args = new Bundle();
            args.putBoolean("is_resend", true);
            args.putString("recontent", reContent);
            mSettingFragment.setArguments(args);
            startStepIndex = 1;
        }
        // Only the first step is attached now; the chapter step opens its type picker as soon as
        // its view exists, so on a resend it is never attached.
        initSteps(mChapterFragment, mSettingFragment, startStepIndex);
    }

    /**
     * 章节列表（与第一步的列表是同一个对象）；重新发送时没有第一步，返回null。
     */
    public List<SuperChapterEntity> getChapters() {
        // The isAdded check covers the resend case, where the chapter fragment is created but
        // never attached.
        if (mChapterFragment != null && mChapterFragment.isAdded()) {
            return mChapterFragment.getAllChapters();
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of requests started by a fragment itself are routed by the super call.
        super.onActivityResult(requestCode, resultCode, data);
        // ok requires both RESULT_OK and non-null data. Chapter-step cases still call their
        // fragment on a cancel, with a fallback index or a null list. Settings-step cases do
        // nothing unless ok, except the type case, which passes null.
        boolean ok = resultCode == RESULT_OK && data != null;
        switch (requestCode) {
        case REQUEST_CHAPTER_TYPE:
            // Closing the picker without a choice counts as index 4, which only refreshes the
            // bottom bar.
            mChapterFragment.setTypeWindowIndex(ok ? data.getIntExtra("index", 4) : 4);
            break;
        case REQUEST_LOCAL_FILE_TYPE:
            // 2 is the index used when the file-type picker closes without a choice or returns no
            // "index" extra.
            mChapterFragment.setFileWindowIndex(ok ? data.getIntExtra("index", 2) : 2);
            break;
        case REQUEST_MATRIAL:
            // Library picks come back as ready chapters, marked -1 (no upload).
            List<SuperChapterEntity> picked = null;
            if (ok) {
                picked = data.getParcelableArrayListExtra("selected_chapters");
            }
            // picked is null when the picker was cancelled. It can also be null when a successful
            // result carries no "selected_chapters" extra.
            mChapterFragment.setSelectedChapters(picked);
            break;
        case REQUEST_MOBILETASK:
            // On success, getUploadedChapter always returns a list. The fragment therefore gets an
            // empty list for an empty upload and null for a cancel.
            mChapterFragment.setSelectedChapters(ok ? getUploadedChapter(data, CHAPTER_MOBILETASK) : null);
            break;
        case REQUEST_VIDEO:
            mChapterFragment.setSelectedChapters(ok ? getUploadedChapter(data, CHAPTER_VIDEO) : null);
            break;
        case REQUEST_PDF:
            mChapterFragment.setSelectedChapters(ok ? getUploadedChapter(data, CHAPTER_PDF) : null);
            break;
        case REQUEST_HTML:
            mChapterFragment.setSelectedChapters(ok ? getHtmlChapter(data) : null);
            break;
        case REQUEST_SENDTO_TYPE:
            if (ok) {
                // When the picker returns no "index", 2 is passed on.
                mSettingFragment.setSendToType(data.getIntExtra("index", 2));
            }
            break;
        case REQUEST_MEMBERS:
            if (ok) {
                List<SuperMemberEntity> members = data.getParcelableArrayListExtra("selected_members");
                mSettingFragment.setSendToMembers(data.getBooleanExtra("is_select_all_mode", false),
                        data.getIntExtra("select_all_mode_count", 0),
                        data.getStringExtra("select_all_mode_filter"), members);
            }
            break;
        case REQUEST_TYPE:
            // A cancelled picker passes null. Otherwise the "json_obj" string goes through the
            // inherited parseJson.
            mSettingFragment.setTypeValue(ok ? parseJson(data.getStringExtra("json_obj")) : null);
            break;
        case REQUEST_CONDITIONS:
            // Conditions are applied only when a non-empty "auto_task" string came back.
            // "description" may still be null.
            if (ok && !GeneralTools.isEmpty(data.getStringExtra("auto_task"))) {
                mSettingFragment.setSendToConditions(data.getStringExtra("auto_task"),
                        data.getStringExtra("description"));
            }
            break;
        }
    }

    /**
     * A file uploaded just now (video, PDF or mobile task page) comes back as "refUrl"; an empty
     * url means the user left without adding one. The new chapter still has to be saved to the
     * material library on publish, and its title is typed in the list.
     */
    private List<SuperChapterEntity> getUploadedChapter(Intent data, int chapterType) {
        List<SuperChapterEntity> chapters = new ArrayList<SuperChapterEntity>();
        // An empty or missing "refUrl" returns an empty list, never null. When a chapter is built,
        // only its type and url are set, and it has no title or material id.
        String refUrl = data.getStringExtra("refUrl");
        if (!GeneralTools.isEmpty(refUrl)) {
            SuperChapterEntity chapter = new SuperChapterEntity();
            chapter.setChapterType(chapterType);
            chapter.setChapterUrl(refUrl);
            chapter.setShouldSubmit(0);
            chapters.add(chapter);
        }
        return chapters;
    }

    /**
     * The HTML step returns either a typed address ("html_address"), which is saved to the library
     * on publish, or a library material ("html_matrial"), which is in the library already: its id
     * is kept and it is marked -1 so publishing does not upload it again.
     */
    private List<SuperChapterEntity> getHtmlChapter(Intent data) {
        List<SuperChapterEntity> chapters = new ArrayList<SuperChapterEntity>();
        SuperMatrialEntity matrial = data.getParcelableExtra("html_matrial");
        String address = data.getStringExtra("html_address");
        // The library material wins. The typed address is used only when there is no material or
        // parseJson yields nothing for its JSON, and an empty list is returned when both are
        // missing.
        JSONObject matrialJson = matrial != null ? parseJson(matrial.getMatrialJson()) : null;
        if (matrialJson != null) {
            SuperChapterEntity chapter = new SuperChapterEntity();
            // matrial cannot be null here, because matrialJson is set only when matrial is
            // non-null.
            chapter.setMatrialId(matrial.getMatrialId());
            chapter.setChapterType(CHAPTER_HTML);
            chapter.setChapterUrl(matrialJson.optString("url"));
            chapter.setChapterTitle(matrialJson.optString("title"));
            chapter.setShouldSubmit(-1);
            chapters.add(chapter);
        } else if (!GeneralTools.isEmpty(address)) {
            SuperChapterEntity chapter = new SuperChapterEntity();
            chapter.setChapterType(CHAPTER_HTML);
            chapter.setChapterUrl(address);
            chapter.setShouldSubmit(0);
            chapters.add(chapter);
        }
        return chapters;
    }
}
