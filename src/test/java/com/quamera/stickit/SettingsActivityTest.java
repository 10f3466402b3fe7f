/*
 * Drives the settings screen built by Robolectric and reads the AppPrefs singleton directly to
 * check what each entry stores. The click helper finds preference rows by key in the screen's
 * list. buyFromProEntry runs a purchase by feeding BillingStore's answer back as the activity
 * result. TestHost.start in setUp leaves the app unpaid, with purchases answering not paid, and
 * the tests depend on that starting state.
 */
package com.quamera.stickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.quamera.billing.BillingStore;
import com.quamera.host.Waits;
import com.quamera.stickit.core.AppPrefs;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, its entries and the stored settings they change. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	private SettingsActivity activity;
	private AppPrefs prefs;

	@Before
	public void setUp() {
		TestHost.start();
		activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		prefs = AppPrefs.getInstance(activity);
	}

	private Preference pref(String key) {
		return activity.findPreference(key);
	}

	/**
	 * Clicks every row whose preference key matches, so a key with no row clicks nothing. The
	 * clicked view is null and the id equals the position; after the scan the helper advances
	 * Waits by 10.
	 */
	private void click(String key) {
		ListView list = activity.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
				list.performItemClick(null, i, i);
			}
		}
		Waits.advance(10);
	}

	/**
	 * Opens the pro entry and presses buy in its dialog. It then answers the request the activity
	 * started for a result with RESULT_OK and BillingStore.answer(request), and returns the latest
	 * toast. That toast's text depends on the purchase answer set in BillingStore.
	 */
	private String buyFromProEntry() {
		click("pro_upgrade");
		ShadowDialog.getLatestDialog().findViewById(R.id.buy).performClick();
		Waits.advance(10);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, BillingStore.answer(request));
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void proEntryPurchaseUnlocksSaveSize() {
		// With the RESULT_NOT_PAID answer from TestHost the toast reads NotPaid; once the answer
		// is RESULT_OK, the purchase goes through.
		assertEquals("NotPaid", buyFromProEntry());
		BillingStore.setPurchaseAnswer(BillingStore.RESULT_OK);
		assertEquals(activity.getString(R.string.thank_you_for_buying_and_close), buyFromProEntry());

		// A fresh screen after buying has no pro entry and shows the save-size entry, summarised
		// as 800 pixels.
		activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertNull(pref("pro_upgrade"));
		assertEquals("800 pixels", pref("save_img_size").getSummary());
	}

	@Test
	public void unpaidShowsEntriesAndChangesSettings() {
		assertNotNull(pref("pro_upgrade"));
		assertNull(pref("save_img_size"));
		assertTrue(pref("product_info").getSummary().toString().contains("version"));

		// Row 2 of the cut-method list dialog is shown as Manual cut and stored as manual.
		ListPreference cut = (ListPreference) pref("cut_method");
		assertEquals("Ask every time", cut.getSummary());
		click("cut_method");
		android.app.AlertDialog methods = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		methods.getListView().performItemClick(null, 2, 2);
		Waits.advance(10);
		assertEquals("Manual cut", cut.getSummary());
		assertEquals("manual", prefs.getStringPref(AppPrefs.cutMethodPrefKey));

		// Both help flags are cleared first, so the test can see the show-help dialog's positive
		// button set them back to true.
		prefs.putBooleanPref("show_smart_help", false);
		prefs.putBooleanPref("show_manual_help", false);
		click("show_help");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Waits.advance(10);
		assertTrue(prefs.getBooleanPrefOr("show_smart_help", false));
		assertTrue(prefs.getBooleanPrefOr("show_manual_help", false));
	}

	@Test
	public void saveFolderChooserCreatesAndKeepsFolder() {
		Preference dirPref = pref("save_dir");
		// The save-folder summary is the absolute path of the current folder, and the chooser
		// starts with three rows. Neutral opens a name dialog that creates Mine inside it.
		// Positive on the chooser then stores the new folder, updates the summary, creates a
		// Project folder inside it and closes the chooser.
		File start = new File(prefs.getSaveFolder(null));
		assertEquals(start.getAbsolutePath(), dirPref.getSummary());
		click("save_dir");
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = chooser.findViewById(R.id.sub_dir);
		assertEquals(3, list.getCount());

		chooser.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Waits.advance(10);
		AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText name = find(create.getWindow().getDecorView(), EditText.class);
		name.setText("Mine");
		create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Waits.advance(10);
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Waits.advance(10);
		File mine = new File(start, "Mine");
		assertEquals(mine.getAbsolutePath(), prefs.getSaveFolder(null));
		assertEquals(mine.getAbsolutePath(), dirPref.getSummary());
		assertTrue(new File(mine, "Project").isDirectory());
		assertFalse(chooser.isShowing());
	}

	/**
	 * Depth-first search: returns v itself if it has the type, otherwise the first match among its
	 * children in order, or null if there is none.
	 */
	static <T> T find(android.view.View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				T t = find(g.getChildAt(i), type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}
