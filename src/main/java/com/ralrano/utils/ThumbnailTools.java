/*
 * Gives callers one shared object for thumbnails of local pictures and videos. loadImageThumbnail
 * hands the work to GKThumbUtils and turns its entity and listener into a plain Bitmap and
 * LoadThumbnailCallBack. The other helpers pass straight through to GKImageUtils or the file
 * system. The class keeps no state of its own beyond the single instance.
 */
package com.ralrano.utils;

import android.graphics.Bitmap;

import com.ralrano.persistence.Constants;

import java.io.File;

/**
 * Singleton entry point for thumbnails of local pictures and videos. Asynchronous loading goes
 * through GKThumbUtils (one background thread, memory cache, result on the caller's thread); the
 * synchronous helpers go through GKImageUtils.
 */
public class ThumbnailTools {

	/**
	 * Thumbnails saved by name go here.
	 */
	private static final String THUMB_DIR = Constants.GIKOO_PRIVATE_DIR + "thumb/";

	/**
	 * Made lazily by getInstance and never replaced afterwards.
	 */
	private static ThumbnailTools mInstance = null;

	private ThumbnailTools() {
	}

	public static ThumbnailTools getInstance() {
		if (mInstance == null) {
			synchronized (ThumbnailTools.class) {
				// Checked again inside the lock, so two threads that both saw null before locking
				// still make only one instance.
				if (mInstance == null) {
					mInstance = new ThumbnailTools();
				}
			}
		}
		return mInstance;
	}

	/**
	 * Returns the cached thumbnail of the picture or video at path at once when there is one.
	 * Otherwise returns null, makes it on a background thread and hands it to the callback on the
	 * calling (UI) thread; the bitmap given to the callback may be null when it could not be made.
	 */
	public Bitmap loadImageThumbnail(ThumbnailType type, String path, int width, int height,
			final LoadThumbnailCallBack callBack) {
		// Any type other than Video, null included, is loaded as a picture.
		GKThumbUtils.ThumbType thumbType = (type == ThumbnailType.Video)
				? GKThumbUtils.ThumbType.Video : GKThumbUtils.ThumbType.Image;

		GKThumbUtils.ThumbEntity entity = GKThumbUtils.getInstance().getThumbnail(thumbType,
				path, width, height, new GKThumbUtils.OnThumbLoadListener() {

					@Override
					public void onThumbLoad(GKThumbUtils.ThumbEntity thumbEntity, String path) {
						// The callback may be null when the caller only wants the cached bitmap; a
						// null entity reaches it as a null bitmap.
						if (callBack != null) {
							callBack.onLoad(thumbEntity == null ? null : thumbEntity.getBitmap(),
									path);
						}
					}
				});
		// Null here does not mean failure: the bitmap may still arrive later through the callback.
		return entity == null ? null : entity.getBitmap();
	}

	/**
	 * Deletes the file at path if it exists.
	 * 
	 * @return true when a file was deleted
	 */
	public boolean deleteFile(String path) {
		if (path == null || path.length() == 0) {
			return false;
		}
		File file = new File(path);
		// isFile is false for missing paths and for directories, so those give false without any
		// delete being tried.
		return file.isFile() && file.delete();
	}

	/**
	 * Saves the bitmap under the thumbnail directory with the given file name (".jpg" is added to
	 * names that are not picture names).
	 * 
	 * @return the saved path, or null when nothing was saved
	 */
	public String saveBitmap(Bitmap bitmap, String name) {
		return GKImageUtils.saveBitmap(bitmap, THUMB_DIR, name);
	}

	/**
	 * Decodes a local picture no larger than width x height; null when it cannot be decoded.
	 */
	public Bitmap getImageThumbnail(String path, int width, int height) {
		return GKImageUtils.getImageThumbnail(path, width, height);
	}

	/**
	 * A frame of a local video, no larger than width x height; null when none can be read.
	 */
	public Bitmap getVideoThumbnail(String path, int width, int height) {
		return GKImageUtils.getVideoThumbnail(path, width, height);
	}

	/**
	 * EXIF rotation of the picture at path: 0, 90, 180 or 270.
	 */
	public int getImageRoateDegree(String path) {
		return GKImageUtils.getImageRoateDegree(path);
	}

	/**
	 * The bitmap turned clockwise by angle degrees.
	 */
	public Bitmap rotateImage(int angle, Bitmap bitmap) {
		return GKImageUtils.rotateImage(angle, bitmap);
	}

	public static enum ThumbnailType {
		Image, Video
	}

	public interface LoadThumbnailCallBack {
		public void onLoad(Bitmap bitmap, String path);
	}
}
