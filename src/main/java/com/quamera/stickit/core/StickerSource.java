/*
 * Base for sticker content providers and the dispatcher for source URIs. fromUri chooses the
 * implementation by URI scheme. applyInterior configures a text paint's fill from an interior URI.
 * The static asset manager must be set before asset-backed patterns are used.
 */
package com.quamera.stickit.core;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

abstract public class StickerSource {
	protected static AssetManager assetManager;
	public abstract Bitmap renderBitmap(int width, int height);
	public abstract void drawInto(Bitmap bitmap);
	public abstract void measure(Point out_point);
	
	public static final StickerSource fromUri(String uri){
		if(uri.startsWith("asset://")){
			return new TiledPattern(uri.substring(8));
		}else if(uri.startsWith("file://")){
			return new FileSource(uri.substring(7));
		}else if(uri.startsWith("tempfile://")){
			return new FileSource(uri.substring(11));
		}else if(uri.startsWith("color://")){
			return new ColorSource(uri.substring(8));
		}else{
			throw new IllegalArgumentException("Not supported uri : " + uri);
		}
	}
	
	public static void setAssetManager(AssetManager manager){
		assetManager = manager;
	}
	
	public static void applyInterior(Paint paint, float canvasWidth, float rectHeight, String interiorUri){
		// A null interior means plain black text; only color and asset URIs are accepted besides
		// that.
		if(interiorUri == null){
			paint.setColor(Color.BLACK);
		}else if(interiorUri.startsWith("color://")){
			ColorSource.applyColor(paint, rectHeight, interiorUri.substring(8));
		}else if(interiorUri.startsWith("asset://")){
			TiledPattern.applyTileShader(paint, interiorUri.substring(8));
		}else{
			throw new IllegalArgumentException("Not supported interior uri : " + interiorUri);
		}
	}
	
	/**
	 * Returns null for any URI that is not a file or tempfile URI.
	 */
	public static String getFilePath(String uri){
		String path = null;
		if(uri.startsWith("file://")){
			path = uri.substring(7);
		}else if(uri.startsWith("tempfile://")){
			path = uri.substring(11);
		}
		return path;
	}

	public static boolean isTempUri(String uri){
		return uri.startsWith("tempfile://");
	}

}
