/*
 * Runs a native colour conversion from one Mat into another, the kind chosen by an int code.
 */
package com.quamera.opencv;

public class OpenCV {
    public static void cvtColor(Mat src, Mat dst, int convertType) {
        cvtColorNative(src.nativeHandle, dst.nativeHandle, convertType);
    }

    private static native void cvtColorNative(long nativeSrcMat, long nativeDstMat, int convertType);
}
