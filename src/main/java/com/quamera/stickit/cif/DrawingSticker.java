/*
 * Renders a vector path as a stroked bitmap sticker. loadPath parses the path and shifts it into a
 * padded box whose size it keeps. createSourceBitmap strokes that path, scaled to any requested
 * size. The result reaches the native sticker through initFromBitmap at creation or through
 * setSource afterwards, and toBundle adds only the path string and interior uri, from which the
 * shape is rebuilt.
 */
package com.quamera.stickit.cif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;

import app.imaging.PathParser;

import com.quamera.stickit.core.StickerSource;

public class DrawingSticker extends Sticker {

    private String pathData;
    private String interiorUri;

    private Path path;
    private float shapeWidth;
    private float shapeHeight;

    public DrawingSticker() { }

    public DrawingSticker(String pathStr, String interiorUri) {

        loadPath(pathStr, interiorUri);

        Bitmap bitmap = createSourceBitmap((int)shapeWidth, (int)shapeHeight);
        premultiplyAlpha(bitmap, false);
        initFromBitmap(bitmap);
    }

    public DrawingSticker(Bundle bn) {

        Rect rc = parseBounds(bn);

        loadPath(bn.getString("path_str"), bn.getString("interior_uri"));

        // Uses the saved rectangle size, not the padded path size, so a resized sticker comes back
        // at the size it had.
        Bitmap bitmap = createSourceBitmap(rc.width(), rc.height());
        premultiplyAlpha(bitmap, false);
        initFromBitmap(bitmap);

        restore(rc.left, rc.top, bn);
    }

    public void loadPath(String pathStr, String interiorUri){

        pathData = pathStr;

        PathParser parser = new PathParser(pathData);
        path = parser.parse();

        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        // Grows the box by 5 on each side, and the translation below adds 5 more, leaving a
        // 10-pixel margin all round: path bounds 0..100 give a box of -5..105, the path is moved
        // by +10 to 10..110, and shapeWidth becomes 120.
        bounds.inset(-5f, -5f);

        Matrix matrix = new Matrix();
        matrix.preTranslate(-bounds.left+5f, -bounds.top+5f);
        path.transform(matrix);

        shapeWidth = bounds.width()+10f;
        shapeHeight = bounds.height()+10f;
        this.interiorUri = interiorUri;

        // an already created sticker gets its source rebuilt right away
        if(handle != 0) {
            // Constructors reach this point with handle still 0, because they call loadPath before
            // initFromBitmap, so they skip this block.
            Bitmap bitmap = createSourceBitmap((int) shapeWidth, (int) shapeHeight);
            // this.bounds is the rectangle inherited from Sticker; the local bounds above only
            // measured the path.
            this.bounds.right = (int) (this.bounds.left + shapeWidth);
            this.bounds.bottom = (int) (this.bounds.top + shapeHeight);
            premultiplyAlpha(bitmap, false);
            setSource(bitmap);
        }
    }

    @Override
    public void resize(int horzSize, int vertSize) {
        Bitmap bitmap = createSourceBitmap(horzSize, vertSize);
        premultiplyAlpha(bitmap, false);
        setSource(bitmap);
    }

    private void strokePath(Bitmap oBitmap){

        Canvas oCanvas = new Canvas(oBitmap);

        Paint oPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        oPaint.setStrokeWidth(10f);
        oPaint.setStyle(Paint.Style.STROKE);
        StickerSource.applyInterior(oPaint, oCanvas.getWidth(), oCanvas.getHeight(), interiorUri);

        oPaint.setStrokeCap(Paint.Cap.ROUND);
        oPaint.setStrokeJoin(Paint.Join.ROUND);

        // Maps shape coordinates onto the bitmap, so the path always fills it and a resize
        // stretches it, the 10-pixel stroke width included; applyInterior above was given the
        // unscaled canvas size.
        oCanvas.scale(oBitmap.getWidth()/shapeWidth, oBitmap.getHeight()/shapeHeight);
        oCanvas.drawPath(path, oPaint);
    }

    @Override
    public Bitmap createSourceBitmap(int width, int height){

        Bitmap oBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        strokePath(oBitmap);
        return oBitmap;
    }

    @Override
    public void toBundle(Bundle oBn){

        super.toBundle(oBn);

        oBn.putString("path_str", pathData);
        oBn.putString("interior_uri", interiorUri);
    }

    @Override
    public void setForeground(String foreground){

        interiorUri = foreground;

        // Redraws the stroke with the new interior at the current bounds size; unlike the base
        // class it leaves the foreground field alone and does not call n_setForeground.
        Bitmap bitmap = createSourceBitmap(bounds.width(), bounds.height());
        premultiplyAlpha(bitmap, false);
        setSource(bitmap);
    }

    public String getInteriorUri(){

        return interiorUri;
    }

    public String getPathData(){

        return pathData;
    }
}
