/*
 * Drives two picture viewer screens under Robolectric, with a backend server started before each
 * test. The gesture viewer test starts one intent twice: first with a media address, then with a
 * file written to the cache directory. Each time it checks the decoded bitmap's size, and it also
 * checks that the back button finishes the screen. The paging viewer test gives a question three
 * image addresses, deletes pages, and reads the result intent the viewer sets after each delete. A
 * preview built from a plain string list must hide the delete button.
 */
package com.ralrano.model.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.ralrano.AppDriver;
import com.ralrano.utils.QuestionEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.BackendServer;
import standin.StudyApi;
import standin.Store;

/** The picture viewers that question media, field-task work and course pages open. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewersTest {

    /**
     * JUnit builds a new test instance for every test method, so each test gets its own driver.
     */
    private final AppDriver mApp = new AppDriver();
    private Store mStore;

    @Before
    public void setUp() throws Exception {
        // The store is kept because the device half of the first test copies a picture's bytes out
        // of it.
        mStore = BackendServer.start();
    }

    @Test
    public void gestureViewerShowsAPictureFromTheNetworkOrTheDevice() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MPSGestureImagePager.class);
        intent.putExtra("image_path", StudyApi.MEDIA + "course/601/store-tour_2.png");
        // Type 1 goes with an address under StudyApi.MEDIA here, and type 0 below goes with a file
        // path.
        intent.putExtra("image_type", 1);
        Activity remote = mApp.start(intent);
        ImageView image = (ImageView) AppDriver.view(remote, "gesture_image");
        // The network picture arrives asynchronously, so this polls. Requiring height 80, and not
        // just a BitmapDrawable, ties the result to the picture served for this path.
        AppDriver.waitFor("the picture", () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() == 80);
        AppDriver.click(remote, "title_back_btn");
        // Back must finish the viewer itself rather than start another screen.
        assertTrue(remote.isFinishing());

        // The same intent object is reused, so only the two overwritten extras differ from the
        // first start.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        // The served bytes are written to a real file so the device branch decodes from disk.
        Files.write(photo.toPath(), StudyApi.file(mStore, "course/601/store-tour_1.png"));
        intent.putExtra("image_path", photo.getPath());
        intent.putExtra("image_type", 0);
        ImageView local = (ImageView) AppDriver.view(mApp.start(intent), "gesture_image");
        // There is no wait here, so the test expects the local picture to be in place as soon as
        // start returns.
        assertEquals(60, ((BitmapDrawable) local.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void picturesOfAnAnswerCanBeDeletedOneByOne() throws Exception {
        QuestionEntity question = new QuestionEntity();
        List<QuestionEntity.imageUrl> urls = new ArrayList<QuestionEntity.imageUrl>();
        for (int page = 1; page <= 3; page++) {
            // imageUrl is an inner class, so each one is built through the question; pages 1 to 3
            // give three distinct addresses.
            urls.add(question.new imageUrl(StudyApi.MEDIA + "course/601/store-tour_" + page + ".png"));
        }
        question.setImageUrls(urls);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MPSImagesShowPager.class);
        intent.putExtra("question_entity", question);
        Activity viewer = mApp.start(intent);
        ViewPager pager = (ViewPager) AppDriver.view(viewer, "images_show");
        assertEquals(3, pager.getAdapter().getCount());

        // Deleting index 1 (picture 2) leaves pictures 1 and 3, so index 1 of the returned list
        // must be picture 3.
        pager.setCurrentItem(1);
        AppDriver.click(viewer, "delete_btn");
        assertEquals(2, pager.getAdapter().getCount());
        // The result is set after every delete, not only on finishing, because the viewer is still
        // open here.
        Intent result = shadowOf(viewer).getResultIntent();
        assertEquals(4, shadowOf(viewer).getResultCode());
        // The changed question comes back serialized under the viewer's IMAGE_REFRESH_DATA key.
        List<QuestionEntity.imageUrl> left = ((QuestionEntity) result.getSerializableExtra(MPSImagesShowPager.IMAGE_REFRESH_DATA))
                .getImageUrls();
        assertEquals(StudyApi.MEDIA + "course/601/store-tour_3.png", left.get(1).getImageUrl());
        assertFalse(viewer.isFinishing());

        // Two more deletes remove the last two pages; emptying the list is what finishes the
        // viewer.
        AppDriver.click(viewer, "delete_btn");
        AppDriver.click(viewer, "delete_btn");
        assertTrue(viewer.isFinishing());

        // a preview of plain addresses has nothing to delete
        intent = new Intent(RuntimeEnvironment.getApplication(), MPSImagesShowPager.class);
        // Preview mode takes plain strings under imgList instead of a question, so there is no
        // answer to delete from.
        intent.putExtra("isPreview", true);
        intent.putStringArrayListExtra("imgList", new ArrayList<String>(java.util.Arrays.asList(StudyApi.MEDIA + "course/601/store-tour_1.png")));
        Activity preview = mApp.start(intent);
        assertEquals(android.view.View.GONE, AppDriver.view(preview, "delete_btn").getVisibility());
    }
}
