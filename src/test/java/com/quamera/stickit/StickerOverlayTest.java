/*
 * Works an 800×600 photo with one 200×100 blue sticker by touch. The sticker starts at (300, 250,
 * 500, 350), centred on the photo. drag sends down, move and up, then waits 1000; tap is a drag
 * that does not move. The photo's red square lies behind the sticker, so red shows wherever the
 * sticker no longer covers.
 */
package com.quamera.stickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import androidx.appcompat.app.AlertDialog;

import com.quamera.host.Waits;
import com.quamera.stickit.cif.Sticker;
import com.quamera.ui.ZoomImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Stickers are selected, moved, resized, rotated and deleted (after asking) by touch. */
@RunWith(RobolectricTestRunner.class)
public class StickerOverlayTest {
	private MainActivity main;
	private Sticker sticker;

	@Before
	public void setUp() throws Exception {
		TestHost.start();
		main = EditorHost.open("file://" + TestHost.photo("bg.png", 800, 600).getPath());
		main.editor.loadImages(new String[] {EditorHost.image("Stickers", "s.png", 200, 100, Color.BLUE).getPath()});
		sticker = main.editor.canvas.getActiveSticker();
	}

	@Test
	public void selectsMovesResizesRotatesAndDeletes() {
		tap(50, 50);
		assertNull(main.editor.canvas.getActiveSticker());

		// Dragging the body moves the sticker by (50, 20), which leaves (310, 260) as uncovered
		// photo.
		drag(400, 300, 450, 320);
		assertSame(sticker, main.editor.canvas.getActiveSticker());
		assertEquals(new Rect(350, 270, 550, 370), bounds());
		assertTrue(EditorHost.near(Color.BLUE, EditorHost.shown(main).getPixel(540, 360), 30));
		assertTrue(EditorHost.near(Color.RED, EditorHost.shown(main).getPixel(310, 260), 30));

		// The bottom-right corner goes from (550, 370) to (600, 395). Measured from the centre
		// (450, 320) that is (100, 50) becoming (150, 75), so the sticker scales 1.5 times about
		// its centre to 300×150.
		drag(550, 370, 600, 395);
		assertEquals(new Rect(300, 245, 600, 395), bounds());

		// The top-centre point (450, 245) is dragged to (525, 320), moving from straight above the
		// centre to straight right of it. That is a 90 degree turn, after which the sticker spans
		// y 170 to 470.
		drag(450, 245, 525, 320);
		assertEquals(90, sticker.getRotationAngle());
		assertTrue(EditorHost.near(Color.BLUE, EditorHost.shown(main).getPixel(450, 180), 30));

		// (525, 470) is a corner of the turned sticker. Tapping it asks before deleting, and only
		// the positive button removes the sticker.
		tap(525, 470);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(1, EditorHost.stickers(main.editor.canvas).size());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Waits.advance(100);
		assertEquals(0, EditorHost.stickers(main.editor.canvas).size());
		assertTrue(EditorHost.near(Color.RED, EditorHost.shown(main).getPixel(450, 300), 30));
	}

	@Test
	public void handlesReachPastTheStickerButNotFarInside() {
		// Handle reach in image pixels: 14 times the display density, divided by the view's scale
		// factor.
		int size = Math.round(14 * main.getResources().getDisplayMetrics().density / main.editor.imageView.getScaleFactor());
		// A tap just outside the top-right corner (500, 250) but within reach still hits that
		// corner's handle and shows a dialog.
		tap(500 + size - 2, 250 - size + 2);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();

		// A drag starting just past reach inside that corner moves the sticker 100 to the left
		// instead of acting as a handle.
		drag(500 - size - 3, 250 + size + 3, 400 - size - 3, 250 + size + 3);
		assertEquals(new Rect(200, 250, 400, 350), bounds());

		// Holding on the moved sticker's bottom-right corner opens no menu.
		EditorHost.touch(main.editor.imageView, MotionEvent.ACTION_DOWN, 400, 350);
		Waits.advance(1000);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void zoomViewTakesItsImageFromTheLayout() {
		AttributeSet src = Robolectric.buildAttributeSet().addAttribute(android.R.attr.src, "@drawable/one").build();
		assertNotNull(new ZoomImageView(main, src).getDrawable());
	}

	private Rect bounds() {
		return EditorHost.bounds(sticker);
	}

	private void tap(float x, float y) {
		drag(x, y, x, y);
	}

	private void drag(float x0, float y0, float x1, float y1) {
		EditorHost.touch(main.editor.imageView, MotionEvent.ACTION_DOWN, x0, y0);
		EditorHost.touch(main.editor.imageView, MotionEvent.ACTION_MOVE, x1, y1);
		EditorHost.touch(main.editor.imageView, MotionEvent.ACTION_UP, x1, y1);
		Waits.advance(1000);
	}
}
