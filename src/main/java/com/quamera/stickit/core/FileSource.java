/*
 * Supplies sticker content from an image file path. measure reads the image's display size, and
 * both measure and decodeBitmap record the image's MIME type. drawInto decodes the image and
 * scales it to fit the target bitmap, or draws a crossed-out placeholder if decoding yields
 * nothing. isImage uses the recorded MIME type or, failing that, the file extension.
 */
package com.quamera.stickit.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import app.imaging.GeometryUtils;
import app.imaging.ImageUtils;
import app.imaging.ImageUtils.ImageInfo;

public class FileSource extends StickerSource {
	private String path;
	private String mimeType;
	
	public FileSource(){
		
	}
	
	public FileSource(String path){
		this.path = path;
		// A placeholder value until measure or decodeBitmap reads the real type; isImage then
		// falls back on the file extension.
		this.mimeType = "octet/stream";
	}
	
	@Override
	public Bitmap renderBitmap(int width, int height) {
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		drawInto(bmp);
		return bmp;
	}

	public String getPath(){
		return path;
	}
	
	@Override
	public void drawInto(Bitmap bitmap){
		ImageInfo info = ImageUtils.readImageInfo(path, 0, null);
		// Decodes at the target's longer side, for example 800 for an 800×600 bitmap.
		int texSize = bitmap.getWidth() > bitmap.getHeight() ? bitmap.getWidth() : bitmap.getHeight();
		Bitmap texture = ImageUtils.decodeBitmap(path, info, texSize, Bitmap.Config.ARGB_8888, false, false);
		
		Canvas canvas = new Canvas(bitmap);
		
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		if(texture == null){
			// Placeholder: white background crossed out in black.
			canvas.drawColor(Color.WHITE);
			paint.setAntiAlias(true);
			paint.setStrokeWidth(5);
			paint.setColor(Color.BLACK);
			canvas.drawLine(0, 0, bitmap.getWidth(), bitmap.getHeight(), paint);
			canvas.drawLine(bitmap.getWidth(), 0, 0, bitmap.getHeight(), paint);
		}else{
			// An exact size match is drawn directly; any other size is fitted by the image's
			// display size into the bitmap.
			if(texture.getWidth() == bitmap.getWidth() && texture.getHeight() == bitmap.getHeight()){
				canvas.drawBitmap(texture, 0, 0, paint);
			}else{
				RectF rect = new RectF();
				GeometryUtils.fitRectInto(0, 0, bitmap.getWidth(), bitmap.getHeight(), info.displayWidth, info.displayHeight, rect);
				canvas.drawBitmap(texture, new Rect(0, 0, texture.getWidth(), texture.getHeight()), rect, paint);
			}
		}
	}

	@Override
	public void measure(Point out_point){
		ImageInfo info = ImageUtils.readImageInfo(path, 0, null);
		if(info != null){
			mimeType = info.mimeType;
			out_point.set(info.displayWidth, info.displayHeight);
		}else{
			// An unreadable file measures as 0×0.
			out_point.set(0, 0);
		}
	}
	
	public Bitmap decodeBitmap(int width, int height){
		ImageInfo info = ImageUtils.readImageInfo(path, 0, null);
		if(info != null){
			mimeType = info.mimeType;
		}
		return ImageUtils.decodeSampledBitmap(path, info, width, height, Bitmap.Config.ARGB_8888, false, false);
	}
	
	public boolean isImage(){
		// The MIME type is checked first, then the lowercased extension, so "photo.PNG" also
		// counts.
		if(mimeType.contains("png") || mimeType.contains("gif")){
			return true;
		}

		String lower = path.toLowerCase();
		if(lower.endsWith(".png") || lower.endsWith(".gif")){
			return true;
		}
		
		return false;
	}
}
