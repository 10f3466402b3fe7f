package com.quamera.stickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.quamera.stickit.ui.QuameRaAppsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 32: the related-apps list offers the upgrade first, then store links. */
@RunWith(RobolectricTestRunner.class)
public class QuameRaAppsActivityTest {

	@Before
	public void setUp() {
		TestHost.start();
	}

	@Test
	public void upgradeOpensProDialogOthersOpenStore() {
		QuameRaAppsActivity activity = Robolectric.buildActivity(QuameRaAppsActivity.class).setup().get();
		ListView list = activity.getListView();
		assertEquals(3, list.getAdapter().getCount());

		list.performItemClick(null, 0, 0);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.buy).isShown());

		list.performItemClick(null, 2, 2);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.quamera.photoshake", store.getDataString());
	}
}
