package com.quamera.host.engine;

import com.quamera.opencv.Mat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native OpenCV matrix behind com.quamera.opencv.Mat: a Handles.Raster, shared
 * with the cutouts of cif.SelectorIF (a cutout handle can be wrapped in a Mat).
 */
@Implements(value = Mat.class, callNativeMethodsByDefault = true)
public class ShadowMat {

    /** An empty matrix; AndroidUtil.copyBitmapToMat or OpenCV.cvtColor fill it. */
    @Implementation
    protected long createNative() {
        return Handles.put(new Handles.Raster(0, 0, false, new int[0]));
    }

    @Implementation
    protected void deleteNative(long nativeHandle) {
        Handles.free(nativeHandle);
    }

    @Implementation
    protected int rowsNative(long nativeHandle) {
        return Handles.<Handles.Raster>get(nativeHandle).h;
    }

    @Implementation
    protected int colsNative(long nativeHandle) {
        return Handles.<Handles.Raster>get(nativeHandle).w;
    }
}
