/*
 * Wraps a bd delegate and forwards every call to it, so this class holds no state beyond that one
 * reference. The two static factories do not build an a_2 themselves: they get a bd for the
 * context, optionally with three strings and a Bundle, and return what that bd's a() gives.
 */
package com.google.android.gms.measurement.a;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import c.a.b.a.f.g.bd;

import java.util.List;
import java.util.Map;

public class a_2 {
    private final bd a;

    public a_2(bd delegate) {
        this.a = delegate;
    }

    public static a_2 a(Context context) {
        return bd.a(context).a();
    }

    public static a_2 a(Context context, String first, String second, String third, Bundle bundle) {
        return bd.a(context, first, second, third, bundle).a();
    }

    public long a() {
        return this.a.d();
    }

    public List<Bundle> a(String first, String second) {
        return this.a.a(first, second);
    }

    public Map<String, Object> a(String first, String second, boolean flag) {
        return this.a.a(first, second, flag);
    }

    /**
     * Passes false as the second argument, while b(Bundle) makes the same delegate call with true
     * and returns its Bundle.
     */
    public void a(Bundle bundle) {
        this.a.a(bundle, false);
    }

    public void a(Activity activity, String first, String second) {
        this.a.a(activity, first, second);
    }

    public void a(String value) {
        this.a.a(value);
    }

    /**
     * The names cross here: this three-argument a forwards to the delegate's b, and b(String,
     * String, Bundle) forwards to the delegate's a.
     */
    public void a(String first, String second, Bundle bundle) {
        this.a.b(first, second, bundle);
    }

    public void a(String first, String second, Object value) {
        this.a.a(first, second, value);
    }

    public Bundle b(Bundle bundle) {
        return this.a.a(bundle, true);
    }

    public String b() {
        return this.a.g();
    }

    public void b(String value) {
        this.a.b(value);
    }

    public void b(String first, String second, Bundle bundle) {
        this.a.a(first, second, bundle);
    }

    public int c(String value) {
        return this.a.c(value);
    }

    public String c() {
        return this.a.c();
    }

    public void c(Bundle bundle) {
        this.a.a(bundle);
    }

    /**
     * Getter names do not match the delegate's: b reads g, c reads c, d reads f, e reads e and f
     * reads b.
     */
    public String d() {
        return this.a.f();
    }

    public String e() {
        return this.a.e();
    }

    public String f() {
        return this.a.b();
    }
}
