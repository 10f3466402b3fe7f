/*
 * Fills a bitmap, or sets up a paint, from a color spec of space-separated hex RGB values. One
 * color gives a solid fill. Two or more give a vertical linear gradient between the first two
 * colors. Alpha is always forced opaque.
 */
package com.quamera.stickit.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;

public class ColorSource extends StickerSource {
	private boolean solid = true;
	/**
	 * The colors default to black, so any slot the spec does not fill stays black.
	 */
	private int colors[] = { Color.BLACK, Color.BLACK };
	
	public ColorSource(String spec){
		int count = parseColors(spec, colors);
		// The count includes a malformed entry. For example, "FF0000 zz" returns 2, which gives a
		// red-to-black gradient.
		if(count <= 1){
			solid = true;
		}else{
			solid = false;
		}
	}
	
	// Parses space-separated hex colors; on a malformed entry returns its position plus one.
	public static int parseColors(String spec, int[] outColors){
		String[] colorHexes = spec.split(" ");
		for(int i = 0; i < colorHexes.length; ++i){
			try{
				int val = Integer.parseInt(colorHexes[i], 16);
				// Colors past the array's slots are checked but not kept.
				if (i < outColors.length)
					outColors[i] = 0xFF000000 | val;
			}catch(NumberFormatException e){
				return i + 1;
			}
		}
		
		return colorHexes.length;
	}

	protected static void applyColor(Paint paint, float rectHeight, String spec){
		int[] colors = { Color.BLACK, Color.BLACK };
		int count = ColorSource.parseColors(spec, colors);
		if(count <= 1){
			paint.setColor(colors[0]);
			// The shader is cleared so a gradient left from an earlier call does not override the
			// solid color.
			paint.setShader(null);
		}else{
			// The gradient runs from the top to rectHeight and repeats below that, so text gets
			// one gradient band per line.
			LinearGradient grad = new LinearGradient(0, 0, 0, rectHeight, colors[0], colors[1], Shader.TileMode.REPEAT);
			paint.setShader(grad);
		}
	}

	
	@Override
	public Bitmap renderBitmap(int width, int height) {
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		drawInto(bmp);
		return bmp;
	}
	
	@Override
	public void drawInto(Bitmap bitmap) {
		Canvas canvas = new Canvas(bitmap);
		if(solid){
			canvas.drawColor(colors[0]);
		}else{
			LinearGradient grad = new LinearGradient(0, 0, 0, bitmap.getHeight(), colors[0], colors[1], Shader.TileMode.REPEAT);
			Paint paint = new Paint();
			paint.setShader(grad);
			canvas.drawPaint(paint);
		}
	}

	@Override
	public void measure(Point out_point){
		// A fixed 500×500 natural size, because a plain color has no size of its own.
		out_point.set(500, 500);
	}
}
