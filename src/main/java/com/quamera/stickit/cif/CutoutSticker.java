/*
 * Sticker whose pixels live in a native cutout object reached through handle, identified by its
 * index in a CutoutStickerGenerator's output so that a saved sticker can be matched again after
 * restore. Setting a foreground first caches the native source pixels in sourceBitmap; clearing it
 * writes them back, resized to the current bounds when those have changed.
 */
package com.quamera.stickit.cif;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;

import app.imaging.ImageUtils;

import com.quamera.stickit.core.StickerSource;

public class CutoutSticker extends Sticker {
    /**
     * Position in the array that getStickers returned; saved to the bundle under index.
     */
    private int index;
    /**
     * Non-null only between cacheSource and restoreSource.
     */
    private Bitmap sourceBitmap;

    public CutoutSticker() {

    }

    /**
     * Construct a CutoutSticker from a native cutout sticker handle
     *
     * @param handle The handle of a native cutout sticker
     */
    public CutoutSticker(long handle, int index) {
        super(handle);
        this.index = index;
    }

    /**
     * handle comes from native_ptr, which Canvas.restoreState fills by matching index; otherwise
     * it is whatever the bundle holds, or 0 when the key is absent.
     */
    public CutoutSticker(Bundle savedInstanceState) {
        bounds = Sticker.parseBounds(savedInstanceState);
        index = savedInstanceState.getInt("index");
        handle = savedInstanceState.getLong("native_ptr");
        String foreground = savedInstanceState.getString("foreground");
        if (foreground != null) {
            setForeground(foreground);
        }
        restore(bounds.left, bounds.top, savedInstanceState);
        resize(bounds.width(), bounds.height());
    }

    @Override
    public void toBundle(Bundle savedInstanceState) {
        super.toBundle(savedInstanceState);
        savedInstanceState.putInt("index", index);
    }

    @Override
    public void setForeground(String uri) {
        this.foreground = uri;
        if (this.foreground != null) {
            // Caches only on the first foreground, so later foregrounds still keep the original
            // pixels for restoreSource.
            if (sourceBitmap == null) cacheSource();

            Point size = new Point();
            n_getSourceSize(handle, size);

            // Rendered at the native source size so it lines up with the sticker's pixels.
            Bitmap foregroundBmp = StickerSource.fromUri(uri).renderBitmap(size.x, size.y);
            n_setForeground(handle, foregroundBmp);
        } else {
            restoreSource();
        }
    }

    @Override
    public Sticker clone() {
        throw new RuntimeException("clone() not supported");
    }

    public int getIndex() {
        return index;
    }

    public void restoreSource() {
        if (sourceBitmap != null) {
            // A cache of the same size is written back directly; otherwise a resized copy is
            // written. Either way the cache is recycled and cleared.
            if (sourceBitmap.getWidth() == bounds.width() &&
                    sourceBitmap.getHeight() == bounds.height()) {
                n_setSource(handle, sourceBitmap);
                sourceBitmap.recycle();
            } else {
                Bitmap resized = ImageUtils.resizeBitmap(sourceBitmap, bounds.width(), bounds.height(), sourceBitmap.getConfig());
                sourceBitmap.recycle();
                n_setSource(handle, resized);
            }
            sourceBitmap = null;
        }
    }

    public void cacheSource() {
        Point size = new Point();
        n_getSourceSize(handle, size);
        // An ARGB_8888 bitmap of the native source size, which n_getSource fills.
        sourceBitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        n_getSource(handle, sourceBitmap);
    }
}
