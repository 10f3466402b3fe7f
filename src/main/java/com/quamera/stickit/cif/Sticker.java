/*
 * Java face of a native sticker: handle names it and many methods simply forward to a native call
 * with that handle. bounds keeps a Java copy of its rectangle, which initFromBitmap, setPosition,
 * resize and setSource update. Subclasses supply createSourceBitmap and a Bundle constructor.
 * toBundle writes the class name and the shared settings, and restore reapplies them once a
 * subclass has rebuilt its bitmap, which is also how clone copies a sticker.
 */
package com.quamera.stickit.cif;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;

import java.lang.reflect.Constructor;

import com.quamera.stickit.core.ImagePreset;
import com.quamera.stickit.core.StickerSource;

/**
 * Sticker component.
 *
 * <p>Holds and manipulates the Sticker core component and defines
 * its interface with the underlying JNI implementation.</p>
 */
public class Sticker {

    /**
     * Native sticker id, 0 until initFromBitmap or the handle constructor sets it; release passes
     * it to n_delete.
     */
    public long handle;
    /**
     * Rectangle of the sticker kept in Java, read by getWidth, getHeight, getLeft, getTop and
     * toBundle without a native call.
     */
    protected Rect bounds;
    /**
     * Null until setImageFilter; toBundle, getBasicParams and setBasicParams skip filter work
     * while it is null.
     */
    private ImageFilter imageFilter;
    /**
     * Uri of the foreground image, or null when the sticker shows its own source.
     */
    protected String foreground;

    /**
     * Plain holder that getShadow fills and setShadow reads, saved as its own nested Bundle.
     */
    public static class ShadowProp {
        public int type;
        public boolean is_solid;
        public int size;
        public int color;

        public void set(int type, int size, int color, boolean isSolid) {
            this.type = type;
            this.size = size;
            this.color = color;
            this.is_solid = isSolid;
        }

        public void loadFromBundle(Bundle oBn) {
            type = oBn.getInt("type");
            size = oBn.getInt("size");
            // Colors are saved with Integer.toHexString, which writes negative ints as unsigned,
            // e.g. ff000000 for opaque black; that overflows Integer.parseInt, so the text is read
            // as a long and cast back, giving -16777216 again.
            color = (int) Long.parseLong(oBn.getString("color"), 16);
            is_solid = oBn.getBoolean("is_solid");
        }

        public void saveToBundle(Bundle oBn) {
            oBn.putInt("type", type);
            oBn.putInt("size", size);
            oBn.putString("color", Integer.toHexString(color));
            oBn.putBoolean("is_solid", is_solid);
        }
    }

    /**
     * Outline counterpart of ShadowProp, with is_torn in place of is_solid and the same hex color
     * round trip.
     */
    public static class OutlineProp {
        public int type;
        public boolean is_torn;
        public int size;
        public int color;

        public void set(int type, int size, int color, boolean isTorn) {
            this.type = type;
            this.size = size;
            this.color = color;
            this.is_torn = isTorn;
        }

        public void loadFromBundle(Bundle oBn) {
            type = oBn.getInt("type");
            size = oBn.getInt("size");
            color = (int) Long.parseLong(oBn.getString("color"), 16);
            is_torn = oBn.getBoolean("is_torn");
        }

        public void saveToBundle(Bundle oBn) {
            oBn.putInt("type", type);
            oBn.putInt("size", size);
            oBn.putString("color", Integer.toHexString(color));
            oBn.putBoolean("is_torn", is_torn);
        }
    }

    public static class StickerCreationException extends Exception {
    }

    protected Sticker() {
    }

    /**
     * Wraps an existing native sticker and copies its rectangle from native code.
     */
    protected Sticker(long handle) {
        this.handle = handle;
        bounds = new Rect();
        n_getRect(this.handle, bounds);
    }

    protected static Rect parseBounds(Bundle bn) {
        // Expects the "left top right bottom" string that toBundle writes, with single spaces
        // between values; "10 20 110 70" gives a Rect 100 wide and 50 high.
        String[] rcStr = bn.getString("rc").split(" ");
        return new Rect(Integer.parseInt(rcStr[0]), Integer.parseInt(rcStr[1]),
                Integer.parseInt(rcStr[2]), Integer.parseInt(rcStr[3]));
    }

    public static native void premultiplyAlpha(Bitmap bitmap, boolean blackBackground);

    private static native long n_Sticker(Bitmap source);

    private static native void n_resize(long handle, int newWidth, int newHeight);

    private static native void n_flip(long objectRef, boolean horz, boolean vert);

    private static native int n_getAlpha(long objectRef);

    private static native void n_setAlpha(long objectRef, int alpha);

    private static native int n_getFadingBorderSize(long objectRef);

    private static native void n_setFadingBorderSize(long objectRef, int size);

    private static native void n_setPosition(long objectRef, int x, int y);

    protected static native void n_setForeground(long objectRef, Bitmap overBitmap);

    private static native void n_getRect(long objectRef, Rect oRc);

    protected static native void n_setSource(long objectRef, Bitmap bitmap);

    private static native void n_setImageFilter(long objectRef, long filterRef);

    private static native void n_getWorkSource(long objectRef, Bitmap oRetBitmap);

    private static native void n_getWorkSourceSize(long objectRef, Point oSize);

    protected static native void n_getSourceSize(long objectRef, Point oSize);

    private static native boolean n_getFlipHorz(long objectRef);

    private static native boolean n_getFlipVert(long objectRef);

    private static native void n_setRotationAngle(long objectRef, int angle);

    private static native int n_getRotationAngle(long objectRef);

    private static native void n_setShadow(long objectRef, ShadowProp prop);

    private static native void n_getShadow(long objectRef, ShadowProp prop);

    private static native void n_setPeel(long handle, int peel);

    private static native int n_getPeel(long handle);

    private static native void n_setImageFilterDirty(long objectRef);

    private static native void n_setOutline(long objectRef, OutlineProp prop);

    private static native void n_getOutline(long objectRef, OutlineProp prop);

    private static native int n_getEffectMargin(long objectRef);

    private static native void n_drawExportedSticker(long objectRef, Bitmap dstBitmap, Bitmap sourceBitmap,
                                                     Bitmap foregroundBitmap, float exportScale, boolean hiRes);

    private static native void n_createFilterThumbnail(long sticker, Bitmap oBitmap, int filterType);

    private static native void n_delete(long objectRef);

    protected static native void n_getSource(long handle, Bitmap oBitmap);

    /*
     * CREATION
     */
    public Bitmap createSourceBitmap(int width, int height) {

        // Subclasses override this to draw their own source; the base setForeground calls it when
        // the foreground is cleared.
        throw new RuntimeException("Subclass must implement createSrcBitmap() method");
    }

    /*
     * SERIALIZATION
     */
    public void release() {

        n_delete(handle);
    }

    public void toBundle(Bundle oBn) {

        // The class name lets clone find the subclass's Bundle constructor.
        oBn.putString("class", getClass().getName());
        oBn.putString("rc", "" + bounds.left + " " + bounds.top + " " + bounds.right + " " + bounds.bottom);
        oBn.putString("foreground", foreground);
        oBn.putInt("angle", getRotationAngle());
        oBn.putBoolean("flip_horz", getFlipHorz());
        oBn.putBoolean("flip_vert", getFlipVert());
        oBn.putInt("alpha", getAlpha());
        oBn.putInt("fading_border_size", getFadingBorderSize());
        oBn.putInt("peel", getPeel());

        OutlineProp prop = new OutlineProp();
        getOutline(prop);
        Bundle propBn = new Bundle();
        prop.saveToBundle(propBn);
        oBn.putBundle("outline_prop", propBn);

        ShadowProp shadowProp = new ShadowProp();
        getShadow(shadowProp);
        Bundle shadowPropBn = new Bundle();
        shadowProp.saveToBundle(shadowPropBn);
        oBn.putBundle("shadow_prop", shadowPropBn);

        // The effect entry is written only when a filter exists, and restore creates a filter only
        // when that entry is present.
        if (imageFilter != null) {
            Bundle oFilterStaBn = new Bundle();
            imageFilter.saveToBundle(oFilterStaBn);
            oBn.putBundle("effect", oFilterStaBn);
        }
    }

    public void restore(int x, int y, Bundle bn) {

        // Runs first so bounds sits at its saved place before anything else reads it; bounds
        // already has the saved size because the subclass built its bitmap at that size.
        setPosition(x, y);
        foreground = bn.getString("foreground");
        if (foreground != null) {

            // The foreground is rendered at the current bounds size.
            Bitmap overBitmap = StickerSource.fromUri(foreground).renderBitmap(bounds.width(), bounds.height());
            n_setForeground(handle, overBitmap);
        }

        // Missing keys read as 0 or false, so an incomplete Bundle restores zeros for those
        // settings.
        setRotationAngle(bn.getInt("angle"));
        flip(bn.getBoolean("flip_horz"), bn.getBoolean("flip_vert"));
        setAlpha(bn.getInt("alpha"));
        setFadingBorderSize(bn.getInt("fading_border_size"));
        setPeel(bn.getInt("peel"));

        Bundle propBn = bn.getBundle("outline_prop");
        OutlineProp prop = new OutlineProp();
        prop.loadFromBundle(propBn);
        setOutline(prop);

        Bundle shadowPropBn = bn.getBundle("shadow_prop");
        ShadowProp shadowProp = new ShadowProp();
        shadowProp.loadFromBundle(shadowPropBn);
        setShadow(shadowProp);

        Bundle filterBn = bn.getBundle("effect");
        if (filterBn != null) {

            ImageFilter oFilter = new ImageFilter();
            oFilter.loadFromBundle(filterBn);
            setImageFilter(oFilter);
        }
    }

    /*
     * MANIPULATION
     */
    protected void initFromBitmap(Bitmap bitmap) {
        // The native sticker is created from this bitmap, and the rectangle starts at the origin
        // with the bitmap's size; setPosition moves it later.
        handle = n_Sticker(bitmap);
        bounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    public void createFilterThumbnail(Bitmap outBmp, int filterType) {

        n_createFilterThumbnail(handle, outBmp, filterType);
    }

    public void drawExportedSticker(Bitmap dstBitmap, Bitmap sourceBitmap, Bitmap foregroundBitmap, float exportScale, boolean hiRes) {

        n_drawExportedSticker(handle, dstBitmap, sourceBitmap, foregroundBitmap, exportScale, hiRes);
    }

    public void getWorkSourceSize(Point oSize){

        n_getWorkSourceSize(handle, oSize);
    }

    public void copyBounds(Rect rc) {

        rc.set(bounds);
    }

    public int getWidth() {

        return bounds.width();
    }

    public int getHeight() {

        return bounds.height();
    }

    public int getLeft() {

        return bounds.left;
    }

    public int getTop() {

        return bounds.top;
    }

    public void setAlpha(int alpha) {

        n_setAlpha(handle, alpha);
    }

    /**
     * Needs an ImageFilter already set through setImageFilter; markFilterDirty then flags the
     * native sticker that its filter changed.
     */
    public void setFilter(ImageFilter.FilterType filter) {

        imageFilter.setFilter(filter);

        markFilterDirty();
    }

    public void setImageFilter(ImageFilter filter) {

        imageFilter = filter;
        n_setImageFilter(handle, imageFilter.handle);
    }

    public ImageFilter getImageFilter() {
        return imageFilter;
    }

    public void getOutline(OutlineProp prop) {

        n_getOutline(handle, prop);
    }

    public void getShadow(ShadowProp prop) {

        n_getShadow(handle, prop);
    }

    /**
     * Shadow is_solid goes to solidShadow, and the outline fields go to styleIndex, radius, tint
     * and torn. The fading border goes to fadingBorderSize, and any non-zero peel sets peel.
     * writeEffect maps them back.
     */
    public void readEffect(ImagePreset oEffect) {

        ShadowProp oShadowProp = new ShadowProp();
        OutlineProp prop = new OutlineProp();

        getShadow(oShadowProp);
        getOutline(prop);

        oEffect.type = oShadowProp.type;
        oEffect.size = oShadowProp.size;
        oEffect.color = oShadowProp.color;
        oEffect.solidShadow = oShadowProp.is_solid;

        oEffect.styleIndex = prop.type;
        oEffect.radius = prop.size;
        oEffect.tint = prop.color;
        oEffect.torn = prop.is_torn;

        oEffect.fadingBorderSize = getFadingBorderSize();
        // Any non-zero peel reads as true and writeEffect writes true back as 1, so a peel of 3
        // comes back as 1 after a read and a write.
        oEffect.peel = getPeel() != 0;
    }

    public void writeEffect(ImagePreset oEffect, int aspectId){

        // Fading border, shadow and peel are always taken from the preset; only the outline
        // depends on aspectId.
        setFadingBorderSize(oEffect.fadingBorderSize);

        ShadowProp oShadowProp = new ShadowProp();
        OutlineProp oOutlineProp = new OutlineProp();
        oShadowProp.set(oEffect.type, oEffect.size, oEffect.color, oEffect.solidShadow);
        setShadow(oShadowProp);

        setPeel(oEffect.peel ? 1 : 0);

        // A non-zero aspectId keeps the current outline and overrides only the fields whose bits
        // are set: 8 takes radius as the size and 4 takes tint as the color, so aspectId 12
        // updates both and keeps type and torn. Zero replaces the whole outline from the preset.
        if(aspectId != 0){

            getOutline(oOutlineProp);
            getShadow(oShadowProp);

            if((aspectId & 1) != 0) {
                oShadowProp.color = oEffect.color;
            }

            if((aspectId & 8) != 0) {
                oOutlineProp.size = oEffect.radius;
            }

            if((aspectId & 4) != 0){
                oOutlineProp.color = oEffect.tint;
            }

        } else {

            oOutlineProp.set(oEffect.styleIndex, oEffect.radius, oEffect.tint, oEffect.torn);
        }

        setOutline(oOutlineProp);
    }

    /*
     * SOURCE
     */
    public void setForeground(String path) {

        foreground = path;

        Bitmap sourceBitmap;

        // The source size, not bounds, sets the render size, so the foreground matches the source
        // pixels.
        Point oSize = new Point();
        n_getSourceSize(handle, oSize);

        // A null path drops the foreground and passes the sticker's own source, redrawn by
        // createSourceBitmap, to n_setForeground instead.
        if (foreground != null) {

            sourceBitmap = StickerSource.fromUri(path).renderBitmap(oSize.x, oSize.y);
        } else {

            sourceBitmap = createSourceBitmap(oSize.x, oSize.y);
        }

        n_setForeground(handle, sourceBitmap);
    }

    public String getForeground() {

        return foreground;
    }

    public void flip(boolean horz, boolean vert) {

        n_flip(handle, horz, vert);
    }

    public boolean getBasicParams(ImageFilter.BasicParams params) {

        // Returns false with params untouched when no filter is set.
        if (imageFilter == null) {
            return false;
        }

        imageFilter.getBasicParams(params);
        return true;
    }

    public int getAlpha() {

        return n_getAlpha(handle);
    }

    public void setFadingBorderSize(int size) {
        n_setFadingBorderSize(handle, size);
    }

    public int getFadingBorderSize() {
        return n_getFadingBorderSize(handle);
    }

    public void resize(int newWidth, int newHeight) {

        // The Java rectangle keeps its top-left corner and takes the new size.
        n_resize(handle, newWidth, newHeight);

        bounds.right = bounds.left + newWidth;
        bounds.bottom = bounds.top + newHeight;
    }

    public void getWorkSource(Bitmap outBitmap) {

        n_getWorkSource(handle, outBitmap);
    }

    public void setRotationAngle(int angle) {

        n_setRotationAngle(handle, angle);
    }

    public boolean getFlipHorz() {
        return n_getFlipHorz(handle);
    }

    public boolean getFlipVert() {
        return n_getFlipVert(handle);
    }

    public void setBasicParams(ImageFilter.BasicParams params) {

        // Without a filter the call does nothing.
        if (imageFilter != null) {
            imageFilter.setBasicParams(params);

            markFilterDirty();
        }
    }

    public void setOutline(OutlineProp prop) {

        n_setOutline(handle, prop);
    }

    public void setShadow(ShadowProp prop) {

        n_setShadow(handle, prop);
    }

    public int getRotationAngle() {

        return n_getRotationAngle(handle);
    }

    public int getEffectMargin() {

        return n_getEffectMargin(handle);
    }

    public void setPeel(int value) {

        n_setPeel(handle, value);
    }

    public int getPeel() {

        return n_getPeel(handle);
    }

    public void setPosition(int x, int y) {

        // offsetTo moves the rectangle without changing its size.
        n_setPosition(handle, x, y);
        bounds.offsetTo(x, y);
    }

    public ImageFilter.FilterType getFilter() {

        return imageFilter.getFilter();
    }

    public void markFilterDirty() {

        n_setImageFilterDirty(handle);
    }

    public void setSource(Bitmap bitmap) {

        n_setSource(handle, bitmap);

        // The rectangle keeps its corner and takes the new bitmap's size.
        bounds.right = bounds.left + bitmap.getWidth();
        bounds.bottom = bounds.top + bitmap.getHeight();
    }

    @Override
    public Sticker clone() {

        // Copies go through a full Bundle round trip, so the clone gets its own native sticker and
        // a rebuilt source bitmap.
        Bundle oBn = new Bundle();
        toBundle(oBn);
        String className = oBn.getString("class");

        // the concrete subclass is rebuilt through its Bundle constructor
        try {

            Class<?> cls = Class.forName(className);
            Constructor<?> ctor = cls.getDeclaredConstructor(Bundle.class);
            return (Sticker) ctor.newInstance(oBn);

        } catch (Exception e) {
            // Any failure, such as a class without a Bundle constructor or an exception thrown by
            // that constructor, gives null.
            return null;
        }
    }
}
