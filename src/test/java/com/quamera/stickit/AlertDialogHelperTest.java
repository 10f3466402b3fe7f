/*
 * Robolectric test that shows four dialogs in turn, closes each a different way and collects every
 * value AlertDialogHelper reports. The expected list has exactly four entries, so a close that
 * fired the callback twice, such as a cancel that also counted as a dismiss, fails the test.
 */
package com.quamera.stickit;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.quamera.host.Waits;
import com.quamera.ui.AlertDialogHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** AlertDialogHelper reports each way of closing once: positive 0, negative 1, cancel 1, dismiss 1. */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogHelperTest {

	@Test
	public void reportsEachCloseOnce() {
		TestHost.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<Integer> results = new ArrayList<>();
		for (int close = 0; close < 4; close++) {
			// The fourth dialog uses the Close button set and is closed by dismiss; the others use
			// YesNo.
			AlertDialogHelper.show(activity, -1, R.string.stickit,
					close == 3 ? AlertDialogHelper.ButtonSet.Close : AlertDialogHelper.ButtonSet.YesNo, results::add);
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			if (close == 0) {
				d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			} else if (close == 1) {
				d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			} else if (close == 2) {
				d.cancel();
			} else {
				d.dismiss();
			}
			// Lets any delayed callback arrive before the next dialog becomes the latest one.
			Waits.advance(10);
		}
		assertEquals(Arrays.asList(0, 1, 1, 1), results);
	}
}
