package com.quamera.host.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import com.quamera.stickit.cif.CutoutStickerGenerator;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native cutout sticker generator of libsticker-creator
 * (cif.CutoutStickerGenerator's natives). Each separate region of the cutout (4-connected
 * pixels of 128 and up; specks under 1/2000 of the picture, at least 16 pixels, are left out)
 * becomes one sticker, in scan order from the top: its rect is the region's bounds and its
 * source the picture's pixels there, with the cutout as alpha. The engine's rounding of corners
 * by cornerRadius is not done.
 */
@Implements(value = CutoutStickerGenerator.class, callNativeMethodsByDefault = true)
public class ShadowCutoutStickerGenerator {

    /** The native generator: the regions (bounds and alpha shape) and their stickers. */
    static final class Gen {
        int w, h;
        final ArrayList<Rect> boxes = new ArrayList<>();
        final ArrayList<Bitmap> shapes = new ArrayList<>();
        long[] stickers;
        Bitmap source;
    }

    @Implementation
    protected static long n_CutoutStickerGenerator(Bitmap origBmp, long handle, int cornerRadius) {
        Handles.Raster m = Handles.get(handle);
        Gen g = new Gen();
        int w = g.w = m.w, h = g.h = m.h;
        Bitmap pic = origBmp.getWidth() == w && origBmp.getHeight() == h ? origBmp : Bitmap.createScaledBitmap(origBmp, w, h, true);
        int[] px = new int[w * h];
        pic.getPixels(px, 0, w, 0, 0, w, h);
        boolean[] seen = new boolean[w * h];
        int[] queue = new int[w * h];
        ArrayList<Long> stickers = new ArrayList<>();
        for (int start = 0; start < px.length; start++) {
            if (seen[start] || m.px[start] < 128) {
                continue;
            }
            Rect box = new Rect(start % w, start / w, start % w + 1, start / w + 1);
            int qt = 0;
            seen[start] = true;
            queue[qt++] = start;
            for (int qh = 0; qh < qt; qh++) {
                int i = queue[qh], x = i % w, y = i / w;
                box.union(x, y, x + 1, y + 1);
                int[] next = {x > 0 ? i - 1 : -1, x + 1 < w ? i + 1 : -1, y > 0 ? i - w : -1, y + 1 < h ? i + w : -1};
                for (int j : next) {
                    if (j >= 0 && !seen[j] && m.px[j] >= 128) {
                        seen[j] = true;
                        queue[qt++] = j;
                    }
                }
            }
            if (qt < Math.max(16, w * h / 2000)) {
                continue;
            }
            int bw = box.width();
            int[] shape = new int[bw * box.height()], src = new int[shape.length];
            for (int k = 0; k < qt; k++) {
                int i = queue[k], o = (i / w - box.top) * bw + i % w - box.left;
                shape[o] = m.px[i] << 24;
                src[o] = m.px[i] << 24 | px[i] & 0xFFFFFF;
            }
            g.boxes.add(box);
            g.shapes.add(Bitmap.createBitmap(shape, bw, box.height(), Bitmap.Config.ARGB_8888));
            stickers.add(ShadowSticker.create(Bitmap.createBitmap(src, bw, box.height(), Bitmap.Config.ARGB_8888), box.left, box.top));
        }
        g.stickers = stickers.stream().mapToLong(Long::longValue).toArray();
        return Handles.put(g);
    }

    @Implementation
    protected static long[] n_getStickers(long h) {
        return Handles.<Gen>get(h).stickers;
    }

    @Implementation
    protected static void n_beginExport(long h, Bitmap sourceBmp) {
        Handles.<Gen>get(h).source = sourceBmp;
    }

    /**
     * Renders region index into output (width x height) from the export source (the picture at
     * another size), the region's shape as alpha, with foreground drawn inside it when given.
     */
    @Implementation
    protected static void n_exportSticker(long h, int index, Bitmap foreground, int width, int height, Bitmap output) {
        Gen g = Handles.get(h);
        Rect box = g.boxes.get(index);
        float sx = g.source.getWidth() / (float) g.w, sy = g.source.getHeight() / (float) g.h;
        Rect from = new Rect(Math.round(box.left * sx), Math.round(box.top * sy), Math.round(box.right * sx), Math.round(box.bottom * sy));
        Rect all = new Rect(0, 0, width, height);
        Canvas c = new Canvas(output);
        c.drawBitmap(g.source, from, all, new Paint(Paint.FILTER_BITMAP_FLAG));
        Paint in = ShadowSticker.mode(PorterDuff.Mode.DST_IN);
        in.setFilterBitmap(true);
        c.drawBitmap(g.shapes.get(index), null, all, in);
        if (foreground != null) {
            c.drawBitmap(foreground, null, all, ShadowSticker.mode(PorterDuff.Mode.SRC_ATOP));
        }
    }

    @Implementation
    protected static void n_endExport(long h, Bitmap cutoutSourceBitmap) {
        Handles.<Gen>get(h).source = null;
    }
}
