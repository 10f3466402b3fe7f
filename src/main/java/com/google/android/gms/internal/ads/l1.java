/*
 * Binder interface exposing a wrapped object, width, height, a double and a Uri.
 */
package com.google.android.gms.internal.ads;

import android.net.Uri;
import android.os.IInterface;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface l1 extends IInterface {
    IObjectWrapper S1();

    int getHeight();

    int getWidth();

    double u0();

    Uri w();
}
