package com.quamera.host.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.quamera.stickit.cif.SelectorIF;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native selector, cutouts and stroke storage of libsticker-creator
 * (cif.SelectorIF's natives). No graph cut: a plain colour region grow.
 *
 * <p><b>Selector.</b> Selector_create(picture, brushSize, brushColor, redoSameAsNormMode,
 * strokeStorage, antialias) makes a selector over a copy of the picture; its selection is a mask
 * of the picture's size, empty at first. All points are picture pixels. A stroke is
 * mouseDown, mouseMove..., mouseUp (each returns true when it took the point; move and up
 * without a down return false); it is drawn with the current brush size (its width in picture
 * pixels), brush colour and mode, and it changes the selection on mouseUp. Modes
 * (Selector_setMode, SelectorIF.Stroke.mode; a new selector starts in 0):
 * <ul>
 * <li>0 smart keep: adds the stroke and every pixel joined to it whose colour is near a colour
 * under the stroke;</li>
 * <li>1 smart drop: removes the stroke and every selected pixel joined to it whose colour is near
 * a colour under the stroke;</li>
 * <li>2 brush: adds exactly what the stroke covers (soft edge when antialias);</li>
 * <li>3 erase: removes exactly what the stroke covers.</li>
 * </ul>
 * The brush colour (ARGB) is only how a stroke is shown, at half its alpha: the trail while
 * moving, and smart (0, 1) strokes stay shown on the display. redoSameAsNormMode has no effect
 * here.
 *
 * <p><b>Display.</b> Selector_init(h, bitmap) draws the display into bitmap (mutable; the
 * picture's size, or the drawing is scaled to it): the picture, darkened where not selected,
 * with the smart strokes over it.
 * mouseMove draws the new trail piece into its bitmap; mouseUp, undo, clear and
 * setInitialSelection redraw the whole display into theirs.
 *
 * <p><b>Strokes.</b> Given a stroke storage (StrokeStorage_create; 0 for none), the selector
 * replays the strokes already in it when created and keeps its own strokes there (undo and clear
 * change the storage too), so StickerDocument saves them. Selector_undo drops the last stroke
 * and replays the rest over the initial selection; Selector_clear drops all strokes and the
 * initial selection (all empty); Selector_finalizeSelection ends a stroke still open (no
 * mouseUp yet) as if it had one. Selector_setInitialSelection(h, cutout, bitmap) makes a copy of
 * the cutout the selection and the base that undo replays over (the strokes are kept).
 *
 * <p><b>Cutouts.</b> A cutout is a mask in the Handles table, a Mat like any other (0..255 per
 * pixel, 128 and up is selected). Selector_getSelection returns a new cutout, a copy of the
 * selection, that the caller owns (Cutout_delete), or 0 when nothing is selected. Cutout_create
 * (width, height) makes an empty one; Cutout_delete(0) does nothing; Cutout_saveFile/loadFile
 * write and read width, height and the mask (deflated). Selector_smoothen(cutout) softens that
 * cutout's edge (a 5 x 5 box blur).
 */
@Implements(value = SelectorIF.class, callNativeMethodsByDefault = true)
public class ShadowSelectorIF {
    private static final int SMART_DROP = 1, BRUSH = 2, ERASE = 3;
    /** Largest |dr| + |dg| + |db| to a colour under the stroke that counts as near. */
    private static final int NEAR = 60;

    /** The native selector object. */
    static final class Sel {
        Bitmap pic;
        int w, h;
        int[] px, base, mask;
        int size, color, mode;
        boolean antialias;
        ArrayList<SelectorIF.Stroke> strokes;
        ArrayList<Point> open;
    }

    private static Sel sel(long h) {
        return Handles.get(h);
    }

    @Implementation
    protected static long Selector_create(Bitmap bitmap, int brushSize, int brushColor, boolean redoSameAsNormMode,
                                          long initialStrokesHandle, boolean antialias) {
        Sel s = new Sel();
        s.pic = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        s.w = bitmap.getWidth();
        s.h = bitmap.getHeight();
        s.px = new int[s.w * s.h];
        bitmap.getPixels(s.px, 0, s.w, 0, 0, s.w, s.h);
        s.base = new int[s.px.length];
        s.size = brushSize;
        s.color = brushColor;
        s.antialias = antialias;
        s.strokes = initialStrokesHandle != 0 ? Handles.get(initialStrokesHandle) : new ArrayList<>();
        replay(s);
        return Handles.put(s);
    }

    @Implementation
    protected static void Selector_delete(long h) {
        Handles.free(h);
    }

    @Implementation
    protected static long Selector_getSelection(long h) {
        Sel s = sel(h);
        for (int v : s.mask) {
            if (v >= 128) {
                return Handles.put(new Handles.Raster(s.w, s.h, true, s.mask.clone()));
            }
        }
        return 0;
    }

    @Implementation
    protected static void Selector_setBrushSize(long h, int brushSize) {
        sel(h).size = brushSize;
    }

    @Implementation
    protected static void Selector_setBrushColor(long h, int brushColor) {
        sel(h).color = brushColor;
    }

    @Implementation
    protected static void Selector_setMode(long h, int brushMode) {
        sel(h).mode = brushMode;
    }

    @Implementation
    protected static boolean Selector_mouseDown(long h, int x, int y) {
        Sel s = sel(h);
        s.open = new ArrayList<>();
        s.open.add(new Point(x, y));
        return true;
    }

    @Implementation
    protected static boolean Selector_mouseMove(long h, Bitmap display, int x, int y) {
        Sel s = sel(h);
        if (s.open == null) {
            return false;
        }
        Point last = s.open.get(s.open.size() - 1);
        s.open.add(new Point(x, y));
        Canvas c = new Canvas(display);
        c.scale(display.getWidth() / (float) s.w, display.getHeight() / (float) s.h);
        c.drawLine(last.x, last.y, x, y, trail(s.color, s.size));
        return true;
    }

    @Implementation
    protected static boolean Selector_mouseUp(long h, Bitmap display, int x, int y) {
        Sel s = sel(h);
        if (s.open == null) {
            return false;
        }
        s.open.add(new Point(x, y));
        commit(s);
        draw(s, display);
        return true;
    }

    @Implementation
    protected static void Selector_undo(long h, Bitmap display) {
        Sel s = sel(h);
        s.open = null;
        if (!s.strokes.isEmpty()) {
            s.strokes.remove(s.strokes.size() - 1);
        }
        replay(s);
        draw(s, display);
    }

    @Implementation
    protected static void Selector_init(long h, Bitmap display) {
        draw(sel(h), display);
    }

    @Implementation
    protected static void Selector_clear(long h, Bitmap display) {
        Sel s = sel(h);
        s.open = null;
        s.strokes.clear();
        s.base = new int[s.px.length];
        replay(s);
        draw(s, display);
    }

    @Implementation
    protected static void Selector_finalizeSelection(long h) {
        Sel s = sel(h);
        if (s.open != null) {
            commit(s);
        }
    }

    @Implementation
    protected static void Selector_setInitialSelection(long h, long cutout, Bitmap display) {
        Sel s = sel(h);
        s.base = Handles.<Handles.Raster>get(cutout).scaled(s.w, s.h);
        s.mask = s.base.clone();
        draw(s, display);
    }

    /** Softens the edge of a cutout (its handle, not a selector's): 5 x 5 box blur. */
    @Implementation
    protected static void Selector_smoothen(long cutout) {
        Handles.Raster r = Handles.get(cutout);
        r.px = pass(pass(r.px, r.w, r.h, 1, 0), r.w, r.h, 0, 1);
    }

    @Implementation
    protected static long Cutout_create(int verts, int horzs) {
        return Handles.put(new Handles.Raster(verts, horzs, true, new int[verts * horzs]));
    }

    @Implementation
    protected static void Cutout_delete(long cutout) {
        Handles.free(cutout);
    }

    @Implementation
    protected static void Cutout_saveFile(long cutout, String absFileName) {
        Handles.Raster r = Handles.get(cutout);
        byte[] b = new byte[r.px.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) r.px[i];
        }
        try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(new FileOutputStream(absFileName)))) {
            out.writeInt(r.w);
            out.writeInt(r.h);
            out.write(b);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected static void Cutout_loadFile(long cutout, String absFileName) {
        Handles.Raster r = Handles.get(cutout);
        try (DataInputStream in = new DataInputStream(new InflaterInputStream(new FileInputStream(absFileName)))) {
            r.w = in.readInt();
            r.h = in.readInt();
            byte[] b = new byte[r.w * r.h];
            in.readFully(b);
            r.px = new int[b.length];
            for (int i = 0; i < b.length; i++) {
                r.px[i] = b[i] & 255;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected static long StrokeStorage_create() {
        return Handles.put(new ArrayList<SelectorIF.Stroke>());
    }

    @Implementation
    protected static void StrokeStorage_delete(long storage) {
        Handles.free(storage);
    }

    @Implementation
    protected static SelectorIF.Stroke[] StrokeStorage_get(long storage) {
        return Handles.<ArrayList<SelectorIF.Stroke>>get(storage).toArray(new SelectorIF.Stroke[0]);
    }

    /** Replaces the content (selectors made with this storage see it); null empties it. */
    @Implementation
    protected static void StrokeStorage_set(long storage, SelectorIF.Stroke[] strokes) {
        ArrayList<SelectorIF.Stroke> list = Handles.get(storage);
        list.clear();
        if (strokes != null) {
            list.addAll(Arrays.asList(strokes));
        }
    }

    /** Ends the open stroke: records it and applies it to the selection. */
    private static void commit(Sel s) {
        SelectorIF.Stroke st = new SelectorIF.Stroke();
        st.pts = s.open.toArray(new Point[0]);
        st.brush_size = s.size;
        st.brush_color = s.color;
        st.mode = s.mode;
        s.open = null;
        s.strokes.add(st);
        apply(s, st);
    }

    /** Selection = base, then every stroke in order. */
    private static void replay(Sel s) {
        s.mask = s.base.clone();
        for (SelectorIF.Stroke st : s.strokes) {
            apply(s, st);
        }
    }

    private static void apply(Sel s, SelectorIF.Stroke st) {
        int[] a = cover(s, st);
        int[] m = s.mask;
        if (st.mode == BRUSH || st.mode == ERASE) {
            for (int i = 0; i < m.length; i++) {
                m[i] = st.mode == BRUSH ? Math.max(m[i], a[i]) : Math.min(m[i], 255 - a[i]);
            }
            return;
        }
        boolean drop = st.mode == SMART_DROP;
        int n = m.length, qt = 0;
        int[] queue = new int[n];
        boolean[] seen = new boolean[n];
        for (int i = 0; i < n; i++) {
            if (a[i] >= 128) {
                seen[i] = true;
                queue[qt++] = i;
            }
        }
        int[] pal = new int[Math.min(32, qt)]; // colours under the stroke
        for (int k = 0; k < pal.length; k++) {
            pal[k] = s.px[queue[k * qt / pal.length]];
        }
        for (int qh = 0; qh < qt; qh++) {
            int i = queue[qh], x = i % s.w, y = i / s.w;
            m[i] = drop ? 0 : 255;
            int[] next = {x > 0 ? i - 1 : -1, x + 1 < s.w ? i + 1 : -1, y > 0 ? i - s.w : -1, y + 1 < s.h ? i + s.w : -1};
            for (int j : next) {
                if (j >= 0 && !seen[j] && (!drop || m[j] >= 128) && near(s.px[j], pal)) {
                    seen[j] = true;
                    queue[qt++] = j;
                }
            }
        }
    }

    private static boolean near(int c, int[] pal) {
        for (int p : pal) {
            if (Math.abs((c >> 16 & 255) - (p >> 16 & 255)) + Math.abs((c >> 8 & 255) - (p >> 8 & 255))
                    + Math.abs((c & 255) - (p & 255)) <= NEAR) {
                return true;
            }
        }
        return false;
    }

    /** How much the stroke covers each picture pixel, 0..255. */
    private static int[] cover(Sel s, SelectorIF.Stroke st) {
        Bitmap b = Bitmap.createBitmap(s.w, s.h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = brush(0xFFFFFFFF, st.brush_size, s.antialias);
        c.drawPath(path(st), p);
        p.setStyle(Paint.Style.FILL);
        c.drawCircle(st.pts[0].x, st.pts[0].y, st.brush_size / 2f, p);
        int[] a = new int[s.w * s.h];
        b.getPixels(a, 0, s.w, 0, 0, s.w, s.h);
        for (int i = 0; i < a.length; i++) {
            a[i] >>>= 24;
        }
        return a;
    }

    private static Path path(SelectorIF.Stroke st) {
        Path path = new Path();
        path.moveTo(st.pts[0].x, st.pts[0].y);
        for (Point pt : st.pts) {
            path.lineTo(pt.x, pt.y);
        }
        return path;
    }

    private static Paint brush(int color, int size, boolean antialias) {
        Paint p = new Paint(antialias ? Paint.ANTI_ALIAS_FLAG : 0);
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(size);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        return p;
    }

    /** How strokes are shown: their colour at half its alpha. */
    private static Paint trail(int color, int size) {
        Paint p = brush(color, size, true);
        p.setAlpha(p.getAlpha() / 2);
        return p;
    }

    /** The picture, darkened where not selected, with the smart strokes at half alpha. */
    private static void draw(Sel s, Bitmap display) {
        Canvas c = new Canvas(display);
        c.scale(display.getWidth() / (float) s.w, display.getHeight() / (float) s.h);
        c.drawBitmap(s.pic, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        int[] shade = new int[s.mask.length];
        for (int i = 0; i < shade.length; i++) {
            shade[i] = (255 - s.mask[i]) * 150 / 255 << 24;
        }
        c.drawBitmap(Bitmap.createBitmap(shade, s.w, s.h, Bitmap.Config.ARGB_8888), 0, 0, null);
        for (SelectorIF.Stroke st : s.strokes) {
            if (st.mode < BRUSH) {
                c.drawPath(path(st), trail(st.brush_color, st.brush_size));
            }
        }
    }

    /** One 5-tap box pass along (dx, dy), edges repeated. */
    private static int[] pass(int[] p, int w, int h, int dx, int dy) {
        int[] o = new int[p.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sum = 0;
                for (int k = -2; k <= 2; k++) {
                    int xx = Math.max(0, Math.min(w - 1, x + k * dx)), yy = Math.max(0, Math.min(h - 1, y + k * dy));
                    sum += p[yy * w + xx];
                }
                o[y * w + x] = sum / 5;
            }
        }
        return o;
    }
}
