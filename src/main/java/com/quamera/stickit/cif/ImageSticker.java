/*
 * Makes a sticker from an image file. Both constructors read the file's metadata to decide whether
 * its format may carry transparency. createSourceBitmap then decodes the file at the requested
 * size and calls premultiplyAlpha only for those formats, before the native sticker is built from
 * the bitmap. Only the file path is added to the saved Bundle.
 */
package com.quamera.stickit.cif;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;

import app.imaging.ImageUtils;

public class ImageSticker extends Sticker {

    private String filePath;
    private boolean transparent;

    public ImageSticker() {
    }

    public ImageSticker(String filePath, int screenLongEdge) throws StickerCreationException{

        this.filePath = filePath;
        this.transparent = false;

        Point imageSize = new Point();
        ImageUtils.ImageInfo oImageInfo = ImageUtils.readImageInfo(filePath, screenLongEdge, imageSize);

        if(oImageInfo == null){
            throw new StickerCreationException();
        }

        // PNG and GIF sources may carry transparency
        if (oImageInfo.mimeType != null) {
            transparent = oImageInfo.mimeType.contains("png") || oImageInfo.mimeType.contains("gif");
        }
        // When both display sides are shorter than screenLongEdge, the image is used at its
        // display size; otherwise the size readImageInfo wrote into imageSize is kept.
        if (oImageInfo.displayHeight < screenLongEdge && oImageInfo.displayWidth < screenLongEdge) {
            imageSize.x = oImageInfo.displayWidth;
            imageSize.y = oImageInfo.displayHeight;
        }

        Bitmap bitmap = createSourceBitmap(imageSize.x, imageSize.y);
        if(bitmap == null){
            throw new StickerCreationException();
        }

        initFromBitmap(bitmap);
    }

    @Override
    public Bitmap createSourceBitmap(int horzResize, int vertResize) {

        Bitmap bitmap = ImageUtils.decodeSampledBitmap(filePath, null, horzResize, vertResize, Bitmap.Config.ARGB_8888, true, true);

        if(transparent) {
            premultiplyAlpha(bitmap, false);
        }

        return bitmap;
    }

    public ImageSticker(Bundle oBn) throws StickerCreationException{

        Rect rc = parseBounds(oBn);

        filePath = oBn.getString("file_path");
        // The transparency is read from the file again, as the constructor above reads it.
        ImageUtils.ImageInfo info = ImageUtils.readImageInfo(filePath, 0, null);
        // A file whose info cannot be read counts as opaque.
        transparent = info != null && (info.mimeType.contains("png") || info.mimeType.contains("gif"));

        // Decodes at the saved rectangle size, so a resized sticker keeps its size.
        Bitmap bitmap = createSourceBitmap(rc.width(), rc.height());
        if(bitmap == null){
            throw new StickerCreationException();
        }

        initFromBitmap(bitmap);
        restore(rc.left, rc.top, oBn);
    }

    @Override
    public void toBundle(Bundle oBn){

        super.toBundle(oBn);

        oBn.putString("file_path", filePath);
    }

    public boolean isTransparent() {
        return transparent;
    }
}
