/*
 * Decodes a picture file into a bitmap no larger than a requested size. resize first reads only
 * the dimensions, getScale turns them and the mode into a factor of at most 1, and getSampleSize
 * picks a power-of-two reduction for the real decode. The decoded bitmap is then scaled to the
 * exact target size. A missing or undecodable file, or an OutOfMemoryError during decoding, yields
 * null.
 */
package ralrano.core.imgresizer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import ralrano.core.imgresizer.opers.ResizeMode;

/**
 * Loads a picture file scaled down to a requested size, keeping its aspect ratio. The file is
 * decoded with an inSampleSize first so a large photo never has to fit in memory at full size.
 * Pictures already smaller than the requested size are not enlarged. The EXIF rotation of the
 * file is not applied; callers rotate the result themselves.
 */
public class ImageResizer {

    /**
     * Scales the picture so it fits inside width x height.
     *
     * @return the scaled bitmap, or null when the file cannot be decoded
     */
    public static Bitmap resize(File original, int width, int height) {
        // With no mode the picture is fitted inside both width and height.
        return resize(original, width, height, null);
    }

    /**
     * Scales the picture so that the side chosen by mode matches the requested size.
     *
     * @return the scaled bitmap, or null when the file cannot be decoded
     */
    public static Bitmap resize(File original, int width, int height, ResizeMode mode) {
        // A null or missing file yields null before any decoding.
        if (original == null || !original.exists()) {
            return null;
        }
        String path = original.getAbsolutePath();

        // read the picture size only
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int srcWidth = options.outWidth;
        int srcHeight = options.outHeight;
        // A file that is not a decodable picture leaves the out sizes at zero or below.
        if (srcWidth <= 0 || srcHeight <= 0) {
            return null;
        }

        float scale = getScale(srcWidth, srcHeight, width, height, mode);
        // Example: 4000 x 3000 into 800 x 800 with no mode gives scale min(0.2, 0.267) = 0.2 and a
        // target of 800 x 600; each side is at least 1 pixel.
        int dstWidth = Math.max(1, Math.round(srcWidth * scale));
        int dstHeight = Math.max(1, Math.round(srcHeight * scale));

        // decode at the largest power-of-two reduction that still covers the target size
        options.inJustDecodeBounds = false;
        // For that example the sample size becomes 4 (1000 x 750); 8 would give 500 x 375, below
        // the target.
        options.inSampleSize = getSampleSize(srcWidth, srcHeight, dstWidth, dstHeight);
        Bitmap sampled;
        try {
            sampled = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            return null;
        }
        if (sampled == null) {
            return null;
        }
        // A decode that already matches the target is returned unscaled.
        if (sampled.getWidth() == dstWidth && sampled.getHeight() == dstHeight) {
            return sampled;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(sampled, dstWidth, dstHeight, true);
        // createScaledBitmap can return the same instance, so the sampled bitmap is recycled only
        // when a new one was made.
        if (scaled != sampled) {
            sampled.recycle();
        }
        return scaled;
    }

    /**
     * Factor (at most 1) that brings the source size to the requested one; with no mode the
     * picture is fitted inside the requested box.
     */
    private static float getScale(int srcWidth, int srcHeight, int width, int height, ResizeMode mode) {
        // A width or height of 0 or less leaves that side unconstrained with factor 1.
        float widthScale = width > 0 ? (float) width / srcWidth : 1f;
        float heightScale = height > 0 ? (float) height / srcHeight : 1f;
        float scale;
        if (mode == ResizeMode.FIT_TO_WIDTH) {
            scale = widthScale;
        } else if (mode == ResizeMode.FIT_TO_HEIGHT) {
            scale = heightScale;
        } else {
            scale = Math.min(widthScale, heightScale);
        }
        // Capping at 1 keeps smaller pictures from being enlarged.
        return Math.min(scale, 1f);
    }

    private static int getSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        int sampleSize = 1;
        // Doubles as long as a further halving still keeps both sides at or above the target, so
        // the decoded bitmap is never smaller than the size it is finally scaled to.
        while (srcWidth / (sampleSize * 2) >= dstWidth && srcHeight / (sampleSize * 2) >= dstHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
