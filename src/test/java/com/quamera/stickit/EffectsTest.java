/*
 * Each test opens the editor on EditorHost's default photo, often adds its sticker, clicks
 * toolbars and checks pixels of the exported image at EditorHost's points. The colour picker is
 * never built: pick answers its pending request directly. The first click on adjust, fx or fill
 * shows a help dialog that ok() dismisses. The last test checks that ticking "don't show again"
 * stores a pref that also silences the help for the next toolbar.
 */
package com.quamera.stickit;

import static com.quamera.stickit.EditorHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.quamera.host.Waits;
import com.quamera.stickit.cif.ImageFilter;
import com.quamera.stickit.cif.Sticker;
import com.quamera.stickit.core.AppPrefs;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The main editor's style, outline, adjust, fx and fill toolbars and the effect help. */
@RunWith(RobolectricTestRunner.class)
public class EffectsTest {

	/** Picks the colour answer the colour picker would give for the request started last. */
	private static void pick(MainActivity a, String uri) {
		// Consumes the pending request, which must be for the picker.
		Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(ColorNPatternsActivity.class.getName(), req.getComponent().getClassName());
		// Answers with RESULT_OK and a uri extra, as the picker itself does.
		shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra("uri", uri));
	}

	@Test
	public void stylePresetsRestyleSticker() throws Exception {
		MainActivity a = open();
		addSticker(a);
		click(a, R.id.style);

		click(a, R.id.style_0);
		// OUT lies just outside the sticker: style_0 leaves the red background there, while
		// style_1 and style_3 draw a white or black edge that reaches it.
		assertTrue(near(Color.RED, at(export(a), OUT)));
		click(a, R.id.style_1);
		assertTrue(near(Color.WHITE, at(export(a), OUT)));
		click(a, R.id.style_3);
		assertTrue(near(Color.BLACK, at(export(a), OUT)));
	}

	@Test
	public void outlineAndGlowColoursAndSizes() throws Exception {
		MainActivity a = open();
		addSticker(a);
		click(a, R.id.style);
		click(a, R.id.style_1);
		click(a, R.id.outline);

		click(a, R.id.color_1);
		assertTrue(near(Color.BLACK, at(export(a), OUT)));
		click(a, R.id.more);
		// peek leaves the request queued for pick to consume; the outline's "more" asks for solid
		// colours only.
		assertTrue(shadowOf(a).peekNextStartedActivityForResult().intent.getBooleanExtra("only_solid_color", false));
		pick(a, "color://ff00");
		assertTrue(near(Color.GREEN, at(export(a), OUT)));
		// far lies 24 px left of the sticker edge (300 - 276): beyond the default outline but
		// inside the outline at size 100.
		int[] far = {276, 300};
		assertTrue(near(Color.RED, at(export(a), far)));
		seek(a, R.id.outline_size, 100);
		assertTrue(near(Color.GREEN, at(export(a), far)));

		click(a, R.id.style);
		click(a, R.id.style_4);
		click(a, R.id.outline);
		// With style_4 a green glow shows at OUT, color_1 then lowers its red, and the glow
		// reaches far until glow_shadow_size is 0.
		assertTrue(Color.green(at(export(a), OUT)) > 120);
		click(a, R.id.color_1);
		assertTrue(Color.red(at(export(a), OUT)) < 140);
		assertFalse(near(Color.RED, at(export(a), far)));
		seek(a, R.id.glow_shadow_size, 0);
		assertTrue(near(Color.RED, at(export(a), far)));
	}

	@Test
	public void adjustStickerThenBackground() throws Exception {
		MainActivity a = open();
		addSticker(a);
		click(a, R.id.adjust);
		// Dismisses the first-use help dialog so the adjust toolbar appears.
		ok();

		assertTrue(a.findViewById(R.id.opacity).isShown());
		seek(a, R.id.opacity, 0);
		// Opacity 0 hides the sticker, so its rim shows the red background.
		assertTrue(near(Color.RED, at(export(a), RIM)));
		seek(a, R.id.opacity, 100);
		seek(a, R.id.brightness, 0);
		Bitmap b = export(a);
		// Brightness 0 darkens the sticker's rim but leaves the background at (10, 10) white.
		assertTrue(Color.red(at(b, RIM)) < 160);
		assertTrue(near(Color.WHITE, b.getPixel(10, 10)));

		a.editor.selectSticker(null);
		assertFalse(a.findViewById(R.id.opacity).isShown());
		// With no sticker selected, opacity is hidden and brightness shows the background's own
		// value, 50, untouched by the sticker's change.
		assertEquals(50, ((SeekBar) a.findViewById(R.id.brightness)).getProgress());
		seek(a, R.id.brightness, 0);
		assertTrue(Color.red(export(a).getPixel(10, 10)) < 160);
	}

	@Test
	public void fxFiltersStickerThenWholeImage() throws Exception {
		MainActivity a = open();
		int[] quarters = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
		File png = new File(a.getCacheDir(), "quarters.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// Scaling 2x2 to 100x100 without filtering makes each 50x50 quarter a solid colour.
			Bitmap.createScaledBitmap(Bitmap.createBitmap(quarters, 2, 2, Bitmap.Config.ARGB_8888), 100, 100, false)
					.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		a.editor.loadImages(new String[] {png.getPath()});
		click(a, R.id.fx);
		ok();
		for (int id : new int[] {R.id.fx_0, R.id.fx_1, R.id.fx_2, R.id.fx_3, R.id.fx_4, R.id.fx_5,
				R.id.fx_6, R.id.fx_7, R.id.fx_8, R.id.fx_9, R.id.fx_10}) {
			// Index 1 is the top compound drawable, the preview each fx button shows.
			assertNotNull(((Button) a.findViewById(id)).getCompoundDrawables()[1]);
		}
		Bitmap none = ((BitmapDrawable) ((Button) a.findViewById(R.id.fx_0)).getCompoundDrawables()[1]).getBitmap();
		for (int i = 0; i < 4; i++) {
			// i % 2 picks the column and i / 2 the row, so i=3 samples (75, 75), which is yellow;
			// fx_0's preview is the unfiltered sticker.
			assertTrue(near(quarters[i], none.getPixel(25 + i % 2 * 50, 25 + i / 2 * 50), 30));
		}

		click(a, R.id.fx_2);
		Bitmap b = export(a);
		// fx_2 (GrayScale, as the next test shows) brings red and green at MID within 30 of each
		// other while the background stays red.
		assertTrue(Color.red(at(b, MID)) - Color.green(at(b, MID)) < 30);
		assertTrue(near(Color.RED, at(b, BG)));

		a.editor.selectSticker(null);
		click(a, R.id.fx_10);
		// Waits up to 5000 ms for the latest dialog to close after the whole-image Cartoon filter.
		Waits.until("cartoon", () -> !ShadowDialog.getLatestDialog().isShowing(), 5000);
		assertEquals(ImageFilter.FilterType.Cartoon, a.editor.getFilterType());
		assertTrue(Color.red(export(a).getPixel(199, 300)) < 100);
	}

	@Test
	public void fxOpenedOnDrawingThenFiltersImageSticker() throws Exception {
		MainActivity a = open();
		addSticker(a);
		Sticker image = a.editor.canvas.getActiveSticker();
		// A drawing made active through updateDrawing leaves fx showing cannot_apply.
		a.editor.updateDrawing(true, "M0,0 L50,50 ", null);
		click(a, R.id.fx);
		ok();
		assertTrue(a.findViewById(R.id.cannot_apply).isShown());

		a.editor.selectSticker(image);
		click(a, R.id.fx_2);
		assertEquals(ImageFilter.FilterType.GrayScale, image.getFilter());
	}

	@Test
	public void fillBackgroundThenSticker() throws Exception {
		MainActivity a = open();
		click(a, R.id.fill);
		ok();
		// Item 1 leads to the picker; two colours fill the background blue at the top row and red
		// at the bottom row.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		pick(a, "color://ff ff0000");
		Bitmap b = export(a);
		assertTrue(near(Color.BLUE, b.getPixel(10, 1)) && near(Color.RED, b.getPixel(10, 598)));

		click(a, R.id.fill);
		ok();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
		// Item 0 starts a chooser whose wrapped intent is ACTION_GET_CONTENT; the result delivers
		// a file uri.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(TestHost.photo("new.png", 400, 300))));
		Waits.until("photo background", () -> a.editor.canvas.getBackgroundUri().startsWith("file://"), 5000);
		assertTrue(near(Color.WHITE, export(a).getPixel(10, 10)));

		addSticker(a);
		click(a, R.id.fill);
		ok();
		// With a sticker selected, fill goes straight to the picker, and the colour becomes its
		// foreground.
		pick(a, "color://ff00");
		assertTrue(near(Color.GREEN, at(export(a), RIM)));
		click(a, R.id.fill);
		ok();
		// Once the sticker has a foreground, fill offers a list, and item 0 removes the
		// foreground, leaving the rim white again.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertNull(a.editor.canvas.getActiveSticker().getForeground());
		assertTrue(near(Color.WHITE, at(export(a), RIM)));
	}

	@Test
	public void effectHelpDontShowAgain() throws Exception {
		MainActivity a = open();
		click(a, R.id.fx);
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(help.isShowing());
		// The fx toolbar is not inflated while the help is showing.
		assertNull(a.findViewById(R.id.fx_0));
		((CheckBox) help.findViewById(R.id.dont_show_again)).setChecked(true);
		ok();
		assertNotNull(a.findViewById(R.id.fx_0));
		assertTrue(AppPrefs.getInstance(a).getBooleanPrefOr("dont_show_effect_help_dialog", false));

		click(a, R.id.adjust);
		// Adjust shows no new dialog, because the latest one is still the fx help; the same pref
		// covers both.
		assertSame(help, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(a.findViewById(R.id.brightness).isShown());
	}
}
