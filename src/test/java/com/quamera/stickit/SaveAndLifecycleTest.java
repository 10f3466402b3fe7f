/*
 * Drives MainActivity through the EditorHost helpers to save, share, go back and re-create, then
 * decodes the written files or exported bitmaps and samples fixed points. Free users may save only
 * the flat image, while pro saves stickers and projects. Back first closes an open sub-toolbar,
 * then asks for confirmation, and the wording changes once a cutout handle exists. A saved
 * instance state must restore the canvas even after the document is reset and its temp file
 * removed.
 */
package com.quamera.stickit;

import static com.quamera.stickit.EditorHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.quamera.host.Waits;
import com.quamera.stickit.cif.ImageSticker;
import com.quamera.stickit.cif.SelectorIF;
import com.quamera.stickit.cif.Sticker;
import com.quamera.stickit.core.AppPrefs;
import com.quamera.stickit.core.StickerDocument;
import com.quamera.stickit.core.StickerSource;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Saving, sharing, back and keeping the document across re-creation. */
@RunWith(RobolectricTestRunner.class)
public class SaveAndLifecycleTest {

	/** Runs save button id of the save toolbar, answering Yes, and returns the files it wrote under sub, by name. */
	private static File[] save(MainActivity a, int id, String sub) {
		// Opens the save toolbar only when the button isn't already on screen, so repeated saves
		// work.
		if (a.findViewById(id) == null) {
			click(a, R.id.save);
		}
		click(a, id);
		ok();
		File dir = new File(AppPrefs.getInstance(a).getSaveFolder(sub));
		// Polls for up to 5 s until a file exists and the confirm dialog has closed.
		Waits.until("saved", () -> dir.listFiles() != null && dir.listFiles().length > 0
				&& !ShadowDialog.getLatestDialog().isShowing(), 5000);
		File[] files = dir.listFiles();
		// Name order puts a project's .sip before its .tmb.
		Arrays.sort(files);
		return files;
	}

	@Test
	public void savesImageAsJpeg() throws Exception {
		MainActivity a = open();
		addSticker(a);

		File f = save(a, R.id.save_to_file, "StickItImage")[0];

		BitmapFactory.Options o = new BitmapFactory.Options();
		Bitmap b = BitmapFactory.decodeFile(f.getPath(), o);
		// The image file is a JPEG, 800 pixels wide.
		assertEquals("image/jpeg", o.outMimeType);
		assertEquals(800, b.getWidth());
		assertTrue(near(Color.WHITE, at(b, RIM)) && near(Color.RED, at(b, MID)));
		assertEquals(a.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stickerAndProjectSavesStayLocked() throws Exception {
		MainActivity a = open();
		addSticker(a);
		for (int id : new int[] {R.id.save_sticker, R.id.save_styled_sticker, R.id.save_project}) {
			click(a, R.id.save);
			click(a, id);
			// Each locked save opens a dialog instead of saving, and close_popup dismisses it.
			Dialog d = ShadowDialog.getLatestDialog();
			assertTrue(d.isShowing());
			d.findViewById(R.id.close_popup).performClick();
			Waits.advance(500);
		}
		for (String sub : new String[] {"StickItImage", "StickItSticker", "Project"}) {
			String[] files = new File(AppPrefs.getInstance(a).getSaveFolder(sub)).list();
			// A missing folder or an empty one both count as nothing saved.
			assertTrue(sub, files == null || files.length == 0);
		}
		assertFalse(a.billing.isAvailable());
	}

	@Test
	public void proSavesStickersAndProject() throws Exception {
		MainActivity a = open();
		buyPro(a);
		click(a, R.id.save);
		click(a, R.id.save_sticker);
		ok();
		// With no sticker on the canvas, the save is refused with a prompt.
		assertEquals(a.getString(R.string.select_sticker), ShadowToast.getTextOfLatestToast());
		addSticker(a);

		Bitmap styled = BitmapFactory.decodeFile(save(a, R.id.save_styled_sticker, "StickItImage")[0].getPath());
		// The styled save goes to StickItImage with a transparent corner, while the plain one goes
		// to StickItSticker and keeps white there.
		assertEquals(Color.TRANSPARENT, styled.getPixel(0, 0));
		Bitmap plain = BitmapFactory.decodeFile(save(a, R.id.save_sticker, "StickItSticker")[0].getPath());
		assertTrue(near(Color.WHITE, plain.getPixel(0, 0)));

		File[] project = save(a, R.id.save_project, "Project");
		File sip = project[0];
		// A project is written as a .sip with a .tmb of the same name.
		assertEquals(sip.getName().replace(".sip", ".tmb"), project[1].getName());
		StickerDocument.getInstance().reset();
		// Loading after a reset records the file as the document's path, and a new activity draws
		// it.
		StickerDocument.getInstance().loadFromFile(a, sip.getPath());
		assertEquals(sip.getPath(), StickerDocument.getInstance().path);
		MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(near(Color.WHITE, at(export(b), RIM)));
	}

	@Test
	public void savesStickerAtOriginalSize() throws Exception {
		MainActivity a = open();
		buyPro(a);
		// Size preference -1 keeps the sticker's own size: the saved bitmap's longer side equals
		// the sticker's.
		AppPrefs.getInstance(a).putStringPref(AppPrefs.sizePrefKey, "-1");
		addSticker(a);
		Sticker s = a.editor.canvas.getActiveSticker();

		Bitmap b = BitmapFactory.decodeFile(save(a, R.id.save_sticker, "StickItSticker")[0].getPath());
		assertEquals(Math.max(s.getWidth(), s.getHeight()), Math.max(b.getWidth(), b.getHeight()));
	}

	@Test
	public void sharesJpegThroughChooser() throws Exception {
		MainActivity a = open();
		addSticker(a);
		click(a, R.id.share);
		ok();
		Waits.until("chooser", () -> shadowOf(a).peekNextStartedActivityForResult() != null, 5000);

		org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
		// Share starts a chooser for request 1000 that wraps ACTION_SEND; the stream URI uses the
		// app's provider authority and can be read back through the resolver.
		assertEquals(1000, chooser.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.quamera.stickit.provider", uri.getAuthority());
		Bitmap b = BitmapFactory.decodeStream(a.getContentResolver().openInputStream(uri));
		assertTrue(near(Color.WHITE, at(b, RIM)) && near(Color.RED, at(b, MID)));
	}

	@Test
	public void backClosesSubToolbarThenAsks() throws Exception {
		MainActivity a = open();
		click(a, R.id.style);
		assertNotNull(a.findViewById(R.id.style_0));

		a.onBackPressed();
		// The first back only closes the style toolbar.
		assertNull(a.findViewById(R.id.style_0));
		assertFalse(a.isFinishing());

		a.onBackPressed();
		TextView msg = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals(a.getString(R.string.content_will_be_lost), msg.getText().toString());
		// Declining keeps the activity open.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());
		StickerDocument.getInstance().setCutoutHandle(SelectorIF.Cutout_create(400, 300));
		a.onBackPressed();
		msg = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		// A cutout handle in the document changes the warning.
		assertEquals(a.getString(R.string.cutout_stickers_will_be_deleted), msg.getText().toString());
		ok();
		assertTrue(a.isFinishing());
	}

	@Test
	public void documentSurvivesRecreation() throws Exception {
		ActivityController<MainActivity> c = start("tempfile://");
		MainActivity a = c.get();
		addSticker(a);
		click(a, R.id.insert);
		click(a, R.id.sticker_file);
		// The insert tap must start the picker before the activity is torn down.
		assertEquals(ImagePickerActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());

		File temp = new File(StickerSource.getFilePath(a.editor.canvas.getBackgroundUri()));
		Bundle state = new Bundle();
		// State is captured through the normal pause, stop and save sequence.
		c.pause().stop().saveInstanceState(state).destroy();
		StickerDocument.getInstance().reset();
		assertTrue(temp.delete());
		// Without saved state, and with the document reset, a new activity finishes at once.
		assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
		c = Robolectric.buildActivity(MainActivity.class).setup(state);
		c.recreate();

		MainActivity b = c.get();
		assertTrue(b.editor.canvas.getBackgroundUri().startsWith("file://"));
		assertTrue(((ImageSticker) stickers(b.editor.canvas).get(0)).isTransparent());
		Bitmap out = export(b);
		assertTrue(near(Color.RED, at(out, BG)) && near(Color.WHITE, at(out, RIM)) && near(Color.WHITE, at(out, OUT)));
	}
}
