/*
 * Robolectric test of the album route into automatic cutting. It picks a photo from TitleActivity,
 * chooses an AI entry in the cut-method dialog, and expects CutToolActivity to open with the
 * subject already selected. It runs for list positions 2 and 3, each with a fresh TitleActivity,
 * and checks points inside and outside the subject in the selection mask.
 */
package com.quamera.stickit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ListView;

import com.quamera.host.Waits;
import com.quamera.stickit.core.StickerDocument;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The cut-method dialog's two AI modes cut the subject out and open the cut tool with it. */
@RunWith(RobolectricTestRunner.class)
public class AutoCutTest {

	@Test
	public void bothAiModesOpenCutToolWithSubjectSelected() throws Exception {
		TestHost.start();
		File photo = TestHost.photo("ai.png", 100, 100);
		for (int method : new int[] {2, 3}) {
			TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
			ShadowActivity st = shadowOf(title);
			title.findViewById(R.id.load_album).performClick();
			// Answers the album picker as if the user had chosen the test photo.
			st.receiveResult(st.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().setData(Uri.fromFile(photo)));
			// Dropping the picker's Intent leaves peekNextStartedActivity empty until the dialog
			// choice starts something.
			st.clearNextStartedActivities();
			Waits.until("cut-method dialog", () -> ShadowDialog.getLatestDialog() != null
					&& ShadowDialog.getLatestDialog().findViewById(R.id.cut_method) != null, 10000);
			ListView methods = ShadowDialog.getLatestDialog().findViewById(R.id.cut_method);
			// Position, id and item all take the value of method.
			methods.performItemClick(null, method, method);
			Waits.until("cut tool", () -> st.peekNextStartedActivity() != null, 20000);

			Intent cut = st.getNextStartedActivity();
			assertEquals(CutToolActivity.class.getName(), cut.getComponent().getClassName());
			CutToolActivity a = Robolectric.buildActivity(CutToolActivity.class, cut).setup().get();
			Bitmap m = CutToolActivityTest.selection(a);
			// The mask is white inside the subject at (30,30) and (70,70) and black outside at
			// (20,50) and (80,80); smartCutout is still false after an AI cut.
			assertEquals(Color.WHITE, m.getPixel(30, 30));
			assertEquals(Color.WHITE, m.getPixel(70, 70));
			assertEquals(Color.BLACK, m.getPixel(20, 50));
			assertEquals(Color.BLACK, m.getPixel(80, 80));
			assertEquals(false, StickerDocument.getInstance().smartCutout);
		}
	}
}
