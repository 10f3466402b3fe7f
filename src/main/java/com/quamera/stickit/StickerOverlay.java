/*
 * Draws the selection frame, its three controls and a drag preview over the ZoomImageView. It
 * turns touches into moving, resizing, rotating or deleting the editor's active sticker. bounds
 * and rotation are copies of the active sticker's frame in image coordinates: syncBounds and
 * ACTION_DOWN fill them from the sticker, and a drag changes only the copies through CropSelector.
 * ACTION_UP writes the copies back to the sticker and asks the editor to refresh. While dragging,
 * the sticker's work source is shown in preview, so the canvas is not re-rendered on each move.
 */
package com.quamera.stickit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import app.imaging.CropSelector;
import app.imaging.CropSelector.DragMode;

import com.quamera.stickit.StickerEditor.SelectionListener;
import com.quamera.stickit.cif.Sticker;
import com.quamera.stickit.cif.TextSticker;
import com.quamera.stickit.ui.DisplayDensity;
import com.quamera.ui.AlertDialogHelper;
import com.quamera.ui.ZoomImageView;

public class StickerOverlay implements ZoomImageView.OverlayListener, ZoomImageView.OnZoomListener {
	
	private StickerEditor editor;
	/**
	 * Holds drag state between touch events; frames may not shrink below 30x30.
	 */
	private CropSelector handles = new CropSelector();
	private Paint paint = new Paint();
	/**
	 * Frame of the active sticker in image pixels; empty means no frame is drawn.
	 */
	private Rect bounds = new Rect();
	/**
	 * Degrees about the frame centre, as canvas.rotate and Math.toRadians use it.
	 */
	private int rotation = 0;
	private Bitmap preview;
	private Rect sourceRect = new Rect();
	/**
	 * Element 0 of the image matrix is its x scale, used to keep controls the same size on screen
	 * at any zoom.
	 */
	private float[] matrixValues = new float[9];
	private Drawable rotateIcon;
	private Drawable deleteIcon;
	private Drawable resizeIcon;
	private SelectionListener listener = null;
	
	public StickerOverlay(StickerEditor editor) {
		this.editor = editor;
		// Registers as both overlay and zoom listener, so StickerEditor must assign imageView
		// before creating this.
		this.editor.imageView.setListeners(this, this);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		handles.setMinSize(30, 30);
		Context context = editor.imageView.getContext();
		rotateIcon = context.getResources().getDrawable(R.drawable.rotate);
		deleteIcon = context.getResources().getDrawable(R.drawable.delete);
		resizeIcon = context.getResources().getDrawable(R.drawable.resize);
	}

	/**
	 * Turns the touch point back by -rotation about the frame centre, so the controls can be
	 * tested as squares on the unrotated frame. Each square reaches size image pixels from its
	 * corner or edge point. With radius 14dp divided by scale, density 2 and zoom 0.5 give size
	 * 56. Controls are checked in the order delete, resize, rotate, so overlapping areas go to the
	 * earlier one.
	 */
	private DragMode hitTestHandle(float x, float y) {

		//we need 'unrotated' position:
		if( rotation != 0 ) {
			float angle = (float) Math.toRadians(-rotation);
			float cx = bounds.centerX();
			float cy = bounds.centerY();
			float px = cy*(float)Math.sin(angle)
					- cx*(float)Math.cos(angle)
					+ x*(float)Math.cos(angle)
					- y*(float)Math.sin(angle)
					+ cx;
			float py = -cx*(float)Math.sin(angle)
					- cy*(float)Math.cos(angle)
					+ x*(float)Math.sin(angle)
					+ y*(float)Math.cos(angle)
					+ cy;
			x = px;
			y = py;
		}

		editor.imageView.getImageMatrix().getValues(matrixValues);
		float scale = matrixValues[0];
		float radius = 14*DisplayDensity.density/scale;
		// Same rounding as drawOverlay, so hit areas stay centred on the drawn circles.
		int size = (int)(radius+0.5);
		
		Rect control = new Rect();
		//Delete control (top-right):
		control.set(bounds.right-size, bounds.top-size, bounds.right+size, bounds.top+size);
		if( control.contains((int)x, (int)y) ) return CropSelector.DragMode.Delete;
		//Resize (bottom-right):
		control.set(bounds.right-size, bounds.bottom-size, bounds.right+size, bounds.bottom+size);
		if( control.contains((int)x, (int)y) ) return CropSelector.DragMode.ResizeCenter;
		//Rotate (top-center):
		control.set(bounds.centerX()-size, bounds.top-size, bounds.centerX()+size, bounds.top+size);
		if( control.contains((int)x, (int)y) ) return CropSelector.DragMode.Rotate;
		
		return CropSelector.DragMode.None;
	}
	
	/**
	 * Recycles the preview bitmap at once instead of waiting for garbage collection.
	 */
	private void clearPreview() {
		if( preview != null ) {
			preview.recycle();
			preview = null;
		}
	}
	
	/**
	 * Requires an active sticker; ACTION_DOWN calls it only once one is set. sourceRect covers the
	 * whole preview, so drawOverlay stretches it to the current bounds.
	 */
	private void createPreview() {
		Point previewSize = new Point();
		Sticker sticker = editor.canvas.getActiveSticker();
		sticker.getWorkSourceSize(previewSize);
		preview = Bitmap.createBitmap(previewSize.x, previewSize.y, Config.ARGB_8888);
		sticker.getWorkSource(preview);
		Sticker.premultiplyAlpha(preview, true);
		sourceRect.set(0, 0, previewSize.x, previewSize.y);
	}
	
	/**
	 * When reached from syncBounds the active sticker is already null, so both listener arguments
	 * are null.
	 */
	public void clearSelection() {
		bounds.setEmpty();
		rotation = 0;
		if( listener != null )
			listener.onSelectionChanged(editor.canvas.getActiveSticker(), null);
	}
	
	@Override
	public void drawOverlay(Canvas canvas) {
		// Concatenating the image matrix lets everything below be drawn in image coordinates.
		// Dividing sizes by scale keeps lines and controls a fixed size on screen.
		canvas.concat(editor.imageView.getImageMatrix());
		if( !bounds.isEmpty() ) {
			editor.imageView.getImageMatrix().getValues(matrixValues);
			float scale = matrixValues[0];
			canvas.rotate(rotation, bounds.centerX(), bounds.centerY());
			if( preview != null ) {
				paint.setFilterBitmap(true);
				// Half-transparent white backdrop under the preview while dragging.
				paint.setColor(0x80ffffff);
				paint.setStyle(Style.FILL);
				canvas.drawRect(bounds, paint);
				canvas.drawBitmap(preview, sourceRect, bounds, paint);
			}
			paint.setColor(0xff4169e1);
			paint.setStrokeWidth(2.0f/scale);
			paint.setStyle(Style.STROKE);

			//draw the frame and the control points:
			canvas.drawRect(bounds, paint);
			paint.setStyle(Style.FILL);
			float radius = 14*DisplayDensity.density/scale;
			int size = (int)(radius+0.5);
			
			float innerRadius = 10.6f*DisplayDensity.density/scale;
			float outerRadius = 12.0f*DisplayDensity.density/scale;
			//Resize control (bottom-right):
			paint.setColor(0xff4169e1);
			canvas.drawCircle(bounds.right, bounds.bottom, outerRadius, paint);
			paint.setColor(Color.WHITE);
			canvas.drawCircle(bounds.right, bounds.bottom, innerRadius, paint);
			// The icon spans size pixels centred on the control, half the width of the hit square
			// in hitTestHandle.
			resizeIcon.setBounds(bounds.right-size/2, bounds.bottom-size/2, 
					bounds.right+size/2, bounds.bottom+size/2);
			resizeIcon.draw(canvas);
			//Rotate control (top-center):
			paint.setColor(0xff4169e1);
			canvas.drawCircle(bounds.centerX(), bounds.top, outerRadius, paint);
			paint.setColor(Color.WHITE);
			canvas.drawCircle(bounds.centerX(), bounds.top, innerRadius, paint);
			rotateIcon.setBounds(bounds.centerX()-size/2, bounds.top-size/2, 
					bounds.centerX()+size/2, bounds.top+size/2);
			rotateIcon.draw(canvas);
			//Delete control (top-right):
			paint.setColor(0xffed2618);
			canvas.drawCircle(bounds.right, bounds.top, outerRadius, paint);
			paint.setColor(Color.WHITE);
			canvas.drawCircle(bounds.right, bounds.top, innerRadius, paint);
			deleteIcon.setBounds(bounds.right-size/2, bounds.top-size/2, 
					bounds.right+size/2, bounds.top+size/2);
			deleteIcon.draw(canvas);
		}
	}

	public void setListener(SelectionListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchPoint(MotionEvent event, float x, float y) {
		switch( event.getAction() ) {
		case MotionEvent.ACTION_DOWN: {
			DragMode dragMode = DragMode.None;
			Sticker activeSticker = editor.canvas.getActiveSticker();
			if( activeSticker != null ) {
				activeSticker.copyBounds(bounds);
				rotation = activeSticker.getRotationAngle();
				dragMode = hitTestHandle(x, y);
			}
			if( dragMode == CropSelector.DragMode.None ) {
				//possibly touch another sticker:
				Sticker hitSticker = editor.canvas.findStickerAt((int)x, (int)y);
				if( hitSticker != null ) {
					hitSticker.copyBounds(bounds);
					rotation = hitSticker.getRotationAngle();
					dragMode = DragMode.Move;
				}
				// Also runs when nothing was hit, which clears the active sticker and tells the
				// listener.
				if( hitSticker != activeSticker ) {
					editor.canvas.setActiveSticker(hitSticker);
					if( listener != null )
						listener.onSelectionChanged(activeSticker, hitSticker);
					editor.imageView.invalidate();
				}
			}
			if( dragMode != DragMode.None ) {
				CropSelector.Selection selection = new CropSelector.Selection();
				selection.bounds.set(bounds);
				selection.rotation = rotation;
				handles.beginDrag(x, y, dragMode, selection,
						!(activeSticker instanceof TextSticker));
				createPreview();
			} else {
				// No drag started, so the frame is hidden.
				bounds.setEmpty(); 
			}
			break;
		}
		case MotionEvent.ACTION_MOVE:
			// Only the overlay copies change while moving; the sticker itself is updated on
			// ACTION_UP.
			if( handles.isPending() ) {
				CropSelector.Selection selection = handles.updateSelection(x, y);
				if( selection != null ) {
					bounds.set(selection.bounds);
					rotation = selection.rotation;
					editor.imageView.invalidate();
				}
			}
			break;
		case MotionEvent.ACTION_UP: {
			if( handles.isPending() ) {
				handles.takeResult();
				clearPreview();
				final CropSelector.DragMode mode = handles.getMode();
				if( mode != CropSelector.DragMode.None ) {
					final Sticker sticker = editor.canvas.getActiveSticker();
					// Deletion waits for confirmation and happens only when the dialog returns 0.
					if( mode == CropSelector.DragMode.Delete ) {
						AlertDialogHelper.show(editor.imageView.getContext(), -1, R.string.delete_sticker, 
								AlertDialogHelper.ButtonSet.YesNo, new AlertDialogHelper.ResultCallback() {
							@Override
							public void onResult(int resultCode) {
								if( resultCode == 0 ) {
									editor.deleteSelected();
								}
							}
						});
					} else {
						if( mode == CropSelector.DragMode.ResizeCenter ) {
							// Resize runs before setPosition so the final left and top come from
							// the resized frame. Every mode except Delete updates the position;
							// only Rotate updates the angle.
							sticker.resize(bounds.width(), bounds.height());
						}
						sticker.setPosition(bounds.left, bounds.top);
						if( mode == CropSelector.DragMode.Rotate )
							sticker.setRotationAngle(rotation);
						editor.refresh();
					}
				}
			}
			break;
		}
		// A cancelled drag changes nothing: the preview goes and the frame follows the sticker again.
		case MotionEvent.ACTION_CANCEL:
			if( handles.isPending() ) {
				handles.takeResult();
				clearPreview();
				syncBounds();
			}
			break;
		}
		return true;
	}

	/**
	 * Call after any change to the active sticker made outside touch handling, so the frame
	 * matches it.
	 */
	public void syncBounds() {
		Sticker activeSticker = editor.canvas.getActiveSticker();
		if( activeSticker == null ) {
			clearSelection();
		} else {
			activeSticker.copyBounds(bounds);
			rotation = activeSticker.getRotationAngle();
			editor.imageView.invalidate();
		}
	}

	@Override
	public void onLongPress(MotionEvent e, float x, float y) {
		Sticker sticker = editor.canvas.getActiveSticker();
		// Skipped during a resize or rotate drag; listener is called unchecked, so setListener
		// must have been called first.
		if( sticker != null && !handles.isResizeOrRotate() )
			listener.onSelected(sticker);
	}

	/**
	 * Double taps are ignored.
	 */
	@Override
	public void onDoubleTap(MotionEvent e, float x, float y) {
	}
}
