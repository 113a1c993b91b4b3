package com.fenvitec.armedcam_videomodule;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.Closeable;
import java.io.InputStream;

public class BitmapUtils {

  /**
   * Ceiling of the larger dimension ratio. Example: 4000x3000 into 1200x1200 gives max(3.33, 2.5)
   * = 3.33, so the sample size is 4.
   */
  private int computeSampleSize(int width, int height, int targetWidth,
      int targetHeight) {
    double scale = Math.max((double) width / targetWidth, (double) height / targetHeight);
    return (int) Math.ceil(scale);
  }

  /**
   * Fits the bitmap inside the bounds while keeping its aspect ratio. An image that overflows the
   * target more in width than in height is fitted by width, anything else by height. Example:
   * 2000x1000 into 800x600 gives 800x400, and 1000x2000 gives 300x600.
   */
  public static Bitmap scaleBitmap(Bitmap bitmap, int targetWidth,
      int targetHeight, int degrees, boolean exact) {
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    boolean needsScale = false;

    // Bounds are swapped for portrait rotations
    if (degrees == 90 || degrees == 270) {
      int temp = targetWidth;
      targetWidth = targetHeight;
      targetHeight = temp;
    }

    if (w > targetWidth || h > targetHeight) {
      needsScale = true;
    }

    int nw, nh;

    if ((float) w / targetWidth > (float) h / targetHeight && w > targetWidth) {
      nw = targetWidth;
      nh = (int) (((float) nw / w) * h);
    } else if (needsScale) {
      nh = targetHeight;
      nw = (int) (((float) nh / h) * w);
    } else {
      nw = w;
      nh = h;
    }

    // Returns the same instance when nothing changes, so callers must compare before recycling.
    if (!needsScale && degrees == 0) {
      return bitmap;
    }

    Bitmap scaled = bitmap;
    if (degrees == 0) {

      scaled = Bitmap.createScaledBitmap(scaled, nw, nh, true);
    } else {

      Matrix matrix = new Matrix();
      // Scale is applied before rotation, so nw and nh are pre-rotation sizes.
      matrix.postScale(((float) nw / w), ((float) nh / h));
      matrix.postRotate(degrees);

      scaled = Bitmap.createBitmap(scaled, 0, 0, w, h, matrix, true);
    }
    return scaled;
  }

  /**
   * The bounds pass consumes its stream, so the decode reopens the resource. Targets are padded by
   * 20% (500 becomes 600) so the sampled bitmap stays near the requested size before the exact
   * scaling. Returns null if the bounds can't be read. A bound of zero or less, which means no
   * limit, keeps sample size 1.
   */
  public Bitmap decodeBitmap(Resources resources, int resId, int maxWidth,
      int maxHeight, boolean forceInside) {
    Bitmap scaledBitmap = null;
    InputStream is = resources.openRawResource(resId);
    if (is != null) {
      int sampleSize = 1;

      int[] dim = new int[2];
      boolean ok = readBounds(is, dim);
      closeQuietly(is);

      if (ok) {

        if (maxWidth > 0 && maxHeight > 0) {
          sampleSize = computeSampleSize(dim[0], dim[1], (int) (maxWidth * 1.2),
              (int) (maxHeight * 1.2));
        }

        int retries = 0;
        BitmapFactory.Options options = defaultOptions();
        options.inSampleSize = sampleSize;

        scaledBitmap = decodeResourceWithRetry(resources, resId, options,
            maxWidth, maxHeight, retries, forceInside);
      }

    }
    return scaledBitmap;
  }

  /**
   * Allows up to 21 attempts (retries 0 to 20). Each OutOfMemoryError raises the sample size by 1
   * and tries again. Returns null once the attempts are exhausted. Scaling happens only when both
   * bounds are positive.
   */
  public Bitmap decodeResourceWithRetry(Resources resources, int resId,
      BitmapFactory.Options options, int maxWidth, int maxHeight, int retries,
      boolean forceInside) {

    Bitmap scaledBitmap = null;

    if (retries <= 20) {
      InputStream is = resources.openRawResource(resId);
      if (is != null) {
        Bitmap bitmap = null;
        try {

          bitmap = BitmapFactory.decodeStream(is, null, options);
          closeQuietly(is);

          if (bitmap != null && maxWidth > 0 && maxHeight > 0) {
            scaledBitmap = scaleBitmapNoRotate(bitmap, maxWidth, maxHeight,
                forceInside);
            // Recycle the source only if scaling produced a new bitmap; otherwise it is the
            // returned result.
            if (bitmap != scaledBitmap) {
              bitmap.recycle();
            }
          } else {
            scaledBitmap = bitmap;
          }

        } catch (OutOfMemoryError error) {
          closeQuietly(is);
          if (bitmap != null) {
            bitmap.recycle();
          }

          // Retry with a coarser sample size
          options.inSampleSize = options.inSampleSize + 1;
          scaledBitmap = decodeResourceWithRetry(resources, resId, options,
              maxWidth, maxHeight, retries + 1, forceInside);
        }
      }

    }
    return scaledBitmap;
  }

  public Bitmap scaleBitmapNoRotate(Bitmap bitmap, int targetWidth,
      int targetHeight, boolean exact) {
    return scaleBitmap(bitmap, targetWidth, targetHeight, 0, exact);
  }

  /**
   * inScaled false keeps the pixel size independent of screen density. ARGB_8888 uses 4 bytes per
   * pixel.
   */
  BitmapFactory.Options defaultOptions() {

    BitmapFactory.Options options = new BitmapFactory.Options();

    options.inScaled = false;

    options.inPreferredConfig = Bitmap.Config.ARGB_8888;

    options.inDither = false;

    options.inJustDecodeBounds = false;

    options.inPurgeable = true;

    options.inInputShareable = true;

    options.inTempStorage = new byte[16 * 1024];

    return options;
  }

  /**
   * A null argument is ignored, and any Throwable from close is swallowed.
   */
  public void closeQuietly(Closeable closeable) {
    try {
      if (closeable != null) {
        closeable.close();
      }
    } catch (Throwable ignored) {
    }
  }

  /**
   * Decodes the header only, so no pixels are allocated. dim needs at least two slots and is
   * written only on success. The stream is consumed.
   */
  public boolean readBounds(InputStream is, int[] dim) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeStream(is, null, options);
    boolean success;
    if (options.outHeight > 0 && options.outWidth > 0) {
      dim[0] = options.outWidth;
      dim[1] = options.outHeight;
      success = true;
    } else {
      success = false;
    }
    return success;
  }
}
