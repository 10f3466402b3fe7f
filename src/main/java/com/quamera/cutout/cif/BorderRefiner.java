/*
 * Fronts a native brush-based refiner. The constructor builds the native object from an image Mat,
 * a cutout-mask Mat and a background colour, and every other call passes the stored pointer to a
 * native function. Touches come in through setBrushSize, mouseDown and mouseMove. getWorkImage and
 * getRefinedImage wrap the returned native handles in new Mat objects.
 */
package com.quamera.cutout.cif;

import com.quamera.opencv.Mat;

public class BorderRefiner {
    private long nativePtr;

    public BorderRefiner(Mat mat, Mat cutoutMask, int colorBg) {
        nativePtr = createNative(mat.nativeHandle, cutoutMask.nativeHandle, colorBg);
    }

    public void setBrushSize(int size) {
        setBrushSizeNative(nativePtr, size);
    }

    public void mouseDown(int x, int y) {
        mouseDownNative(nativePtr, x, y);
    }

    public void mouseMove(int x, int y) {
        mouseMoveNative(nativePtr, x, y);
    }

    public Mat getWorkImage() {
        return new Mat(getWorkImageNative(nativePtr));
    }

    /**
     * nativePtr keeps its value after this, so dispose must be the last call on the object.
     */
    public void dispose() {
        disposeNative(nativePtr);
    }

    public void clear() {
        clearNative(nativePtr);
    }

    public Mat getRefinedImage() {
        return new Mat(refineNative(nativePtr));
    }

    private native static long clearNative(long ptr);
    private native static long createNative(long ptrOfMat, long ptrOfCutoutMask, int colorBg);
    private native static void disposeNative(long ptr);
    private native static void mouseDownNative(long ptr, int x, int y);
    private native static void mouseMoveNative(long ptr, int x, int y);
    private native static long refineNative(long ptr);
    private native static long getWorkImageNative(long ptr);
    private native static void setBrushSizeNative(long ptr, int brushSize);
}
