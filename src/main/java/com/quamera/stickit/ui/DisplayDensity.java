package com.quamera.stickit.ui;

import android.content.Context;

/*
 * Holds the display's pixel density for use in views and overlays.
 */
 
public class DisplayDensity 
{
	/**
	 * This stays 0 until setDensity has been called.
	 */
	public static float density;
	
	public static void setDensity(Context context)
	{
		density = context.getResources().getDisplayMetrics().density;
	}
}
