/*
 * Runs one video capture from start to end. onCreate asks for the camera permission when needed,
 * and startCapture hands off to the system camera through ACTION_VIDEO_CAPTURE. onActivityResult
 * copies the returned video on a worker thread with saveVideo, then adds a thumbnail (saveThumb)
 * and the length (readDuration). Every failure, including a denied permission or no camera app,
 * ends in cancel, so the caller always gets a result.
 */
package com.ralrano.model.media;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.ralrano.app.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records a short video with the system camera and returns it: "video-path" (the saved file),
 * "video-thumb" (a JPEG frame next to it, or null) and "video-duration" (ms). A cancelled or failed
 * capture returns RESULT_CANCELED with an empty Intent.
 */
public class MPSVideoCapturePager extends BaseActivity {

    private static final String TAG = MPSVideoCapturePager.class.getSimpleName();
    /**
     * The request codes only need to differ from each other; they tell the two callbacks apart.
     */
    private static final int REQUEST_CAPTURE = 1;
    private static final int REQUEST_CAMERA_PERMISSION = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a re-creation the camera is already open and its result comes back here.
        if (savedInstanceState == null) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                startCapture();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                        REQUEST_CAMERA_PERMISSION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty grantResults array, as when the request is interrupted, is treated as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCapture();
            } else {
                cancel();
            }
        }
    }

    private void startCapture() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        try {
            // Throws ActivityNotFoundException when no app handles ACTION_VIDEO_CAPTURE; that case
            // cancels so the caller still gets a result.
            startActivityForResult(intent, REQUEST_CAPTURE);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no camera app", e);
            cancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        // A non-OK result, or an OK result that carries no Uri, ends in cancel.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            cancel();
            return;
        }
        final Uri uri = data.getData();
        // The camera hands back a content Uri; the video is copied into the app's own folder so
        // the callers get a plain file path.
        new Thread() {
            // Copying, making the thumbnail and reading the metadata all touch the file system, so
            // they run off the UI thread. setResult and finish are posted back with runOnUiThread.
            @Override
            public void run() {
                File file = saveVideo(uri);
                if (file == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cancel();
                        }
                    });
                    return;
                }
                final Intent result = new Intent();
                String path = file.getAbsolutePath();
                result.putExtra("video-path", path);
                // A failed thumbnail puts a null extra, and an unreadable length puts 0; neither
                // turns the capture into a cancel.
                result.putExtra("video-thumb", saveThumb(path));
                result.putExtra("video-duration", readDuration(path));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(Activity.RESULT_OK, result);
                        finish();
                    }
                });
            }
        }.start();
    }

    /** Copies the recorded video into the app's movies folder; null when that fails. */
    private File saveVideo(Uri uri) {
        // getExternalFilesDir returns null when external storage is unavailable, and the internal
        // files folder is used then.
        File dir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (dir == null) {
            dir = getFilesDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The extension follows the content's MIME type, e.g. video/mp4 gives "mp4"; with no
        // mapping it falls back to mp4.
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
        if (ext == null) {
            ext = "mp4";
        }
        // Locale.US keeps the digits of the name ASCII whatever the device language.
        String name = "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "." + ext;
        File file = new File(dir, name);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(file);
            // Copied in 8 KB blocks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            return file;
        } catch (IOException e) {
            Log.w(TAG, "saving the video failed", e);
            // The partly written file is deleted so no broken video is left in the folder.
            file.delete();
            return null;
        } catch (SecurityException e) {
            Log.w(TAG, "no access to the video", e);
            return null;
        } finally {
            // Both streams are closed on every path; a close error is ignored because the result
            // is already decided.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /** Saves a frame of the video as "<video>.jpg"; returns its path, or null. */
    private String saveThumb(String videoPath) {
        // MINI_KIND asks the platform for a reduced-size frame; the result is null when no frame
        // can be decoded.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
        if (bitmap == null) {
            return null;
        }
        // The thumbnail sits beside the video, e.g. VID_x.mp4 gives VID_x.mp4.jpg.
        File thumb = new File(videoPath + ".jpg");
        OutputStream out = null;
        try {
            out = new FileOutputStream(thumb);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            return thumb.getAbsolutePath();
        } catch (IOException e) {
            Log.w(TAG, "saving the thumbnail failed", e);
            return null;
        } finally {
            // The bitmap is only needed for this one write, so it is recycled on every path.
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    /** Length of the video in ms, 0 when it cannot be read. */
    private long readDuration(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The key holds the length as a decimal string of milliseconds; a missing value gives
            // 0.
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            Log.w(TAG, "reading the duration failed", e);
            return 0;
        } finally {
            try {
                // release is always reached so the retriever's native resources are freed; any
                // error from it is ignored.
                retriever.release();
            } catch (Exception e) {
                // nothing to do
            }
        }
    }

    private void cancel() {
        // An empty Intent rather than null: one caller reads the extras without checking the
        // result code.
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }
}
