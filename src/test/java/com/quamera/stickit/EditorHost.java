package com.quamera.stickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Test helper for the editor: opens MainActivity on a canvas, hands sub-screen results back, touches the image. */
final class EditorHost {
	private EditorHost() {
	}

	/** MainActivity on a canvas opened from uri, as the title screen leaves it. */
	static MainActivity open(String uri) {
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
		IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(cls.getName(), r.intent.getComponent().getClassName());
		assertEquals(code, r.requestCode);
		out[0] = r;
		return Robolectric.buildActivity(cls, r.intent).setup().get();
	}

	/** Hands the finished sub-screen's result back to main. */
	static void answer(Activity main, IntentForResult r, Activity sub) {
		assertTrue(sub.isFinishing());
		shadowOf(main).receiveResult(r.intent, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
		Waits.advance(100);
	}

	@SuppressWarnings("unchecked")
	static List<Sticker> stickers(Canvas canvas) {
		try {
			Field f = Canvas.class.getDeclaredField("stickers");
			f.setAccessible(true);
			return (List<Sticker>) f.get(canvas);
		} catch (ReflectiveOperationException e) {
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
		return ((BitmapDrawable) main.editor.imageView.getDrawable()).getBitmap();
	}

	/** A touch at image point (x, y) on an image view. */
	static void touch(ZoomImageView view, int action, float x, float y) {
		float[] p = {x, y};
		view.getImageMatrix().mapPoints(p);
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, p[0], p[1], 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Picks swatch n of the colour tab in the picker that activity started with request code. */
	static void pickColor(Activity activity, int code, int n) {
		IntentForResult[] started = new IntentForResult[1];
		ColorNPatternsActivity colors = startSub(activity, ColorNPatternsActivity.class, code, started);
		RecyclerView grid = (RecyclerView) colors.getSupportFragmentManager().findFragmentByTag("color").getView();
		grid.findViewHolderForAdapterPosition(n).itemView.findViewById(R.id.thumbnail).performClick();
		answer(activity, started[0], colors);
	}

	/** A solid w x h PNG in folder dir under external storage. */
	static File image(String dir, String name, int w, int h, int color) throws IOException {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		File d = new File(Environment.getExternalStorageDirectory(), dir);
		d.mkdirs();
		File f = new File(d, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	static boolean near(int expected, int actual) {
		return Math.abs(Color.red(expected) - Color.red(actual)) < 30 && Math.abs(Color.green(expected) - Color.green(actual)) < 30
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 30;
	}
}
