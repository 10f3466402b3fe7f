package com.google.android.gms.internal.ads;

import android.net.Uri;
import android.os.IInterface;

/**
 * Extends the Android Binder IInterface contract; exposes width, height, a double and a Uri.
 */
public interface l1 extends IInterface {
    c.a.b.a.c.a_2 S1();

    int getHeight();

    int getWidth();

    double u0();

    Uri w();
}
