/*
 * Seeds the project save folder with named empty files and opens ProjectListActivity, reading its
 * page counters and the file path it returns from edit. The tests pin which names count as
 * projects and the order they appear in. They also cover the cap of fifty, delete with
 * confirmation along with the companion thumbnail, and the exit when the folder is missing.
 */
package com.quamera.stickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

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

/** Rules of the saved-project list: which files count, newest first, the cap, delete. */
@RunWith(RobolectricTestRunner.class)
public class ProjectListActivityTest {
	private File dir;

	@Before
	public void setUp() {
		dir = new File(AppPrefs.getInstance(TestHost.start()).getSaveFolder("Project"));
	}

	private void files(String... names) throws Exception {
		for (String n : names) {
			// createNewFile fails on a name already present, so each name must be new; the
			// assertion message names the file.
			assertTrue(n, new File(dir, n).createNewFile());
		}
	}

	private static ProjectListActivity list() {
		return Robolectric.buildActivity(ProjectListActivity.class).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private String edit(ProjectListActivity a) {
		a.findViewById(R.id.edit).performClick();
		return shadowOf(a).getResultIntent().getStringExtra("project_file");
	}

	@Test
	public void listsSipFilesNewestFirst() throws Exception {
		files("20200101_000000_000.sip", "20200101_000000_000.tmb", "20220101_000000_000.sip",
				"20210101_000000_000.SIP", "20230101_000000_000.tmb", "notes.txt", "sip");

		ProjectListActivity a = list();
		// There are three projects: .sip in any letter case counts, while .tmb, .txt and a bare
		// sip do not.
		assertEquals("3", text(a, R.id.total_page));
		assertEquals("1", text(a, R.id.cur_page));
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(2);
		assertEquals("3", text(a, R.id.cur_page));
		// Page 3 holds the oldest project, the 2020 file.
		assertEquals(new File(dir, "20200101_000000_000.sip").getAbsolutePath(), edit(a));

		// A fresh list opens on the 2022 file, ahead of 2021 although 2021 was created after it.
		assertEquals(new File(dir, "20220101_000000_000.sip").getAbsolutePath(), edit(list()));
		// Edit also sets RESULT_OK on the activity.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void keepsTheNewestFifty() throws Exception {
		for (int i = 10; i < 65; i++) {
			// Fifty-five names whose seconds field runs from 10 to 64.
			files("20200101_0000" + i + "_000.sip");
		}

		ProjectListActivity a = list();
		assertEquals("50", text(a, R.id.total_page));
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(49);
		// The five oldest, 10 to 14, are dropped, so the last page holds 15.
		assertEquals(new File(dir, "20200101_000015_000.sip").getAbsolutePath(), edit(a));
	}

	private static void delete(ProjectListActivity a, int button) {
		a.findViewById(R.id.delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		Waits.advance(10);
	}

	@Test
	public void deleteAsksThenRemovesBothFiles() throws Exception {
		files("1.sip", "1.tmb", "2.sip", "2.tmb", "3.sip");
		ProjectListActivity a = list();
		ViewPager pager = a.findViewById(R.id.pager);

		// Cancelling leaves the files and the count alone; page 0 is 3.sip, the newest.
		delete(a, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(new File(dir, "3.sip").exists());
		assertEquals("3", text(a, R.id.total_page));

		pager.setCurrentItem(1);
		delete(a, DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(dir, "2.sip").exists());
		assertFalse(new File(dir, "2.tmb").exists());
		// The .sip and its .tmb go together and the count drops.
		assertEquals("2", text(a, R.id.total_page));

		// The pager stays on index 1, which now shows 1.sip, so that file is deleted next.
		delete(a, DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(dir, "1.sip").exists());
		assertTrue(new File(dir, "3.sip").exists());
		assertEquals(0, pager.getCurrentItem());
		delete(a, DialogInterface.BUTTON_POSITIVE);
		// Nothing is left in the folder, 1.tmb included.
		assertEquals(0, dir.list().length);
		// With no projects left, the pager and buttons are hidden.
		assertEquals(View.GONE, pager.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.buttons).getVisibility());
	}

	@Test
	public void missingFolderIsReported() {
		// The folder is empty here, so delete succeeds.
		assertTrue(dir.delete());

		ProjectListActivity a = list();
		assertEquals(a.getString(R.string.cannot_access_project_dir), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}
}
