/*
 * Declares the Java side of native selection tools, plus the stroke records they exchange.
 * Selector_create, Cutout_create and StrokeStorage_create each return a long handle that the other
 * calls of their group take, and each group has a delete call for that handle. Stroke and
 * StrokeSet copy stroke data to and from Bundles, with the points packed into one string.
 */
package com.quamera.stickit.cif;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;

public class SelectorIF {

    /**
     * One brush stroke: its points plus the brush size, color and mode it was drawn with;
     * StrokeStorage_get and StrokeStorage_set pass arrays of these across the native boundary.
     */
    public static class Stroke{
        public Point[] pts;
        public int brush_size;
        public int brush_color;
        public int mode;

        public void loadFromBundle(Bundle oBn){

            int cnt = oBn.getInt("pts_cnt");
            pts = new Point[cnt];
            String str = oBn.getString("pts");

            // points are stored as space-terminated "x y " pairs
            int n = 0;
            int[] vals = new int[2];
            // Runs until cnt points are built, so any text after the last pair is ignored, while a
            // string with fewer than cnt pairs makes charAt run past its end and throw; for
            // example, "3 4 5 6 " with cnt 2 yields (3,4) then (5,6).
            for(int i = 0, token_start = 0, token_len = 0, val_idx = 0; n < cnt; i++){

                if(str.charAt(i) == ' '){
                    // The token is the text since the previous space, so a value that is not
                    // followed by a space is never parsed.
                    vals[val_idx] = Integer.parseInt(str.substring(token_start, token_start + token_len));
                    val_idx ++;
                    if(val_idx == 2){
                        pts[n++] = new Point(vals[0], vals[1]);
                        val_idx = 0;
                    }
                    token_start = i+1;
                    token_len = 0;

                } else{
                    token_len ++;
                }
            }

            brush_size = oBn.getInt("brush_size");
            brush_color = oBn.getInt("brush_color");
            mode = oBn.getInt("mode");
        }

        public void saveToBundle(Bundle oBn){

            StringBuilder oSB = new StringBuilder();

            for(Point pt : pts){
                // Every value, including the last, is followed by a space, which loadFromBundle
                // needs in order to parse it.
                oSB.append(pt.x + " " + pt.y + " ");
            }

            oBn.putInt("pts_cnt", pts.length);
            oBn.putString("pts", oSB.toString());
            oBn.putInt("brush_size", brush_size);
            oBn.putInt("brush_color", brush_color);
            oBn.putInt("mode", mode);
        }
    }

    public static class StrokeSet{
        public Stroke[] strokes;

        public void loadFromBundle(Bundle oBn){

            Parcelable[] parcels = oBn.getParcelableArray("strokes");
            // Without a strokes array, strokes is left as it was, which is null on a new object.
            if(parcels != null){
                strokes = new Stroke[parcels.length];
                for(int i = 0; i < parcels.length; i++){
                    strokes[i] = new Stroke();
                    strokes[i].loadFromBundle((Bundle) parcels[i]);
                }
            }
        }

        public void saveToBundle(Bundle oBn){

            // Each stroke gets its own Bundle; Bundle is Parcelable, so the array is stored as a
            // Parcelable array.
            Bundle[] pars = new Bundle[strokes.length];
            for(int i = 0; i < pars.length; i++){
                Stroke oStroke = strokes[i];
                pars[i] = new Bundle();
                oStroke.saveToBundle(pars[i]);
            }

            oBn.putParcelableArray("strokes", pars);
        }
    }

    // Selector methods
    public static native long Selector_create(Bitmap bitmap, int brushSize, int brushColor, boolean redoSameAsNormMode, long initialStrokesHandle, boolean antialias);

    public static native long Selector_getSelection(long controllerHandle);

    public static native void Selector_delete(long controllerHandle);

    public static native void Selector_setBrushSize(long controllerHandle, int brushSize);

    public static native void Selector_setBrushColor(long controllerHandle, int brushColor);

    public static native void Selector_setMode(long controllerHandle, int brushMode);

    public static native boolean Selector_mouseDown(long controllerHandle, int x, int y);

    public static native boolean Selector_mouseMove(long controllerHandle, Bitmap bitmap, int x, int y);

    public static native boolean Selector_mouseUp(long controllerHandle, Bitmap bitmap, int x, int y);

    public static native void Selector_undo(long controllerHandle, Bitmap bitmap);

    public static native void Selector_init(long controllerHandle, Bitmap bitmap);

    public static native void Selector_clear(long controllerHandle, Bitmap bitmap);

    public static native void Selector_finalizeSelection(long controllerHandle);

    public static native void Selector_setInitialSelection(long handle, long initialSelectionHandle, Bitmap bitmap);

    public static native void Selector_smoothen(long controllerHandle);

    // Cutout methods
    public static native long Cutout_create(int verts, int horzs);

    public static native void Cutout_delete(long cutoutHandle);

    public static native void Cutout_saveFile(long cutoutHandle, String absFileName);

    public static native void Cutout_loadFile(long cutoutHandle, String absFileName);

    // Stroke storage methods
    public static native long StrokeStorage_create();

    public static native void StrokeStorage_delete(long sgHandle);

    public static native Stroke[] StrokeStorage_get(long sgHandle);

    public static native void StrokeStorage_set(long sgHandle, Stroke[] strokes);

}
