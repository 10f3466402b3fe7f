/*
 * Builds a small tree under external storage and drives DirectoryChooser's dialog through it.
 * entries reads the sub_dir list, and message reads the text of the latest dialog. The callback
 * records "which dir" strings in chosen, so the final asserts check both the button code reported
 * and the folder handed back.
 */
package com.quamera.stickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quamera.host.Waits;
import com.quamera.stickit.ui.DirectoryChooser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** DirectoryChooser lists subfolders only, stays under external storage and refuses bad folders. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryChooserTest {
	/**
	 * Each callback, in order, as "which dir".
	 */
	private final List<Object> chosen = new ArrayList<>();

	private static List<String> entries(AlertDialog d) {
		ListView list = d.findViewById(R.id.sub_dir);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(list.getItemAtPosition(i).toString());
		}
		return names;
	}

	private static String message() {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void listsNavigatesAndRefuses() throws Exception {
		TestHost.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The canonical path is used because the last assert compares it as text with the folder
		// the chooser reports.
		File root = Environment.getExternalStorageDirectory().getCanonicalFile();
		File top = new File(root, "Top");
		new File(top, "Sub").mkdirs();
		new File(top, "file.txt").createNewFile();

		new DirectoryChooser(activity, root, (which, dir) -> chosen.add(which + " " + dir)).show();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.up_to_parent_dir), entries(d).get(0));
		ListView list = d.findViewById(R.id.sub_dir);
		// Row 0 at the root does not leave external storage, so "Top" is still found in the list
		// on the next line.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, entries(d).indexOf("Top"), 0);
		// Inside Top only the up row and Sub are listed; file.txt is left out.
		assertEquals(2, entries(d).size());
		assertEquals("Sub", entries(d).get(1));

		// Neutral opens a create-folder dialog, and entering the existing name Sub must give
		// cannot_create_dir.
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
		SettingsActivityTest.find(create.getWindow().getDecorView(), android.widget.EditText.class).setText("Sub");
		create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Waits.advance(10);
		assertEquals(activity.getString(R.string.cannot_create_dir), message());

		// Top is deleted while it is the shown folder, so the positive button must report
		// cannot_access_dir and keep the chooser open.
		new File(top, "Sub").delete();
		new File(top, "file.txt").delete();
		top.delete();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(activity.getString(R.string.cannot_access_dir), message());
		assertTrue(d.isShowing());
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Negative reports which=1 with a null folder.
		assertEquals("[1 null]", chosen.toString());

		// The files dir lies outside external storage, so positive reports 0 with the storage root
		// instead.
		new DirectoryChooser(activity, activity.getFilesDir(), (which, dir) -> chosen.add(which + " " + dir)).show();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("[1 null, 0 " + root + "]", chosen.toString());
	}
}
