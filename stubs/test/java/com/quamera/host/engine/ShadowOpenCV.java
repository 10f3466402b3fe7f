package com.quamera.host.engine;

import com.quamera.opencv.OpenCV;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the native OpenCV colour conversion behind com.quamera.opencv.OpenCV. */
@Implements(value = OpenCV.class, callNativeMethodsByDefault = true)
public class ShadowOpenCV {

    /**
     * The one conversion the app asks for, code 1 (4 channels to 3, as cv::COLOR_RGBA2RGB): dst
     * becomes src's pixels made opaque.
     */
    @Implementation
    protected static void cvtColorNative(long src, long dst, int convertType) {
        // convertType is never read, so every code gives this opaque copy, unlike OpenCV's
        // cvtColor, which converts by its code.
        Handles.Raster s = Handles.get(src), d = Handles.get(dst);
        d.w = s.w;
        d.h = s.h;
        d.mask = false;
        d.px = new int[s.px.length];
        for (int i = 0; i < d.px.length; i++) {
            d.px[i] = 0xFF000000 | s.px[i];
        }
    }
}
