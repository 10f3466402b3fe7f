/*
 * Opens MainActivity on a small photo, then buys pro through the locked sticker save. The pro
 * dialog's buy button starts a purchase for result, and the test answers it with whatever
 * BillingStore is set to return. An unpaid answer must leave the ad banner and the lock in place.
 * A paid answer must unlock billing and empty and hide the banner.
 */
package com.quamera.stickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.quamera.billing.BillingStore;
import com.quamera.host.Waits;
import com.quamera.stickit.core.StickerDocument;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The pro upgrade from the editor's locked save, and the ad banner it removes. */
@RunWith(RobolectricTestRunner.class)
public class ProUpgradeTest {
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		TestHost.start();
		// Opens the canvas first so the activity starts with a document.
		StickerDocument.getInstance().openCanvas("file://" + TestHost.photo("pro.png", 60, 40));
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private ViewGroup banner() {
		return activity.findViewById(R.id.ad_container);
	}

	/** Taps the locked sticker save, buys in the pro dialog and answers the store's purchase screen. */
	private void buy() {
		activity.findViewById(R.id.save).performClick();
		activity.findViewById(R.id.save_sticker).performClick();
		Dialog pro = ShadowDialog.getLatestDialog();
		assertTrue(pro.isShowing());
		pro.findViewById(R.id.buy).performClick();
		// Lets posted work run, so the dialog has closed and the purchase has started.
		Waits.advance(10);
		assertFalse(pro.isShowing());
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BillingStore.ACTION_PURCHASE, request.getAction());
		// Feeds the store's answer back for that very request, so MainActivity handles it as the
		// purchase result.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, BillingStore.answer(request));
		Waits.advance(10);
	}

	@Test
	public void unpaidPurchaseKeepsEverythingLocked() {
		assertTrue(banner().isShown());
		assertTrue(banner().getChildAt(0) instanceof AdView);

		buy();

		assertEquals("NotPaid", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.billing.isAvailable());
		// The banner keeps its ad.
		assertEquals(1, banner().getChildCount());
		ShadowDialog.reset();
		activity.findViewById(R.id.save).performClick();
		activity.findViewById(R.id.save_sticker).performClick();
		// The lock still routes sticker saves to the pro dialog.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.buy).isShown());
	}

	@Test
	public void paidPurchaseSavesProAndRemovesBanner() {
		// This must be set before buy() so that the answer reports payment.
		BillingStore.setPurchaseAnswer(BillingStore.RESULT_OK);

		buy();

		assertEquals(activity.getString(R.string.thank_you_for_buying), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.billing.isAvailable());
		assertEquals(0, banner().getChildCount());
		assertEquals(View.GONE, banner().getVisibility());
	}
}
