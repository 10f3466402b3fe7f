/*
 * Drives HelpDialog.showHelp in a real activity and reads the page label, button states and stored
 * flags, with a listener that counts show and dismiss calls. The first test pages through group 0
 * and sets its do-not-show-again box. It then proves that the next call for that group shows
 * nothing yet still reports a dismiss. The second test shows that forced help hides the box and
 * leaves the flag set.
 */
package com.quamera.stickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quamera.host.Waits;
import com.quamera.stickit.core.AppPrefs;
import com.quamera.stickit.ui.HelpDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Help pages with next/back and the per-group do-not-show-again flag. */
@RunWith(RobolectricTestRunner.class)
public class HelpDialogTest {
	private Activity activity;
	/**
	 * One-element arrays, so the anonymous listener can bump counts that the test reads.
	 */
	private final int[] shown = new int[1];
	private final int[] dismissed = new int[1];
	private final HelpDialog.HelpDialogListener listener = new HelpDialog.HelpDialogListener() {
		@Override
		public void onShow() {
			shown[0]++;
		}

		@Override
		public void onDismiss() {
			dismissed[0]++;
		}
	};

	@Before
	public void setUp() {
		TestHost.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static String page(Dialog d) {
		return ((TextView) d.findViewById(R.id.page_no)).getText().toString();
	}

	private static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		// Lets 600 ms of posted work run, so the dialog has updated before the next check.
		Waits.advance(600);
	}

	@Test
	public void pagesAndDoNotShowAgainPerGroup() {
		HelpDialog.showHelp(activity, 0, false, listener);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("1/4", page(d));
		assertFalse(d.findViewById(R.id.back).isEnabled());
		assertEquals(View.GONE, d.findViewById(R.id.video).getVisibility());
		click(d, R.id.next);
		assertEquals("2/4", page(d));
		click(d, R.id.back);
		assertEquals("1/4", page(d));
		assertFalse(d.findViewById(R.id.do_not_show_again).isShown());
		// Four clicks from page 1 also try to pass page 4, and the extra click changes nothing.
		for (int i = 0; i < 4; i++) {
			click(d, R.id.next);
		}
		assertEquals("4/4", page(d));
		assertFalse(d.findViewById(R.id.next).isEnabled());
		CheckBox doNotShow = d.findViewById(R.id.do_not_show_again);
		assertTrue(doNotShow.isShown());
		doNotShow.setChecked(true);
		click(d, R.id.close_popup);

		assertFalse(d.isShowing());
		assertEquals(1, shown[0]);
		assertEquals(1, dismissed[0]);
		AppPrefs prefs = AppPrefs.getInstance(activity);
		// Only group 0's flag is cleared; group 1's flag stays set.
		assertFalse(prefs.getBooleanPref("show_smart_help"));
		assertTrue(prefs.getBooleanPref("show_manual_help"));

		ShadowDialog.reset();
		HelpDialog.showHelp(activity, 0, false, listener);
		// No dialog appears, yet onDismiss still fires, so the dismiss count reaches 2.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(2, dismissed[0]);

		HelpDialog.showHelp(activity, 1, false, listener);
		assertEquals("1/2", page(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void forcedHelpHidesDoNotShowAgain() {
		HelpDialog.showHelp(activity, 2, true, null);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("1/1", page(d));
		assertFalse(d.findViewById(R.id.do_not_show_again).isShown());
		click(d, R.id.close_popup);
		// Group 2's flag stays true because the box was never offered.
		assertTrue(AppPrefs.getInstance(activity).getBooleanPref("show_refiner_help"));
	}
}
