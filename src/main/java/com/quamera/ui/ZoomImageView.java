package com.quamera.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * An UI component that enables the user to pinch and zoom an image.
 */
public class ZoomImageView extends ImageView implements View.OnTouchListener {
  /** The current values for the matrix */
  private Matrix matrix = new Matrix();
  
  /** The inverse transform for mapping UI point to image point */
  private Matrix inverseMatrix = new Matrix();
  
  /** The saved matrix */
  private Matrix savedMatrix = new Matrix();

  /** The last values for the matrix */
  private Matrix lastMatrix = new Matrix();

  /** The last touch point, mapped to image co-ordinates */
  private float[] touchPoint = new float[2];
  
  /** 0: none, 1: drag, 2: zoom. */
  private int touchMode = 0;

  /** The starting point for the gesture. */
  private PointF startPoint = new PointF();

  /** Mid point for zooming. */
  private PointF midPoint = new PointF();
  
  /** The initial distance between the 2 fingers. */
  private double oldDistance = 1.0;
  
  /** Long press or double tap, handled by the GestureDetector */
  private GestureDetector gestureDetector;

  /** Listener to be notified on long presses or double taps. */
  private OnZoomListener zoomListener;
  
  /** Optional overlay listener. */
  private OverlayListener overlayListener;
  
  /** Whether the image has been fitted once. */
  private boolean fitted = false;
  
  /**
   * An interface for image overlay drawing and dragging.
   */
  public interface OverlayListener {
    /**
     * Draw the overlay.
     * 
     * @param canvas
     */
    public void drawOverlay(Canvas canvas);

    /**
     * Called when the user is dragging a point on the UI.
     * 
     * @param motionEvent
     * @param x      X co-ordinate corresponding to the image point.
     * @param y      Y co-ordinate corresponding to the image point.
     * @return true if the touch image point corresponded to one of the overlay points.
     */
    public boolean onTouchPoint(MotionEvent motionEvent, float x, float y);
  }
  
  /**
   * An interface for zoom listeners. Depending on the content, the
   * listener may want to set up a new image, bring back a previous
   * one as a new image, or perform some other action.
   *
   * When the co-ordinates can be computed, they are provided to the handler.
   */
  public interface OnZoomListener {
    /**
     * Called on a long press of a point on the image.
     *
     * @param motionEvent
     * @param x      X co-ordinate corresponding to the image point.
     * @param y      Y co-ordinate corresponding to the image point.
     */
    public void onLongPress(MotionEvent motionEvent, float x, float y);

    /**
     * Called on a double tap to display a region at full zoom.
     * @param motionEvent
     * @param x      X co-ordinate corresponding to the image point.
     * @param y      Y co-ordinate corresponding to the image point.
     */
    public void onDoubleTap(MotionEvent motionEvent, float x, float y);

  }
  
  /**
   * Constructor with just the context.
   * 
   * @param context
   */
  public ZoomImageView(final Context context) {
    this(context, null);
  }

  
  /**
   * Main constructor, with context and attributes.
   * 
   * @param context
   * @param attrs
   */
  public ZoomImageView(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  
  /**
   * Constructor with context, attributes and style.
   * 
   * @param context
   * @param attrs
   * @param defStyle
   */
  public ZoomImageView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);

    // The view handles its own touches, so gestures, overlay dragging, panning and pinching all go
    // through onTouch.
    this.setOnTouchListener(this);
    // setImageMatrix only affects drawing under the MATRIX scale type, so every pan, zoom and fit
    // here depends on this setting.
    this.setScaleType(ScaleType.MATRIX);
  }

  
  /**
   * Computes the spacing between the 2 touch points in a multi-touch event.
   * 
   * @param event
   * @return
   */
  private double spacing(final MotionEvent event) {
    // This reads pointers 0 and 1, so call it only while at least two pointers are down, as in
    // POINTER_DOWN and in zoom-mode MOVE.
    float dx = event.getX(0) - event.getX(1);
    float dy = event.getY(0) - event.getY(1);
    return Math.sqrt(dx * dx + dy * dy);
    
  } // spacing()

  
  /**
   * Computes the midpoint between the 2 touch points in a multi-touch event.
   * 
   * @param point
   * @param event
   */
  private void setMidpoint(final PointF point, final MotionEvent event) {
    point.set((event.getX(0) + event.getX(1)) / 2,
        (event.getY(0) + event.getY(1)) / 2);
  } // setMidpoint()

  
  /**
   * Maps a UI touch point to an image point.
   *
   * @param motionEvent  The UI event
   * @param p       Receives the image point co-ordinates.
   */
  private void mapTouchPoint(final MotionEvent motionEvent, final float[] p) {
    // The inverse is rebuilt on every call so it matches the matrix as it is now, after any pan or
    // zoom.
    matrix.invert(inverseMatrix);

    p[0] = motionEvent.getX();
    p[1] = motionEvent.getY();
    // For example, with scale 2 and translation (10, 20), the touch (110, 220) maps to the image
    // point (50, 100).
    inverseMatrix.mapPoints(p);
  }
    
  /**
   * Constrains the image to be rendered inside the drawing area.
   */
  private void constrainMatrix() {
    // The steps run in order: clamp the translation, undo any scale above 10, enforce the minimum
    // scale, then center. lastMatrix keeps each accepted result as the fallback.
    float[] v = new float[9];
    matrix.getValues(v);

    float[] v2 = new float[9];
    lastMatrix.getValues(v2);

    // View dimensions
    int height = this.getHeight();
    int width = this.getWidth();

    // Image dimensions
    Drawable drawable = getDrawable();
    if (null == drawable)
      return;
    
    int d_width = drawable.getIntrinsicWidth();
    int d_height = drawable.getIntrinsicHeight();
    int p_width = (int) (v[Matrix.MSCALE_X] * d_width);
    int p_height = (int) (v[Matrix.MSCALE_Y] * d_height);
    // The scaled image's right and bottom edges may not move inside the view. With a view 1000
    // wide and an image drawn 1500 wide, MTRANS_X stays within [-500, 0].
    if (v[Matrix.MTRANS_X] < (width - p_width))
      v[Matrix.MTRANS_X] = width - p_width;

    if (v[Matrix.MTRANS_Y] < (height - p_height))
      v[Matrix.MTRANS_Y] = height - p_height;

    // This upper bound is applied after the lower one. When the image is narrower than the view,
    // both bounds end at 0, and the centering step below then replaces it.
    if (v[Matrix.MTRANS_X] > 0)
      v[Matrix.MTRANS_X] = 0;

    if (v[Matrix.MTRANS_Y] > 0)
      v[Matrix.MTRANS_Y] = 0;

    // A scale above 10 on either axis restores the whole previous scale and translation, so a
    // pinch past the limit stops at the last accepted state.
    if ((v[Matrix.MSCALE_X] > 10) || (v[Matrix.MSCALE_Y] > 10)) {
      // Zoomed in too far: restore the last accepted values
      v[Matrix.MSCALE_X] = v2[Matrix.MSCALE_X];
      v[Matrix.MSCALE_Y] = v2[Matrix.MSCALE_Y];
      v[Matrix.MTRANS_X] = v2[Matrix.MTRANS_X];
      v[Matrix.MTRANS_Y] = v2[Matrix.MTRANS_Y];
    }
    
    // An image that fits at its natural size is never shown below 1:1.
    if ((d_width <= width) && (d_height <= height)) {
      if (v[Matrix.MSCALE_X] < 1.0f) {
        v[Matrix.MSCALE_X] = 1.0f;
      }
      
      if (v[Matrix.MSCALE_Y] < 1.0f) {
        v[Matrix.MSCALE_Y] = 1.0f;
      }
    } else {
      // Make sure the image fits the bounding box
      if ((p_width < width) && (p_height < height)) {
        // Landscape and square images fit by width, portrait ones by height. The two checks below
        // shrink further if the other axis still overflows. Example: 2000x1000 in a 1000x400 view
        // fits by width at 0.5, giving height 500 > 400, so the scale becomes 0.4.
        boolean portrait = (d_width < d_height);
        if (!portrait) {
          v[Matrix.MSCALE_X] = v[Matrix.MSCALE_Y] = (float) width / d_width;
        }
        
        if (portrait) {
          v[Matrix.MSCALE_X] = v[Matrix.MSCALE_Y] = (float) height / d_height;
        }
        
        p_width = (int) (v[Matrix.MSCALE_X] * d_width);
        p_height = (int) (v[Matrix.MSCALE_Y] * d_height);
        if (p_width > width) {
          v[Matrix.MSCALE_X] = v[Matrix.MSCALE_Y] = (float) width / d_width;
        }
        
        if (p_height > height) {
          v[Matrix.MSCALE_X] = v[Matrix.MSCALE_Y] = (float) height / d_height;
        }
      }
    }
    
    // Center in the final view
    p_width = (int) (d_width * v[Matrix.MSCALE_X]);
    p_height = (int) (d_height * v[Matrix.MSCALE_Y]);
    // Centering overrides the clamped translation on any axis where the drawn image is smaller
    // than the view. A view 1000 wide with an image drawn 600 wide gives MTRANS_X = 200.
    if (p_width < width) {
      v[Matrix.MTRANS_X] = width / 2.0f - p_width / 2.0f;
    }
    
    if (p_height < height) {
      v[Matrix.MTRANS_Y] = height / 2.0f - p_height / 2.0f;
    }
    
    matrix.setValues(v);
    lastMatrix.set(matrix);
  }

  
  /**
   * Refresh the matrix due to external events.
   */
  protected void refreshMatrix() {
    // ImageView's constructor sets an android:src image before this class's fields exist; the
    // first layout fits it.
    if (matrix == null)
      return;
    // This discards the user's pan and zoom and returns to the fitted view.
    fitImage();
    setImageMatrix(matrix);
  }

  
  /**
   * Sets up the listeners to handle overlay drawing and events.
   * 
   * @param overlayListener
   * @param zoomListener
   */
  public void setListeners(final OverlayListener overlayListener, final OnZoomListener zoomListener) {
    this.overlayListener = overlayListener;
    this.zoomListener = zoomListener;
    
    // A detector exists only when there is a zoom listener. Without one, double taps and long
    // presses are treated as ordinary pan touches.
    gestureDetector = (null == this.zoomListener? null : 
      new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
          @Override
          public boolean onDoubleTap(MotionEvent motionEvent) {
            mapTouchPoint(motionEvent, touchPoint);
            zoomListener.onDoubleTap(motionEvent, touchPoint[0], touchPoint[1]);
            return true;
          }
          
          @Override
          public void onLongPress (MotionEvent motionEvent) {
            mapTouchPoint(motionEvent, touchPoint);
            zoomListener.onLongPress(motionEvent, touchPoint[0], touchPoint[1]);
          }
        }));

    invalidate();
  } // setListeners()

  
  /**
   * Fit the image to screen.
   */
  public void fitImage() {
    // This always replaces the current scale and translation. Before layout, width and height are
    // 0; onSizeChanged and onLayout call it again once the size is known.
    float[] v = new float[9];
    matrix.getValues(v);

    int height = this.getHeight();
    int width = this.getWidth();
    
    // Image dimensions
    Drawable drawable = getDrawable();
    if (null == drawable)
      return;
    
    int d_width = drawable.getIntrinsicWidth();
    int d_height = drawable.getIntrinsicHeight();

    v[Matrix.MTRANS_X] = 0;
    v[Matrix.MTRANS_Y] = 0;
    
    boolean portrait = (d_width < d_height);
    if (!portrait) {
      v[Matrix.MSCALE_X] = v[Matrix.MSCALE_Y] = (float) width / d_width;
    }
      
    if (portrait) {
      v[Matrix.MSCALE_X] = v[Matrix.MSCALE_Y] = (float) height / d_height;
    }
      
    int p_width = (int) (v[Matrix.MSCALE_X] * d_width);
    int p_height = (int) (v[Matrix.MSCALE_Y] * d_height);
    if (p_width > width) {
      v[Matrix.MSCALE_X] = v[Matrix.MSCALE_Y] = (float) width / d_width;
    }
      
    if (p_height > height) {
      v[Matrix.MSCALE_X] = v[Matrix.MSCALE_Y] = (float) height / d_height;
    }

    // Center in the final view
    p_width = (int) (d_width * v[Matrix.MSCALE_X]);
    p_height = (int) (d_height * v[Matrix.MSCALE_Y]);
    if (p_width < width) {
      v[Matrix.MTRANS_X] = width / 2.0f - p_width / 2.0f;
    }
    
    if (p_height < height) {
      v[Matrix.MTRANS_Y] = height / 2.0f - p_height / 2.0f;
    }
    
    matrix.setValues(v);
  }

  
  /**
   * Returns the current scale factor in display.
   * 
   * @return
   */
  public float getScaleFactor() {
    // Pinch zoom and fitting here keep the X and Y scale equal, so the X value stands for both.
    Matrix matrix = this.getImageMatrix();
    float[] values = new float[9];
    matrix.getValues(values);

    return values[Matrix.MSCALE_X];
  }

  
  @Override
  public void onDraw(final Canvas canvas) {
    // The overlay is drawn after the image so it appears on top.
    super.onDraw(canvas);

    if (null != overlayListener) {
      overlayListener.drawOverlay(canvas);
    }
  } // onDraw()

  
  @Override
  protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    // The image is fitted once per new image or size. Later layout passes keep the user's zoom.
    if (!fitted) {
      refreshMatrix();
      fitted = true;
    }
  }

  
  @Override
  public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    fitted = false;
    refreshMatrix();
  }

  
  @Override
  public boolean onTouch(final View v, final MotionEvent motionEvent) {
    // Long-press or double-tap
    if ((null != gestureDetector) && gestureDetector.onTouchEvent(motionEvent)) {
      return true;      
    }

    if (null != overlayListener) {
      // The overlay gets the touch before panning. When it claims the point, the image stays
      // still.
      mapTouchPoint(motionEvent, touchPoint);
      if ((overlayListener.onTouchPoint(motionEvent, touchPoint[0], touchPoint[1]))) {
        return true;
      }
    }
    
    // The mask removes the pointer index, so POINTER_DOWN and POINTER_UP match for any finger.
    int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
    switch (action) { // Handle touch events here...
    case MotionEvent.ACTION_DOWN:
      // Drag and zoom rebuild from savedMatrix on every move. Deltas are measured from the start
      // of the gesture, not accumulated.
      savedMatrix.set(matrix);
      startPoint.set(motionEvent.getX(), motionEvent.getY());
      touchMode = 1;
      break;

    case MotionEvent.ACTION_POINTER_DOWN:
      oldDistance = spacing(motionEvent);
      // Fingers under 10 px apart start no zoom, which keeps a tiny starting distance from
      // producing a huge scale.
      if (oldDistance > 10.0f) {
        savedMatrix.set(matrix);
        setMidpoint(midPoint, motionEvent);
        touchMode = 2;
      }

      break;

    case MotionEvent.ACTION_UP:
      touchMode = 0;
      break;

    case MotionEvent.ACTION_POINTER_UP:
      // Lifting either finger ends the gesture. The remaining finger does not pan until a new
      // ACTION_DOWN.
      touchMode = 0;
      break;
      
    case MotionEvent.ACTION_MOVE:
      if (touchMode == 1) {
        matrix.set(savedMatrix);
        matrix.postTranslate(motionEvent.getX() - startPoint.x,
            motionEvent.getY() - startPoint.y); // create the transformation in
                                                // the matrix of points
      } else if (touchMode == 2) {
        double newDistance = spacing(motionEvent);
        if (newDistance > 10.0f) {
          matrix.set(savedMatrix);
          // Fingers moving from 200 px apart to 300 px apart give a scale of 1.5 around the
          // midpoint fixed at gesture start.
          double scale = (newDistance / oldDistance);
          matrix.postScale((float) scale, (float) scale, midPoint.x, midPoint.y);
        }
      }

      break;
    }

    // The matrix is constrained after every event, including actions the switch ignores.
    constrainMatrix();
    setImageMatrix(matrix);

    return true;
  } // onTouch()
 

  @Override
  public void setImageBitmap(final Bitmap bm) {
    super.setImageBitmap(bm);
    // A new image resets the fit, so it is shown fitted rather than with the old zoom.
    fitted = false;
    refreshMatrix();
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);
    fitted = false;
    refreshMatrix();
  }

  @Override
  public void setImageResource(int resId) {
    super.setImageResource(resId);
    fitted = false;
    refreshMatrix();
  }
}
