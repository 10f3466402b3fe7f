/*
 * Callback interface of eight void methods; one takes a b_2, one an int.
 */
package com.google.android.gms.ads.v;

public interface d_2 {
    void a(b_2 item);

    void b(int code);

    void c0();

    void e0();

    void f0();

    void i0();

    void p();

    void q();
}
