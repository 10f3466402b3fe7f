/*
 * Robolectric tests of cif.Canvas rules the editor depends on. The first adds three overlapping
 * line stickers and moves them with changeZOrder. It reads the sticker list through EditorHost and
 * hit-tests at (5,5) to show that list order is drawing order. The second fills an editor canvas
 * to its limit and checks that adding text, a drawing or an image then fails without changing the
 * active sticker.
 */
package com.quamera.stickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.quamera.stickit.cif.Canvas;
import com.quamera.stickit.cif.Canvas.StickerLimitException;
import com.quamera.stickit.cif.DrawingSticker;
import com.quamera.stickit.cif.Sticker;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Rules of cif.Canvas the editor rests on: z-order changes clamp at both ends, and the sticker limit. */
@RunWith(RobolectricTestRunner.class)
public class CanvasTest {

	@Before
	public void setUp() {
		TestHost.start();
	}

	@Test
	public void zOrderStaysInsideTheListAndMatchesTheDrawingOrder() throws Exception {
		Canvas canvas = new Canvas("color://ffffff", false);
		Sticker a = line(), b = line(), c = line();
		for (Sticker s : new Sticker[] {a, b, c}) {
			canvas.addSticker(s);
		}
		// Fetched once and read after every change, so the test relies on this being the canvas'
		// own list.
		List<Sticker> order = EditorHost.stickers(canvas);

		// Moves past either end are ignored, because c is already last and a is already first.
		canvas.changeZOrder(c, 1);
		canvas.changeZOrder(a, -1);
		assertEquals(Arrays.asList(a, b, c), order);
		// All three lines cross (5,5), and the hit is the last in the list, the one drawn on top.
		assertSame(c, canvas.findStickerAt(5, 5));
		// A step of 1000 clamps to the end, and -1000 below clamps to the start.
		canvas.changeZOrder(a, 1000);
		assertEquals(Arrays.asList(b, c, a), order);
		assertSame(a, canvas.findStickerAt(5, 5));
		canvas.changeZOrder(a, -1000);
		canvas.changeZOrder(b, 1);
		assertEquals(Arrays.asList(a, c, b), order);
		assertSame(b, canvas.findStickerAt(5, 5));
	}

	@Test
	public void newStickersStopAtTheLimitAndLeaveTheSelectionAlone() throws Exception {
		MainActivity main = EditorHost.open("color://ffffff");
		Canvas canvas = main.editor.canvas;
		// 31 stickers fit on the opened canvas, and the 32nd addSticker throws
		// StickerLimitException.
		for (int i = 0; i < 31; i++) {
			canvas.addSticker(line());
		}
		try {
			canvas.addSticker(line());
			fail();
		} catch (StickerLimitException expected) {
		}
		Sticker active = canvas.getActiveSticker();

		// A new text sticker (true) is refused at the limit, so the selection stays as it was.
		main.editor.updateText(main, true, "Hi", "CENTER", null, null);
		assertSame(active, canvas.getActiveSticker());
		main.editor.updateDrawing(true, "M0,0 L50,50 ", null);
		assertSame(active, canvas.getActiveSticker());
		main.editor.loadImages(new String[] {TestHost.photo("p.png", 40, 40).getPath()});
		// An image load at the limit shows cannot_load_image and adds nothing, so the count stays
		// 31.
		assertEquals(main.getString(R.string.cannot_load_image), ShadowToast.getTextOfLatestToast());
		assertEquals(31, EditorHost.stickers(canvas).size());
	}

	private static Sticker line() {
		return new DrawingSticker("M0,0 L20,20 ", null);
	}
}
