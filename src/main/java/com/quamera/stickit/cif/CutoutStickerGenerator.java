/*
 * Wraps a native generator built from an original bitmap and a handle, and turns its output into
 * CutoutSticker objects indexed by position. Exporting follows beginExport, then exportSticker for
 * each sticker, then endExport, which is the order Canvas.renderStickers uses.
 */
package com.quamera.stickit.cif;

import android.graphics.Bitmap;

import com.quamera.stickit.core.StickerSource;

public class CutoutStickerGenerator {
    public long nativePtr;

    public CutoutStickerGenerator(Bitmap origBmp, long handle) {
        // The corner radius is 5% of the shorter side, truncated: a 1000 x 600 bitmap gives 30.
        double cornerRadius = Math.min(origBmp.getWidth(), origBmp.getHeight());
        cornerRadius *= 0.05;
        nativePtr = n_CutoutStickerGenerator(origBmp, handle, (int) cornerRadius);
    }

    private native static long n_CutoutStickerGenerator(Bitmap origBmp, long handle, int cornerRadius);

    @Override
    public native CutoutStickerGenerator clone();

    private native static void n_beginExport(long nativePtr, Bitmap sourceBmp);

    private native static long[] n_getStickers(long nativePtr);

    private native static void n_exportSticker(long nativePtr, int index, Bitmap foreground, int width, int height, Bitmap output);

    private native static void n_endExport(long nativePtr, Bitmap cutoutSourceBitmap);

    public Bitmap exportSticker(CutoutSticker sticker, int width, int height) {
        // The caller owns the returned ARGB_8888 bitmap; the foreground, when set, is rendered at
        // the requested size and recycled after the native call.
        Bitmap stickerBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Bitmap foreground = null;
        if (sticker.getForeground() != null) {
            foreground = StickerSource.fromUri(sticker.getForeground()).renderBitmap(width, height);
        }
        n_exportSticker(nativePtr, sticker.getIndex(), foreground, width, height, stickerBmp);
        if (foreground != null) {
            foreground.recycle();
        }
        return stickerBmp;
    }

    public void beginExport(Bitmap cutoutSourceBitmap) {
        n_beginExport(nativePtr, cutoutSourceBitmap);
    }

    public CutoutSticker[] getStickers() {
        long[] ptrStickers = n_getStickers(nativePtr);
        CutoutSticker[] stickers = new CutoutSticker[ptrStickers.length];
        // Index i follows the native array order, which is what Canvas.restoreState matches saved
        // indexes against.
        for (int i = 0; i < stickers.length; i += 1) {
            stickers[i] = new CutoutSticker(ptrStickers[i], i);
        }
        return stickers;
    }

    public void endExport(Bitmap cutoutSourceBitmap) {
        n_endExport(nativePtr, cutoutSourceBitmap);
    }
}
