/*
 * Renders a text string into a sticker bitmap, sizing the font so the wrapped text fits the
 * sticker's box. Both constructors and update store the text settings and load the typeface before
 * drawing, because drawText measures with that typeface through fitTextSize. createSourceBitmap is
 * the single drawing path: it is used at construction, on resize, on a new interior, and on text
 * changes. The text settings round-trip through a Bundle with toBundle and the Bundle constructor.
 * The static asset manager must be set before any typeface is loaded.
 */
package com.quamera.stickit.cif;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;

import app.imaging.FontManager;

import com.quamera.stickit.core.StickerSource;

public class TextSticker extends Sticker {
	/**
	 * Shared by every instance and set once through setAssetManager; FontManager reads fonts
	 * through it.
	 */
	private static AssetManager assetManager;
	private Align alignment;
	private String text;
	private String fontUri;
	private String interiorUri;

	private Typeface typeface;
	
	public TextSticker(){
	}
	
	public TextSticker(Bundle obj){
		Rect bounds = Sticker.parseBounds(obj);

		text = obj.getString("text");
		alignment = Paint.Align.valueOf(obj.getString("alignment"));
		fontUri = obj.getString("font_uri");
		interiorUri = obj.getString("interior_uri");
		
		// The typeface is loaded before createSourceBitmap, because drawText needs it to measure
		// the text.
		typeface = FontManager.loadTypeface(assetManager, fontUri);

		Bitmap src = createSourceBitmap(bounds.width(), bounds.height());
		premultiplyAlpha(src, false);
		initFromBitmap(src);
		// Runs after initFromBitmap, so the restored position and saved state apply to an already
		// initialised sticker.
		restore(bounds.left, bounds.top, obj);
	}
	
	public TextSticker(String text, String alignment, String fontUri, String interiorUri, int width, int height){
		// While handle is 0, update only stores the fields and loads the typeface; this
		// constructor then builds the bitmap itself.
		update(text, alignment, fontUri, interiorUri);
		TextPaint tp = new TextPaint();
		float textHeight = fitTextSize(tp, width, height);

		// The bitmap keeps the requested width, but its height is cut to the fitted text height
		// rather than the requested height.
		Bitmap src = createSourceBitmap(width, (int)textHeight);
		premultiplyAlpha(src, false);
		initFromBitmap(src);
	}
	
	// Grows or shrinks the text size until the laid-out text roughly fills maxHeight; returns the layout height.
	private float fitTextSize(TextPaint textPaint, int maxWidth, int maxHeight){
		boolean first = true;
		boolean increase = true;
		float textSize = 50.0f;
		textPaint.setTypeface(typeface);
		for(;;){
			textPaint.setTextSize(textSize);
			StaticLayout layout = new StaticLayout(this.text, textPaint, maxWidth, Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
			
			// The first layout at size 50 sets the direction for the whole search: shrink if it is
			// already too tall, otherwise grow.
			if(first){
				first = false;
				if(layout.getHeight() > maxHeight){
					increase = false;
				}
				else{
					increase = true;
				}
			}
			
			if(increase){
				if(layout.getHeight() < maxHeight){
					// Grows by 10% per step, for example 50, 55, 60.5, until the layout is at
					// least maxHeight tall.
					textSize *= 1.1f;
					continue;
				}
				// The paint is stepped back to the previous, smaller size, while the height
				// returned is that of the last, taller layout.
				textPaint.setTextSize(textSize / 1.1f);
				return layout.getHeight();
			}
			else{
				if(layout.getHeight() > maxHeight){
					// Shrinks by 10% per step, but stops once the size is 5 or less, even if the
					// text is still too tall.
					if(textSize > 5.0f){
						textSize *= 0.9f;
						continue;
					}
				}
				return layout.getHeight();
			}
		}
	}
	
	public static void setAssetManager(AssetManager manager){
		assetManager = manager;
	}
	
	private void drawText(Bitmap bmp){
		TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		android.graphics.Canvas canvas = new android.graphics.Canvas(bmp);
		canvas.drawColor(Color.TRANSPARENT);

		Layout.Alignment align = Alignment.ALIGN_CENTER;
		// Maps the stored paint alignment to a layout alignment; any value other than LEFT or
		// RIGHT centres the text.
		switch(this.alignment){
		case LEFT:
			align = Alignment.ALIGN_NORMAL;
			break;
		case RIGHT:
			align = Alignment.ALIGN_OPPOSITE;
			break;
		default: //CENTER
			align = Alignment.ALIGN_CENTER;
			break;
		}
		
		textPaint.setStyle(Paint.Style.FILL);
		// Called only for its side effect: it leaves a fitted text size on textPaint for the
		// layout below.
		fitTextSize(textPaint, bmp.getWidth(), bmp.getHeight());
		StaticLayout layout = new StaticLayout(this.text, textPaint, bmp.getWidth(), align, 1.0f, 0.0f, true);
		// Each line's height is used as the interior's rectangle height, so a gradient interior
		// repeats once per line of text.
		StickerSource.applyInterior(textPaint, canvas.getWidth(), canvas.getHeight() / layout.getLineCount(), interiorUri);
		// Centres the text block vertically, for example (200 − 150) / 2 = 25 pixels down.
		canvas.translate(0, (bmp.getHeight() - layout.getHeight()) / 2);
		layout.draw(canvas);
	}
	
	@Override
	public Bitmap createSourceBitmap(int srcWidth, int srcHeight) {
		Bitmap bmp = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
		drawText(bmp);
		return bmp;
	}

	@Override
	public void toBundle(Bundle obj) {
		super.toBundle(obj);
		obj.putString("text", this.text);
		obj.putString("alignment", this.alignment.toString());
		obj.putString("font_uri", this.fontUri);
		obj.putString("interior_uri", this.interiorUri);
	}

	@Override
	public void setForeground(String uri) {
		interiorUri = uri;
		// Redraws at the current bounds, so the text is re-fitted with the new fill.
		Bitmap bmp = createSourceBitmap(bounds.width(), bounds.height());
		premultiplyAlpha(bmp, false);
		setSource(bmp);
	}

	public void update(String text, String alignment, String fontUri, String interiorUri){
		this.text = text;
		this.alignment = Paint.Align.valueOf(alignment);
		this.fontUri = fontUri;
		this.interiorUri = interiorUri;
		this.typeface = FontManager.loadTypeface(assetManager, this.fontUri);
		
		if(handle == 0) return;
		TextPaint tp = new TextPaint();
		// Re-fits the new text to the current box, then moves the bottom edge so the sticker's
		// height follows the text.
		float textHeight = fitTextSize(tp, bounds.width(), bounds.height());
		bounds.bottom = bounds.top + (int)textHeight;
		Bitmap bmp = createSourceBitmap(bounds.width(), bounds.height());
		premultiplyAlpha(bmp, false);
		setSource(bmp);
	}
	
	public Align getAlignment(){
		return alignment;
	}
	
	public String getFontUri(){
		return fontUri;
	}

	public String getInteriorUri(){
		return interiorUri;
	}

	public String getText(){
		return text;
	}

	@Override
	public void resize(int width, int height){
		// The text is re-fitted to the new size, not scaled from the old bitmap.
		Bitmap bmp = createSourceBitmap(width, height);
		premultiplyAlpha(bmp, false);
		setSource(bmp);
	}
}
