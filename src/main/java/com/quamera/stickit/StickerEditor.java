/*
 * Manages a sticker composition held by a Canvas and shows it in a ZoomImageView. Each edit goes
 * to the Canvas: adding, deleting, reordering or styling stickers, or changing the canvas-wide
 * filter. refresh() then redraws every sticker into one bitmap that the view displays, so the
 * screen only changes after refresh or after an async task's finishing step. The Canvas's active
 * sticker is the shared selection: most methods act on it, and selectSticker keeps the
 * StickerOverlay frame in step with it. Loading images, applying filters and duplicating cutouts
 * run through AsyncRunner or ProgressAsyncTask. Exports render into a fresh bitmap whose size is
 * capped by a preference.
 */
package com.quamera.stickit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.widget.Toast;

import app.imaging.ImageUtils;
import app.imaging.ValueHolder;

import com.quamera.stickit.cif.Canvas;
import com.quamera.stickit.cif.Canvas.StickerLimitException;
import com.quamera.stickit.cif.CutoutSticker;
import com.quamera.stickit.cif.DrawingSticker;
import com.quamera.stickit.cif.ImageFilter;
import com.quamera.stickit.cif.ImageFilter.BasicParams;
import com.quamera.stickit.cif.ImageFilter.FilterType;
import com.quamera.stickit.cif.ImageSticker;
import com.quamera.stickit.cif.Sticker;
import com.quamera.stickit.cif.Sticker.StickerCreationException;
import com.quamera.stickit.cif.TextSticker;
import com.quamera.stickit.core.AppPrefs;
import com.quamera.stickit.core.BillingHelper;
import com.quamera.stickit.core.FileSource;
import com.quamera.stickit.core.ImagePreset;
import com.quamera.stickit.core.StickerDocument;
import com.quamera.stickit.core.StickerSource;
import com.quamera.ui.AsyncRunner;
import com.quamera.ui.AsyncRunner.Task;
import com.quamera.ui.ProgressAsyncTask;
import com.quamera.ui.ZoomImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class StickerEditor {
	
	/**
	 * StickerOverlay calls onSelectionChanged when a touch or a cleared selection changes the
	 * active sticker, and onSelected on a long press while a sticker is active.
	 */
	public interface SelectionListener {
		public void onSelected(Sticker sticker);
		public void onSelectionChanged(Sticker oldSticker, Sticker newSticker);
	}
	
	private StickerOverlay overlay;
	/**
	 * Display target created once in the constructor at the canvas size; refresh draws into it,
	 * and saveProject writes it out as the project thumbnail.
	 */
	private Bitmap bitmap;
	/**
	 * Package-private because StickerOverlay reads canvas and imageView directly.
	 */
	Canvas canvas;
	ZoomImageView imageView;
	/**
	 * Application context, used for toasts shown from finishing tasks and for the cache directory;
	 * showToast is given an Activity instead.
	 */
	private Context context;
	
	public StickerEditor(Canvas canvas, ZoomImageView imageView) {
		this.canvas = canvas;
		this.bitmap = Bitmap.createBitmap(
				canvas.getWidth(), canvas.getHeight(), Config.ARGB_8888);
		this.imageView = imageView;
		this.imageView.setImageBitmap(this.bitmap);
		// StickerOverlay registers itself on imageView in its constructor, so imageView must
		// already be assigned at this point.
		this.overlay = new StickerOverlay(this);
		this.context = imageView.getContext().getApplicationContext();
		refresh();
	}
	
	/**
	 * The context is cast to Activity, so callers must pass one; posting through runOnUiThread
	 * lets this run off the UI thread.
	 */
	private void showToast(final Context context, final int textResId, final int duration) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, textResId, duration).show();
			}});
	}
	
	/**
	 * Loads the image at three quarters of the canvas width and centres it, e.g. on a 1000x800
	 * canvas a 750x500 sticker lands at (125,150). It gets a default preset chosen by its
	 * transparency. It is not selected here; loadImages selects the last one made.
	 */
	private Sticker createImageSticker(String path)
			throws StickerLimitException, StickerCreationException {
		ImageSticker sticker = new ImageSticker(path, canvas.getWidth()*3/4);
		sticker.setPosition((canvas.getWidth()-sticker.getWidth())/2, (canvas.getHeight()-sticker.getHeight())/2);
		sticker.setImageFilter(new ImageFilter());
		try {
			canvas.addSticker(sticker);
			ImagePreset preset = new ImagePreset();
			ImagePreset.applyDefaultPreset(sticker.isTransparent(), preset);
			sticker.writeEffect(preset, 0);
		} catch (StickerLimitException e) {
			sticker.release();
			throw e;
		}
		return sticker;
	}

	/**
	 * bounds are fractions of the canvas size, e.g. left 0.25 and width 0.5 on a 1000-wide canvas
	 * give left 250 and width 500. The image is loaded at 1.5 times the canvas width before being
	 * resized. The background is then switched to high-contrast grayscale and dimmed. Any failure
	 * releases the sticker and is rethrown unchecked.
	 */
	public Sticker addImageSticker(String path, RectF bounds) {
		Sticker sticker = null;
		try {
			sticker = new ImageSticker(path, (int)(canvas.getWidth()*1.5f)); //load a high-quality sticker image
			sticker.setPosition(
					(int)(bounds.left*canvas.getWidth()),
					(int)(bounds.top*canvas.getHeight()));
			sticker.resize((int)(bounds.width()*canvas.getWidth()), 
					(int)(bounds.height()*canvas.getHeight()));
			sticker.setImageFilter(new ImageFilter());
			ImagePreset preset = new ImagePreset(1, 10, 0xff444444, false, 2, 17, Color.WHITE, false, false, 0);
			sticker.writeEffect(preset, 0);
			canvas.addSticker(sticker);
			selectSticker(sticker);
			//turn on the high-contrast grayscale filter:
			canvas.getImageFilter().setFilter(ImageFilter.FilterType.HiContrastGrayScale);
			canvas.markFilterDirty();
			//reduce the brightness and contrast of the background:
			BasicParams params = new BasicParams();
			params.brightness = -0.7f;
			params.contrast = -0.7f;
			params.hue =  -0.7f;
			params.saturation = -0.7f;
			// applyAdjustments ends with refresh, so this one call redraws the whole result.
			applyAdjustments(params);
		} catch (Exception ex) {
			if( sticker != null ) sticker.release();
			throw new RuntimeException(ex);
		}
		return sticker;
	}	
	
	/**
	 * Output size limit: with billing available it comes from the size preference, where -1 means
	 * use the larger side of the background file, falling back to 2048. Without billing it is
	 * capped at 800. The result is written as a JPEG at quality 99, either to the pictures
	 * location or to the cache. The method returns the path, or null after an error toast.
	 */
	public String exportImage(Activity activity, BillingHelper billingHelper, boolean publicPicsDir) {
		int maxDim;
		if( billingHelper.isAvailable() ) {
			String sizeStr = AppPrefs.getInstance(activity).getStringPref(AppPrefs.sizePrefKey);
			maxDim = Integer.parseInt(sizeStr);
			if( maxDim == -1 ) {
				StickerSource bgSource = StickerSource.fromUri(canvas.getBackgroundUri());
				if( bgSource instanceof FileSource ) {
					Point srcSize = new Point();
					bgSource.measure(srcSize);
					maxDim = Math.max(srcSize.x, srcSize.y);
				}
				// Covers both a background that is not a FileSource, where maxDim stays -1, and
				// one that measures as zero.
				if( maxDim <= 0 ) maxDim = 2048;
			}
		} else {
			maxDim = 800;
		}
		int w0 = canvas.getWidth();
		int h0 = canvas.getHeight();
		Point size = new Point();
		ImageUtils.computeFitSize(maxDim, w0, h0, size);
		int errorId = R.string.cannot_save_image;
		try {
			Bitmap outBitmap = Bitmap.createBitmap(size.x, size.y, Config.ARGB_8888);
			canvas.renderStickers(null, true, outBitmap);
			File file;
			if( publicPicsDir )
				file = AppPrefs.getInstance(activity).createImageFile("StickItImage", ".jpg");
			else
				file = File.createTempFile("stickit", ".jpg", context.getCacheDir());
			ImageUtils.saveBitmap(outBitmap, file.getAbsolutePath(), CompressFormat.JPEG, 99);
			outBitmap.recycle();
			showToast(activity, R.string.saved, Toast.LENGTH_SHORT);
			return file.getAbsolutePath();
		} catch( OutOfMemoryError ex ) {
			errorId = R.string.save_oom;
		} catch (IOException ex) {
		}
		showToast(activity, errorId, Toast.LENGTH_LONG);
		return null;
	}

	/**
	 * Exports only the active sticker as a PNG, sized from the preference, where -1 means the
	 * sticker's own larger side. It returns null when nothing is selected or memory runs out.
	 * duplicateSelected passes doToast false to call this silently from a background task.
	 */
	public String exportSticker(Context context, boolean isTransparent, boolean doToast) {
		Sticker activeSticker = canvas.getActiveSticker();
		if( activeSticker != null ) {
			String maxDimStr = AppPrefs.getInstance(context).getStringPref(AppPrefs.sizePrefKey);
			int maxDim = Integer.parseInt(maxDimStr);
			if( maxDim == -1 ) maxDim = Math.max(activeSticker.getWidth(), activeSticker.getHeight());
			Point size = new Point();
			ImageUtils.computeFitSize(maxDim, activeSticker.getWidth(), activeSticker.getHeight(), size);
			try {
				Bitmap outBitmap = Bitmap.createBitmap(size.x, size.y, Config.ARGB_8888);
				android.graphics.Canvas outCanvas = new android.graphics.Canvas(outBitmap);
				outCanvas.drawColor(Color.TRANSPARENT);
				canvas.renderStickers(activeSticker, isTransparent, outBitmap);
				// Same alpha conversion that createPreview applies to the overlay preview.
				Sticker.premultiplyAlpha(outBitmap, true);
				String filename = isTransparent ? "StickItImage" : "StickItSticker"; 
				File file = AppPrefs.getInstance(context).createImageFile(filename, ".png");
				ImageUtils.saveBitmap(outBitmap, file.getAbsolutePath(), CompressFormat.PNG, 100);
				outBitmap.recycle();
				if( doToast )
					showToast(context, R.string.saved, Toast.LENGTH_SHORT);
				return file.getAbsolutePath();
			} catch( OutOfMemoryError ex ) {
				if( doToast )
					showToast(context, R.string.save_oom, Toast.LENGTH_LONG);
				return null;
			}
		}
		return null;
	}

	public void deleteSelected() {
		Sticker activeSticker = canvas.getActiveSticker();
		if( activeSticker != null ) {
			canvas.deleteSticker(activeSticker);
			// Clearing the active sticker before syncBounds makes the overlay run clearSelection
			// and hide its frame.
			canvas.setActiveSticker(null);
			overlay.syncBounds();
			refresh();
		}
	}

	public void setLayer(int layer) {
		Sticker sticker = canvas.getActiveSticker();
		if( sticker != null ) {
			canvas.changeZOrder(sticker, layer);
			refresh();
		}
	}

	/**
	 * Removes the foreground stickers found under the root cutout. It then inserts each sticker of
	 * reorderedList at index i, in list order, after resetting it to the empty preset and a fresh
	 * ImageFilter. Finally it selects the sticker with the largest side.
	 */
	public void reorderStickers(long rootCutoutPtr) {

		ArrayList<Sticker> foregroundStickers = new ArrayList<Sticker>();
		ArrayList<Sticker> reorderedList = new ArrayList<Sticker>();
		canvas.collectCutouts(rootCutoutPtr, foregroundStickers, reorderedList);
		
		int count = reorderedList.size();
		
		for( Sticker sticker : foregroundStickers )
			canvas.deleteSticker(sticker);

		ImagePreset preset = new ImagePreset();
		//re-apply all image stickers
		for(int i=0; i<count; i++) {
			Sticker sticker = reorderedList.get(i);
			ImagePreset.applyEmptyPreset(preset);
			sticker.setImageFilter(new ImageFilter());
			sticker.writeEffect(preset, 0);
			canvas.insertSticker(sticker, i);
		}
		if( !reorderedList.isEmpty() ) {
			int maxDim = 0;
			Sticker maxStick = null;
			for( Sticker sticker : reorderedList ) {
				int dim = Math.max(sticker.getWidth(), sticker.getHeight());
				// Strict comparison keeps the first of equal-sized stickers. If every sticker
				// measured 0, maxStick stays null and the selection is cleared.
				if( dim > maxDim ) {
					maxDim = dim;
					maxStick = sticker;
				}
			}
			selectSticker(maxStick);
		} else {
			// selectSticker already refreshes; this extra refresh follows the deletions when
			// nothing was reinserted.
			selectSticker(null);
			refresh();
		}
	}

	/**
	 * Saves to the document's existing path or to a new .sip file. It then writes the currently
	 * displayed bitmap as a JPEG thumbnail beside it. A failed thumbnail write is ignored, and the
	 * saved toast is shown either way.
	 */
	public void saveProject(Activity activity) {
		StickerDocument doc = StickerDocument.getInstance(); 
		String path = doc.path;
		if( path == null ) {
			File file = AppPrefs.getInstance(activity).createImageFile("Project", ".sip");
			path = file.getAbsolutePath();
		}
		doc.saveToFile(activity, path);
		// String.replace changes every occurrence, e.g. "Project1.sip" becomes "Project1.tmb".
		String thumbnailPath = path.replace(".sip", ".tmb"); 
		//create thumbnail:
		try {
			FileOutputStream out = new FileOutputStream(thumbnailPath);
			bitmap.compress(CompressFormat.JPEG, 95, out);
			out.close();
		} catch (IOException e) {
		}
		showToast(activity, R.string.saved, Toast.LENGTH_SHORT);
	}
	
	/**
	 * The first task sets the filter on the active sticker, or on the canvas-wide filter when
	 * nothing is selected, and redraws the bitmap. The second task only invalidates the view, so
	 * the screen updates once the bitmap is filled. The progress flag is true only for cartoon
	 * filters.
	 */
	public void applyFilter(Context context, final ImageFilter.FilterType filter) {
		AsyncRunner.runWithProgress(
				ImageFilter.isCartoon(filter),
				context, R.string.applying_effect, new Task() {
					@Override
					public void execute() {
						Sticker sticker = canvas.getActiveSticker();
						if( sticker != null ) {
							sticker.setFilter(filter);
						} else {
							ImageFilter imageFilter = canvas.getImageFilter();
							imageFilter.setFilter(filter);
							// Marks the canvas filter dirty so the following drawStickers applies
							// the new filter.
							canvas.markFilterDirty();
						}
						canvas.drawStickers(bitmap);
					}
				}, new Task() {
					@Override
					public void execute() {
						imageView.invalidate();
					}
				} );
	}


	/**
	 * A new text sticker is laid out in a box half the canvas size and centred, with the basic
	 * preset. If the canvas refuses it, the method returns without changing the selection.
	 * Otherwise the active sticker is updated, which must then be a TextSticker or the cast
	 * throws.
	 */
	public void updateText(Context context, boolean newSticker, String text,
			String alignment, String fontUri, String interiorUri) {
		TextSticker sticker;
		if( newSticker ) {
			sticker = new TextSticker(text, alignment, fontUri, interiorUri, canvas.getWidth()/2, canvas.getHeight()/2);
			sticker.setPosition((canvas.getWidth()-sticker.getWidth())/2, (canvas.getHeight()-sticker.getHeight())/2);
			try {
				canvas.addSticker(sticker);
				ImagePreset preset = new ImagePreset();
				ImagePreset.applyBasicPreset(preset);
				sticker.writeEffect(preset, 0);
			} catch (StickerLimitException e) {
				sticker.release();
				return;
			}
		} else {
			sticker = (TextSticker) canvas.getActiveSticker();
			if( sticker != null ) {
				sticker.update(text, alignment, fontUri, interiorUri);
			}
		}
		selectSticker(sticker);
	}
	
	/**
	 * Works like updateText for drawings, except the preset is written before the sticker is added
	 * to the canvas.
	 */
	public void updateDrawing(boolean newSticker, String pathData, String interiorUri) {
		DrawingSticker sticker;
		if( newSticker ) {
			sticker = new DrawingSticker(pathData, interiorUri);
			sticker.setPosition((canvas.getWidth()-sticker.getWidth())/2, (canvas.getHeight()-sticker.getHeight())/2);
			ImagePreset preset = new ImagePreset();
			ImagePreset.applyBasicPreset(preset);
			sticker.writeEffect(preset, 0);
			try {
				canvas.addSticker(sticker);
			} catch (StickerLimitException e) {
				sticker.release();
				return;
			}
		} else {
			sticker = (DrawingSticker) canvas.getActiveSticker();
			if( sticker != null ) {
				sticker.loadPath(pathData, interiorUri);
			}
		}
		selectSticker(sticker);
	}

	/**
	 * Changes only the canvas-wide filter, never the active sticker's.
	 */
	public void applyAdjustments(BasicParams basicParams) {
		ImageFilter imageFilter = canvas.getImageFilter();
		imageFilter.setBasicParams(basicParams);
		canvas.markFilterDirty();
		refresh();
	}
	
	/**
	 * Order matters: the active sticker is set first so syncBounds copies its frame, then the
	 * redraw shows it. Passing null clears the selection.
	 */
	public void selectSticker(Sticker sticker) {
		canvas.setActiveSticker(sticker);
		overlay.syncBounds();
		refresh();
	}
	
	public void setListener(StickerEditor.SelectionListener listener) {
		overlay.setListener(listener);
	}

	public void setBackground(String imagePath) {
		canvas.setBackground(imagePath);
		refresh();
	}

	public void refresh() {
		canvas.drawStickers(bitmap);
		imageView.invalidate();
	}

	/**
	 * Returns null after a hint toast when nothing is selected; the toast is made directly, so
	 * call this on the UI thread.
	 */
	public Sticker requireSelected() {
		Sticker sticker = canvas.getActiveSticker();
		if( sticker == null )
			Toast.makeText(context, R.string.select_sticker, Toast.LENGTH_SHORT).show();
		return sticker;
	}

	public void flipSelected(boolean horz, boolean vert) {
		Sticker sticker = canvas.getActiveSticker();
		if( sticker != null ) {
			sticker.flip(horz, vert);
			refresh();
		}
	}

	/**
	 * Creates one sticker per path in the background, each turned 10 degrees more than the
	 * previous one. Creation and limit failures only set loadFailed and move on; any other
	 * exception is rethrown. The ValueHolders carry results to the finishing task, which selects
	 * the last sticker created.
	 */
	public void loadImages(final String[] paths) {
		final ValueHolder<Sticker> sticker = new ValueHolder<Sticker>();
		final ValueHolder<Boolean> loadFailed = new ValueHolder<Boolean>();
		AsyncRunner.runWithProgress(paths.length > 1, imageView.getContext(), 
				R.string.loading_image, new Task() {
					@Override
					public void execute() {
						int offset = 0;
						for( String path : paths ) {
							try {
								sticker.value = createImageSticker(path);
								sticker.value.setRotationAngle(offset);
								// The offset grows only after a success, so paths A, B and C with
								// B failing get angles 0 and 10.
								offset += 10;
							} catch (Exception ex) {
								if (ex instanceof StickerCreationException
										|| ex instanceof StickerLimitException)
									loadFailed.value = true;
								else throw new RuntimeException(ex);
							}
						}
					}
				}, 
				new Task() {
					@Override
					public void execute() {
						if( sticker.value != null )
							selectSticker(sticker.value);
						refresh();
						// loadFailed stays null unless a load failed, hence the null check.
						if( loadFailed.value != null && loadFailed.value ) {
							Toast.makeText(context, R.string.cannot_load_image, Toast.LENGTH_LONG).show();
						}
					}
				});
	}

	/**
	 * Copies the active sticker's effect into preset; returns false and leaves preset untouched
	 * when nothing is selected.
	 */
	public boolean readStyle(ImagePreset preset) {
		Sticker sticker = canvas.getActiveSticker();
		if( sticker != null ) {
			sticker.readEffect(preset);
			return true;
		}
		return false;
	}

	/**
	 * Copies the active sticker offset by 10 pixels right and down. A CutoutSticker is first
	 * exported to a PNG in the background and reloaded as an ImageSticker at its larger side. Its
	 * settings are then restored from a Bundle. Other stickers are cloned on the spot. If the
	 * canvas refuses the copy, it is released.
	 */
	public void duplicateSelected() {
		final Sticker selected = canvas.getActiveSticker();
		if( selected != null ) {
			if( selected instanceof CutoutSticker ) {
				//save the sticker image to a file and load it as a new sticker:
				new ProgressAsyncTask<Void,Sticker>(imageView.getContext(), R.string.save_and_duplicate) {
					@Override
					protected Sticker doInBackground(Void... params) {
						// Not transparent and no toast: this writes a "StickItSticker" file used
						// only as the copy's source.
						String tempFilePath = exportSticker(context, false, false);
						int maxDim = selected.getWidth();
						int h = selected.getHeight();
						if( maxDim < h ) maxDim = h;
						Sticker copy = null;
						try {
							copy = new ImageSticker(tempFilePath, maxDim);
							Bundle stickerData = new Bundle();
							selected.toBundle(stickerData);
							copy.restore(selected.getLeft()+10, selected.getTop()+10, stickerData);
							canvas.addSticker(copy);
						} catch (StickerCreationException ex) {
							//ignore
						} catch (StickerLimitException ex) {
							copy.release();
							copy = null;
						}
						return copy;
					}
					@Override
					protected void onPostExecute(Sticker result) {
						super.onPostExecute(result);
						if( result != null ) {
							selectSticker(result);
						} else {
							Toast.makeText(context, R.string.cannot_duplicate_sticker, Toast.LENGTH_SHORT).show();
						}
					}
				}.execute();
			} else {
				Sticker copy = selected.clone();
				copy.setPosition(copy.getLeft()+10, copy.getTop()+10);
				try {
					canvas.addSticker(copy);
					selectSticker(copy);
				} catch (StickerLimitException e) {
					copy.release();
				}
			}
		}
	}

	/**
	 * The opposite direction of readStyle: writes the preset into the sticker.
	 */
	public void updateStyle(ImagePreset preset) {
		Sticker sticker = canvas.getActiveSticker();
		if( sticker != null ) {
			sticker.writeEffect(preset, 0);
			refresh();
		}
	}

	/**
	 * Passes the foreground URI to the active sticker only; nothing happens without a selection.
	 */
	public void setForeground(String uri) {
		Sticker sticker = canvas.getActiveSticker();
		if( sticker != null ) {
			sticker.setForeground(uri);
			refresh();
		}
	}

	/**
	 * Reports the canvas-wide filter, not the active sticker's own filter.
	 */
	public FilterType getFilterType() {
		return canvas.getImageFilter().getFilter();
	}
}
