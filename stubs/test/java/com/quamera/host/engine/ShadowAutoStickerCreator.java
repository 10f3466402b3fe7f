package com.quamera.host.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.quamera.stickit.cif.AutoStickerCreator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native mask refinement of libsticker-creator (AutoStickerCreator.refineMask).
 * No CRF over the original image: the segmentation mask is only scaled and thresholded.
 */
@Implements(value = AutoStickerCreator.class, callNativeMethodsByDefault = true)
public class ShadowAutoStickerCreator {

    /**
     * A new cutout of width x height from the mask's alpha: with byProb (alpha is a probability)
     * scaled smoothly and selected where it is at least one half; otherwise (alpha is a label)
     * scaled to the nearest pixel and selected where it is not 0.
     */
    @Implementation
    protected static long refineMask(Bitmap origImg, Bitmap bitmap, int width, int height, boolean byProb) {
        Bitmap big = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(big).drawBitmap(bitmap, null, new Rect(0, 0, width, height), new Paint(byProb ? Paint.FILTER_BITMAP_FLAG : 0));
        int[] px = new int[width * height];
        big.getPixels(px, 0, width, 0, 0, width, height);
        for (int i = 0; i < px.length; i++) {
            int a = px[i] >>> 24;
            px[i] = (byProb ? a >= 128 : a > 0) ? 255 : 0;
        }
        return Handles.put(new Handles.Raster(width, height, true, px));
    }
}
