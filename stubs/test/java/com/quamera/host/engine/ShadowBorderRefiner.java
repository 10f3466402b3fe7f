package com.quamera.host.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.quamera.cutout.cif.BorderRefiner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native border refiner behind com.quamera.cutout.cif.BorderRefiner (no learned
 * edge model). Brushing marks a band (round brush, brushSize wide) that should hold the cutout's
 * border. The work image, a live Mat of the refiner, is the picture with the cut-away part
 * tinted half in colorBg and the band half white. The refined image is a new cutout: the given
 * one with each band pixel re-decided by colour, kept when its colour is nearer to the mean of
 * the kept pixels around it (within brushSize, band aside) than to the mean of the dropped ones.
 */
@Implements(value = BorderRefiner.class, callNativeMethodsByDefault = true)
public class ShadowBorderRefiner {

    /** The native refiner object. */
    static final class Ref {
        Handles.Raster image, work;
        int[] mask;
        int bg, size = 20, lastX, lastY;
        long workHandle;
        Bitmap band;
    }

    @Implementation
    protected static long createNative(long ptrOfMat, long ptrOfCutoutMask, int colorBg) {
        Ref r = new Ref();
        r.image = Handles.get(ptrOfMat);
        int w = r.image.w, h = r.image.h;
        r.mask = Handles.<Handles.Raster>get(ptrOfCutoutMask).scaled(w, h);
        r.bg = colorBg;
        r.band = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        r.work = new Handles.Raster(w, h, false, new int[w * h]);
        r.workHandle = Handles.put(r.work);
        paint(r);
        return Handles.put(r);
    }

    @Implementation
    protected static void setBrushSizeNative(long ptr, int brushSize) {
        Handles.<Ref>get(ptr).size = brushSize;
    }

    @Implementation
    protected static void mouseDownNative(long ptr, int x, int y) {
        Ref r = Handles.get(ptr);
        r.lastX = x;
        r.lastY = y;
        mouseMoveNative(ptr, x, y);
    }

    @Implementation
    protected static void mouseMoveNative(long ptr, int x, int y) {
        Ref r = Handles.get(ptr);
        Paint p = new Paint();
        p.setStrokeWidth(r.size);
        p.setStrokeCap(Paint.Cap.ROUND);
        Canvas c = new Canvas(r.band);
        c.drawLine(r.lastX, r.lastY, x, y, p);
        c.drawCircle(x, y, r.size / 2f, p);
        r.lastX = x;
        r.lastY = y;
        paint(r);
    }

    @Implementation
    protected static long getWorkImageNative(long ptr) {
        return Handles.<Ref>get(ptr).workHandle;
    }

    /** Forgets the band; returns the work image's handle. */
    @Implementation
    protected static long clearNative(long ptr) {
        Ref r = Handles.get(ptr);
        r.band.eraseColor(0);
        paint(r);
        return r.workHandle;
    }

    @Implementation
    protected static void disposeNative(long ptr) {
        Handles.free(Handles.<Ref>get(ptr).workHandle);
        Handles.free(ptr);
    }

    @Implementation
    protected static long refineNative(long ptr) {
        Ref r = Handles.get(ptr);
        int w = r.image.w, h = r.image.h, W = w + 1;
        boolean[] band = band(r);
        // summed-area tables of r, g, b and count: 0..3 over kept pixels, 4..7 over dropped ones
        int[][] t = new int[8][W * (h + 1)];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x, c = r.image.px[i], o = (y + 1) * W + x + 1;
                int k = r.mask[i] >= 128 ? 0 : 4;
                int[] v = {c >> 16 & 255, c >> 8 & 255, c & 255, 1};
                for (int q = 0; q < 8; q++) {
                    int own = band[i] || q / 4 * 4 != k ? 0 : v[q % 4];
                    t[q][o] = own + t[q][o - 1] + t[q][o - W] - t[q][o - W - 1];
                }
            }
        }
        int[] out = r.mask.clone();
        int rad = Math.max(1, r.size);
        for (int i = 0; i < out.length; i++) {
            if (!band[i]) {
                continue;
            }
            int x0 = Math.max(0, i % w - rad), y0 = Math.max(0, i / w - rad);
            int x1 = Math.min(w, i % w + rad + 1), y1 = Math.min(h, i / w + rad + 1);
            double[] d = new double[2];
            boolean both = true;
            for (int side = 0; side < 2; side++) {
                int n = sum(t[side * 4 + 3], W, x0, y0, x1, y1);
                both &= n > 0;
                for (int ch = 0; ch < 3 && n > 0; ch++) {
                    double e = sum(t[side * 4 + ch], W, x0, y0, x1, y1) / (double) n - (r.image.px[i] >> (16 - 8 * ch) & 255);
                    d[side] += e * e;
                }
            }
            if (both) {
                out[i] = d[0] <= d[1] ? 255 : 0;
            }
        }
        return Handles.put(new Handles.Raster(w, h, true, out));
    }

    private static int sum(int[] t, int W, int x0, int y0, int x1, int y1) {
        return t[y1 * W + x1] - t[y0 * W + x1] - t[y1 * W + x0] + t[y0 * W + x0];
    }

    private static boolean[] band(Ref r) {
        int[] px = new int[r.mask.length];
        r.band.getPixels(px, 0, r.image.w, 0, 0, r.image.w, r.image.h);
        boolean[] b = new boolean[px.length];
        for (int i = 0; i < px.length; i++) {
            b[i] = px[i] >>> 24 >= 128;
        }
        return b;
    }

    /** Redraws the work image. */
    private static void paint(Ref r) {
        boolean[] band = band(r);
        for (int i = 0; i < band.length; i++) {
            int c = r.image.px[i];
            if (band[i]) {
                c = mix(c, 0xFFFFFFFF);
            } else if (r.mask[i] < 128) {
                c = mix(c, r.bg);
            }
            r.work.px[i] = 0xFF000000 | c;
        }
    }

    private static int mix(int a, int b) {
        return (a >> 1 & 0x7F7F7F) + (b >> 1 & 0x7F7F7F);
    }
}
