package com.quamera.host.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native canvas of libsticker-creator (cif.Canvas's natives): a background, the
 * handle of its filter and the sticker handles in drawing order (last on top). Drawing puts the
 * filtered background into the whole bitmap and every sticker at its rect, both scaled by bitmap
 * width / background width.
 */
@Implements(value = com.quamera.stickit.cif.Canvas.class, callNativeMethodsByDefault = true)
public class ShadowCanvas {

    /** The native canvas object. */
    static final class Cv {
        Bitmap bg;
        long filter;
        final ArrayList<Long> stickers = new ArrayList<>();
    }

    private static Cv cv(long h) {
        return Handles.get(h);
    }

    @Implementation
    protected static long n_Canvas(Bitmap background) {
        Cv c = new Cv();
        c.bg = background.copy(Bitmap.Config.ARGB_8888, false);
        return Handles.put(c);
    }

    @Implementation
    protected static void n_delete(long h) {
        Handles.free(h);
    }

    /** The topmost sticker whose (rotated) rect holds the point, or 0. */
    @Implementation
    protected static long n_hitTest(long h, int x, int y) {
        ArrayList<Long> list = cv(h).stickers;
        for (int i = list.size() - 1; i >= 0; i--) {
            ShadowSticker.St s = Handles.get(list.get(i));
            double a = Math.toRadians(-s.angle), cx = s.x + s.w / 2.0, cy = s.y + s.h / 2.0;
            double px = cx + (x - cx) * Math.cos(a) - (y - cy) * Math.sin(a);
            double py = cy + (x - cx) * Math.sin(a) + (y - cy) * Math.cos(a);
            if (px >= s.x && px < s.x + s.w && py >= s.y && py < s.y + s.h) {
                return list.get(i);
            }
        }
        return 0;
    }

    @Implementation
    protected static void n_addSticker(long h, long sticker) {
        cv(h).stickers.add(sticker);
    }

    @Implementation
    protected static void n_insertSticker(long h, long sticker, int index) {
        cv(h).stickers.add(index, sticker);
    }

    @Implementation
    protected static void n_deleteSticker(long h, long sticker) {
        cv(h).stickers.remove(Long.valueOf(sticker));
    }

    /** Moves the sticker step places up (negative: down), clamped to the list. */
    @Implementation
    protected static void n_setZOrderBy(long h, long sticker, int step) {
        ArrayList<Long> list = cv(h).stickers;
        int i = list.indexOf(sticker);
        list.remove(i);
        list.add(Math.max(0, Math.min(list.size(), i + step)), sticker);
    }

    @Implementation
    protected static void n_setImageFilter(long h, long filter) {
        cv(h).filter = filter;
    }

    @Implementation
    protected static void n_changeBackground(long h, Bitmap bg) {
        cv(h).bg = bg.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** The background is filtered afresh at each draw, so there is no copy to throw away. */
    @Implementation
    protected static void n_setImageFilterDirty(long h) {
    }

    @Implementation
    protected static void n_drawAllStickers(long h, Bitmap dst) {
        Cv cv = cv(h);
        float k = dst.getWidth() / (float) cv.bg.getWidth();
        Bitmap bg = cv.bg.copy(Bitmap.Config.ARGB_8888, true);
        ShadowImageFilter.apply(Handles.get(cv.filter), bg);
        Canvas c = new Canvas(dst);
        c.drawColor(0, PorterDuff.Mode.CLEAR);
        c.drawBitmap(bg, null, new Rect(0, 0, dst.getWidth(), dst.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
        for (long sh : cv.stickers) {
            ShadowSticker.St s = Handles.get(sh);
            Bitmap body = ShadowSticker.body(s, s.src, null, Math.round(s.w * k), Math.round(s.h * k), k, Handles.get(s.filter));
            ShadowSticker.draw(c, s, body, k);
        }
    }

    /** The background's centre square drawn into dst with filter type n (basic parameters kept). */
    @Implementation
    protected static void n_createFilterThumbnail(long h, Bitmap dst, int n) {
        Cv cv = cv(h);
        int w = cv.bg.getWidth(), hh = cv.bg.getHeight(), side = Math.min(w, hh);
        Rect src = new Rect((w - side) / 2, (hh - side) / 2, (w + side) / 2, (hh + side) / 2);
        Bitmap b = Bitmap.createBitmap(dst.getWidth(), dst.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(b).drawBitmap(cv.bg, src, new Rect(0, 0, b.getWidth(), b.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
        ShadowImageFilter.apply(ShadowSticker.withType(Handles.get(cv.filter), n), b);
        ShadowSticker.put(dst, b);
    }
}
