package com.quamera.stickit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;

import com.quamera.billing.BillingStore;
import com.quamera.host.Waits;
import com.quamera.stickit.core.StickerDocument;

import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper for the main editor: a 400x300 photo document (white, red middle), a 100x100 PNG
 * sticker placed at (150, 100), exports decoded at 800x600 (scale 2), and the real dialogs answered.
 */
final class EditorHost {
	/** Export points: 6 px left of the sticker on red background; the sticker's white rim; its red middle; plain red background. */
	static final int[] OUT = {294, 300}, RIM = {310, 210}, MID = {400, 300}, BG = {250, 300};

	private EditorHost() {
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
		BillingStore.setOwned(true);
		MainActivity.showProDialog(a, a.billing);
		ShadowDialog.getLatestDialog().findViewById(R.id.buy).performClick();
		Waits.until("licence", a.billing::isAvailable, 5000);
	}

	static void addSticker(MainActivity a) throws IOException {
		a.editor.loadImages(new String[] {TestHost.photo("st.png", 100, 100).getAbsolutePath()});
	}

	static Bitmap export(MainActivity a) {
		return BitmapFactory.decodeFile(a.editor.exportImage(a, a.billing, false));
	}

	static void click(MainActivity a, int id) {
		a.findViewById(id).performClick();
		Waits.advance(500);
	}

	/** Clicks button which (DialogInterface.BUTTON_*) of the dialog shown last. */
	static void answer(int which) {
		Dialog d = ShadowDialog.getLatestDialog();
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
		shadowOf(s).getOnSeekBarChangeListener().onStopTrackingTouch(s);
	}

	static int at(Bitmap b, int[] p) {
		return b.getPixel(p[0], p[1]);
	}

	/** Each channel of actual within 40 of expected's (JPEG). */
	static boolean near(int expected, int actual) {
		return Math.abs(Color.red(expected) - Color.red(actual)) < 40
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 40
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
	}
}
