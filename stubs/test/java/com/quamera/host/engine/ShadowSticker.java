/*
 * Keeps each sticker's state in an St object registered with Handles, and the n_ methods reach it
 * through the long key that create returns. Setters and getters only read and write St fields.
 * n_getWorkSource, n_drawExportedSticker and n_createFilterThumbnail render the sticker afresh on
 * every call, by passing St to body to build the image and, for export, to draw to place effects
 * and body on the canvas. The filter is stored as a handle and looked up with Handles.get only
 * when rendering, so the filter's current settings are used each time. Both create and n_setSource
 * reset the working size to the source's size, so any n_resize has to come after them.
 */
package com.quamera.host.engine;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.quamera.stickit.cif.Sticker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native sticker of libsticker-creator (cif.Sticker's natives). A sticker keeps
 * a copy of its source and its rect in canvas pixels; it is drawn as its "body" (the source
 * scaled to the rect, flipped, filled with the foreground inside its shape, filtered, with a
 * fading border and a peeled corner) and, behind the body, its effects: shadow (type 1, the
 * shape in the shadow colour, blurred by size unless solid and offset by half of it), glow
 * (type 2, the shape blurred by size in its colour) and outline (type not 0, the shape grown by
 * its size in its colour). Rotation turns about the rect's centre and alpha fades the whole.
 * The torn outline flag is only kept.
 */
@Implements(value = Sticker.class, callNativeMethodsByDefault = true)
public class ShadowSticker {

    /** The native sticker object. */
    static final class St {
        Bitmap src;
        int x, y, w, h, angle, alpha = 255, fade, peel;
        boolean flipH, flipV;
        long filter;
        final Sticker.ShadowProp shadow = new Sticker.ShadowProp();
        final Sticker.OutlineProp outline = new Sticker.OutlineProp();
    }

    /** A new sticker at (x, y) with a copy of source, sized like it. */
    static long create(Bitmap source, int x, int y) {
        St s = new St();
        s.src = source.copy(Bitmap.Config.ARGB_8888, true);
        s.x = x;
        s.y = y;
        s.w = source.getWidth();
        s.h = source.getHeight();
        return Handles.put(s);
    }

    private static St st(long h) {
        return Handles.get(h);
    }

    @Implementation
    protected static void premultiplyAlpha(Bitmap bitmap, boolean blackBackground) {
        // android.graphics bitmaps already keep premultiplied pixels (fully transparent ones are
        // transparent black), which is what the engine's conversion produced: nothing to do.
    }

    @Implementation
    protected static long n_Sticker(Bitmap source) {
        return create(source, 0, 0);
    }

    @Implementation
    protected static void n_delete(long h) {
        Handles.free(h);
    }

    @Implementation
    protected static void n_resize(long h, int newWidth, int newHeight) {
        st(h).w = newWidth;
        st(h).h = newHeight;
    }

    @Implementation
    protected static void n_setPosition(long h, int x, int y) {
        st(h).x = x;
        st(h).y = y;
    }

    @Implementation
    protected static void n_getRect(long h, Rect out) {
        St s = st(h);
        out.set(s.x, s.y, s.x + s.w, s.y + s.h);
    }

    /** Toggles, so flip(true, false) twice is no flip; restore flips a fresh sticker. */
    @Implementation
    protected static void n_flip(long h, boolean horz, boolean vert) {
        st(h).flipH ^= horz;
        st(h).flipV ^= vert;
    }

    @Implementation
    protected static boolean n_getFlipHorz(long h) {
        return st(h).flipH;
    }

    @Implementation
    protected static boolean n_getFlipVert(long h) {
        return st(h).flipV;
    }

    @Implementation
    protected static int n_getAlpha(long h) {
        return st(h).alpha;
    }

    @Implementation
    protected static void n_setAlpha(long h, int alpha) {
        st(h).alpha = alpha;
    }

    @Implementation
    protected static int n_getFadingBorderSize(long h) {
        return st(h).fade;
    }

    @Implementation
    protected static void n_setFadingBorderSize(long h, int size) {
        st(h).fade = size;
    }

    @Implementation
    protected static void n_setRotationAngle(long h, int angle) {
        st(h).angle = angle;
    }

    @Implementation
    protected static int n_getRotationAngle(long h) {
        return st(h).angle;
    }

    @Implementation
    protected static void n_setPeel(long h, int peel) {
        st(h).peel = peel;
    }

    @Implementation
    protected static int n_getPeel(long h) {
        return st(h).peel;
    }

    @Implementation
    protected static void n_setShadow(long h, Sticker.ShadowProp p) {
        st(h).shadow.set(p.type, p.size, p.color, p.is_solid);
    }

    @Implementation
    protected static void n_getShadow(long h, Sticker.ShadowProp p) {
        Sticker.ShadowProp s = st(h).shadow;
        p.set(s.type, s.size, s.color, s.is_solid);
    }

    @Implementation
    protected static void n_setOutline(long h, Sticker.OutlineProp p) {
        st(h).outline.set(p.type, p.size, p.color, p.is_torn);
    }

    @Implementation
    protected static void n_getOutline(long h, Sticker.OutlineProp p) {
        Sticker.OutlineProp o = st(h).outline;
        p.set(o.type, o.size, o.color, o.is_torn);
    }

    @Implementation
    protected static int n_getEffectMargin(long h) {
        return margin(st(h));
    }

    @Implementation
    protected static void n_setImageFilter(long h, long filter) {
        st(h).filter = filter;
    }

    /** Stickers are drawn afresh each time, so there is no filtered copy to throw away. */
    @Implementation
    protected static void n_setImageFilterDirty(long h) {
    }

    /** The foreground's colours (scaled to the source) replace the source's inside its shape. */
    @Implementation
    protected static void n_setForeground(long h, Bitmap fill) {
        St s = st(h);
        Bitmap b = Bitmap.createBitmap(s.src.getWidth(), s.src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawBitmap(fill, null, new Rect(0, 0, b.getWidth(), b.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
        c.drawBitmap(s.src, 0, 0, mode(PorterDuff.Mode.DST_IN));
        s.src = b;
    }

    @Implementation
    protected static void n_setSource(long h, Bitmap bitmap) {
        St s = st(h);
        s.src = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        s.w = bitmap.getWidth();
        s.h = bitmap.getHeight();
    }

    @Implementation
    protected static void n_getSourceSize(long h, Point out) {
        out.set(st(h).src.getWidth(), st(h).src.getHeight());
    }

    @Implementation
    protected static void n_getSource(long h, Bitmap out) {
        put(out, st(h).src);
    }

    @Implementation
    protected static void n_getWorkSourceSize(long h, Point out) {
        out.set(st(h).w, st(h).h);
    }

    /** The body as drawn on the canvas (effects aside), scaled to out. */
    @Implementation
    protected static void n_getWorkSource(long h, Bitmap out) {
        St s = st(h);
        put(out, body(s, s.src, null, out.getWidth(), out.getHeight(), out.getWidth() / (float) s.w, Handles.get(s.filter)));
    }

    /**
     * Draws the sticker onto dst (the export bitmap) from source, a rendering of its source at
     * export size, with fill as foreground when not null; position and effects scaled by scale.
     */
    @Implementation
    protected static void n_drawExportedSticker(long h, Bitmap dst, Bitmap source, Bitmap fill, float scale, boolean hiRes) {
        St s = st(h);
        Bitmap body = body(s, source, fill, source.getWidth(), source.getHeight(), scale, Handles.get(s.filter));
        draw(new Canvas(dst), s, body, scale);
    }

    /** The body fitted into out, centred, with filter type n (the sticker's basic parameters kept). */
    @Implementation
    protected static void n_createFilterThumbnail(long h, Bitmap out, int n) {
        St s = st(h);
        float k = Math.min(out.getWidth() / (float) s.w, out.getHeight() / (float) s.h);
        int w = Math.max(1, Math.round(s.w * k)), hh = Math.max(1, Math.round(s.h * k));
        Bitmap body = body(s, s.src, null, w, hh, k, withType(Handles.get(s.filter), n));
        body.setDensity(out.getDensity());
        new Canvas(out).drawBitmap(body, (out.getWidth() - w) / 2f, (out.getHeight() - hh) / 2f, null);
    }

    /** A copy of f (or a plain filter) with type n. */
    static ShadowImageFilter.Fl withType(ShadowImageFilter.Fl f, int n) {
        ShadowImageFilter.Fl t = new ShadowImageFilter.Fl();
        if (f != null) {
            t.brightness = f.brightness;
            t.contrast = f.contrast;
            t.hue = f.hue;
            t.saturation = f.saturation;
        }
        t.type = n;
        return t;
    }

    /** Room the effects need around the rect, in canvas pixels. */
    static int margin(St s) {
        int m = s.outline.type != 0 ? s.outline.size : 0;
        if (s.shadow.type != 0) {
            m = Math.max(m, s.shadow.size + (s.shadow.type == 1 ? s.shadow.size / 2 : 0));
        }
        return m;
    }

    /** The sticker's body at w x h from src, fill and filter f; scale sizes the fading border. */
    static Bitmap body(St s, Bitmap src, Bitmap fill, int w, int h, float scale, ShadowImageFilter.Fl f) {
        w = Math.max(1, w);
        h = Math.max(1, h);
        Rect all = new Rect(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.save();
        c.scale(s.flipH ? -1 : 1, s.flipV ? -1 : 1, w / 2f, h / 2f);
        c.drawBitmap(src, null, all, new Paint(Paint.FILTER_BITMAP_FLAG));
        c.restore();
        if (fill != null) {
            Paint p = mode(PorterDuff.Mode.SRC_ATOP);
            p.setFilterBitmap(true);
            c.drawBitmap(fill, null, all, p);
        }
        ShadowImageFilter.apply(f, b);
        float r = s.fade * scale;
        if (r >= 1) {
            Bitmap m = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Paint p = new Paint();
            p.setMaskFilter(new BlurMaskFilter(r, BlurMaskFilter.Blur.NORMAL));
            new Canvas(m).drawRect(r, r, w - r, h - r, p);
            c.drawBitmap(m, 0, 0, mode(PorterDuff.Mode.DST_IN));
        }
        if (s.peel != 0) {
            float k = Math.min(w, h) / 4f;
            c.drawPath(triangle(w - k, h, w, h, w, h - k), mode(PorterDuff.Mode.CLEAR));
            Paint p = mode(PorterDuff.Mode.SRC_ATOP);
            p.setColor(0xFFE8E8E8);
            c.drawPath(triangle(w - k, h, w - k, h - k, w, h - k), p);
        }
        return b;
    }

    /** Draws effects and body onto c at the sticker's place times scale, rotated, with its alpha. */
    static void draw(Canvas c, St s, Bitmap body, float scale) {
        float l = s.x * scale, t = s.y * scale, bw = body.getWidth(), bh = body.getHeight();
        float m = margin(s) * scale + 2;
        c.save();
        c.rotate(s.angle, l + bw / 2, t + bh / 2);
        c.saveLayerAlpha(l - m, t - m, l + bw + m, t + bh + m, s.alpha);
        if (s.shadow.type == 1 || s.shadow.type == 2) {
            float r = s.shadow.size * scale;
            Paint blur = new Paint();
            if (!s.shadow.is_solid && r >= 1) {
                blur.setMaskFilter(new BlurMaskFilter(r, BlurMaskFilter.Blur.NORMAL));
            }
            int[] off = new int[2];
            Bitmap a = body.extractAlpha(blur, off);
            float d = s.shadow.type == 1 ? r / 2 : 0;
            Paint p = color(s.shadow.color);
            for (int i = 0; i < s.shadow.type; i++) { // a glow is drawn twice, to shine
                c.drawBitmap(a, l + off[0] + d, t + off[1] + d, p);
            }
        }
        if (s.outline.type != 0) {
            float r = s.outline.size * scale;
            Bitmap a = body.extractAlpha();
            Paint p = color(s.outline.color);
            for (int i = 0; i < 32; i++) {
                double an = i * Math.PI / 8;
                float d = i < 16 ? r : r / 2;
                c.drawBitmap(a, l + d * (float) Math.cos(an), t + d * (float) Math.sin(an), p);
            }
        }
        c.drawBitmap(body, l, t, new Paint(Paint.FILTER_BITMAP_FLAG));
        c.restore();
        c.restore();
    }

    /** Clears out and draws b scaled over it. */
    static void put(Bitmap out, Bitmap b) {
        Canvas c = new Canvas(out);
        c.drawColor(0, PorterDuff.Mode.CLEAR);
        c.drawBitmap(b, null, new Rect(0, 0, out.getWidth(), out.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
    }

    static Paint mode(PorterDuff.Mode m) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setXfermode(new PorterDuffXfermode(m));
        return p;
    }

    private static Paint color(int rgb) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        p.setColor(0xFF000000 | rgb);
        return p;
    }

    private static Path triangle(float x1, float y1, float x2, float y2, float x3, float y3) {
        Path p = new Path();
        p.moveTo(x1, y1);
        p.lineTo(x2, y2);
        p.lineTo(x3, y3);
        p.close();
        return p;
    }
}
