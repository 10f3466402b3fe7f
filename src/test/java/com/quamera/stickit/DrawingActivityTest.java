/*
 * Draws a sticker end to end: the insert toolbar's draw button starts DrawingActivity for result,
 * strokes are fed as image-point touches, a colour comes from the nested picker, and the result is
 * handed back to MainActivity. Reopening the sticker's editor and drawing again must grow the same
 * sticker instead of adding a second one.
 */
package com.quamera.stickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.quamera.stickit.cif.DrawingSticker;
import com.quamera.ui.ZoomImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** A freehand drawing in DrawingActivity, in a picked colour, becomes a drawing sticker; editing it extends the path. */
@RunWith(RobolectricTestRunner.class)
public class DrawingActivityTest {

	@Before
	public void setUp() {
		TestHost.start();
	}

	@Test
	public void drawsAndEditsADrawingSticker() throws Exception {
		MainActivity main = EditorHost.open("file://" + TestHost.photo("bg.png", 800, 600).getPath());

		EditorHost.insert(main, R.id.draw);
		IntentForResult[] started = new IntentForResult[1];
		// started[0] keeps the request so that answer can deliver the drawing screen's result to
		// it.
		DrawingActivity draw = EditorHost.startSub(main, DrawingActivity.class, 1007, started);
		stroke(draw, 100, 100, 300, 150);
		draw.findViewById(R.id.color).performClick();
		// Swatch 4 of the colour tab, from the picker the drawing screen started with code 1002.
		EditorHost.pickColor(draw, 1002, 4);
		draw.findViewById(R.id.done).performClick();
		EditorHost.answer(main, started[0], draw);

		DrawingSticker sticker = (DrawingSticker) main.editor.canvas.getActiveSticker();
		assertEquals(1, EditorHost.stickers(main.editor.canvas).size());
		assertEquals("color://a4db10", sticker.getInteriorUri());
		// The stroke from (100, 100) to (300, 150) spans 200x50; the bounds are 220x70 (20 wider
		// each way) and centred on (400, 300), the middle of the 800x600 photo.
		assertEquals(new Rect(290, 265, 510, 335), EditorHost.bounds(sticker));
		Bitmap shown = EditorHost.shown(main);
		// Both stroke ends show the picked colour within a tolerance of 30 in each channel.
		assertTrue(EditorHost.near(0xFFA4DB10, shown.getPixel(300, 275), 30));
		assertTrue(EditorHost.near(0xFFA4DB10, shown.getPixel(500, 325), 30));

		main.openStickerEditor(sticker);
		draw = EditorHost.startSub(main, DrawingActivity.class, 1007, started);
		// The new stroke widens the y range to 100..400, so the height becomes 300 + 20 = 320,
		// while the width stays 200 + 20 = 220.
		stroke(draw, 100, 300, 100, 400);
		draw.findViewById(R.id.done).performClick();
		EditorHost.answer(main, started[0], draw);

		assertEquals(1, EditorHost.stickers(main.editor.canvas).size());
		assertEquals(220, sticker.getWidth());
		assertEquals(320, sticker.getHeight());
	}

	/**
	 * Three events, down, a midpoint move and up, make one continuous stroke.
	 */
	private static void stroke(DrawingActivity draw, float x0, float y0, float x1, float y1) {
		ZoomImageView img = draw.findViewById(R.id.img);
		EditorHost.touch(img, MotionEvent.ACTION_DOWN, x0, y0);
		EditorHost.touch(img, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
		EditorHost.touch(img, MotionEvent.ACTION_UP, x1, y1);
	}
}
