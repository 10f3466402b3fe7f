/*
 * Exercises the cut tool on a 100x100 photo that setUp opens as the shared StickerDocument canvas.
 * stroke replays finger drags through the image view's matrix. selection reads the current
 * selection back by clicking next, which hands the cutout to the document as a Mat handle that
 * mask turns into a bitmap. The tests cover smart and manual strokes, remove mode, undo, mode
 * switching with its help dialogs, clearing, recreation, the back confirmation and goto_main on a
 * reloaded project. Because selection clicks next, it also queues activity starts, which tests
 * clear before they check what next starts.
 */
package com.quamera.stickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quamera.host.Waits;
import com.quamera.opencv.AndroidUtil;
import com.quamera.opencv.Mat;
import com.quamera.stickit.core.StickerDocument;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The cut tool's smart and manual sessions, its back and its goto_main. */
@RunWith(RobolectricTestRunner.class)
public class CutToolActivityTest {

	/**
	 * The singleton document whose cutout handle and smartCutout flag the tests read and set.
	 */
	private StickerDocument doc;

	@Before
	public void setUp() throws Exception {
		TestHost.start();
		doc = StickerDocument.getInstance();
		// The canvas is opened before any activity is built, so every CutToolActivity works on
		// this photo.
		assertTrue(doc.openCanvas("file://" + TestHost.photo("cut.png", 100, 100)));
	}

	/** Drags one finger through the given picture points on the session's image view. */
	static void stroke(View v, float... pts) {
		// mapPoints maps in place, so the clone keeps the caller's varargs array in picture
		// coordinates.
		float[] p = pts.clone();
		((ImageView) v).getImageMatrix().mapPoints(p);
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < p.length; i += 2) {
			// The first pair is DOWN, the last is UP and the rest are MOVE; with three points (six
			// floats), i=0 is DOWN, i=2 is MOVE and i=4 is UP.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == p.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Event times are t + 100*i, and i steps by 2, so successive points are 200 ms apart.
			MotionEvent e = MotionEvent.obtain(t, t + 100 * i, action, p[i], p[i + 1], 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** The cutout as a grey bitmap (white where selected). */
	static Bitmap mask(long handle) {
		// Wraps the native handle the document returned, so the bitmap matches the Mat's size.
		Mat m = new Mat(handle);
		Bitmap b = Bitmap.createBitmap(m.getCols(), m.getRows(), Bitmap.Config.ARGB_8888);
		AndroidUtil.copyMatToBitmap(m, b, true);
		return b;
	}

	static String helpTitle() {
		// Reads the title of the latest dialog, which is the help dialog a session or mode switch
		// shows.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void smartStrokeSelectsRegionAndNextHandsCutoutOn() {
		CutToolActivity a = Robolectric.buildActivity(CutToolActivity.class).setup().get();
		assertEquals(a.getString(R.string.help_smart_cut_title), helpTitle());
		View img = a.findViewById(R.id.img);

		// This short stroke around the centre must grow into a whole region, not just the touched
		// pixels.
		stroke(img, 48, 48, 52, 50, 50, 52);
		a.findViewById(R.id.next).performClick();

		Bitmap m = mask(doc.getCutoutHandle());
		assertEquals(100, m.getWidth());
		// White at 26 and 73 and black at 23 and 77 bound the region's edges within those few
		// pixels on each side.
		assertEquals(Color.WHITE, m.getPixel(26, 26));
		assertEquals(Color.WHITE, m.getPixel(73, 73));
		assertEquals(Color.BLACK, m.getPixel(23, 50));
		assertEquals(Color.BLACK, m.getPixel(77, 50));
		assertEquals(BorderRefinerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void smartUndoHelpFlipToManualAndClear() {
		CutToolActivity a = Robolectric.buildActivity(CutToolActivity.class).setup().get();
		stroke(a.findViewById(R.id.img), 48, 48, 52, 50);
		// The second stroke, in the top-left corner, adds the outer area, which shows up as white
		// in the opposite corner (95, 95).
		stroke(a.findViewById(R.id.img), 5, 5, 10, 5);
		assertEquals(Color.WHITE, selection(a).getPixel(95, 95));
		a.findViewById(R.id.mode_remove).performClick();
		// In remove mode, a stroke along the top edge takes the outer area away again while the
		// centre stays selected.
		stroke(a.findViewById(R.id.img), 90, 5, 95, 5);
		Bitmap m = selection(a);
		assertEquals(Color.BLACK, m.getPixel(95, 95));
		assertEquals(Color.WHITE, m.getPixel(50, 50));

		// Undo drops only the remove stroke, so the far corner is selected again.
		a.findViewById(R.id.undo).performClick();
		assertEquals(Color.WHITE, selection(a).getPixel(95, 95));

		// Dismisses the start-up help so that the help button's dialog can be checked on its own.
		ShadowDialog.getLatestDialog().dismiss();
		a.findViewById(R.id.help).performClick();
		assertEquals(a.getString(R.string.help_smart_cut_title), helpTitle());

		a.findViewById(R.id.switch_mode).performClick();
		Waits.advance(1000);
		// After the switch to manual, the manual help appears, the button offers the way back to
		// smart, and the earlier selection carries over.
		assertEquals(a.getString(R.string.help_manual_cut_title), helpTitle());
		assertEquals(a.getString(R.string.cut_to_smart), ((TextView) a.findViewById(R.id.switch_mode)).getText());
		assertEquals(Color.WHITE, selection(a).getPixel(50, 50));

		a.findViewById(R.id.clear).performClick();
		// Earlier selection() calls queued BorderRefiner starts, so they are cleared before
		// checking that next starts nothing after clear.
		shadowOf(a).clearNextStartedActivities();
		a.findViewById(R.id.next).performClick();
		assertEquals(a.getString(R.string.cut_nothing_selected), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void manualBrushEraseThenBackToSmart() {
		// Set before the build so the session opens in manual mode.
		doc.smartCutout = false;
		CutToolActivity a = Robolectric.buildActivity(CutToolActivity.class).setup().get();
		assertEquals(a.getString(R.string.help_manual_cut_title), helpTitle());

		stroke(a.findViewById(R.id.img), 2, 10, 40, 10);
		a.findViewById(R.id.mode_remove).performClick();
		// A vertical erase at x=30 splits the horizontal brush line; white at (8, 10) and black at
		// (8, 30) show the brush is narrower than 20 px.
		stroke(a.findViewById(R.id.img), 30, 0, 30, 20);
		Bitmap m = selection(a);
		assertEquals(Color.WHITE, m.getPixel(8, 10));
		assertEquals(Color.BLACK, m.getPixel(30, 10));
		assertEquals(Color.BLACK, m.getPixel(8, 30));
		assertEquals(Color.BLACK, m.getPixel(95, 95));

		ShadowDialog.getLatestDialog().dismiss();
		a.findViewById(R.id.help).performClick();
		assertEquals(a.getString(R.string.help_manual_cut_title), helpTitle());
		a.findViewById(R.id.switch_mode).performClick();
		// After two clicks the mode is smart, which shows in both the help title and
		// doc.smartCutout.
		a.findViewById(R.id.switch_mode).performClick();
		Waits.advance(1000);
		assertEquals(a.getString(R.string.help_smart_cut_title), helpTitle());
		assertTrue(doc.smartCutout);
		shadowOf(a).clearNextStartedActivities();
		a.findViewById(R.id.next).performClick();
		// Next after the switch starts no activity.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void recreatedSmartSessionKeepsItsStrokesForUndo() {
		// Keeps the controller so the same activity can be recreated.
		ActivityController<CutToolActivity> c = Robolectric.buildActivity(CutToolActivity.class).setup();
		stroke(c.get().findViewById(R.id.img), 48, 48, 52, 50);
		// Recreation must keep the stroke: the centre is still selected afterwards.
		CutToolActivity a = c.recreate().get();
		assertEquals(Color.WHITE, selection(a).getPixel(50, 50));

		a.findViewById(R.id.undo).performClick();
		a.findViewById(R.id.next).performClick();
		// Undo after recreation removes the restored stroke and leaves nothing, so the strokes
		// themselves, not just the mask, survived.
		assertEquals(a.getString(R.string.cut_nothing_selected), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backAsksFirst() {
		CutToolActivity a = Robolectric.buildActivity(CutToolActivity.class).setup().get();
		// Negative comes first, so the activity must still be running when back is pressed the
		// second time; only the positive answer finishes it.
		for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
			a.findViewById(R.id.back).performClick();
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(a.getString(R.string.content_will_be_lost),
					((TextView) d.findViewById(android.R.id.message)).getText().toString());
			assertFalse(a.isFinishing());
			d.getButton(button).performClick();
			Waits.advance(100);
		}
		assertTrue(a.isFinishing());
	}

	@Test
	public void loadedProjectWithCutoutGoesStraightToEditor() throws Exception {
		CutToolActivity a = Robolectric.buildActivity(CutToolActivity.class).setup().get();
		stroke(a.findViewById(R.id.img), 48, 48, 52, 50);
		a.findViewById(R.id.next).performClick();
		// Saving and loading a .sip puts a document with a cutout in place before the goto_main
		// session starts.
		String sip = new File(a.getFilesDir(), "p.sip").getPath();
		doc.saveToFile(a, sip);
		doc.loadFromFile(a, sip);

		Intent it = new Intent(a, CutToolActivity.class).putExtra("goto_main", true);
		CutToolActivity b = Robolectric.buildActivity(CutToolActivity.class, it).setup().get();
		// With goto_main and a cutout present, the session forwards straight to MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
		Bitmap m = selection(b);
		// The loaded cutout still selects the middle (30, 70) and not the corner (80, 80).
		assertEquals(Color.WHITE, m.getPixel(30, 70));
		assertEquals(Color.BLACK, m.getPixel(80, 80));
	}

	/** The session's selection, as the next button hands it to the document. */
	static Bitmap selection(CutToolActivity a) {
		// The next click is the only way the mask reaches the document, so it has the side effect
		// of starting the next screen.
		a.findViewById(R.id.next).performClick();
		return mask(StickerDocument.getInstance().getCutoutHandle());
	}
}
