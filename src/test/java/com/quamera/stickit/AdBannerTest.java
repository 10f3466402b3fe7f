/*
 * Robolectric test that the ad banner in the cut tool and in the border refiner goes away once the
 * store reports pro. setUp opens a 60 by 40 photo on the shared StickerDocument so both activities
 * have a picture. The test reaches the refiner as a user would, by brushing in the cut tool and
 * pressing next. It then marks the product owned and connects a BillingHelper so the licence is
 * saved. Finally it pauses and resumes both activities, and relies on that for the banners to
 * change.
 */
package com.quamera.stickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.quamera.billing.BillingStore;
import com.quamera.host.Waits;
import com.quamera.stickit.core.BillingHelper;
import com.quamera.stickit.core.StickerDocument;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The cut tool and the border refiner show a banner while not pro and drop it once pro. */
@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {

	@Before
	public void setUp() throws Exception {
		TestHost.start();
		StickerDocument.getInstance().openCanvas("file://" + TestHost.photo("ad.png", 60, 40));
	}

	private static ViewGroup shownBanner(Activity activity) {
		ViewGroup banner = activity.findViewById(R.id.ad_container);
		assertTrue(banner.isShown());
		assertTrue(banner.getChildAt(0) instanceof AdView);
		return banner;
	}

	@Test
	public void cutToolAndRefinerDropBannerOncePro() {
		ActivityController<CutToolActivity> cut = Robolectric.buildActivity(CutToolActivity.class).setup();
		ViewGroup cutBanner = shownBanner(cut.get());
		View img = cut.get().findViewById(R.id.img);
		int x = img.getWidth() / 2, y = img.getHeight() / 2;
		// ACTION_DOWN, MOVE and UP are 0, 2 and 1, so the points run y, y+2, y+1. That makes a
		// short stroke in the middle of the image, enough for next to go on to the refiner.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			img.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y + action, 0));
		}
		cut.get().findViewById(R.id.next).performClick();
		Intent next = shadowOf(cut.get()).getNextStartedActivity();
		ActivityController<BorderRefinerActivity> refiner = Robolectric.buildActivity(BorderRefinerActivity.class, next).setup();
		ViewGroup refinerBanner = shownBanner(refiner.get());

		BillingStore.setOwned(true);
		BillingHelper billing = new BillingHelper(cut.get());
		billing.connect(result -> { });
		// Gives the store's delayed connect answer time to arrive and save Pro.
		Waits.advance(10);
		assertTrue(billing.isAvailable());
		cut.pause().resume();
		refiner.pause().resume();

		for (ViewGroup banner : new ViewGroup[] {cutBanner, refinerBanner}) {
			// Each banner must be emptied of its AdView, not only hidden.
			assertEquals(0, banner.getChildCount());
			assertEquals(View.GONE, banner.getVisibility());
		}
	}
}
