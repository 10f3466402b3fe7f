/*
 * Shared steps for the editor tests, all working on the StickerDocument singleton. open and start
 * open a canvas before building MainActivity, so the activity finds it on setup. startSub and
 * answer work as a pair: startSub takes the next activity started for result and builds it from
 * that intent, and answer returns the finished sub-screen's result to main. stickers reads
 * Canvas's private list by reflection, and the pixel checks compare channels within a tolerance.
 */
package com.quamera.stickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.quamera.billing.BillingStore;
import com.quamera.host.Waits;
import com.quamera.stickit.cif.Canvas;
import com.quamera.stickit.cif.Sticker;
import com.quamera.stickit.core.StickerDocument;
import com.quamera.ui.ZoomImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper for the main editor: opens MainActivity on a canvas, hands sub-screen results back,
 * touches the image, answers the real dialogs; the default document is a 400x300 photo (white, red
 * middle) with a 100x100 PNG sticker placed at (150, 100), exports decoded at 800x600 (scale 2).
 */
final class EditorHost {
	/** Export points: 6 px left of the sticker on red background; the sticker's white rim; its red middle; plain red background. */
	static final int[] OUT = {294, 300}, RIM = {310, 210}, MID = {400, 300}, BG = {250, 300};

	private EditorHost() {
	}

	/** MainActivity on a canvas opened from uri, as the title screen leaves it. */
	static MainActivity open(String uri) {
		// The canvas must be open before the build, because setup runs with whatever the document
		// holds.
		assertTrue(StickerDocument.getInstance().openCanvas(uri));
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Clicks the insert toolbar and then its button id. */
	static void insert(MainActivity main, int id) {
		main.findViewById(R.id.insert).performClick();
		main.findViewById(id).performClick();
	}

	/** The sub-screen main started last, checked by class and request code, started with its intent. */
	static <T extends Activity> T startSub(Activity main, Class<T> cls, int code, IntentForResult[] out) {
		// getNextStartedActivityForResult removes the request from the queue, so each call
		// consumes one start.
		IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(cls.getName(), r.intent.getComponent().getClassName());
		assertEquals(code, r.requestCode);
		out[0] = r;
		// Built with the very intent main sent, so its extras reach the sub-screen.
		return Robolectric.buildActivity(cls, r.intent).setup().get();
	}

	/** Hands the finished sub-screen's result back to main. */
	static void answer(Activity main, IntentForResult r, Activity sub) {
		assertTrue(sub.isFinishing());
		// receiveResult matches the result against the original request intent, which is why
		// startSub hands the IntentForResult out.
		shadowOf(main).receiveResult(r.intent, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
		// Lets main's result handling run before the caller checks it.
		Waits.advance(100);
	}

	@SuppressWarnings("unchecked")
	static List<Sticker> stickers(Canvas canvas) {
		try {
			// The field is private, so it is read by reflection; the value returned is the
			// canvas's own list object.
			Field f = Canvas.class.getDeclaredField("stickers");
			f.setAccessible(true);
			return (List<Sticker>) f.get(canvas);
		} catch (ReflectiveOperationException e) {
			// A missing or renamed field becomes a test failure instead of a checked exception.
			throw new AssertionError(e);
		}
	}

	static Rect bounds(Sticker sticker) {
		Rect r = new Rect();
		sticker.copyBounds(r);
		return r;
	}

	/** The bitmap the editor shows. */
	static Bitmap shown(MainActivity main) {
		// The cast assumes the image view holds a BitmapDrawable.
		return ((BitmapDrawable) main.editor.imageView.getDrawable()).getBitmap();
	}

	/** A touch at image point (x, y) on an image view. */
	static void touch(ZoomImageView view, int action, float x, float y) {
		float[] p = {x, y};
		// Maps the image point to view coordinates so the event lands where the picture point is
		// drawn.
		view.getImageMatrix().mapPoints(p);
		long now = SystemClock.uptimeMillis();
		// Each call is a separate event with equal down and event times; a gesture is built from
		// consecutive calls.
		MotionEvent e = MotionEvent.obtain(now, now, action, p[0], p[1], 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Picks swatch n of the colour tab in the picker that activity started with request code. */
	static void pickColor(Activity activity, int code, int n) {
		IntentForResult[] started = new IntentForResult[1];
		ColorNPatternsActivity colors = startSub(activity, ColorNPatternsActivity.class, code, started);
		// The colour tab's grid is the view of the fragment tagged "color".
		RecyclerView grid = (RecyclerView) colors.getSupportFragmentManager().findFragmentByTag("color").getView();
		grid.findViewHolderForAdapterPosition(n).itemView.findViewById(R.id.thumbnail).performClick();
		answer(activity, started[0], colors);
	}

	/** A solid w x h PNG in folder dir under external storage. */
	static File image(String dir, String name, int w, int h, int color) throws IOException {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		File d = new File(Environment.getExternalStorageDirectory(), dir);
		// mkdirs is harmless when the folder already exists.
		d.mkdirs();
		File f = new File(d, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// PNG is lossless, so the solid colour reads back exactly.
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** The editor on the photo opened as scheme + path ("file://", or "tempfile://" as a gallery photo is). */
	static ActivityController<MainActivity> start(String scheme) throws IOException {
		TestHost.start();
		assertTrue(StickerDocument.getInstance().openCanvas(scheme + TestHost.photo("bg.png", 400, 300)));
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	static MainActivity open() throws IOException {
		return start("file://").get();
	}

	/** The store owns the upgrade (the test's own call) and the pro dialog's buy button records it. */
	static void buyPro(MainActivity a) {
		// Set before the dialog, so the buy click finds the upgrade owned.
		BillingStore.setOwned(true);
		MainActivity.showProDialog(a, a.billing);
		ShadowDialog.getLatestDialog().findViewById(R.id.buy).performClick();
		// Waits up to 5000 ms for billing to report available, and fails under the label "licence"
		// if it does not.
		Waits.until("licence", a.billing::isAvailable, 5000);
	}

	static void addSticker(MainActivity a) throws IOException {
		a.editor.loadImages(new String[] {TestHost.photo("st.png", 100, 100).getAbsolutePath()});
	}

	static Bitmap export(MainActivity a) {
		// exportImage returns a file path, which is decoded here so tests can read pixels from it.
		return BitmapFactory.decodeFile(a.editor.exportImage(a, a.billing, false));
	}

	static void click(MainActivity a, int id) {
		a.findViewById(id).performClick();
		// Each click gets 500 ms for posted work to finish.
		Waits.advance(500);
	}

	/** Clicks button which (DialogInterface.BUTTON_*) of the dialog shown last. */
	static void answer(int which) {
		Dialog d = ShadowDialog.getLatestDialog();
		// getLatestDialog may return either the framework or the appcompat AlertDialog, and each
		// has its own getButton.
		View b = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
				: ((androidx.appcompat.app.AlertDialog) d).getButton(which);
		b.performClick();
		Waits.advance(500);
	}

	static void ok() {
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	/** Drags seek bar id to progress and lets go. */
	static void seek(MainActivity a, int id, int progress) {
		SeekBar s = a.findViewById(id);
		s.setProgress(progress);
		// setProgress does not call onStopTrackingTouch, so it is called by hand, as lifting a
		// finger would.
		shadowOf(s).getOnSeekBarChangeListener().onStopTrackingTouch(s);
	}

	/**
	 * At scale 2 the sticker placed at (150, 100) covers (300, 200) to (500, 400) of the export,
	 * so OUT (294, 300) lies 6 px left of its edge and MID (400, 300) is its centre.
	 */
	static int at(Bitmap b, int[] p) {
		return b.getPixel(p[0], p[1]);
	}

	/** Each channel of actual within 40 of expected's (JPEG). */
	static boolean near(int expected, int actual) {
		return near(expected, actual, 40);
	}

	/** Each channel of actual less than tolerance from expected's. */
	static boolean near(int expected, int actual, int tolerance) {
		// The comparison is strict and ignores alpha: with tolerance 40 a channel off by 39 passes
		// and one off by 40 fails.
		return Math.abs(Color.red(expected) - Color.red(actual)) < tolerance
				&& Math.abs(Color.green(expected) - Color.green(actual)) < tolerance
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < tolerance;
	}
}
