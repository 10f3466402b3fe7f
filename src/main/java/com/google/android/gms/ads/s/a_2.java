/*
 * Holds seven consecutive integer constants, exposed as public static finals for other code to
 * read.
 */
package com.google.android.gms.ads.s;

public final class a_2 {
    public static final int s1 = 2131558577;
    public static final int s2 = 2131558578;
    public static final int s3 = 2131558579;
    public static final int s4 = 2131558580;
    public static final int s5 = 2131558581;
    public static final int s6 = 2131558582;
    public static final int s7 = 2131558583;
}
