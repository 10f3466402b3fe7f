/*
 * Performs one-time process setup: it loads the native library, records the display density, and
 * gives the application's AssetManager to both StickerSource and TextSticker. It must run before
 * stickers load fonts or asset patterns. Later calls return at once.
 */
package com.quamera.stickit.core;

import android.content.Context;

import com.quamera.stickit.cif.TextSticker;
import com.quamera.stickit.ui.DisplayDensity;

public class StickitInitializer {
	private static StickitInitializer instance;
	private boolean initialized = false;
	
	private StickitInitializer() {
		
	}
	
	public static StickitInitializer getInstance(){
		if(instance == null){
			instance = new StickitInitializer();
		}
		return instance;
	}
	
	public void init(final Context context){
		// The flag is set only after every step has succeeded, so a call that failed partway can
		// be retried.
		if(initialized) return;
		
		System.loadLibrary("sticker-creator");   
		DisplayDensity.setDensity(context);
		// The asset manager comes from the application context rather than from the context that
		// was passed in.
		StickerSource.setAssetManager(context.getApplicationContext().getAssets());
		TextSticker.setAssetManager(context.getApplicationContext().getAssets());


		initialized = true;
	}
}
