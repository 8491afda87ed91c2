/*
 * Static helpers for loading images at reduced size. The decode methods first read only the bounds
 * and pick a power-of-two sample factor with calculateInSampleSize. They then decode and, if the
 * result is still wider than requested, scale it down to exactly the requested width while keeping
 * the aspect ratio.
 */
package brirora.violin;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class TrabajoBitmap {

    /**
     * Bounds-only decode: returns {width, height} without allocating pixels.
     */
    public static int[] calculaResolucion(Resources res, int resId) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        int[] ancho_alto = new int[2];
        ancho_alto[0] = options.outWidth;
        ancho_alto[1] = options.outHeight;
        return ancho_alto;
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        try {
            final int height = options.outHeight;
            final int width = options.outWidth;
            // The factor doubles while half the size divided by it still meets both targets. For
            // example, 4000x3000 requested at 1000x750 yields 4, which decodes to 1000x750.
            int inSampleSize = 1;

            if (height > reqHeight || width > reqWidth) {

                final int halfHeight = height / 2;
                final int halfWidth = width / 2;

                while ((halfHeight / inSampleSize) >= reqHeight
                        && (halfWidth / inSampleSize) >= reqWidth) {
                    inSampleSize *= 2;
                }
            }

            return inSampleSize;
        } catch (ArithmeticException e) {
            return 1;
        }
    }

    public static Bitmap decodeSampledBitmapFromFile(String file, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file, options);
        // A missing or unreadable image decodes to null, which is returned as it is.
        if (bitmap == null) {
            return null;
        }
        // Only the width decides. A 1000x750 result with reqWidth 800 gives 0.8 and becomes
        // 800x600; results that are not wider than reqWidth are kept as decoded.
        float x = reqWidth * 1f / bitmap.getWidth();
        if (x < 1) {
            // If scaling throws, for instance because the factor yields a zero dimension, the
            // sampled bitmap is returned unscaled.
            try {
                int an = (int) (bitmap.getWidth() * x);
                int al = (int) (bitmap.getHeight() * x);
                bitmap = Bitmap.createScaledBitmap(bitmap, an, al, true);
            } catch (Exception e) {
            }
        }
        return bitmap;
    }

    /**
     * Same steps as the file version, reading from a resource instead.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeResource(res, resId, options);
        if (bitmap == null) {
            return null;
        }
        float x = reqWidth * 1f / bitmap.getWidth();
        if (x < 1) {
            try {
                int an = (int) (bitmap.getWidth() * x);
                int al = (int) (bitmap.getHeight() * x);
                bitmap = Bitmap.createScaledBitmap(bitmap, an, al, true);
            } catch (Exception e) {
            }
        }
        return bitmap;
    }

}
