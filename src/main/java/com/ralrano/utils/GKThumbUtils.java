/*
 * A lazily created singleton that produces image or video thumbnails. It keeps decoded bitmaps in
 * a memory LRU cache and their saved PNG paths in a map, both keyed by the source path.
 * getThumbnail returns a cached entry at once only when both caches hold the path. Otherwise it
 * returns null and, on one worker thread, builds the thumbnail and writes it under a thumb folder
 * unless a file with the same hashed name exists. It then posts the result to a Handler and fills
 * both caches. The Handler is created on the calling thread, so that thread needs a Looper and
 * receives the listener callback.
 */
package com.ralrano.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;

import com.ralrano.persistence.Constants;

import ralrano.core.utils.EncryptUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GKThumbUtils {

	private static GKThumbUtils mInstance = null;
	/**
	 * There is a single worker thread, so thumbnail jobs run one after another in submission
	 * order.
	 */
	private ExecutorService mImageThreadPool = Executors.newFixedThreadPool(1);
	private LruCache<String, Bitmap> mMemoryCache;
	private Map<String, String> mDiskCache;

	private GKThumbUtils() {
		// Get the max available memory
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// The cache holds a quarter of the max heap, measured in KB. For example, a 256 MB heap
		// gives 262144 KB, so the limit is 65536 KB.
		final int cacheSize = maxMemory / 4;

		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Sizes are in KB to match the cache limit. A 100x100 ARGB_8888 bitmap has
				// 400-byte rows, and 400 × 100 / 1024 gives 39 KB after integer division.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};

		mDiskCache = new HashMap<String, String>();
	}

	public static GKThumbUtils getInstance() {
		if (mInstance == null) {
			synchronized (GKThumbUtils.class) {
				if (mInstance == null) {
					mInstance = new GKThumbUtils();
				}
			}
		}

		return mInstance;
	}

	public ThumbEntity getThumbnail(final ThumbType type, final String path,
			final int width, final int height,
			final OnThumbLoadListener listener) {

		Bitmap thumbBitmap = getBitmapFromMemCache(path);
		String thumbPath = getThumbPathFromDiskCache(path);
		// A bitmap still in memory is ignored when no path is recorded for it, so both caches must
		// agree before the cached result is used.
		if (thumbPath == null || "".equals(thumbPath)) {
			thumbBitmap = null;
		}

		ThumbEntity entity = null;
		if (thumbBitmap != null)
			entity = new ThumbEntity(thumbBitmap, thumbPath);

		Handler mHander = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				listener.onThumbLoad((ThumbEntity) msg.obj, path);
			}
		};

		// Every miss submits a new job, so repeated requests for the same uncached path before the
		// first job finishes each rebuild the thumbnail.
		if (thumbBitmap == null) {
			mImageThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					
					try { 

					Bitmap thumbBitmap = null;
					if (type == ThumbType.Image) {
						thumbBitmap = GKImageUtils.getImageThumbnail(path, width,
								height);
						int angle = GKImageUtils.getImageRoateDegree(path);
						if (angle != 0) {
							thumbBitmap = GKImageUtils
									.rotateImage(angle, thumbBitmap);
						}

					} else if (type == ThumbType.Video) {
						thumbBitmap = GKImageUtils.getVideoThumbnail(path, width,
								height);
					}

					// The file name depends only on the source path, so the same source always
					// maps to the same thumbnail file.
					String saveName = EncryptUtil.getCustomMD5String(path)
							+ ".png";
					File saveDir = new File(Constants.GIKOO_PRIVATE_DIR
							+ "thumb/");
					if (!saveDir.exists()) {
						saveDir.mkdirs();
					}
					File saveFile = new File(saveDir.getAbsolutePath() + "/"
							+ saveName);

					String thumbPath = "";
					// An existing file is reused without rewriting it, but the bitmap has still
					// been decoded above, and that bitmap is what the listener receives.
					if (saveFile.exists()) {
						thumbPath = saveDir.getAbsolutePath() + "/" + saveName;
					} else {
						thumbPath = GKImageUtils.saveBitmap(thumbBitmap,
								Constants.GIKOO_PRIVATE_DIR + "thumb/",
								saveName);
					}

					ThumbEntity entity = new ThumbEntity(thumbBitmap, thumbPath);
					// The listener is notified before the caches are filled. An exception thrown
					// earlier in this job is caught below, and then no callback is sent.
					Message msg = mHander.obtainMessage();
					msg.obj = entity;
					mHander.sendMessage(msg);

					// add to memory cache
					addBitmapToMemoryCache(path, thumbBitmap);
					addThumbPathToDiskCache(path, thumbPath);
					
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		return entity;
	}

	private Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// Keeps the first bitmap stored for a key and never stores null.
		if (getBitmapFromMemCache(key) == null && bitmap != null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	private String getThumbPathFromDiskCache(String key) {
		return mDiskCache.get(key);
	}

	private void addThumbPathToDiskCache(String key, String thumbPath) {
		// The first recorded path for a key is kept. This is a plain in-memory HashMap, so it is
		// empty again whenever the singleton is recreated.
		if (!mDiskCache.containsKey(key) && thumbPath != null) {
			mDiskCache.put(key, thumbPath);
		}
	}

	public static enum ThumbType {
		Image, Video
	}

	/**
	 * This is a non-static inner class, so creating one outside this class needs a GKThumbUtils
	 * instance.
	 */
	public class ThumbEntity {

		private Bitmap bitmap;
		private String path;

		public ThumbEntity(Bitmap bitmap, String path) {
			super();
			this.bitmap = bitmap;
			this.path = path;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}
	}

	/**
	 * The listener is called on the Handler's thread with the entity and the original source path,
	 * which lets callers match each result to its request.
	 */
	public interface OnThumbLoadListener {
		public void onThumbLoad(ThumbEntity thumbEntity, String path);
	}
}
