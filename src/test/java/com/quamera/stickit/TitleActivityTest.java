package com.quamera.stickit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the title screen starts with storage permission held and shows its buttons. */
@RunWith(RobolectricTestRunner.class)
public class TitleActivityTest {

	@Test
	public void startsAndShowsButtons() {
		TestHost.start();

		TitleActivity activity = Robolectric.buildActivity(TitleActivity.class).setup().get();

		assertFalse(activity.isFinishing());
		for (int id : new int[] {R.id.load_album, R.id.take_photo, R.id.load_web, R.id.load_pattern,
				R.id.load_project, R.id.tutorial, R.id.settings}) {
			assertTrue(activity.getResources().getResourceEntryName(id), activity.findViewById(id).isShown());
		}
	}
}
