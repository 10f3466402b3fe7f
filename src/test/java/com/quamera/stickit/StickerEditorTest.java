/*
 * Exports through EditorHost with the save-size setting at 1200. Unpaid exports are 800 wide
 * whatever the setting says; after buyPro, the setting and the background decide the size.
 */
package com.quamera.stickit;

import static com.quamera.stickit.EditorHost.*;
import static org.junit.Assert.assertEquals;

import com.quamera.stickit.core.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** StickerEditor.exportImage's size: 800 unpaid, else the save-size setting (-1: the photo's own). */
@RunWith(RobolectricTestRunner.class)
public class StickerEditorTest {

	@Test
	public void exportSizeFollowsSaveSizeOnlyWhenPro() throws Exception {
		MainActivity a = open();
		AppPrefs prefs = AppPrefs.getInstance(a);
		prefs.putStringPref(AppPrefs.sizePrefKey, "1200");
		assertEquals(800, export(a).getWidth());

		buyPro(a);
		// Once bought, the 1200 setting applies, and the test checks its effect on the height.
		assertEquals(900, export(a).getHeight());
		prefs.putStringPref(AppPrefs.sizePrefKey, "-1");
		assertEquals(400, export(a).getWidth());
		a.editor.setBackground("color://ff");
		assertEquals(2048, export(a).getWidth());
	}
}
