/*
 * Stand-in for the face engine of the app maker's face SDK (a face engine that no package serves).
 * Its answers come from the frames given (NV21; only the luma plane is read), by a simple measure:
 * - a face is "found" when the middle of the frame is neither too dark nor too bright and not flat
 *   (enough spread of luma), and its position is then the middle of the frame;
 * - a frame is summed up as an 8x8 grid of mean luma less the frame's mean; enrolling keeps that
 *   grid, and the verify score is 1 - (mean difference of the grids / 128);
 * - the liveness score is the change of the eye band's mean luma since the last frame (/ 32), and
 *   a blink is a score at or above the liveness threshold.
 * Callbacks come on the UI thread. Only the members the app calls.
 */
package com.qualevik.sdk.face;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

public class FaceEngine {

    private static final int GRID = 8;

    private final int width;
    private final int height;
    private final int options;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private FaceEngineListener listener;
    private float verifyThreshold = 0.5f;
    private float livenessThreshold = 0.5f;
    private float[] enrolled;
    private float lastEyeLuma = -1;
    private volatile boolean stopped = false;

    FaceEngine(int width, int height, int options) {
        this.width = width;
        this.height = height;
        this.options = options;
    }

    public void setListener(FaceEngineListener listener) {
        this.listener = listener;
    }

    public void setVerifyThreshold(float threshold) {
        this.verifyThreshold = threshold;
    }

    public void setLivenessThreshold(float threshold) {
        this.livenessThreshold = threshold;
    }

    /**
     * Keeps the frame's grid as the enrolled face when a face is found in it, and reports whether
     * it was. The stand-in always replaces an earlier enrolment, whatever the flag.
     */
    public void enrollImage(byte[] image, boolean replace) {
        if (stopped) {
            return;
        }
        Frame frame = new Frame(image);
        final boolean ok = frame.hasFace();
        if (ok) {
            enrolled = frame.grid();
        }
        post(new Runnable() {
            public void run() {
                listener.onImageEnroll(ok);
            }
        });
    }

    /** Measures the frame and reports it through onImageVerify. */
    public void verifyImage(byte[] image) {
        if (stopped) {
            return;
        }
        Frame frame = new Frame(image);
        boolean face = frame.hasFace();

        float livenessScore = 0;
        boolean blink = false;
        if ((options & Verifier.OPTION_LIVENESS) != 0 && face) {
            float eyes = frame.eyeLuma();
            if (lastEyeLuma >= 0) {
                livenessScore = Math.min(1f, Math.abs(eyes - lastEyeLuma) / 32f);
                blink = livenessScore >= livenessThreshold;
            }
            lastEyeLuma = eyes;
        }

        float verifyScore = 0;
        boolean verified = false;
        if ((options & Verifier.OPTION_VERIFICATION) != 0 && face && enrolled != null) {
            float[] grid = frame.grid();
            float diff = 0;
            for (int i = 0; i < grid.length; i++) {
                diff += Math.abs(grid[i] - enrolled[i]);
            }
            verifyScore = Math.max(0f, 1f - (diff / grid.length) / 128f);
            verified = verifyScore >= verifyThreshold;
        }

        final ImageInfo info = new ImageInfo(face ? frame.middle() : new Rect(), blink, livenessScore, verified, verifyScore);
        post(new Runnable() {
            public void run() {
                listener.onImageVerify(info);
            }
        });
    }

    /** Drops the enrolment; the engine answers no more frames. */
    public void stop() {
        stopped = true;
        enrolled = null;
    }

    private void post(final Runnable callback) {
        handler.post(new Runnable() {
            public void run() {
                if (!stopped && listener != null) {
                    callback.run();
                }
            }
        });
    }

    /** The luma plane of one frame. */
    private class Frame {

        private final byte[] data;
        private final int w;
        private final int h;

        Frame(byte[] image) {
            data = image;
            // NV21 holds the luma plane in its first two thirds. A frame turned on its side keeps
            // the engine's size with width and height swapped.
            int pixels = image.length * 2 / 3;
            if (pixels % width == 0 && pixels / width > 0) {
                w = width;
            } else if (pixels % height == 0 && pixels / height > 0) {
                w = height;
            } else {
                w = Math.max(1, (int) Math.sqrt(pixels));
            }
            h = Math.max(1, pixels / w);
        }

        private int luma(int x, int y) {
            int i = y * w + x;
            return (i < data.length ? data[i] & 0xff : 0);
        }

        /** Mean and spread (standard deviation) of luma over a box. */
        private float[] stats(int left, int top, int right, int bottom) {
            long sum = 0;
            long squares = 0;
            int n = 0;
            for (int y = top; y < bottom; y++) {
                for (int x = left; x < right; x++) {
                    int v = luma(x, y);
                    sum += v;
                    squares += v * v;
                    n++;
                }
            }
            if (n == 0) {
                return new float[] {0, 0};
            }
            float mean = (float) sum / n;
            return new float[] {mean, (float) Math.sqrt(Math.max(0, (float) squares / n - mean * mean))};
        }

        Rect middle() {
            return new Rect(w / 4, h / 4, w * 3 / 4, h * 3 / 4);
        }

        boolean hasFace() {
            Rect m = middle();
            float[] s = stats(m.left, m.top, m.right, m.bottom);
            return s[0] >= 30 && s[0] <= 225 && s[1] >= 12;
        }

        /** Mean luma of the band where the eyes would be: the upper half of the middle box. */
        float eyeLuma() {
            Rect m = middle();
            return stats(m.left, m.top, m.right, m.centerY())[0];
        }

        float[] grid() {
            float[] grid = new float[GRID * GRID];
            float mean = stats(0, 0, w, h)[0];
            for (int gy = 0; gy < GRID; gy++) {
                for (int gx = 0; gx < GRID; gx++) {
                    float cell = stats(gx * w / GRID, gy * h / GRID, (gx + 1) * w / GRID, (gy + 1) * h / GRID)[0];
                    grid[gy * GRID + gx] = cell - mean;
                }
            }
            return grid;
        }
    }
}
