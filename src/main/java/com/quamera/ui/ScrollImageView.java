package com.quamera.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.OverScroller;

import androidx.appcompat.widget.AppCompatImageView;

import app.imaging.BundleJsonUtils;

/**
 * ImageView which can do panning and zooming gestures. Works internally
 * with a matrix.
 */

public class ScrollImageView extends AppCompatImageView implements View.OnTouchListener
{
	private ScaleGestureDetector scaleDetector;
	private androidx.core.view.GestureDetectorCompat gestureDetector;	
	private Matrix matrix;
	
	// values used for zooming, preventing to zoom out too much e.t.c
	private float scale = 1, minScale, maxScale;
	private int imageWidth, imageHeight;
	private float focusX, focusY;
	/**
	 * Set by setImageBitmap. The fit waits for onLayout, when the view size is known.
	 */
	private boolean needsFit;
	
	private UserTouchListener touchListener;
	/**
	 * tapPending stays true until the listener has been sent a DOWN. multiTouch marks gestures
	 * that used a second finger.
	 */
	private boolean multiTouch, tapPending;
	
	public ScrollImageView(Context context) { this(context, null); }
	public ScrollImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		gestureDetector = new androidx.core.view.GestureDetectorCompat(context, gestureListener);
		scaleDetector = new ScaleGestureDetector(context, scaleListener);
		new OverScroller(context);
		
		matrix = new Matrix();
		setScaleType(ImageView.ScaleType.MATRIX);
		setOnTouchListener(this);
	}
	
	/**
	 * Clamps the current scale to the min / max scale, then fixes the
	 * translation so the image is centered or fills the view on each axis.
	 */
	private void fitToBounds()
	{
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		float values[] = new float[] { 0, 0, imageWidth, imageHeight };
		matrix.mapPoints(values);
		
		// The scale is read back from the matrix. Example: a 1000 px wide image mapped to 500 px
		// gives 0.5.
		float curScale = (values[2] - values[0]) / imageWidth;
		
		// respect the required min/max scale
		if (curScale < minScale)
			scale = minScale;
		else if (curScale > maxScale)
			scale = maxScale;
		else
			scale = curScale;
		
		// adjust image scale
		if (scale != curScale)
		{
			// The scale is corrected around the last pinch focus, and the corners are then
			// remapped for the bounds checks.
			matrix.postScale(scale / curScale, scale / curScale, focusX, focusY);
			values[0] = 0;
			values[1] = 0;
			values[2] = imageWidth;
			values[3] = imageHeight;
			matrix.mapPoints(values);
		}
		
		// image size
		float imageViewWidth = imageWidth * scale;
		float imageViewHeight = imageHeight * scale;
	
		// finally, check if image bounds are ok and fix translation, if required
		float translateX;
		// An image narrower than the view is centred, less the padding. Otherwise a left gap snaps
		// to the left edge, and a right gap aligns the right edge. Example: view 800, image mapped
		// to [-500, 700], so translateX = 800 - 1200 = -400.
		if (viewWidth > imageViewWidth)
			translateX = (viewWidth - imageViewWidth) / 2 - getPaddingLeft();
		else
		if (values[0] > 0)
			translateX = -getPaddingLeft();
		else
		if (values[2] < viewWidth)
			translateX = viewWidth - (values[2] - values[0]);
		else
			translateX = values[0];
			
		float translateY;
		if (viewHeight > imageViewHeight)
			translateY = (viewHeight - imageViewHeight) / 2 - getPaddingTop();
		else
		if (values[1] > 0)
			translateY = -getPaddingTop();
		else
		if (values[3] < viewHeight)
			translateY = viewHeight - (values[3] - values[1]);
		else
			translateY = values[1];
		
		// apply final matrix
		matrix.setTranslate(translateX, translateY);
		// setTranslate resets the matrix, so the result holds only scale and translation. Scaling
		// about (translateX, translateY) keeps the image's top-left corner there.
		matrix.postScale(scale, scale, translateX, translateY);
		setImageMatrix(matrix);
	}
		
	/**
	 * Adds a translate to the image, then performs "fitting", to ensure the image is still in bounds.
	 * Use this to pan around the image.
	 */
	public void translateBy(float x, float y)
	{
		matrix.postTranslate(x, y);
		fitToBounds();
		setImageMatrix(matrix);
	}
	
	/**
	 * Writes the current internal matrix to a target one.
	 */
	public void copyMatrix(Matrix target)
	{
		target.set(matrix);
	}
	
	/**
	 * Zooms in / out by a small '10% factor'.
	 */
	public void zoomStep(boolean zoomIn)
	{
		if ((zoomIn && scale >= maxScale) || (!zoomIn && scale <= minScale))
			return;
		
		// The scale is applied about the image centre, mapped to view coordinates. fitToBounds then
		// clamps it, so a step past maxScale lands exactly on maxScale.
		float[] centre = { imageWidth / 2, imageHeight / 2 };
		matrix.mapPoints(centre);
		matrix.postScale(zoomIn ? 1.1f : 0.9f, zoomIn ? 1.1f : 0.9f, centre[0], centre[1]);
		fitToBounds();
	}
	
	/**
	 * Simple gesture listener, used to do panning.
	 */
	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
	{
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			// Consuming flings means a fling adds no movement after the finger lifts.
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			// pan normally
			matrix.postTranslate(-distanceX, -distanceY);
			setImageMatrix(matrix);
			
			return true;
		}
	};

	/**
	 * Scale listener, used to add zooming capabilities to the image view.
	 */
	private ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener()
	{
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			float curScale = detector.getScaleFactor();
			focusX = detector.getFocusX();
			focusY = detector.getFocusY();
			
			matrix.postScale(curScale, curScale, focusX, focusY);
			// This value is only approximate during the pinch. fitToBounds recomputes it from the
			// matrix.
			scale *= curScale;
				
			setImageMatrix(matrix);
			
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector)
		{
			return true;
		}							

		@Override
		public void onScaleEnd(ScaleGestureDetector detector)
		{
		}
	};

	/**
	 * Returns the current scale of the image.
	 */
	public float getScale()
	{
		return scale;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);		

		if (needsFit)
		{
			// The content size excludes padding, which is why fitToBounds subtracts padding too.
			int w = right - left - (getPaddingRight() + getPaddingLeft());
			int h = bottom - top - (getPaddingBottom() + getPaddingTop());

			RectF result = new RectF();			
			BundleJsonUtils.computeFitScale(0, 0, w, h, imageWidth, imageHeight, true, result);
			// Example: a 2000 px wide image fitted to a 500 px width gives minScale 0.25 and
			// maxScale 1.25.
			minScale = result.width() / imageWidth;
			maxScale = minScale * 5;
			scale = minScale;
			
			// The reset stops a previous image's zoom or pan from carrying over.
			matrix.reset();	
			matrix.postScale(scale, scale);
			matrix.postTranslate(result.left, result.top);
			setImageMatrix(matrix);
			
			needsFit = false;
		}
	}
			
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{		
		// Single-finger gestures go to the user listener, while pinches and multi-finger pans
		// drive the detectors. The listener must be set before the first touch, because it is
		// called without a null check.
		boolean useTouchEvent = false;
		
		// check for multi-touch state
		switch (event.getActionMasked())
		{
		// DOWN is not forwarded yet. It is replayed only once the finger has moved for more than
		// 50 ms.
		case MotionEvent.ACTION_DOWN:
			useTouchEvent = true;
			tapPending = true;
			multiTouch = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			useTouchEvent = true;
			multiTouch = true;
			if (!tapPending)
			{
				// cancel the touch sequence already forwarded to the listener
				MotionEvent newEvent = MotionEvent.obtain(event);
				newEvent.setAction(MotionEvent.ACTION_CANCEL);
				touchListener.onUserTouch(v, newEvent);
				newEvent.recycle();
			}
			break;
		case MotionEvent.ACTION_MOVE:

			// wait a short while before forwarding a single-finger move,
			// we might end up finding out that we're doing a pinch instead, with 2 fingers
			// (onScaleBegin -> a bit late)
			if (event.getPointerCount() == 1 && !multiTouch)
			{
				// let the event reach the user touch listener only after 50 ms.
				long timeDiff = event.getEventTime() - event.getDownTime();

				// Example: a move 30 ms after down is dropped. One at 60 ms is forwarded, preceded
				// by a synthetic DOWN.
				if (timeDiff > 50)
				{
					if (tapPending)
					{
						// We've moved, didn't tap, so re-send the down motion to the listener
						MotionEvent newEvent = MotionEvent.obtain(event);
						newEvent.setAction(MotionEvent.ACTION_DOWN);						
						touchListener.onUserTouch(v, newEvent);
						newEvent.recycle();						
						
						tapPending = false;
					}
					touchListener.onUserTouch(v, event);
				}
			}
			else
				useTouchEvent = true;	// events for scaling and panning
			
			break;
		case MotionEvent.ACTION_UP:			
			if (multiTouch)
			{
				// finished a multi-touch gesture, fit the image back into bounds
				fitToBounds();
			}
			else
				touchListener.onUserTouch(v, event);
			
			useTouchEvent = true;
			break;
		default:
			useTouchEvent = true;
			break;
		} 
		
		if (useTouchEvent)
		{
			scaleDetector.onTouchEvent(event);
			gestureDetector.onTouchEvent(event);
		}
		
		// Always returning true keeps the rest of the gesture coming to this view.
		return true;
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) 
	{
		super.setImageBitmap(bm);
		imageWidth = bm.getWidth();
		imageHeight = bm.getHeight();
		
		needsFit = true;
		requestLayout();
	}	
	
	public static interface UserTouchListener
	{
		void onUserTouch(View view, MotionEvent event);
	}
	
	public void setOnUserTouchListener(UserTouchListener listener)
	{
		touchListener = listener;
	}
}
