/*
 * Disk cache keyed by strings. Each put turns the value into bytes, either UTF-8 JSON text or Java
 * serialization, and putBytes writes them to a file named by the key's MD5. Each getter reads the
 * bytes back and rebuilds the value. A null value removes the key. Values that cannot be parsed or
 * deserialized are deleted and read as null, so callers only need to check for null. File access
 * goes through synchronized methods on one instance per directory, so reads and writes within one
 * process do not interleave.
 */
package com.ralrano.cache;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Small disk cache for list/detail data shown before the network answers. Each key is one file in
 * the app's cache dir ("ACache"); JSON is stored as UTF-8 text, other values as serialized objects.
 * Anything unreadable (missing, damaged, or of another class version) reads back as null.
 */
public class ACache {

    /**
     * Subdirectory of the app's cache dir; the system may clear that dir, so any value can vanish
     * between calls.
     */
    private static final String CACHE_DIR_NAME = "ACache";
    private static final String CHARSET = "UTF-8";

    // 每个缓存目录只有一个实例, 以便同一进程内的读写互斥
    private static final Map<String, ACache> sInstances = new HashMap<String, ACache>();

    private final File mCacheDir;

    private ACache(File cacheDir) {
        mCacheDir = cacheDir;
    }

    public static ACache get(Context context) {
        // Using the application context gives every Activity of the process the same path, and so
        // the same instance.
        File dir = new File(context.getApplicationContext().getCacheDir(), CACHE_DIR_NAME);
        synchronized (sInstances) {
            ACache cache = sInstances.get(dir.getAbsolutePath());
            if (cache == null) {
                cache = new ACache(dir);
                // Instances are kept in the map for the life of the process.
                sInstances.put(dir.getAbsolutePath(), cache);
            }
            return cache;
        }
    }

    /* JSONObject */
    public void put(String key, JSONObject value) {
        // A null object removes the key instead of storing it.
        putString(key, value == null ? null : value.toString());
    }

    public JSONObject getAsJSONObject(String key) {
        String text = getAsString(key);
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            // Damaged text is deleted so the next read does not try to parse it again.
            remove(key);
            return null;
        }
    }

    /* JSONArray */
    public void put(String key, JSONArray value) {
        putString(key, value == null ? null : value.toString());
    }

    public JSONArray getAsJSONArray(String key) {
        String text = getAsString(key);
        if (text == null) {
            return null;
        }
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            remove(key);
            return null;
        }
    }

    /* Serializable */
    public void put(String key, Serializable value) {
        if (value == null) {
            remove(key);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.flush();
            // The bytes are written only when serialization succeeded. A NotSerializableException
            // is an IOException, so it leaves the previous value in place.
            putBytes(key, bytes.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(out);
        }
    }

    public Object getAsObject(String key) {
        byte[] data = getAsBytes(key);
        if (data == null) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new ByteArrayInputStream(data));
            // Callers cast the result to the class they stored.
            return in.readObject();
        } catch (Exception e) {
            // 数据损坏或类结构已变, 丢弃该缓存
            remove(key);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /* 内部实现 */
    private void putString(String key, String value) {
        if (value == null) {
            remove(key);
            return;
        }
        try {
            // UTF-8 is always available in Java, so this catch is not expected to run.
            putBytes(key, value.getBytes(CHARSET));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private String getAsString(String key) {
        byte[] data = getAsBytes(key);
        if (data == null) {
            return null;
        }
        try {
            return new String(data, CHARSET);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Writes to a temporary file first and renames it over the old one, so a reader never sees a
     * half-written value.
     */
    private synchronized void putBytes(String key, byte[] data) {
        // The directory is created on the first write; if that fails, the value is dropped without
        // notice.
        if (!mCacheDir.exists() && !mCacheDir.mkdirs()) {
            return;
        }
        File target = fileFor(key);
        // The temp file sits in the same directory, so renameTo stays on one file system.
        File temp = new File(mCacheDir, target.getName() + ".tmp");
        OutputStream out = null;
        boolean written = false;
        try {
            out = new FileOutputStream(temp);
            out.write(data);
            out.flush();
            written = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(out);
        }
        // A failed write or a failed rename deletes the temp file, leaving any old value
        // untouched.
        if (!written || !temp.renameTo(target)) {
            temp.delete();
        }
    }

    private synchronized byte[] getAsBytes(String key) {
        File file = fileFor(key);
        // A missing key, or a path that is not a regular file, reads as null.
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The file length is used as the initial buffer size, so a normal read needs no
            // growth; the loop still reads until the end of the stream.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) file.length());
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    private synchronized void remove(String key) {
        File file = fileFor(key);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Keys may hold any characters (some include user ids), so the file name is the key's MD5.
     */
    private File fileFor(String key) {
        return new File(mCacheDir, md5(key));
    }

    private static String md5(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // String.valueOf turns a null key into the text "null", so it maps to the same file as
            // that key.
            byte[] hash = digest.digest(String.valueOf(key).getBytes(CHARSET));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Each byte becomes two lowercase hex digits, high nibble first. Masking with 0xf
                // removes sign extension, so byte -1 gives "ff" and 0x3a gives "3a". The 16 MD5
                // bytes give 32 characters.
                sb.append(Character.forDigit((b >> 4) & 0xf, 16));
                sb.append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Without MD5 the name falls back to the decimal hashCode of the key, which may begin
            // with a minus sign.
            return String.valueOf(String.valueOf(key).hashCode());
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(String.valueOf(key).hashCode());
        }
    }

    /**
     * Close failures are dropped because the data has already been flushed or read by the time
     * this is called.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
