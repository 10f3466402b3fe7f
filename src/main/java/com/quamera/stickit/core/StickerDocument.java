/*
 * Holds the single editing document: the sticker canvas plus two native handles, one for a cutout
 * and one for stroke storage. saveState and restoreState convert between this and a Bundle, and
 * restoreState always resets first. saveToFile and loadFromFile wrap that Bundle as
 * length-prefixed JSON, followed by the cutout bytes, which pass through the cutout path from
 * AppPrefs. openCanvas starts a fresh document from an image path. reset releases the canvas and
 * deletes both handles.
 */
package com.quamera.stickit.core;

import android.content.Context;
import android.os.Bundle;

import app.imaging.BundleJsonUtils;

import com.quamera.stickit.cif.Canvas;
import com.quamera.stickit.cif.SelectorIF;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class StickerDocument {
	private Canvas canvas;
	/**
	 * A handle to the native cutout, or 0 when there is none; a nonzero value decides whether a
	 * cutout is saved.
	 */
	private long cutoutHandle;
	private long strokeStorageHandle;
	public String path;
	public boolean smartCutout;
	
	/**
	 * Lazily created and never locked, so access is expected from one thread.
	 */
	static private StickerDocument instance;
	
	private StickerDocument(){
		
	}
	
	public static StickerDocument getInstance(){
		if(instance == null){
			instance = new StickerDocument();
		}
		return instance;
	}
	
	public Bundle saveState(Context context, boolean saveCutout){
		Bundle bundle = new Bundle();
		boolean hasCutout = false;
		
		if(cutoutHandle != 0){
			bundle.putBoolean("has_cutout", true);
			hasCutout = true;
			
			// Writes the native cutout to the shared cutout path, where saveToFile reads it back
			// to append to the document file.
			if(saveCutout){
				String path = AppPrefs.getInstance(context).getCutoutPath();
				SelectorIF.Cutout_saveFile(cutoutHandle, path);
			}
		}
		
		Bundle canvasObj = new Bundle();
		canvas.saveState(canvasObj);
		bundle.putBundle("canvas", canvasObj);
		
		Bundle cutoutObj = new Bundle();
		// Strokes are stored only for a smart cutout that exists, but the is_smart_cutout flag is
		// written in every case.
		if(hasCutout && smartCutout){
			SelectorIF.Stroke[] strokes = SelectorIF.StrokeStorage_get(strokeStorageHandle);
			SelectorIF.StrokeSet set = new SelectorIF.StrokeSet();
			set.strokes = strokes;
			set.saveToBundle(cutoutObj);
		}
		cutoutObj.putBoolean("is_smart_cutout", smartCutout);
		bundle.putBundle("cutout", cutoutObj);
		
		return bundle;
	}
	
	public void reset(){
		// Sets the default back to smart cutout as well as freeing the native resources.
		smartCutout = true;
		if(canvas != null){
			canvas.release();
			canvas = null;
		}
		
		if(strokeStorageHandle != 0){
			SelectorIF.StrokeStorage_delete(strokeStorageHandle);
			strokeStorageHandle = 0;
		}
		
		if(cutoutHandle != 0){
			SelectorIF.Cutout_delete(cutoutHandle);
			cutoutHandle = 0;
		}
	}
	
	public void setCutoutHandle(long handle){
		// Deletes the previous cutout before taking ownership of the new handle.
		SelectorIF.Cutout_delete(cutoutHandle);
		cutoutHandle = handle;
	}
	
	// File layout: JSON length as decimal text, a newline, the JSON state, then the raw cutout data.
	public void loadFromFile(Context context, String path){
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try {
			in = new BufferedInputStream(new FileInputStream(path));
			StringBuffer size_buf = new StringBuffer();
			
			for(;;){
				int ch = in.read();
				// Reads the decimal length up to the newline, for example "1234\n" followed by
				// 1234 bytes of JSON.
				if(ch == '\n' || ch == -1) break;
				size_buf.append((char)ch);
			}
			int size = Integer.parseInt(size_buf.toString());
			// Rejects a negative length, or one larger than the whole file, before allocating the
			// buffer.
			if(size < 0 || size > new File(path).length()){
				in.close();
				throw new IOException("Invalid state length : " + size);
			}
			
			byte[] buffer = new byte[size];
			in.read(buffer);
			String jsonStr = new String(buffer);
			Bundle obj = BundleJsonUtils.jsonToBundle(new JSONObject(jsonStr));
			
			String cutoutPath = AppPrefs.getInstance(context).getCutoutPath();
			out = new BufferedOutputStream(new FileOutputStream(cutoutPath));
			// Everything after the JSON is the cutout data, copied to the cutout path so that
			// restoreState can load it from there.
			for(;;){
				buffer = new byte[16 * 1024];
				int len = in.read(buffer);
				if(len < 0) break;
				out.write(buffer, 0, len);
			}
			in.close();
			out.close();
			
			restoreState(context, obj, true);
			this.path = path;
		} catch (Exception e) {
		} finally {
			// Closes what a failure left open; closing again after success does nothing.
			try {
				if(in != null) in.close();
				if(out != null) out.close();
			} catch (IOException e) {
			}
		}
	}
	
	public boolean restoreState(Context context, Bundle obj, boolean loadCutout){
		reset();
		
		Bundle canvasObj = obj.getBundle("canvas");
		// A Bundle without a canvas entry returns false, after the previous state has already been
		// reset.
		if(canvasObj == null) return false;
		
		boolean enableSelector = false;
		if(obj.getBoolean("has_cutout")){
			enableSelector = true;
			// The cutout is sized to the saved canvas dimensions.
			cutoutHandle = SelectorIF.Cutout_create(canvasObj.getInt("canvas_width"), canvasObj.getInt("canvas_height"));
			if(loadCutout){
				String path = AppPrefs.getInstance(context).getCutoutPath();
				SelectorIF.Cutout_loadFile(cutoutHandle, path);
			}
			strokeStorageHandle = SelectorIF.StrokeStorage_create();
		}
		
		canvas = new Canvas();
		canvas.restoreState(canvasObj, cutoutHandle);
		
		Bundle cutoutObj = obj.getBundle("cutout");
		// Strokes are read only when a cutout exists and the smart flag is set, which matches the
		// condition used when saving.
		smartCutout = cutoutObj.getBoolean("is_smart_cutout");
		if(enableSelector && smartCutout){
			SelectorIF.StrokeSet set = new SelectorIF.StrokeSet();
			set.loadFromBundle(cutoutObj);
			SelectorIF.StrokeStorage_set(strokeStorageHandle, set.strokes);
		}
		return true;
	}
	
	public boolean openCanvas(String path){
		reset();
		this.path = null;
		// A new document always gets stroke storage but no cutout.
		strokeStorageHandle = SelectorIF.StrokeStorage_create();
		try{
			canvas = new Canvas(path, true);
			return true;
		}catch(Exception e){
			return false;
		}
	}
	
	public Canvas getCanvas(){
		return canvas;
	}
	
	public void saveToFile(Context context, String path){
		Bundle bundle = saveState(context, true);
		String cutoutPath = AppPrefs.getInstance(context).getCutoutPath();
		
		JSONObject jobj = BundleJsonUtils.bundleToJson(bundle);
		try{
			// The JSON is written with two-space indentation; the length prefix counts these
			// bytes.
			byte[] buffer = jobj.toString(2).getBytes();
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(path));
			byte[] jsonSizeBuf = (Integer.toString(buffer.length) + "\n").getBytes();
			out.write(jsonSizeBuf, 0, jsonSizeBuf.length);
			out.write(buffer, 0, buffer.length);
			try{
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(cutoutPath));
				for(;;){
					buffer = new byte[16 * 1024];
					int len = in.read(buffer);
					if(len < 0) break;
					out.write(buffer, 0, len);
				}
				in.close();
			}catch(FileNotFoundException e){
				
			}
			out.close();
		}catch(Exception e){
			// Unlike loadFromFile, save failures are rethrown unchecked, and path is left
			// unchanged.
			throw new RuntimeException(e);
		}

		this.path = path;
	}

	public long getCutoutHandle(){
		return cutoutHandle;
	}
	
	public long getStrokeStorageHandle(){
		return strokeStorageHandle;
	}
}
