package com.quamera.host.engine;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native image engine (libsticker-creator and its OpenCV wrappers): the one
 * table of native objects that the shadows in this package hand out as long handles. Handle 0 is
 * never given out and means "none"; get(0) is null and free(0) does nothing.
 *
 * <p>Robolectric does not reset shadows listed in robolectric.properties, and statics outlive a
 * test, so tests call {@link #reset()} in their @Before.</p>
 */
public final class Handles {
    private static final Map<Long, Object> TABLE = new HashMap<>();
    private static long next = 1;

    private Handles() {
    }

    /** Forgets every native object. */
    public static synchronized void reset() {
        TABLE.clear();
        next = 1;
    }

    /** Number of live native objects (to see that the app frees what it creates). */
    public static synchronized int count() {
        return TABLE.size();
    }

    static synchronized long put(Object o) {
        TABLE.put(next, o);
        return next++;
    }

    @SuppressWarnings("unchecked")
    static synchronized <T> T get(long h) {
        return (T) TABLE.get(h);
    }

    static synchronized void free(long h) {
        TABLE.remove(h);
    }

    /**
     * A Mat: w x h pixels. A mask (a cutout: 1 channel) holds 0..255 per pixel, 128 and up counts
     * as selected; an image holds ARGB colours.
     */
    static final class Raster {
        int w, h;
        boolean mask;
        int[] px;

        Raster(int w, int h, boolean mask, int[] px) {
            this.w = w;
            this.h = h;
            this.mask = mask;
            this.px = px;
        }

        Raster copy() {
            return new Raster(w, h, mask, px.clone());
        }

        /** The pixels at w2 x h2 (nearest pixel; a copy when the size is the same). */
        int[] scaled(int w2, int h2) {
            int[] o = new int[w2 * h2];
            for (int y = 0; y < h2; y++) {
                for (int x = 0; x < w2; x++) {
                    o[y * w2 + x] = px[(y * h / h2) * w + x * w / w2];
                }
            }
            return o;
        }
    }
}
