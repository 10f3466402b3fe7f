/*
 * Robolectric tests of AppPrefs' save folders and file naming, on a fresh TestHost for each test.
 * They check that the default root is StickIt under external storage with Project and Font folders
 * inside it. They check how createImageFile names files without creating them. They also check
 * that initFolders moves the root only when the new folder can be made.
 */
package com.quamera.stickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.quamera.stickit.core.AppPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's folders: default save folder, its subfolders, new file names, a chosen folder. */
@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest {
	private AppPrefs prefs;

	@Before
	public void setUp() {
		prefs = AppPrefs.getInstance(TestHost.start());
	}

	@Test
	public void defaultSaveFolderHasItsSubfolders() {
		File root = new File(Environment.getExternalStorageDirectory(), "StickIt");
		assertEquals(root.getAbsolutePath(), prefs.getSaveFolder(null));
		assertEquals(new File(root, "Project").getAbsolutePath(), prefs.getSaveFolder("Project"));
		assertTrue(new File(root, "Project").isDirectory());
		assertTrue(new File(root, "Font").isDirectory());
	}

	@Test
	public void newFilesAreNamedInOrderAndNotCreated() throws Exception {
		File first = prefs.createImageFile(null, null);
		assertEquals(prefs.getSaveFolder(null), first.getParent());
		// A null extension gives .jpg, and the name is eight, six and three digits joined by
		// underscores. The message argument shows the actual name on failure.
		assertTrue(first.getName(), first.getName().matches("\\d{8}_\\d{6}_\\d{3}\\.jpg"));
		assertFalse(first.exists());

		List<String> names = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			File f = prefs.createImageFile("Project", ".sip");
			assertEquals(f, prefs.getLastPreparedFile());
			assertEquals(prefs.getSaveFolder("Project"), f.getParent());
			// Each file is created before the next name is asked for, and the names must still be
			// distinct and come out in sorting order.
			assertTrue(f.createNewFile());
			names.add(f.getName().replace(".sip", ""));
		}
		List<String> sorted = new ArrayList<>(names);
		// A null comparator sorts by natural String order.
		sorted.sort(null);
		assertEquals(names, sorted);
		assertEquals(3, names.stream().distinct().count());
	}

	@Test
	public void chosenFolderBecomesSaveFolder() throws Exception {
		File chosen = new File(Environment.getExternalStorageDirectory(), "Mine");
		prefs.initFolders(chosen);
		assertEquals(chosen.getAbsolutePath(), prefs.getSaveFolder(null));
		assertTrue(new File(chosen, "Project").isDirectory());
		assertTrue(new File(chosen, "Font").isDirectory());
		assertEquals(chosen, prefs.createImageFile(null, ".png").getParentFile());

		File blocker = new File(chosen, "file");
		assertTrue(blocker.createNewFile());
		// A folder under a regular file cannot be made, so the root must stay at chosen.
		prefs.initFolders(new File(blocker, "sub"));
		assertEquals(chosen.getAbsolutePath(), prefs.getSaveFolder(null));
	}
}
