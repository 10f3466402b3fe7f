/*
 * Fills a target bitmap with an asset image repeated in both directions, as a StickerSource. Every
 * call decodes the asset afresh, in full for drawing and bounds-only for measure, so nothing is
 * cached between calls.
 */
package com.quamera.stickit.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;

import java.io.IOException;
import java.io.InputStream;

/**
 * An asset image ("asset://" uris) repeated over the whole area.
 */
public class TiledPattern extends StickerSource {
	private String assetPath;
	
	public TiledPattern(String assetPath){
		this.assetPath = assetPath;
	}
	
	// Decodes the asset, or returns null when it cannot be read.
	private static Bitmap decodeTile(String assetPath, BitmapFactory.Options opt){
		try{
			InputStream in = assetManager.open(assetPath);
			Bitmap tile = BitmapFactory.decodeStream(in, null, opt);
			in.close();
			return tile;
		}catch(IOException e){
			return null;
		}
	}
	
	/**
	 * Sets a shader repeating the tile in both directions; an unreadable asset clears the shader.
	 */
	public static void applyTileShader(Paint paint, String assetPath){
		Bitmap tile = decodeTile(assetPath, null);
		// REPEAT on both axes tiles from the canvas origin, so the first tile sits at the top-left
		// corner.
		paint.setShader(tile == null ? null : new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
	}
	
	@Override
	public Bitmap renderBitmap(int width, int height) {
		// drawPaint covers the whole new bitmap, so the requested size, not the tile's, sets the
		// area filled.
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		drawInto(bmp);
		return bmp;
	}
	
	@Override
	public void drawInto(Bitmap bitmap) {
		Paint paint = new Paint();
		applyTileShader(paint, assetPath);
		new Canvas(bitmap).drawPaint(paint);
	}
	
	/** The tile's size; 0 by 0 for an unreadable asset. */
	@Override
	public void measure(Point out_point){
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// With bounds-only decoding, decodeStream returns no bitmap but fills outWidth and
		// outHeight.
		opt.inJustDecodeBounds = true;
		decodeTile(assetPath, opt);
		// A negative size, which BitmapFactory reports when decoding fails, is clamped to 0.
		out_point.set(Math.max(opt.outWidth, 0), Math.max(opt.outHeight, 0));
	}
}
