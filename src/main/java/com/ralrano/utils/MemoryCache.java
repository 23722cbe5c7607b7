/*
 * Wraps an android LruCache whose budget and entry sizes are both counted in bytes. get also drops
 * bitmaps that have been recycled, so callers never receive an unusable one.
 */
package com.ralrano.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * In-memory bitmap cache for LocalImageLoader, keyed by image url or path. Bounded to an eighth of
 * the VM heap by bitmap byte size; the least recently used bitmaps are dropped first.
 */
public class MemoryCache {

    private final LruCache<String, Bitmap> mCache;

    public MemoryCache() {
        // With a maxMemory of 256 MiB the budget is 32 MiB; the min guards the int cast when
        // maxMemory reports Long.MAX_VALUE for no limit.
        int maxSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
        mCache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Must be in the same unit as maxSize: a 1000x1000 ARGB_8888 bitmap counts
                // 4,000,000 bytes.
                return value.getByteCount();
            }
        };
    }

    /**
     * Null when the url is not cached, or its bitmap was recycled elsewhere.
     */
    public Bitmap get(String key) {
        if (key == null) {
            return null;
        }
        Bitmap bitmap = mCache.get(key);
        if (bitmap != null && bitmap.isRecycled()) {
            // Removing it stops a dead bitmap from still counting against the byte budget.
            mCache.remove(key);
            return null;
        }
        return bitmap;
    }

    public void put(String key, Bitmap bitmap) {
        // LruCache.put throws NullPointerException on a null key or value, so such calls are
        // ignored instead.
        if (key == null || bitmap == null) {
            return;
        }
        mCache.put(key, bitmap);
    }

    public void clearAll() {
        mCache.evictAll();
    }
}
