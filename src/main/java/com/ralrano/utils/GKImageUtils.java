/*
 * Turns local picture and video files into bitmaps bounded by a target size, reads the EXIF
 * rotation of a photo, and writes bitmaps back to disk. Picture thumbnails take two decodes: a
 * bounds-only pass chooses a subsample factor, then the real decode is shrunk exactly by fitInto,
 * which the video path also uses. Unreadable files, write errors and running out of memory are
 * absorbed and reported as null or as the unchanged input bitmap. Callers must therefore check
 * results instead of catching exceptions.
 */
package com.ralrano.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.ralrano.persistence.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Static helpers for local pictures: scaled decoding, video frames, EXIF rotation and saving
 * bitmaps to files.
 */
public class GKImageUtils {

	/**
	 * Used when saveBitmap is given no directory.
	 */
	private static final String DEFAULT_SAVE_DIR = Constants.GIKOO_PRIVATE_DIR + "images/";

	/**
	 * Writes the bitmap to dir/name and returns the file's path, or null when the bitmap is null
	 * or writing fails. A null dir means the private images directory, a null name a time-based
	 * one. Names ending in .png are written as PNG; anything else is written as JPEG, and a name
	 * without a picture extension gets ".jpg" appended.
	 */
	public static String saveBitmap(Bitmap bitmap, String dir, String name) {
		if (bitmap == null) {
			return null;
		}
		// An empty dir is treated like null, so "" never means the current directory.
		if (dir == null || dir.length() == 0) {
			dir = DEFAULT_SAVE_DIR;
		}
		if (name == null || name.length() == 0) {
			// Millisecond names can repeat if two saves fall in the same millisecond; the later
			// save then overwrites the earlier file.
			name = System.currentTimeMillis() + ".jpg";
		}

		// The extension is checked on a US-locale lower-case copy, so "A.PNG" is detected as PNG
		// while the file keeps its original spelling. Locale.US keeps locale-specific case rules
		// from changing letters.
		String lowerName = name.toLowerCase(Locale.US);
		Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
		if (lowerName.endsWith(".png")) {
			format = Bitmap.CompressFormat.PNG;
		} else if (!lowerName.endsWith(".jpg") && !lowerName.endsWith(".jpeg")) {
			// For example "shot" becomes "shot.jpg" and "shot.bmp" becomes "shot.bmp.jpg", written
			// as JPEG. Names ending in ".jpg" or ".jpeg" are kept as given.
			name = name + ".jpg";
		}

		File saveDir = new File(dir);
		if (!saveDir.exists()) {
			saveDir.mkdirs();
		}
		// FileOutputStream replaces the contents of an existing file with the same name.
		File saveFile = new File(saveDir, name);

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(saveFile);
			// Quality 90 applies to JPEG; PNG is lossless and ignores it. When compress reports
			// false, null is returned, but the opened file is left on disk.
			if (!bitmap.compress(format, 90, out)) {
				return null;
			}
			out.flush();
			return saveFile.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Closing in finally covers the failed-compress return as well as exceptions, so no
			// path leaves the stream open.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 读取图片的旋转角度(EXIF 方向)
	 * 
	 * @return 0, 90, 180 or 270; 0 when the file has no orientation or cannot be read
	 */
	public static int getImageRoateDegree(String path) {
		int degree = 0;
		if (path == null) {
			return degree;
		}
		try {
			ExifInterface exif = new ExifInterface(path);
			// A missing tag defaults to ORIENTATION_NORMAL and falls to the default branch.
			// Mirrored orientations also land there, so only the three pure rotations produce a
			// non-zero degree.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			default:
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	/**
	 * Returns a copy of the bitmap turned clockwise by angle degrees. The input is returned
	 * unchanged when it is null or there is not enough memory for the copy.
	 */
	public static Bitmap rotateImage(int angle, Bitmap bitmap) {
		// angle % 360 == 0 also covers 360, -360 and 720. Whole turns return the very same object
		// without copying, so callers must not assume a new bitmap comes back.
		if (bitmap == null || angle % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		try {
			// On success the caller owns both the original and the rotated copy; the original is
			// not recycled here.
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return bitmap;
		}
	}

	/**
	 * Decodes the picture at path no larger than width x height, keeping its aspect ratio. Returns
	 * null when the file cannot be decoded.
	 */
	public static Bitmap getImageThumbnail(String path, int width, int height) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode allocates no pixels and only fills outWidth and outHeight, which is
		// how a large photo is measured cheaply.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// A missing file or one that is not a picture leaves the sizes non-positive, so null is
		// returned before any pixel decode.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}

		// Subsample by the smaller ratio so the decoded picture is still at least as large as the
		// bounds on one side; the exact fit is done by scaling below.
		int sample = 1;
		if (width > 0 && height > 0) {
			// For a 4000x3000 photo and 400x400 bounds this is min(10, 7) = 7. Using the smaller
			// ratio keeps the decoded image at least as big as the bounds on one side, and fitInto
			// then scales it to exactly 400x300.
			sample = Math.min(options.outWidth / width, options.outHeight / height);
		}
		// A target larger than the picture makes integer division give 0, which is raised to 1,
		// meaning full resolution.
		if (sample < 1) {
			sample = 1;
		}
		// The same options object is reused, so it must be switched back to a real decode before
		// the second call.
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;

		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
		// fitInto may recycle the decoded bitmap and return a new scaled one, so only its return
		// value may be used.
		return fitInto(bitmap, width, height);
	}

	/**
	 * Takes a frame of the video at path and scales it to fit width x height. Returns null when no
	 * frame can be read.
	 */
	public static Bitmap getVideoThumbnail(String path, int width, int height) {
		if (path == null) {
			return null;
		}
		// createVideoThumbnail gives null when no frame can be extracted, and fitInto passes that
		// null through unchanged.
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path,
				MediaStore.Images.Thumbnails.MINI_KIND);
		return fitInto(bitmap, width, height);
	}

	/**
	 * Scales the bitmap down to fit inside width x height with its aspect ratio kept; smaller
	 * bitmaps are returned as they are.
	 */
	private static Bitmap fitInto(Bitmap bitmap, int width, int height) {
		// Non-positive bounds mean no limit, and the bitmap comes back unchanged.
		if (bitmap == null || width <= 0 || height <= 0) {
			return bitmap;
		}
		int bmWidth = bitmap.getWidth();
		int bmHeight = bitmap.getHeight();
		if (bmWidth <= width && bmHeight <= height) {
			return bitmap;
		}
		// One scale factor for both axes keeps the aspect ratio. For 1000x750 into 400x400 the
		// scale is min(0.4, 0.533) = 0.4, giving 400x300. Math.max(1, ...) stops a very thin
		// bitmap from rounding to a zero dimension.
		float scale = Math.min((float) width / bmWidth, (float) height / bmHeight);
		int dstWidth = Math.max(1, Math.round(bmWidth * scale));
		int dstHeight = Math.max(1, Math.round(bmHeight * scale));
		try {
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
			// The input is recycled once a distinct scaled copy exists, so a caller must not keep
			// using the bitmap it passed in. If createScaledBitmap hands back the same object,
			// nothing is recycled.
			if (scaled != bitmap) {
				bitmap.recycle();
			}
			return scaled;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			// On OutOfMemoryError the input is returned intact and not recycled, so it can be
			// larger than the bounds.
			return bitmap;
		}
	}
}
