/*
 * Keeps at most one sub-toolbar open in a container, tied to the parent-toolbar view that opened
 * it, which is marked selected. switchTo replaces any open sub-toolbar at once with a new one for
 * a different view, or slides the current one out when the same view is chosen again. Slides last
 * 200 ms: from above for TopSub toolbars and from below otherwise.
 */
package com.quamera.stickit.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

/*
 * Shows and hides sub-toolbars opened from a button of a parent toolbar,
 * sliding them in and out.
 */

public class ToolbarSwitcher 
{
	/**
	 * Created on the constructing thread; it defers removal of a hidden toolbar until after the
	 * animation callback.
	 */
	private Handler handler = new Handler();
	private Toolbar currentToolbar;
	private RelativeLayout container;
	private View selectedView;
	
	public ToolbarSwitcher(RelativeLayout toolbarContainer)
	{
		container = toolbarContainer;
	}

	/**
	 * RELATIVE_TO_SELF y values of -1, 0 and 1 mean one toolbar height above, the resting place
	 * and one height below; e.g. a TopSub slide-in runs from -1 to 0.
	 */
	private Animation createSlideAnimation(final Toolbar toolbar, final boolean in)
	{
		TranslateAnimation ta;
		
		boolean topSub = toolbar.getToolbarType() == Toolbar.ToolbarType.TopSub;
		if (topSub)
			ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, in ? -1 : 0, Animation.RELATIVE_TO_SELF, in ? 0 : -1);
		else 
			ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, in ? 1 : 0, Animation.RELATIVE_TO_SELF, in ? 0 : 1);

		ta.setDuration(200);	
		
		return ta;
	}
	
	public Toolbar getCurrentToolbar()
	{
		return currentToolbar;
	}
	
	public Toolbar switchTo(Activity context, Toolbar parentToolbar, int viewId, int subLayoutId, Toolbar.OnGroupClickListener listener)
	{
		View viewToSelect = parentToolbar.findViewById(viewId);
		// Choosing the same view again toggles the toolbar off, and switchTo returns null.
		if (viewToSelect != selectedView)
		{
			// Any previous toolbar is removed without animation before the new one is inflated.
			clearCurrent();
			
			selectedView = viewToSelect;
			currentToolbar = Toolbar.inflateAndAdd(context, container, parentToolbar, selectedView, subLayoutId);
			currentToolbar.setDefaultGroupListener(listener);
			selectedView.setSelected(true);
			Animation anim = createSlideAnimation(currentToolbar, true);
			if (anim != null) currentToolbar.startAnimation(anim); 
			
			return currentToolbar;
		}
		else
		{
			hideToolbar();
			return null;
		}
	}
	
	public void hideToolbar()
	{
		// if a toolbar was already present, animate it, and set "selected" to false
		if (currentToolbar != null)
		{
			Animation anim = createSlideAnimation(currentToolbar, false);
			if (anim != null)
			{
				// Fields stay set until the slide ends, and are cleared only in onAnimationEnd.
				anim.setAnimationListener(
						new Animation.AnimationListener()
						{
							@Override
							public void onAnimationEnd(Animation animation)
							{
								selectedView.setSelected(false);
								final Toolbar removed = currentToolbar;
								// Removal is posted to run after this callback returns, while the
								// toolbar is hidden with GONE in the meantime.
								handler.post(
										new Runnable()
										{
											@Override
											public void run()
											{
												container.removeView(removed);
											}
										}
								);
								
								currentToolbar.setVisibility(View.GONE);
								currentToolbar = null;
								selectedView = null;
							}

							@Override
							public void onAnimationRepeat(Animation animation)
							{
							}

							@Override
							public void onAnimationStart(Animation animation)
							{
							}
						}
				);
			
				currentToolbar.startAnimation(anim); 
			}
		}
	}
	
	public void clearCurrent()
	{
		if (currentToolbar != null)
		{
			// Cancels any running slide, so a pending end callback does not act on a toolbar that
			// has already been replaced.
			currentToolbar.clearAnimation();
			if (selectedView != null)
			{
				selectedView.setSelected(false);
				container.removeView(currentToolbar);
			}
			currentToolbar = null;
			selectedView = null;
		}
	}
}
