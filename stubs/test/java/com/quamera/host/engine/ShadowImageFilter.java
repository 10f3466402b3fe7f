package com.quamera.host.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import com.quamera.stickit.cif.ImageFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native image filter of libsticker-creator (cif.ImageFilter's natives). A
 * filter is a FilterType ordinal plus the basic parameters (each -1..1, 0 leaves the picture as
 * it is); apply changes a bitmap in place with android.graphics: the type's own change first
 * (a colour matrix, a blur or a posterize with dark edges), then hue, saturation, contrast and
 * brightness.
 */
@Implements(value = ImageFilter.class, callNativeMethodsByDefault = true)
public class ShadowImageFilter {

    /** The native filter object. */
    static final class Fl {
        int type;
        float brightness, contrast, hue, saturation;
    }

    @Implementation
    protected static long n_ImageFilter() {
        return Handles.put(new Fl());
    }

    @Implementation
    protected static int n_getFilter(long handle) {
        return Handles.<Fl>get(handle).type;
    }

    @Implementation
    protected static void n_setFilter(long handle, int filter) {
        Handles.<Fl>get(handle).type = filter;
    }

    @Implementation
    protected static void n_apply(long handle, Bitmap srcDstBitmap) {
        apply(Handles.get(handle), srcDstBitmap);
    }

    @Implementation
    protected static void n_getBasicParams(long handle, ImageFilter.BasicParams dst) {
        Fl f = Handles.get(handle);
        dst.brightness = f.brightness;
        dst.contrast = f.contrast;
        dst.hue = f.hue;
        dst.saturation = f.saturation;
    }

    @Implementation
    protected static void n_setBasicParams(long handle, ImageFilter.BasicParams src) {
        Fl f = Handles.get(handle);
        f.brightness = src.brightness;
        f.contrast = src.contrast;
        f.hue = src.hue;
        f.saturation = src.saturation;
    }

    /** Filters b in place; a null filter leaves it as it is. */
    static void apply(Fl f, Bitmap b) {
        if (f == null || f.type == 0 && f.brightness == 0 && f.contrast == 0 && f.hue == 0 && f.saturation == 0) {
            return;
        }
        if (f.type == ImageFilter.FilterType.Blur.ordinal()) {
            blur(b);
        }
        ColorMatrix m = typeMatrix(f.type);
        if (f.hue != 0) {
            m.postConcat(hue(f.hue * (float) Math.PI));
        }
        ColorMatrix s = new ColorMatrix();
        s.setSaturation(1 + f.saturation);
        m.postConcat(s);
        m.postConcat(lin(1 + f.contrast, 128 * -f.contrast + 128 * f.brightness));
        Bitmap copy = b.copy(Bitmap.Config.ARGB_8888, false);
        Canvas c = new Canvas(b);
        c.drawColor(0, PorterDuff.Mode.CLEAR);
        Paint p = new Paint();
        p.setColorFilter(new ColorMatrixColorFilter(m));
        c.drawBitmap(copy, 0, 0, p);
        if (f.type == ImageFilter.FilterType.Cartoon.ordinal()) {
            cartoon(b);
        }
    }

    /** k * colour + offset on r, g and b. */
    private static ColorMatrix lin(float k, float o) {
        return new ColorMatrix(new float[] {k, 0, 0, 0, o, 0, k, 0, 0, o, 0, 0, k, 0, o, 0, 0, 0, 1, 0});
    }

    private static ColorMatrix rgb(float r, float g, float b, float or, float og, float ob) {
        return new ColorMatrix(new float[] {r, 0, 0, 0, or, 0, g, 0, 0, og, 0, 0, b, 0, ob, 0, 0, 0, 1, 0});
    }

    /** The colour change of each FilterType ordinal (Blur and Cartoon add their pixel work). */
    private static ColorMatrix typeMatrix(int type) {
        ColorMatrix m = new ColorMatrix();
        switch (ImageFilter.FilterType.values()[type]) {
            case GrayScale:
                m.setSaturation(0);
                break;
            case HiContrastGrayScale:
                m.setSaturation(0);
                m.postConcat(lin(1.8f, -102));
                break;
            case XProcess: // warm, contrasty highlights over lifted blue shadows
                m.set(rgb(1.3f, 1.2f, 0.75f, -25, -15, 40));
                break;
            case XProcess2: // cool cross-process
                m.set(rgb(0.85f, 1.1f, 1.3f, 20, 0, -25));
                break;
            case Vintage: // faded sepia
                m.set(new float[] {0.39f, 0.77f, 0.19f, 0, 20, 0.35f, 0.69f, 0.17f, 0, 15,
                        0.27f, 0.53f, 0.13f, 0, 10, 0, 0, 0, 1, 0});
                break;
            case Emerald:
                m.set(rgb(0.7f, 1.15f, 0.95f, 0, 20, 10));
                break;
            case Country: // warm, softer colours
                m.setSaturation(0.7f);
                m.postConcat(rgb(1.1f, 1.05f, 0.85f, 15, 10, 0));
                break;
            case Olive:
                m.setSaturation(0.5f);
                m.postConcat(rgb(0.95f, 1.0f, 0.6f, 10, 15, 0));
                break;
            case Cartoon:
                m.setSaturation(1.4f);
                break;
            default:
                break;
        }
        return m;
    }

    /** Rotation of the hue by a radians about the grey axis. */
    private static ColorMatrix hue(float a) {
        float c = (float) Math.cos(a), s = (float) Math.sin(a);
        float lr = 0.213f, lg = 0.715f, lb = 0.072f;
        return new ColorMatrix(new float[] {
                lr + c * (1 - lr) - s * lr, lg - c * lg - s * lg, lb - c * lb + s * (1 - lb), 0, 0,
                lr - c * lr + s * 0.143f, lg + c * (1 - lg) + s * 0.140f, lb - c * lb - s * 0.283f, 0, 0,
                lr - c * lr - s * (1 - lr), lg - c * lg + s * lg, lb + c * (1 - lb) + s * lb, 0, 0,
                0, 0, 0, 1, 0});
    }

    /** Halves the picture three times (each halving averages 2x2) and draws it back up. */
    private static void blur(Bitmap b) {
        Bitmap small = b;
        for (int i = 0; i < 3; i++) {
            small = Bitmap.createScaledBitmap(small, Math.max(1, small.getWidth() / 2), Math.max(1, small.getHeight() / 2), true);
        }
        Canvas c = new Canvas(b);
        c.drawColor(0, PorterDuff.Mode.CLEAR);
        c.scale(b.getWidth() / (float) small.getWidth(), b.getHeight() / (float) small.getHeight());
        c.drawBitmap(small, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
    }

    /** Four levels per channel, and black where the brightness steps sharply. */
    private static void cartoon(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        int[] out = new int[px.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x, p = px[i];
                int l = luma(p);
                boolean edge = x + 1 < w && Math.abs(luma(px[i + 1]) - l) > 40
                        || y + 1 < h && Math.abs(luma(px[i + w]) - l) > 40;
                int r = edge ? 0 : (p >> 16 & 255) / 64 * 85;
                int g = edge ? 0 : (p >> 8 & 255) / 64 * 85;
                int bl = edge ? 0 : (p & 255) / 64 * 85;
                out[i] = p & 0xFF000000 | r << 16 | g << 8 | bl;
            }
        }
        b.setPixels(out, 0, w, 0, 0, w, h);
    }

    private static int luma(int p) {
        return ((p >> 16 & 255) * 3 + (p >> 8 & 255) * 6 + (p & 255)) / 10;
    }
}
