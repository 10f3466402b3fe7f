/*
 * Finds the more-apps entry as the settings list's last preference and checks that clicking it
 * starts QuameRaAppsActivity. It then builds that activity from the started intent. Its list has
 * three rows: row 0 opens the pro dialog, and row 2 opens a store details page through
 * ACTION_VIEW.
 */
package com.quamera.stickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.widget.ListView;

import com.quamera.stickit.ui.QuameRaAppsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The related-apps list, reached from its settings entry, offers the upgrade first, then store links. */
@RunWith(RobolectricTestRunner.class)
public class QuameRaAppsActivityTest {

	@Before
	public void setUp() {
		TestHost.start();
	}

	@Test
	public void upgradeOpensProDialogOthersOpenStore() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListView prefs = settings.getListView();
		int last = prefs.getCount() - 1;
		assertEquals(settings.getString(R.string.pref_more_apps), ((Preference) prefs.getItemAtPosition(last)).getTitle().toString());
		// Clicking the last row stands in for tapping the entry.
		prefs.performItemClick(null, last, last);
		Intent started = shadowOf(settings).getNextStartedActivity();
		assertEquals(QuameRaAppsActivity.class.getName(), started.getComponent().getClassName());

		QuameRaAppsActivity activity = Robolectric.buildActivity(QuameRaAppsActivity.class, started).setup().get();
		ListView list = activity.getListView();
		assertEquals(3, list.getAdapter().getCount());

		list.performItemClick(null, 0, 0);
		// The visible buy button marks the pro dialog.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.buy).isShown());

		list.performItemClick(null, 2, 2);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The other rows go to the store by package id instead of opening a dialog.
		assertEquals("market://details?id=com.quamera.photoshake", store.getDataString());
	}
}
