package com.qualevik.identityx.api.platform;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;

/**
 * Image conversions for the face capture. resizeAndRotate scales the image to fit inside
 * width x height, keeping its aspect ratio, then turns it clockwise by the given degrees; it
 * always returns a new bitmap, so callers may recycle the source.
 */
public class Image {

    /**
     * JPEG in, JPEG out (quality 100). Data that does not decode as an image is returned as it
     * is.
     */
    public static byte[] resizeAndRotate(byte[] jpeg, int width, int height, int degrees) {
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (image == null) {
            return jpeg;
        }
        Bitmap result = resizeAndRotate(image, width, height, degrees);
        image.recycle();
        byte[] data = bitmapToJpg(result, 100);
        result.recycle();
        return data;
    }

    public static Bitmap resizeAndRotate(Bitmap image, int width, int height, int degrees) {
        return resizeAndRotate(image, width, height, (float) degrees, true);
    }

    /**
     * @param filter smooth the scaled pixels
     */
    public static Bitmap resizeAndRotate(Bitmap image, int width, int height, float degrees, boolean filter) {
        float scale = Math.min((float) width / image.getWidth(), (float) height / image.getHeight());

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(degrees);

        // The bounds of the scaled and turned image give the size of the result.
        RectF bounds = new RectF(0, 0, image.getWidth(), image.getHeight());
        matrix.mapRect(bounds);
        matrix.postTranslate(-bounds.left, -bounds.top);

        Bitmap result = Bitmap.createBitmap(Math.max(1, Math.round(bounds.width())),
                Math.max(1, Math.round(bounds.height())), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setFilterBitmap(filter);
        canvas.drawBitmap(image, matrix, paint);
        return result;
    }

    public static byte[] toByteArray(Bitmap image, int quality) {
        return bitmapToJpg(image, quality);
    }

    public static byte[] bitmapToJpg(Bitmap image, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    /**
     * Decodes an NV21 frame of width x height into a bitmap (through JPEG at the given quality).
     */
    public static Bitmap YuvToJpg(byte[] nv21, int width, int height, int quality) {
        YuvImage yuv = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        yuv.compressToJpeg(new Rect(0, 0, width, height), quality, out);
        byte[] jpeg = out.toByteArray();
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /**
     * Converts to NV21: the full-size Y plane, then V and U interleaved for each 2x2 block.
     */
    public static byte[] bitmapToYuv(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;

        int[] argb = new int[width * height];
        image.getPixels(argb, 0, width, 0, 0, width, height);

        byte[] yuv = new byte[width * height + 2 * chromaWidth * chromaHeight];
        int uvStart = width * height;

        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int pixel = argb[j * width + i];
                int r = Color.red(pixel);
                int g = Color.green(pixel);
                int b = Color.blue(pixel);

                int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                yuv[j * width + i] = (byte) clamp(y);

                if (j % 2 == 0 && i % 2 == 0) {
                    int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    int index = uvStart + (j / 2) * chromaWidth * 2 + (i / 2) * 2;
                    yuv[index] = (byte) clamp(v);
                    yuv[index + 1] = (byte) clamp(u);
                }
            }
        }
        return yuv;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
