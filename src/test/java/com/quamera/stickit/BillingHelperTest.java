/*
 * Robolectric tests that BillingHelper only turns pro when the store says the product is owned.
 * The first test checks the connect answer and the saved Free licence. It checks each
 * parsePurchaseResult case that must not grant pro, and that disconnect drops an answer still on
 * its way. The second test goes through QuameRaAppsActivity's buy dialog with the product already
 * owned. It then reads the licence through the helper built in setUp, which reads the same stored
 * value.
 */
package com.quamera.stickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.quamera.billing.BillingStore;
import com.quamera.host.Waits;
import com.quamera.stickit.core.AppPrefs;
import com.quamera.stickit.core.BillingHelper;
import com.quamera.stickit.core.BillingHelper.PurchaseResult;
import com.quamera.stickit.ui.QuameRaAppsActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** BillingHelper stays unpaid unless the store reports the purchase. */
@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
	private BillingHelper billing;

	@Before
	public void setUp() {
		TestHost.start();
		billing = new BillingHelper(RuntimeEnvironment.getApplication());
	}

	@Test
	public void connectAndResultsLeaveItFree() {
		List<BillingHelper.ConnectResult> results = new ArrayList<>();
		billing.connect(results::add);
		Waits.advance(10);
		assertEquals("[Success]", results.toString());
		assertEquals("Free", AppPrefs.getInstance(null).getStringPref("license_state"));
		assertFalse(billing.isAvailable());

		// Null data is an Error.
		assertEquals(PurchaseResult.Error, billing.parsePurchaseResult(null));
		int[] codes = {BillingStore.RESULT_NOT_PAID, BillingStore.RESULT_USER_CANCELED, BillingStore.RESULT_OK};
		// RESULT_OK is expected to be Error here because the product id is other_product.
		PurchaseResult[] expected = {PurchaseResult.NotPaid, PurchaseResult.Canceled, PurchaseResult.Error};
		for (int i = 0; i < codes.length; i++) {
			Intent data = new Intent().putExtra(BillingStore.RESPONSE_CODE, codes[i])
					.putExtra(BillingStore.PRODUCT_ID, "other_product");
			assertEquals(expected[i], billing.parsePurchaseResult(data));
		}
		assertFalse(billing.isAvailable());

		billing.disconnect();
		// Disconnecting before the answer arrives means this second Success never reaches results,
		// so its size stays 1.
		billing.connect(results::add);
		billing.disconnect();
		Waits.advance(10);
		assertEquals(1, results.size());
	}

	@Test
	public void ownedByStoreSavesProWithoutPurchase() {
		BillingStore.setOwned(true);
		QuameRaAppsActivity activity = Robolectric.buildActivity(QuameRaAppsActivity.class).setup().get();
		// Opens the first entry's dialog; because the product is owned, its buy button leads to
		// the already-purchased path.
		activity.getListView().performItemClick(null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.buy).performClick();
		Waits.advance(10);

		assertEquals(activity.getString(R.string.already_purchased), ShadowToast.getTextOfLatestToast());
		// billing made no store call of its own, so this shows Pro was saved to the shared prefs
		// during the buy flow.
		assertTrue(billing.isAvailable());
	}
}
