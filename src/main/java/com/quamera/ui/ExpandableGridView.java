/*
 * GridView that, while expanded (the default), measures its height against a huge AT_MOST limit so
 * it sizes itself to all rows; setExpanded(false) restores normal height measuring.
 */
package com.quamera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * GridView which can display its members without scrolling.
 */

public class ExpandableGridView extends GridView 
{
	boolean expanded = true;

	public ExpandableGridView(Context context) 
	{
		super(context);
	}

	public ExpandableGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public boolean isExpanded() 
	{
		return expanded;
	}

	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		// Shifted by 2 because MeasureSpec keeps the mode in the top two bits; a larger size would
		// overflow into them.
		int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, isExpanded() ? expandSpec : heightMeasureSpec);
	}

	public void setExpanded(boolean expanded)
	{
		this.expanded = expanded;
	}
}
