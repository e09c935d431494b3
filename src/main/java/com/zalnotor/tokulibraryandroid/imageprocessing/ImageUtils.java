/*
 * Shrinks images by a whole-number factor chosen so each side stays at least a requested minimum,
 * and converts bitmaps to and from strings. Both the file decoder and the in-memory downsampler
 * compute that factor with calculateMinSampleSize from width and height set on a
 * BitmapFactory.Options; bitmapToString and stringToBitmap go through JPEG bytes and StringUtils.
 */
package com.zalnotor.tokulibraryandroid.imageprocessing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalnotor.tokulibraryandroid.utils.StringUtils;

import java.io.ByteArrayOutputStream;

public final class ImageUtils {

    private ImageUtils() {}

    public static Bitmap decodeMinSampledBitmapFromFile(String picturePath, int minWidth, int minHeight) {
        // Get the size of the image
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight, so the sample size is known before any
        // pixels are loaded.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picturePath, bmOptions);

        // Determine how much to scale down the image
        bmOptions.inSampleSize = calculateMinSampleSize(bmOptions, minWidth, minHeight);

        // Decode the image file into a Bitmap with the computed sample size
        bmOptions.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(picturePath, bmOptions);
    }

    public static Bitmap downsampleBitmap(Bitmap originalBitmap, int minWidth, int minHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = originalBitmap.getWidth();
        options.outHeight = originalBitmap.getHeight();

        options.inSampleSize = calculateMinSampleSize(options, minWidth, minHeight);
        // Integer division by the factor, so 1001 wide with factor 2 gives 500.
        return Bitmap.createScaledBitmap(originalBitmap, originalBitmap
                .getWidth() / options.inSampleSize, originalBitmap.getHeight() / options.inSampleSize, false);
    }

    public static int calculateMinSampleSize(BitmapFactory.Options options, int minWidth, int minHeight) {
        int retVal = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;

        // If either side is already at or below its minimum, the factor stays 1. For 1000x800 with
        // minimums of 300, the ratios are 3 and 2, and the smaller, 2, gives 500x400, which keeps
        // both sides above 300.
        if ((height > minHeight) && (width > minWidth)) {

            int heightRatio = (int) ((float) height / minHeight);
            int widthRatio = (int) ((float) width / minWidth);

            retVal = (heightRatio < widthRatio ? heightRatio : widthRatio);
        }
        return retVal;
    }

    public static String bitmapToString(Bitmap in) {
        return bitmapToString(in, false);
    }

    public static String bitmapToString(Bitmap in, boolean recycleBitmapAfterCompresion) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // Recycling happens only after compress has read the pixels.
        if (recycleBitmapAfterCompresion) {
            in.recycle();
        }
        return StringUtils.bytesToString64(bytes.toByteArray());
    }

    public static Bitmap stringToBitmap(String in) {
        byte[] decode = StringUtils.string64ToBytes(in);
        return BitmapFactory.decodeByteArray(decode, 0, decode.length);
    }
}
