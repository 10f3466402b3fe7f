/*
 * Keeps a Java sticker list in step with a native canvas reached through nativePtr: add, insert,
 * delete and reorder each change the Java list and then make the matching native call, and
 * findStickerAt maps a native hit back to a Java object by its handle. The background is rendered
 * from a URI, fitted with 800 on creation, and may also serve as the source bitmap for a
 * CutoutStickerGenerator. saveState writes the size, URIs, filter and per-sticker bundles;
 * restoreState rebuilds the native canvas from them and rebinds cutout stickers to a new generator
 * by index. renderStickers draws either the whole composition or one sticker into an export
 * bitmap.
 */
package com.quamera.stickit.cif;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;

import app.imaging.BundleJsonUtils;
import app.imaging.ImageUtils;

import com.google.firebase.crash.FirebaseCrash;
import com.quamera.stickit.core.AppPrefs;
import com.quamera.stickit.core.FileSource;
import com.quamera.stickit.core.StickerSource;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Canvas {
    /**
     * Handle from n_Canvas; set by the constructor or by restoreState, and passed to every native
     * call.
     */
    public long nativePtr;
    /**
     * Kept in the same order as the native list by applying each add, insert, delete and reorder
     * to both.
     */
    private ArrayList<Sticker> stickers;
    /**
     * Set only when the canvas is built with saveForCutoutStickers or restored with a cutout URI;
     * collectCutouts and restoreState pass it to CutoutStickerGenerator.
     */
    private Bitmap cutoutSource;
    private Sticker activeSticker;
    private int width;
    private int height;
    private Bitmap background;
    private String backgroundUri;
    private ImageFilter imageFilter;
    private String cutoutSrcUri;
    /**
     * Created by collectCutouts, or by restoreState with a nonzero handle; renderStickers needs it
     * for any CutoutSticker.
     */
    private CutoutStickerGenerator cutoutGenerator;

    /**
     * Leaves every field unset; restoreState is what fills a canvas built this way.
     */
    public Canvas() {

    }

    /**
     * Throws IllegalArgumentException when the source measures zero in either dimension. size
     * receives the measured size, is passed to computeFitSize with 800, and then serves as the
     * decode or render size.
     */
    public Canvas(String backgroundUri, boolean saveForCutoutStickers) {
        this.backgroundUri = backgroundUri;
        StickerSource bgSource = StickerSource.fromUri(this.backgroundUri);
        Point size = new Point();
        bgSource.measure(size);
        if (size.x == 0 || size.y == 0) {
            throw new IllegalArgumentException();
        }
        ImageUtils.computeFitSize(800, size.x, size.y, size);
        if (bgSource instanceof FileSource) {
            FileSource fileSource = (FileSource) bgSource;
            Bitmap renderedBitmap = fileSource.decodeBitmap(size.x, size.y);
            if (fileSource.isImage()) {
                // If the background is to be loaded from file and it is an image, we do not assume alpha channel 
                // in the image, we need to draw the image onto the white canvas
                this.background = Bitmap.createBitmap(renderedBitmap.getWidth(), renderedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                android.graphics.Canvas temp_canvas = new android.graphics.Canvas(this.background);
                temp_canvas.drawColor(Color.WHITE);
                temp_canvas.drawBitmap(renderedBitmap, 0, 0, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            } else {
                this.background = renderedBitmap;
            }
        } else {
            this.background = bgSource.renderBitmap(size.x, size.y);
        }
        // Created only after background is final; width and height are read from the bitmap itself
        // so they match what was actually decoded.
        nativePtr = n_Canvas(background);
        stickers = new ArrayList<>();
        this.width = background.getWidth();
        this.height = background.getHeight();
        if (saveForCutoutStickers) {
            cutoutSrcUri = backgroundUri;
            // The same Bitmap object as background, not a copy.
            cutoutSource = this.background;
        }
        // Must follow n_Canvas, since setImageFilter passes nativePtr to native code.
        setImageFilter(new ImageFilter());
    }

    private native static long n_Canvas(Bitmap background);

    private native static void n_delete(long nativePtr);

    private native static long n_hitTest(long nativePtr, int x, int y);

    private native static void n_addSticker(long nativePtr, long stickerPtr);

    private native static void n_insertSticker(long nativePtr, long stickerPtr, int index);

    private native static void n_drawAllStickers(long nativePtr, Bitmap dst);

    private native static void n_setZOrderBy(long nativePtr, long stickerPtr, int step);

    private native static void n_deleteSticker(long nativePtr, long stickerPtr);

    private native static void n_setImageFilter(long nativePtr, long imageFilterPtr);

    private native static void n_changeBackground(long nativePtr, Bitmap newBg);

    private native static void n_setImageFilterDirty(long nativePtr);

    private native static void n_createFilterThumbnail(long nativePtr, Bitmap dst, int filterType);

    /**
     * Returns null when no Java sticker carries the handle the native hit test returns. The lookup
     * is linear in the sticker count.
     */
    public Sticker findStickerAt(int x, int y) {
        long stickerPtr = n_hitTest(nativePtr, x, y);
        for (Sticker sticker : stickers) {
            if (sticker.handle == stickerPtr) return sticker;
        }
        return null;
    }

    /**
     * Frees only the native canvas; the stickers, the filter and the bitmaps are not released
     * here.
     */
    public void release() {
        n_delete(nativePtr);
    }

    /**
     * Collects the cutout stickers currently on the canvas and the new cutout stickers
     * produced by the cutout engine.
     *
     * @param cutoutHandle The native handle passed to the cutout generator
     * @param suspendedResults Receives the cutout stickers already on the canvas.
     * @param results Receives the newly generated cutout stickers.
     */
    public void collectCutouts(long cutoutHandle, List<Sticker> suspendedResults, List<Sticker> results) {
        // suspend cutouts
        for (Sticker sticker : stickers) {
            // Existing cutout stickers are reported but stay on the canvas.
            if (sticker instanceof CutoutSticker) suspendedResults.add(sticker);
        }
        // collect results
        cutoutGenerator = new CutoutStickerGenerator(cutoutSource, cutoutHandle);
        CutoutSticker[] cutouts = cutoutGenerator.getStickers();
        // New stickers go only to results; none is added to the canvas.
        for (Sticker sticker : cutouts) {
            results.add(sticker);
        }
    }

    /**
     * Draws all stickers of the canvas onto the Bitmap
     *
     * @param dst The destination Bitmap
     */
    public void drawStickers(Bitmap dst) {
        n_drawAllStickers(nativePtr, dst);
    }

    public void createFilterThumbnail(Bitmap bitmap, int filterType) {
        n_createFilterThumbnail(nativePtr, bitmap, filterType);
    }

    /**
     * Temporary URIs are copied into a new image file so the saved state points at a file that
     * persists, and backgroundUri itself is switched to the copy. originalBackgroundUri keeps the
     * value from before the copy for the cutout check below.
     */
    public void saveState(Bundle savedInstanceState) {
        savedInstanceState.putInt("canvas_width", width);
        savedInstanceState.putInt("canvas_height", height);
        String originalBackgroundUri = backgroundUri;
        if (StickerSource.isTempUri(backgroundUri)) {
            File file = AppPrefs.getInstance(null).createImageFile(null, ".img");
            BundleJsonUtils.copyFile(StickerSource.getFilePath(backgroundUri), file.getAbsolutePath());
            backgroundUri = "file://" + file.getAbsolutePath();
        }
        savedInstanceState.putString("bg_uri", backgroundUri);
        if (imageFilter != null) {
            Bundle filterBundle = new Bundle();
            imageFilter.saveToBundle(filterBundle);
            savedInstanceState.putBundle("canvas_filter", filterBundle);
        }
        // One Bundle per sticker in list order, so restoreState re-adds them in the same z-order.
        Bundle[] stickerBundles = new Bundle[stickers.size()];
        for (int i = 0; i < stickerBundles.length; i++) {
            Sticker sticker = stickers.get(i);
            stickerBundles[i] = new Bundle();
            sticker.toBundle(stickerBundles[i]);
        }
        savedInstanceState.putParcelableArray("stickers", stickerBundles);
        if (cutoutSrcUri != null) {
            // When the cutout source was the background, it follows the background's new URI
            // instead of making a second copy; otherwise a temporary cutout URI gets its own copy.
            if (originalBackgroundUri.equals(cutoutSrcUri)) {
                cutoutSrcUri = backgroundUri;
            } else if (StickerSource.isTempUri(cutoutSrcUri)) {
                File file = AppPrefs.getInstance(null).createImageFile(null, ".img");
                BundleJsonUtils.copyFile(StickerSource.getFilePath(cutoutSrcUri), file.getAbsolutePath());
                cutoutSrcUri = "file://" + file.getAbsolutePath();
            }
            savedInstanceState.putString("cutout_src_uri", cutoutSrcUri);
        }
    }

    /**
     * Restore the canvas state from the saveState()
     *
     * @param savedInstanceState The state information
     * @param cutoutHandle The native handle for the cutout generator, or 0 if none
     */
    public void restoreState(Bundle savedInstanceState, long cutoutHandle) {
        // The background is re-rendered at the saved size rather than refitted, and a new native
        // canvas is created for it.
        width = savedInstanceState.getInt("canvas_width");
        height = savedInstanceState.getInt("canvas_height");
        backgroundUri = savedInstanceState.getString("bg_uri");
        background = StickerSource.fromUri(backgroundUri).renderBitmap(width, height);
        nativePtr = n_Canvas(background);

        cutoutSrcUri = savedInstanceState.getString("cutout_src_uri");
        if (cutoutSrcUri != null) {
            // Reuses the background bitmap when both URIs match, as the constructor does.
            cutoutSource = cutoutSrcUri.equals(backgroundUri) ? background
                                   : StickerSource.fromUri(cutoutSrcUri).renderBitmap(width, height);
        }

        Bundle filterBundle = savedInstanceState.getBundle("canvas_filter");
        if (filterBundle != null) {
            ImageFilter backgroundFilter = new ImageFilter();
            backgroundFilter.loadFromBundle(filterBundle);
            setImageFilter(backgroundFilter);
        }

        CutoutSticker[] cutoutStickers = null;
        // With cutoutHandle 0, cutoutStickers stays null, so a saved cutout sticker raises inside the
        // try below and is skipped.
        if (cutoutHandle != 0) {
            cutoutGenerator = new CutoutStickerGenerator(cutoutSource, cutoutHandle);
            cutoutStickers = cutoutGenerator.getStickers();
        }
        stickers = new ArrayList<>();
        Parcelable[] bundles = savedInstanceState.getParcelableArray("stickers");
        if (bundles != null) {
            for (Parcelable b : bundles) {
                Bundle bundle = (Bundle) b;
                Sticker sticker = null;
                try {
                    // For cutout stickers, the saved index selects the generator sticker with the
                    // same index, and its handle is written under native_ptr for the
                    // CutoutSticker(Bundle) constructor to read. If no index matches, native_ptr
                    // keeps whatever the bundle held.
                    Class clazz = Class.forName(bundle.getString("class"));
                    if (clazz.equals(CutoutSticker.class)) {
                        int index = bundle.getInt("index");
                        for (CutoutSticker cutout : cutoutStickers) {
                            if (cutout.getIndex() == index) {
                                bundle.putLong("native_ptr", cutout.handle);
                                break;
                            }
                        }
                    }
                    // Instantiate the sticker through its single-Bundle constructor
                    for (Constructor constructor : clazz.getDeclaredConstructors()) {
                        Class[] argTypes = constructor.getParameterTypes();
                        if (argTypes.length != 1 || !argTypes[0].equals(Bundle.class)) continue;
                        sticker = (Sticker) constructor.newInstance(bundle);
                        break;
                    }
                    // A class with no single-Bundle constructor counts as a failure and lands in
                    // the catch below.
                    if (sticker == null) throw new NoSuchMethodException();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (sticker != null) {
                    try {
                        addSticker(sticker);
                    } catch (StickerLimitException e) {
                        sticker.release();
                    }
                }
            }
        }
    }

    /**
     * Set a new imageFilter to the Canvas
     *
     * @param imageFilter The image Filter
     */
    public void setImageFilter(ImageFilter imageFilter) {
        // The previous filter is dropped from this field but not released here.
        this.imageFilter = imageFilter;
        n_setImageFilter(nativePtr, imageFilter.handle);
    }

    public static class StickerLimitException extends Exception {}

    /**
     * Add a new Sticker to the canvas.
     *
     * @param sticker The new Sticker to add.
     */
    public void addSticker(Sticker sticker) throws StickerLimitException {
        // The check runs before the add, so the list can reach 31: with 30 stickers, 30 > 30 is
        // false and the add makes 31; with 31 stickers the next call throws.
        if (stickers.size() > 30) throw new StickerLimitException();
        stickers.add(sticker);
        // The Java list is updated first and then the native one, so both grow at the same
        // position.
        n_addSticker(nativePtr, sticker.handle);

    }

    /**
     * Insert a new Sticker at a specific position of the canvas.
     *
     * @param sticker The new Sticker to add.
     * @param index Position in the sticker list.
     */
    public void insertSticker(Sticker sticker, int index) {
        // An index outside 0..size throws IndexOutOfBoundsException before the native call, which
        // leaves both lists unchanged.
        stickers.add(index, sticker);
        n_insertSticker(nativePtr, sticker.handle, index);
    }

    /**
     * With jpegSticker null, draws the background, the filter and every sticker at scale export
     * width / canvas width; e.g. a 1000-wide bitmap over a 500-wide canvas gives 2. Otherwise
     * draws only jpegSticker, scaled to the bitmap width or, with allowBestFit, fitted together
     * with its effect margin and centered.
     */
    public void renderStickers(Sticker jpegSticker, boolean allowBestFit, Bitmap exportBitmap) {
        Iterable<Sticker> enumerator;
        float scale;
        boolean jpegExport;

        int width = exportBitmap.getWidth();
        int height = exportBitmap.getHeight();

        StickerSource backgroundSource = StickerSource.fromUri(backgroundUri);

        if (jpegSticker == null) {
            // 1. Draw the background
            backgroundSource.drawInto(exportBitmap);
            // 1.5 Draw the filter
            if (imageFilter != null) {
                imageFilter.apply(exportBitmap);
            }
            // 2. Draw the stickers
            jpegExport = true;
            enumerator = stickers;
            scale = (float) width / this.width;
        } else {
            if (allowBestFit) {
                // fit the sticker with its effect margin into the bitmap
                final int scale_border_sticker_margin = 2 * jpegSticker.getEffectMargin();
                // E.g. a 512 x 512 bitmap and a 200 x 100 sticker with margin 6: 512 / 212 ≈ 2.415
                // and 512 / 112 ≈ 4.571, so scale is 2.415 and the width limits the fit.
                final float scalex = (float) width / (jpegSticker.getWidth() + scale_border_sticker_margin);
                final float scaley = (float) height / (jpegSticker.getHeight() + scale_border_sticker_margin);
                scale = Math.min(scalex, scaley);
            } else {
                scale = (float) width / jpegSticker.getWidth();
            }
            jpegExport = false;
            enumerator = Arrays.asList(jpegSticker);
        }
        Bitmap cutoutBitmap = null;

        for (Sticker sticker : enumerator) {
            // The cast truncates, so a 99 x 50 sticker at scale 1.5 gives 148 x 75.
            int subWidth = (int) (scale * sticker.getWidth());
            int subHeight = (int) (scale * sticker.getHeight());
            Bitmap stickerBmp;
            if (sticker instanceof CutoutSticker) {
                // The cutout source is rendered once, at the first CutoutSticker, and shared by
                // all of them; beginExport runs before the first exportSticker and endExport after
                // the loop.
                if (cutoutBitmap == null) {
                    StickerSource source = StickerSource.fromUri(cutoutSrcUri);
                    Point sourceSize = new Point();
                    source.measure(sourceSize);
                    int cutoutWidth, cutoutHeight;
                    // A source that measures zero is logged to crash reporting with its path
                    // details and then ends the export with a RuntimeException.
                    if (sourceSize.x == 0
                            || sourceSize.y == 0) {

                        StringBuilder sb = new StringBuilder();
                        sb.append("CutOutBmpCreator is ").append(source.getClass().getName()).append("\n");
                        if (source instanceof FileSource) {
                            String path = ((FileSource) source).getPath();
                            File file = new File(path);
                            boolean isFileExists = file.exists();
                            ImageUtils.ImageInfo imageInfo = ImageUtils.readImageInfo(path, 0, null);
                            if (imageInfo != null) {
                                sb.append(String.format("Width=%d, Height=%d\n",
                                    imageInfo.displayWidth, imageInfo.displayHeight));
                            }
                            sb.append(String.format("Path=%s, Exists=%b\n",
                                    path, isFileExists));
                        }
                        sb.append(String.format("CutOutSrc=%s, Bg=%s\n", cutoutSrcUri, backgroundUri));
                        FirebaseCrash.log(sb.toString());

                        RuntimeException exception = new RuntimeException("Cannot read " + cutoutSrcUri);
                        FirebaseCrash.report(exception);
                        throw exception;
                    }
                    // Two fits are computed with integer math and the wider one is kept. E.g. a
                    // 3000 x 1500 source and a 1000 x 1000 bitmap: the width fit gives 1000 x 500,
                    // the height fit gives 3000 * 1000 / 1500 = 2000 x 1000, so 2000 x 1000 is
                    // rendered.
                    if (sourceSize.x > width) {
                        cutoutWidth = width;
                        cutoutHeight = sourceSize.y * width / sourceSize.x;
                    } else {
                        cutoutWidth = sourceSize.x;
                        cutoutHeight = sourceSize.y;
                    }
                    int fitHeight = sourceSize.y > height ? height : sourceSize.y;
                    int tmpWidth = sourceSize.x * fitHeight / sourceSize.y;
                    if (tmpWidth > cutoutWidth) {
                        cutoutWidth = tmpWidth;
                        cutoutHeight = fitHeight;
                    }
                    cutoutBitmap = source.renderBitmap(cutoutWidth, cutoutHeight);
                    cutoutGenerator.beginExport(cutoutBitmap);
                }
                // cutoutGenerator must already exist, created by collectCutouts or by restoreState
                // with a nonzero handle.
                stickerBmp = cutoutGenerator.exportSticker((CutoutSticker) sticker, subWidth, subHeight);
            } else {
                stickerBmp = sticker.createSourceBitmap(subWidth, subHeight);
            }

            Bitmap foreground = null;
            String foregroundUri;
            // Foregrounds are rendered only for the full export or for a best-fit single export,
            // at the size of the sticker bitmap.
            if (jpegExport || allowBestFit) {
                foregroundUri = sticker.getForeground();
                if (foregroundUri != null) {
                    foreground = StickerSource.fromUri(foregroundUri).renderBitmap(stickerBmp.getWidth(), stickerBmp.getHeight());
                }
            }
            if (jpegExport) {
                sticker.drawExportedSticker(exportBitmap, stickerBmp, foreground, scale, true);
            } else {
                android.graphics.Canvas exportCanvas = new android.graphics.Canvas(exportBitmap);
                // Center the sticker in canvas coordinates
                int projectedLeft = (int) ((width / scale - sticker.getWidth()) / 2);
                int projectedTop = (int) ((height / scale - sticker.getHeight()) / 2);
                if (allowBestFit) {
                    // Position and rotation are overridden so the sticker is drawn unrotated and
                    // centered, then put back so the sticker's own state is unchanged.
                    int oldLeft = sticker.getLeft();
                    int oldTop = sticker.getTop();

                    int oldRotAngle = sticker.getRotationAngle();

                    sticker.setPosition(projectedLeft, projectedTop);
                    sticker.setRotationAngle(0);

                    sticker.drawExportedSticker(exportBitmap, stickerBmp, foreground, scale, false);

                    sticker.setPosition(oldLeft, oldTop);
                    sticker.setRotationAngle(oldRotAngle);
                } else {
                    // Without best fit, the already scaled bitmap is drawn at the origin.
                    exportCanvas.drawBitmap(stickerBmp, 0, 0, null);
                }
            }
            // Each sticker bitmap is recycled right after drawing; the shared cutout bitmap is
            // recycled only after endExport.
            stickerBmp.recycle();
        }
        if (cutoutBitmap != null) {
            cutoutGenerator.endExport(cutoutBitmap);
            cutoutBitmap.recycle();
        }
    }

    /**
     * Rendered at the current canvas size, and the filter is reset to a new ImageFilter.
     * cutoutSrcUri and cutoutSource are left as they were.
     */
    public void setBackground(String backgroundUri) {
        this.backgroundUri = backgroundUri;
        Bitmap bg = StickerSource.fromUri(backgroundUri).renderBitmap(width, height);
        n_changeBackground(nativePtr, bg);
        setImageFilter(new ImageFilter());
    }

    public String getBackgroundUri() {
        return backgroundUri;
    }

    /**
     * A null sticker is ignored; otherwise the handle goes to native code even if the list did not
     * contain it.
     */
    public void deleteSticker(Sticker sticker) {
        if (sticker != null) {
            stickers.remove(sticker);
            n_deleteSticker(nativePtr, sticker.handle);
        }
    }

    /**
     * The new index is clamped to 0..size-1, then the range between the old and new index is
     * rotated by one so the sticker lands at the new index and the others shift. E.g. five
     * stickers, index 1, step +10: newIndex clamps to 4, the sublist 1..4 rotates left and the
     * sticker ends up last. The native side receives the unclamped step.
     */
    public void changeZOrder(Sticker sticker, int step) {
        int oldIndex = stickers.indexOf(sticker);
        int newIndex = oldIndex + step;
        if (newIndex < 0) newIndex = 0;
        else if (newIndex >= stickers.size() - 1) newIndex = stickers.size() - 1;

        final List<Sticker> subList = oldIndex < newIndex ? stickers.subList(oldIndex, newIndex + 1)
                                              : stickers.subList(newIndex, oldIndex + 1);
        if (oldIndex < newIndex) Collections.rotate(subList, -1);
        else Collections.rotate(subList, 1);

        n_setZOrderBy(nativePtr, sticker.handle, step);
    }

    public int getHeight() {
        return height;
    }

    public void setActiveSticker(Sticker activeSticker) {
        this.activeSticker = activeSticker;
    }

    public int getWidth() {
        return width;
    }

    public Bitmap getCutoutSource() {
        return cutoutSource;
    }

    public ImageFilter getImageFilter() {
        return imageFilter;
    }

    public Sticker getActiveSticker() {
        return activeSticker;
    }

    public void markFilterDirty() {
        n_setImageFilterDirty(nativePtr);
    }
}
