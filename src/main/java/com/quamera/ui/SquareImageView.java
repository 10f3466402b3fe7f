/*
 * ImageView that always measures itself square, using the size from the width spec for both sides
 * and ignoring the height spec.
 */
package com.quamera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Simple ImageView which is sure to be square.
 */
public class SquareImageView extends ImageView 
{
    public SquareImageView(Context context) {
      super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
      super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
      // Gives the spec size for EXACTLY or AT_MOST specs, and the suggested minimum when the spec
      // is unspecified.
      int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
      setMeasuredDimension(width, width);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) 
    {
        // Passes width as the new height too, so the superclass always sees a square size.
        super.onSizeChanged(width, width, oldWidth, oldHeight);
    }
}
