/*
 * Copies a bundled font into the save folder's Font subfolder, opens the editor on a photo, and
 * inserts a text sticker through TextActivity. EditorHost.startSub starts the sub-activity and
 * fills an out array with its request, and EditorHost.answer returns its result to MainActivity.
 * The sticker is then reopened with openStickerEditor and its text is changed in place.
 */
package com.quamera.stickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.EditText;

import com.quamera.stickit.cif.TextSticker;
import com.quamera.stickit.core.AppPrefs;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** A text sticker written in TextActivity (alignment, font from the Font folder, colour) lands on the canvas and is edited again. */
@RunWith(RobolectricTestRunner.class)
public class TextActivityTest {

	@Test
	public void insertsAndEditsATextSticker() throws Exception {
		Application app = TestHost.start();
		// After row 1 is picked, getFontUri reports this file's path.
		File font = new File(AppPrefs.getInstance(app).getSaveFolder("Font"), "Custom.ttf");
		try (InputStream in = app.getAssets().open("fonts/DejaVuSerif.ttf")) {
			Files.copy(in, font.toPath());
		}
		MainActivity main = EditorHost.open("file://" + TestHost.photo("bg.png", 800, 600).getPath());

		EditorHost.insert(main, R.id.text);
		// A one-element array used as an out parameter, filled by startSub.
		IntentForResult[] started = new IntentForResult[1];
		TextActivity text = EditorHost.startSub(main, TextActivity.class, 1008, started);
		((EditText) text.findViewById(R.id.text)).setText("Hello");
		text.findViewById(R.id.right_align).performClick();
		text.findViewById(R.id.fonts).performClick();
		AlertDialog fonts = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Two fonts are listed; row 1 is the copied Custom.ttf, as the font uri check below shows.
		assertEquals(2, fonts.getListView().getAdapter().getCount());
		shadowOf(fonts).clickOnItem(1);
		text.findViewById(R.id.txt_color).performClick();
		EditorHost.pickColor(text, 1002, 4);
		text.findViewById(R.id.ok).performClick();
		EditorHost.answer(main, started[0], text);

		TextSticker sticker = (TextSticker) main.editor.canvas.getActiveSticker();
		assertEquals(1, EditorHost.stickers(main.editor.canvas).size());
		assertEquals("Hello", sticker.getText());
		assertEquals(Paint.Align.RIGHT, sticker.getAlignment());
		assertEquals("file://" + font.getPath(), sticker.getFontUri());
		assertEquals("color://a4db10", sticker.getInteriorUri());
		// More than 50 pixels inside the sticker's bounds are near the picked colour, so the text
		// is drawn in it.
		assertTrue(colored(main, sticker, 0xFFA4DB10) > 50);

		// Reopening fills the field with the sticker's text. After OK the same sticker object is
		// changed, the count stays 1 and the colour is kept.
		main.openStickerEditor(sticker);
		text = EditorHost.startSub(main, TextActivity.class, 1008, started);
		EditText field = text.findViewById(R.id.text);
		assertEquals("Hello", field.getText().toString());
		field.setText("Bye");
		text.findViewById(R.id.ok).performClick();
		EditorHost.answer(main, started[0], text);

		assertEquals(1, EditorHost.stickers(main.editor.canvas).size());
		assertEquals("Bye", sticker.getText());
		assertEquals("color://a4db10", sticker.getInteriorUri());
	}

	/**
	 * Counts the pixels of the shown image inside the sticker's bounds for which
	 * EditorHost.near(color, pixel, 30) is true.
	 */
	private static int colored(MainActivity main, TextSticker sticker, int color) {
		Bitmap shown = EditorHost.shown(main);
		Rect r = EditorHost.bounds(sticker);
		int n = 0;
		for (int y = r.top; y < r.bottom; y++) {
			for (int x = r.left; x < r.right; x++) {
				n += EditorHost.near(color, shown.getPixel(x, y), 30) ? 1 : 0;
			}
		}
		return n;
	}
}
