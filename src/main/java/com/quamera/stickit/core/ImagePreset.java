/*
 * Holds one sticker's effect settings as plain public fields and supplies the stock values: nine
 * button presets, a ten-colour palette and the defaults for new image, cutout, text and drawing
 * stickers. Presets are applied by copying their values into the caller's object, so editing a
 * sticker never changes the shared presets array. The palette is shared static state:
 * copyFrom(Canvas) rewrites entries 2 to 9 from the current picture, and setTintFromPalette reads
 * whatever that call left there.
 */
package com.quamera.stickit.core;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.quamera.stickit.cif.Canvas;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A sticker's effect settings, as Sticker.readEffect and writeEffect map them: the shadow or glow
 * (type, size, color, solidShadow), the outline (styleIndex, radius, tint, torn), the fading border
 * (fadingBorderSize) and the peel.
 */
public class ImagePreset {
	/** 0 none, 1 shadow, 2 glow. */
	public int type;
	public int size;
	public int color;
	public boolean solidShadow;
	/** Outline style; 0 is no outline. */
	public int styleIndex;
	public int radius;
	public int tint;
	public boolean torn;
	public int fadingBorderSize;
	public boolean peel;
	
	private static final int SHADOW = 0xff444444;
	private static final int[] DEFAULT_PALETTE = {
		Color.WHITE, Color.BLACK, 0xffe53935, 0xfffb8c00, 0xfffdd835,
		0xff43a047, 0xff00acc1, 0xff1e88e5, 0xff8e24aa, 0xffec407a
	};
	
	/** The nine style buttons, index = button. */
	public static final ImagePreset[] presets = {
		new ImagePreset(0, 0, 0, false, 0, 0, 0, false, false, 0),
		new ImagePreset(0, 0, 0, false, 1, 8, Color.WHITE, false, false, 0),
		new ImagePreset(1, 10, SHADOW, false, 2, 8, Color.WHITE, false, false, 0),
		new ImagePreset(0, 0, 0, false, 1, 5, Color.BLACK, false, false, 0),
		new ImagePreset(2, 20, Color.WHITE, false, 0, 0, Color.WHITE, false, false, 0),
		new ImagePreset(2, 20, 0xfffdd835, false, 1, 4, 0xfffdd835, false, false, 0),
		new ImagePreset(0, 0, 0, false, 1, 10, Color.WHITE, true, false, 0),
		new ImagePreset(1, 10, SHADOW, false, 1, 8, Color.WHITE, false, true, 0),
		new ImagePreset(0, 0, 0, false, 0, 0, 0, false, false, 20)
	};
	
	/** The ten colour buttons: white, black, then the picture's colours (see copyFrom(Canvas)). */
	public static final int[] palette = DEFAULT_PALETTE.clone();
	
	public ImagePreset(){
	}
	
	/**
	 * The last two arguments are peel and then fadingBorderSize, which is not the field order.
	 * presets[7] is the one with peel, and presets[8] is the one with a fading border of 20.
	 */
	public ImagePreset(int type, int size, int color, boolean solidShadow, int styleIndex, int radius,
			int tint, boolean torn, boolean peel, int fadingBorderSize){
		this.type = type;
		this.size = size;
		this.color = color;
		this.solidShadow = solidShadow;
		this.styleIndex = styleIndex;
		this.radius = radius;
		this.tint = tint;
		this.torn = torn;
		this.peel = peel;
		this.fadingBorderSize = fadingBorderSize;
	}
	
	/**
	 * Copies every field by value, so the target shares no state with src afterwards.
	 */
	public void copyFrom(ImagePreset src){
		type = src.type;
		size = src.size;
		color = src.color;
		solidShadow = src.solidShadow;
		styleIndex = src.styleIndex;
		radius = src.radius;
		tint = src.tint;
		torn = src.torn;
		fadingBorderSize = src.fadingBorderSize;
		peel = src.peel;
	}
	
	public static void setTintFromPalette(ImagePreset preset, int index){
		// index must be 0 to 9, and the colour it reads depends on the latest copyFrom(Canvas).
		setTint(preset, palette[index]);
	}
	
	/** The outline colour; a glow takes it too. */
	public static void setTint(ImagePreset preset, int color){
		preset.tint = color;
		// Only a glow (type 2) follows the tint; a shadow keeps its own colour, as in presets 2
		// and 7.
		if(preset.type == 2){
			preset.color = color;
		}
	}
	
	/** New image stickers: a transparent one gets a white outline and a shadow, a photo a shadow. */
	public static void applyDefaultPreset(boolean transparent, ImagePreset preset){
		if(transparent){
			preset.copyFrom(presets[2]);
		}else{
			// A fresh object rather than an entry of presets, because no button holds a shadow
			// with no outline and no peel.
			preset.copyFrom(new ImagePreset(1, 10, SHADOW, false, 0, 0, 0, false, false, 0));
		}
	}
	
	/** No effect at all (cutout stickers). */
	public static void applyEmptyPreset(ImagePreset preset){
		preset.copyFrom(presets[0]);
	}
	
	/** Text and drawing stickers: a thin white outline and a shadow. */
	public static void applyBasicPreset(ImagePreset preset){
		preset.copyFrom(new ImagePreset(1, 8, SHADOW, false, 1, 4, Color.WHITE, false, false, 0));
	}
	
	/**
	 * Takes palette[2..9] from the most frequent colours of the canvas' picture (sampled on a grid,
	 * grouped by their top three bits per channel, each the mean of its group). Entries the picture
	 * has no colour for keep their default.
	 */
	public static void copyFrom(Canvas canvas){
		// Resets all ten entries first, so colours from an earlier picture never survive when this
		// one yields fewer than eight groups.
		System.arraycopy(DEFAULT_PALETTE, 0, palette, 0, palette.length);
		Bitmap bmp = canvas.getCutoutSource();
		// Samples about 64 points along the longer side: a 640 by 480 picture gives step 10 and a
		// 64 by 48 grid. A picture under 128 pixels on its longer side gives step 1, so every
		// pixel is read.
		int step = Math.max(1, Math.max(bmp.getWidth(), bmp.getHeight()) / 64);
		final int[] count = new int[512];
		long[][] sum = new long[512][3];
		for(int y = 0; y < bmp.getHeight(); y += step){
			for(int x = 0; x < bmp.getWidth(); x += step){
				int c = bmp.getPixel(x, y);
				int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
				// Nine bits, three per channel, give 512 bins; for r 200, g 100, b 30 the bin is
				// 6<<6 | 3<<3 | 0 = 408. Alpha is ignored, so transparent pixels count by their
				// stored colour.
				int bin = (r >> 5) << 6 | (g >> 5) << 3 | (b >> 5);
				count[bin]++;
				sum[bin][0] += r;
				sum[bin][1] += g;
				sum[bin][2] += b;
			}
		}
		Integer[] bins = new Integer[512];
		for(int i = 0; i < bins.length; ++i){
			bins[i] = i;
		}
		Arrays.sort(bins, new Comparator<Integer>(){
			@Override
			public int compare(Integer a, Integer b){
				// Sorts by descending count. Sorting objects is stable, so equal counts keep the
				// lower bin first. Counts never exceed the number of samples, so the subtraction
				// cannot overflow.
				return count[b] - count[a];
			}
		});
		// k walks the bins from the most frequent, and the loop stops at the first empty bin, so
		// the remaining entries keep their defaults.
		for(int i = 2, k = 0; i < palette.length && count[bins[k]] > 0; ++i, ++k){
			long[] s = sum[bins[k]];
			int n = count[bins[k]];
			// Each channel is an integer mean, truncated, and the result is opaque whatever alpha
			// was sampled.
			palette[i] = Color.rgb((int) (s[0] / n), (int) (s[1] / n), (int) (s[2] / n));
		}
	}
}
