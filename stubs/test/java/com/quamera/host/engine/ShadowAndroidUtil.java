package com.quamera.host.engine;

import android.graphics.Bitmap;

import com.quamera.opencv.AndroidUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native pixel copies of com.quamera.opencv.AndroidUtil between a Bitmap and a
 * Mat (Handles.Raster). A mask (cutout) comes out grey: 255 white, 0 black. The argb flag (true
 * at every call) means ARGB pixel order, which is what the raster keeps.
 */
@Implements(value = AndroidUtil.class, callNativeMethodsByDefault = true)
public class ShadowAndroidUtil {

    @Implementation
    protected static void matToBitmapNative(long mat, Bitmap bitmap, boolean argb) {
        Handles.Raster r = Handles.get(mat);
        int[] px = r.px;
        if (r.mask) {
            px = new int[px.length];
            for (int i = 0; i < px.length; i++) {
                px[i] = 0xFF000000 | r.px[i] * 0x010101;
            }
        }
        bitmap.setPixels(px, 0, r.w, 0, 0, r.w, r.h);
    }

    @Implementation
    protected static void bitmapToMatNative(Bitmap bitmap, long mat, boolean argb) {
        Handles.Raster r = Handles.get(mat);
        r.w = bitmap.getWidth();
        r.h = bitmap.getHeight();
        r.mask = false;
        r.px = new int[r.w * r.h];
        bitmap.getPixels(r.px, 0, r.w, 0, 0, r.w, r.h);
    }
}
