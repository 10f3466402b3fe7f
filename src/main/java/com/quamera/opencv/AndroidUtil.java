/*
 * Copies pixels between an Android Bitmap and a Mat in either direction by handing the Mat's
 * native handle and the Bitmap to native code; argb is passed through unchanged.
 */
package com.quamera.opencv;

import android.graphics.Bitmap;

public class AndroidUtil {
	public static void copyMatToBitmap(Mat src, Bitmap dst, boolean argb) {
		matToBitmapNative(src.nativeHandle, dst, argb);
	}

	public static void copyBitmapToMat(Bitmap src, Mat dst, boolean argb) {
		bitmapToMatNative(src, dst.nativeHandle, argb);
	}

	private native static void matToBitmapNative(long mat, Bitmap bitmap, boolean argb);
	private native static void bitmapToMatNative(Bitmap bitmap, long mat, boolean argb);
}
