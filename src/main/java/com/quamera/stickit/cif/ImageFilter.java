/*
 * Wraps a native image filter whose handle the constructor creates. Java code picks one of the
 * filter types and four basic adjustment values, and apply runs the filter on a bitmap. Settings
 * travel through Bundles, with the adjustments stored as integer hundredths and the filter type
 * stored by name.
 */
package com.quamera.stickit.cif;

import android.graphics.Bitmap;
import android.os.Bundle;

public class ImageFilter {

    public long handle;

    public static class BasicParams{
        public float brightness;
        public float contrast;
        public float hue;
        public float saturation;

        public BasicParams(float brightness, float contrast, float hue, float saturation){

            this.brightness = brightness;
            this.contrast = contrast;
            this.hue = hue;
            this.saturation = saturation;
        }

        public BasicParams(){ }

        public void loadFromBundle(Bundle oBn){

            // Values are stored as hundredths, so a saved 35 loads as 0.35; a missing key reads as
            // 0.
            brightness = oBn.getInt("brightness")/100f;
            contrast = oBn.getInt("contrast")/100f;
            hue = oBn.getInt("hue")/100f;
            saturation = oBn.getInt("saturation")/100f;
        }

        public void saveToBundle(Bundle oBn){

            // The cast truncates toward zero, so 0.357 saves as 35 and -0.357 as -35, losing
            // anything past two decimals.
            oBn.putInt("brightness", (int)(brightness*100f));
            oBn.putInt("contrast", (int)(contrast*100f));
            oBn.putInt("hue", (int)(hue*100f));
            oBn.putInt("saturation", (int)(saturation*100f));
        }
    }

    /**
     * Ordinals cross to the native side and may sit in saved Bundles, so inserting or reordering
     * constants changes which filter an existing int maps to.
     */
    public enum FilterType {
        None,
        Blur,
        GrayScale,
        HiContrastGrayScale,
        XProcess,
        XProcess2,
        Vintage,
        Emerald,
        Country,
        Olive,
        Cartoon
    }

    public ImageFilter() {
        handle = n_ImageFilter();
    }

    public FilterType getFilter() {

        // The native side answers with an ordinal, which is mapped back by its position in
        // values().
        return FilterType.values()[n_getFilter(handle)];
    }

    public static boolean isCartoon(ImageFilter.FilterType type)
    {
        return type == FilterType.Cartoon;
    }

    public void apply(Bitmap bitmap){

        n_apply(handle, bitmap);
    }

    public void loadFromBundle(Bundle oBn){

        BasicParams params = new BasicParams();
        params.loadFromBundle(oBn);

        setBasicParams(params);
        // the filter is stored either by name or by ordinal
        String filterName = oBn.getString("filter");
        // A name that matches no constant makes valueOf throw IllegalArgumentException; with no
        // name, a missing int defaults to 0, which is None.
        setFilter(filterName != null ? FilterType.valueOf(filterName) : FilterType.values()[oBn.getInt("filter")]);
    }

    public void saveToBundle(Bundle oBn){

        BasicParams params = new BasicParams();
        getBasicParams(params);
        params.saveToBundle(oBn);

        // Always writes the name, so newly saved state does not depend on constant order.
        oBn.putString("filter", getFilter().toString());
    }

    public void getBasicParams(BasicParams params){

        n_getBasicParams(handle, params);
    }

    public void setBasicParams(BasicParams params){

        n_setBasicParams(handle, params);
    }

    public void setFilter(FilterType filter){

        n_setFilter(handle, filter.ordinal());
    }

    private static native long n_ImageFilter();

    private static native int n_getFilter(long handle);
    private static native void n_apply(long handle, Bitmap srcDstBitmap);
    private static native void n_getBasicParams(long handle, BasicParams dstParams);
    private static native void n_setBasicParams(long handle, BasicParams srcParams);
    private static native void n_setFilter(long handle, int filter);
}
