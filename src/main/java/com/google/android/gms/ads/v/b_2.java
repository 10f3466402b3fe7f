/*
 * Interface with two accessors, one returning an int and one a String.
 */
package com.google.android.gms.ads.v;

public interface b_2 {
    int S();

    String v();
}
