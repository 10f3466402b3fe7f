/*
 * Wraps a native matrix handle, either allocated here or adopted from a long, and frees it through
 * release.
 */
package com.quamera.opencv;

public class Mat {
	public long nativeHandle;
	private boolean ownsNative = true;

	public Mat() {
		nativeHandle = createNative();
	}
	
	public Mat(long nativeHandle) {
		this.nativeHandle = nativeHandle;
		ownsNative = true;
	}

	public void release() {
		// The handle is zeroed after deleting, so a second release does nothing.
		if (nativeHandle != 0 & ownsNative) {
			deleteNative(nativeHandle);
			nativeHandle = 0;
		}
	}

	public int getRows() {
		return rowsNative(nativeHandle);
	}
	
	public int getCols() {
		return colsNative(nativeHandle);
	}
	
	private native long createNative();
	private native void deleteNative(long nativeHandle);

	private native int rowsNative(long nativeHandle);
	private native int colsNative(long nativeHandle);
}
