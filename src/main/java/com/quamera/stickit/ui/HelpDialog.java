/*
 * Shows a frameless, paged help popup for one of three help groups. Each group is a fixed array of
 * pages, and each page has a title, an image, an image scale and one or more HTML string
 * paragraphs. showHelp either skips the popup, when the group's boolean preference is off and
 * display is not forced, or builds the dialog and calls turnPage(true) to step from index -1 to
 * the first page. Each turn inflates a fresh layout, fills it, adds it to a ViewFlipper that fades
 * between views, and then drops the previous view. Dismissing stores the do-not-show-again choice
 * and notifies the listener.
 */
package com.quamera.stickit.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.imaging.PressedStateHelper;

import com.quamera.stickit.R;
import com.quamera.stickit.core.AppPrefs;
import com.quamera.ui.VideoPlayerActivity;

public class HelpDialog extends Dialog implements Html.ImageGetter, View.OnClickListener, View.OnTouchListener, DialogInterface.OnDismissListener
{
	/**
	 * Static data for one page: title and image resource ids, the image height as a percent, and
	 * string resources that become separate paragraphs.
	 */
	private static class HelpPage
	{
		public HelpPage(int title, int image, int scalePerc, int[] text)
		{
			titleRes = title;
			imageRes = image;
			scalePercent = scalePerc;
			textRes = text;
		}
		
		public int titleRes, imageRes, scalePercent;
		public int[] textRes;
	}
	
	/**
	 * Pages sharing one preference key that controls automatic display, plus a video resource
	 * where -1 means none.
	 */
	private static class HelpGroup 
	{
		public HelpGroup(String key, HelpPage[] pages, int video)
		{
			prefKey = key;
			this.pages = pages;
			videoResId = video;
		}
		
		public String prefKey;
		public HelpPage[] pages;
		public int videoResId;
	}
	
	private static final HelpPage[] smartCutPages = 
	{
		new HelpPage(R.string.help_smart_cut_title, R.drawable.help_smart_cut_1, 100, new int[] { R.string.help_smart_cut_1_1 }),
		new HelpPage(R.string.help_smart_cut_title, R.drawable.help_smart_cut_2, 100, new int[] { R.string.help_smart_cut_2_1, R.string.help_smart_cut_2_2 }),
		new HelpPage(R.string.help_smart_cut_title, R.drawable.help_smart_cut_3, 100, new int[] { R.string.help_smart_cut_3_1, R.string.help_smart_cut_3_2 }),
		new HelpPage(R.string.help_smart_cut_4_title, R.drawable.help_smart_cut_4, 100, new int[] { R.string.help_smart_cut_4_1, R.string.help_smart_cut_4_2 })
	};
	
	private static final HelpPage[] manualCutPages = 
	{
		new HelpPage(R.string.help_manual_cut_title, R.drawable.help_manual_cut_1, 100, new int[] { R.string.help_manual_cut_1_1 }),
		new HelpPage(R.string.help_manual_cut_title, R.drawable.help_manual_cut_2, 100, new int[] { R.string.help_manual_cut_2_1 })
	};
	
	private static final HelpPage[] refinerPages = 
	{
		new HelpPage(R.string.help_refiner_title, R.drawable.help_refiner_1, 100, new int[] { R.string.help_refiner_1_1 })
	};
	
	/**
	 * Indexed by showHelp's index argument: 0 smart cut, 1 manual cut, 2 refiner. Every group here
	 * has -1 as its video, so turnPage hides the video button on each page.
	 */
	private static final HelpGroup[] helpGroups = 
	{
		new HelpGroup("show_smart_help", smartCutPages, -1),
		new HelpGroup("show_manual_help", manualCutPages, -1),
		new HelpGroup("show_refiner_help", refinerPages, -1)
	};
	
	private HelpDialogListener listener;
	private ViewFlipper flipper;
	private HelpPage[] pages;
	/**
	 * Starts at -1 so that the first forward turn lands on page 0.
	 */
	private int pageIndex;
	private View currentView;
	/**
	 * Null when the help was forced open, which keeps the do-not-show-again box hidden.
	 */
	private String prefKey;
	private int videoResId;
	/**
	 * Texts container of the page being built; addTextView writes into it, so turnPage must assign
	 * it before adding paragraphs.
	 */
	private ViewGroup textContainer;
	
	/**
	 * Private, so pages and pageIndex are always set by showHelp before the first page is built.
	 */
	private HelpDialog(Context context) 
	{
		super(context, R.style.frameless_dialog);
		
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setOnDismissListener(this);
		
		flipper = new ViewFlipper(context);
		flipper.setAutoStart(false);
		
        Animation in = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        in.setDuration(500);
        flipper.setInAnimation(in);
        
        Animation out = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        out.setDuration(500);
        flipper.setOutAnimation(out);

        setContentView(flipper);		
	}
	
	public static void showHelp(Context context, int index, boolean forceShow, HelpDialogListener listener)
	{
		// When skipped, the listener still gets onDismiss, so callers can continue exactly as they
		// would after the popup closes.
		if (!forceShow && !AppPrefs.getInstance(context).getBooleanPref(helpGroups[index].prefKey))
		{
			if (listener != null) 
				listener.onDismiss();
			
			return;
		}
		
		HelpDialog dialog = new HelpDialog(context);
		dialog.listener = listener;		
		dialog.pages = helpGroups[index].pages;
		dialog.pageIndex = -1;
		dialog.prefKey = forceShow ? null : helpGroups[index].prefKey;
		dialog.videoResId = helpGroups[index].videoResId;
		// Moves from -1 to page 0 and builds that page before the dialog is shown.
		dialog.turnPage(true);
		
		if (listener != null) listener.onShow();
		dialog.show();
		// Applied after show() so the window fills the screen; FILL_PARENT is the older name of
		// MATCH_PARENT.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	}
	
	@SuppressWarnings("deprecation")
	public void addTextView(int textRes)
	{
		TextView textView = new TextView(getContext());
		textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		textView.setTextColor(Color.BLACK);
		Spanned text = Html.fromHtml(getContext().getResources().getString(textRes), this, null);
		textView.setTextSize(15);
		textView.setText(text);

		textContainer.addView(textView, textContainer.getChildCount() - 1);
	}
	
	/**
	 * Turning forward on the last page, or backward on the first, does nothing; from -1 a forward
	 * turn builds page 0.
	 */
	public void turnPage(boolean forward)
	{
		// return if we are on first / last page
		int idx = pageIndex;
		if (forward ? idx == pages.length - 1 : idx == 0)
			return;
		
		// inflate new view
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View newView = inflater.inflate(R.layout.help_popup, null);
		PressedStateHelper.applyPressedStates(newView);
		
		// find do-not-show-again view
		View doNotShow = newView.findViewById(R.id.do_not_show_again);

		// increment or decrement idx
		if (forward)
		{
			// The do-not-show-again box is made visible only on a forward turn onto the last page,
			// and only when prefKey is set.
			pageIndex++;
			// if this is the last page, show it
			if (prefKey != null && pageIndex == pages.length - 1)
				doNotShow.setVisibility(View.VISIBLE);
		}
		else
			pageIndex--;
		
		// scale image, if necessary
		if (pages[pageIndex].scalePercent != 100)
		{
			ImageView image = ((ImageView)newView.findViewById(R.id.image));
			ViewGroup.LayoutParams params = image.getLayoutParams();
			// Only the height changes, e.g. a height of 200 at 75 percent becomes 150.
			params.height = (int)(params.height * (pages[pageIndex].scalePercent / 100.0f));
			image.setLayoutParams(params);
		}
		
		// disable buttons if we're on first / last page
		if (pageIndex == 0)
			newView.findViewById(R.id.back).setEnabled(false);
		// A one-page group gets both back and next disabled.
		if (pageIndex == pages.length - 1)
			newView.findViewById(R.id.next).setEnabled(false);
		
		// hide video button if no video was set for this help dialog
		if (videoResId == -1)
			newView.findViewById(R.id.video).setVisibility(View.GONE);
		
		// set title, image and text
		((TextView)newView.findViewById(R.id.title)).setText(pages[pageIndex].titleRes);
		((ImageView)newView.findViewById(R.id.image)).setImageResource(pages[pageIndex].imageRes);
		textContainer = ((ViewGroup)newView.findViewById(R.id.texts));
		for (int textRes : pages[pageIndex].textRes)
			addTextView(textRes);
		
		// set page counter
		((TextView)newView.findViewById(R.id.page_no)).setText(String.format("%d/%d", pageIndex + 1, pages.length));
		
		// set buttons listeners
		newView.findViewById(R.id.back).setOnClickListener(this);
		newView.findViewById(R.id.next).setOnClickListener(this);
		newView.findViewById(R.id.video).setOnClickListener(this);
		newView.findViewById(R.id.close_popup).setOnClickListener(this);
		
		// add view to flipper
		flipper.addView(newView);
		// showNext fades to the newly added child; removing index 0 then leaves it as the only
		// child for the next turn.
		flipper.showNext();
		
		// remove previous view
		if (currentView != null)
			flipper.removeViewAt(0);
		
		currentView = newView;

		currentView.setOnTouchListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	public Drawable getDrawable(String source) 
	{
		int id;
				
		// Only the three known sources map to drawables; any other name returns null and no image
		// is shown. Bounds are set to the intrinsic size so the image has a size inside the text.
		if (source.equals("one"))
			id = R.drawable.one;
		else if (source.equals("two"))
			id = R.drawable.two;
		else if (source.equals("bullet"))
			id = R.drawable.bullet;
		else return null;
			
		Drawable drawable = getContext().getResources().getDrawable(id);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		return drawable;
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId())
		{
			case R.id.back:
			case R.id.next:
				// Back and next share turnPage, with the direction taken from which button was
				// clicked.
				turnPage(v.getId() == R.id.next);
				break;
			case R.id.video:
				if (videoResId != -1)
				{
					Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
					// The android.resource URI, built from the package name and raw resource id,
					// is passed under the "uri" extra.
					intent.putExtra("uri", "android.resource://" + getContext().getPackageName() + "/" + videoResId);
					getContext().startActivity(intent);
				}
				break;
			case R.id.close_popup:
				dismiss();
				break;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Looks up the box on the current page; when it is checked, the group's preference is set
		// to false and the group no longer shows without forceShow.
		CheckBox doNotShow = ((CheckBox)findViewById(R.id.do_not_show_again));
		if (doNotShow != null && doNotShow.isChecked()) 
			AppPrefs.getInstance(getContext()).putBooleanPref(prefKey, false);
		if (listener != null) listener.onDismiss();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		// Any touch that reaches the page root advances one page; on the last page turnPage
		// returns at once. Returning false leaves the event unconsumed.
		turnPage(true);
		return false;
	}
	
	/**
	 * onShow fires just before the dialog appears; onDismiss fires after closing or when showHelp
	 * skips the popup.
	 */
	public interface HelpDialogListener
	{
		void onShow();
		void onDismiss();
	}
}
