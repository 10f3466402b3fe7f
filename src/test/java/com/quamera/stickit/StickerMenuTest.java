/*
 * Long-presses the centre of an 800×600 photo where three stickers overlap, then works the edit
 * and zorder lists of the menu dialog on the active sticker. menu reopens the menu through
 * MainActivity.onSelected before each choice, and choose clicks a row of the latest alert dialog.
 * The stickers list is read once, and its order is checked after each reorder; the last entry is
 * drawn on top.
 */
package com.quamera.stickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quamera.host.Waits;
import com.quamera.stickit.cif.Sticker;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The long-press menu edits, duplicates (pro, locked while unpaid), flips and reorders stickers. */
@RunWith(RobolectricTestRunner.class)
public class StickerMenuTest {
	private MainActivity main;

	@Test
	public void menuFlipsReordersAndKeepsDuplicateLocked() throws Exception {
		TestHost.start();
		main = EditorHost.open("file://" + TestHost.photo("bg.png", 800, 600).getPath());
		int[] colors = {Color.GREEN, Color.BLUE, Color.YELLOW};
		for (int i = 0; i < 3; i++) {
			main.editor.loadImages(new String[] {EditorHost.image("S", i + ".png", 200, 100, colors[i]).getPath()});
		}
		List<Sticker> stickers = EditorHost.stickers(main.editor.canvas);
		// a, b and c are in load order. c, loaded last, is the active sticker that every menu
		// choice acts on.
		Sticker a = stickers.get(0), b = stickers.get(1), c = stickers.get(2);

		// Down, a 1000 wait, then up at the same point counts as a long press.
		EditorHost.touch(main.editor.imageView, MotionEvent.ACTION_DOWN, 400, 300);
		Waits.advance(1000);
		EditorHost.touch(main.editor.imageView, MotionEvent.ACTION_UP, 400, 300);
		ListView edit = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edit);
		// Edit row 1 carries a pro mark. While unpaid, choosing it opens a buy dialog and adds no
		// sticker.
		assertEquals(View.VISIBLE, edit.getAdapter().getView(1, null, edit).findViewById(R.id.pro).getVisibility());
		choose(R.id.edit, 1);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buy));
		assertEquals(3, stickers.size());

		menu(R.id.edit, 2);
		menu(R.id.edit, 3);
		assertTrue(c.getFlipHorz() && c.getFlipVert());

		// Trace: zorder 3 sends c to the bottom [c, a, b], so b's blue shows at the centre. Row 1
		// raises it one step [a, c, b]. Row 0 brings it to the top [a, b, c], so yellow shows. Row
		// 2 lowers it one step [a, c, b].
		menu(R.id.zorder, 3);
		assertEquals(Arrays.asList(c, a, b), stickers);
		assertTrue(EditorHost.near(Color.BLUE, EditorHost.shown(main).getPixel(400, 300), 30));
		menu(R.id.zorder, 1);
		assertEquals(Arrays.asList(a, c, b), stickers);
		menu(R.id.zorder, 0);
		assertEquals(Arrays.asList(a, b, c), stickers);
		assertTrue(EditorHost.near(Color.YELLOW, EditorHost.shown(main).getPixel(400, 300), 30));
		menu(R.id.zorder, 2);
		assertEquals(Arrays.asList(a, c, b), stickers);

		// Edit row 0 on an image sticker answers with the cannot_edit message.
		menu(R.id.edit, 0);
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals(main.getString(R.string.cannot_edit), message.getText().toString());
	}

	private void menu(int listId, int i) {
		main.onSelected(main.editor.canvas.getActiveSticker());
		choose(listId, i);
	}

	/**
	 * Clicks row i of the list in the latest alert dialog, passing a newly made row view, then
	 * advances Waits by 100.
	 */
	private static void choose(int listId, int i) {
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = menu.findViewById(listId);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		Waits.advance(100);
	}
}
