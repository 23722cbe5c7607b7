/*
 * Moves page images from download to display through one cache directory. saveBitmap stores
 * fetched bytes under a page's file name, and createTempBitmap later copies one stored page to the
 * single temp file that gets decoded. Because there is only one temp file, each createTempBitmap
 * call replaces the page shown before. The page must already be saved when it is called, or
 * nothing is copied. All methods are static and share no state beyond these files.
 */
package galnotec.core.pdf;

import android.os.Environment;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for documents shown as page images. Downloaded pages are kept in SAVE_DIR under
 * their file name; the page to show is copied to SAVE_DIR + "temp.pdf" and decoded from there.
 */
public class PDFTools {
    private static final String TAG = PDFTools.class.getSimpleName();

    /** Page image cache on external storage, ends with a slash. */
    public static final String SAVE_DIR = Environment.getExternalStorageDirectory().getPath()
            + "/gikoo/pdf_cache/";

    private static final String TEMP_NAME = "temp.pdf";

    /**
     * Copies the saved page fileName to SAVE_DIR + "temp.pdf". The old temp file is removed first,
     * so a failed copy leaves no file rather than the previous page.
     */
    public static void createTempBitmap(String fileName) {
        File temp = new File(SAVE_DIR + TEMP_NAME);
        if (temp.exists()) {
            temp.delete();
        }
        File source = new File(SAVE_DIR + fileName);
        if (!source.exists()) {
            Log.w(TAG, "page file not found: " + source.getPath());
            return;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(temp);
            // Copies in 8 KB chunks. read returns -1 only at end of file, and the last chunk can
            // be shorter than the buffer, so only len bytes are written each time.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            temp.delete();
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * Saves downloaded page bytes as SAVE_DIR + fileName. The bytes are written to a side file and
     * renamed at the end, so an interrupted write never leaves a file that looks cached.
     */
    public static void saveBitmap(byte[] data, String fileName) {
        // Null input is ignored without logging, and any earlier cached file for that name stays
        // in place.
        if (data == null || fileName == null) {
            return;
        }
        File target = new File(SAVE_DIR + fileName);
        File dir = target.getParentFile();
        // This creates SAVE_DIR, and any subfolder named in fileName, on first use. The result is
        // not checked, so a failure shows up as an IOException when the side file is opened.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        File part = new File(target.getPath() + ".part");
        OutputStream out = null;
        try {
            out = new FileOutputStream(part);
            out.write(data);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // The stream is closed before the delete so the side file is not held open while it is
            // removed.
            close(out);
            part.delete();
            return;
        }
        close(out);
        // The old copy is removed first so the rename does not rely on overwriting an existing
        // file.
        if (target.exists()) {
            target.delete();
        }
        if (!part.renameTo(target)) {
            Log.w(TAG, "could not save page file: " + target.getPath());
            part.delete();
        }
    }

    /**
     * Closes without throwing, so a failed close cannot interrupt the copy's own cleanup in the
     * catch and finally blocks.
     */
    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
