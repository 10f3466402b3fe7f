/*
 * Robolectric tests of BorderRefinerActivity, each starting from the same manual cut. setUp opens
 * a 100 by 100 photo and turns smartCutout off. It then strokes a horizontal bar from (35,50) to
 * (65,50) in the cut tool and keeps the Intent its next button starts. The tests brush a vertical
 * band in the refiner and check the cutout mask and sticker, that clear discards the band, and how
 * the picture is fitted. stroke and mask come from CutToolActivityTest.
 */
package com.quamera.stickit;

import static com.quamera.stickit.CutToolActivityTest.mask;
import static com.quamera.stickit.CutToolActivityTest.stroke;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.quamera.host.Waits;
import com.quamera.stickit.cif.Sticker;
import com.quamera.stickit.core.StickerDocument;
import com.quamera.ui.ScrollImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The border refiner after a manual cut of a bar across the red square. */
@RunWith(RobolectricTestRunner.class)
public class BorderRefinerActivityTest {

	private StickerDocument doc;
	private Intent refiner;

	@Before
	public void setUp() throws Exception {
		TestHost.start();
		doc = StickerDocument.getInstance();
		doc.openCanvas("file://" + TestHost.photo("ref.png", 100, 100));
		doc.smartCutout = false;
		CutToolActivity cut = Robolectric.buildActivity(CutToolActivity.class).setup().get();
		stroke(cut.findViewById(R.id.img), 35, 50, 65, 50);
		cut.findViewById(R.id.next).performClick();
		refiner = shadowOf(cut).getNextStartedActivity();
	}

	@Test
	public void brushedBorderIsRefinedAndCutoutStickerAppears() {
		BorderRefinerActivity a = Robolectric.buildActivity(BorderRefinerActivity.class, refiner).setup().get();
		// Points are x,y pairs; the band runs along x 50 from y 25 to y 75, with each end
		// repeated.
		stroke(a.findViewById(R.id.img), 50, 25, 50, 25, 50, 50, 50, 75, 50, 75);
		a.findViewById(R.id.next).performClick();
		// next finishes asynchronously, so the test waits until the editor's Intent has been
		// started.
		Waits.until("editor", () -> shadowOf(a).peekNextStartedActivity() != null, 10000);

		Bitmap m = mask(doc.getCutoutHandle());
		// Inside the band, (50,30) is kept; above it, (50,20) is not.
		assertEquals(Color.WHITE, m.getPixel(50, 30));
		assertEquals(Color.BLACK, m.getPixel(50, 20));
		Intent main = shadowOf(a).getNextStartedActivity();
		assertTrue(main.getBooleanExtra("refresh_cutout_sticker", false));
		Robolectric.buildActivity(MainActivity.class, main).setup();
		Sticker s = doc.getCanvas().getActiveSticker();
		// The cutout sticker spans the band, with top 25 and height 50, each within one pixel.
		assertEquals(25, s.getTop(), 1);
		assertEquals(50, s.getHeight(), 1);
	}

	@Test
	public void clearDropsBandAndHelpShowsRefinerPages() {
		BorderRefinerActivity a = Robolectric.buildActivity(BorderRefinerActivity.class, refiner).setup().get();
		ImageView img = a.findViewById(R.id.img);
		Bitmap shown = ((BitmapDrawable) img.getDrawable()).getBitmap();
		int before = shown.getPixel(50, 30);
		stroke(img, 50, 25, 50, 25, 50, 50, 50, 75, 50, 75);
		// Brushing must change the shown bitmap itself, which clear then restores.
		assertNotEquals(before, shown.getPixel(50, 30));
		a.findViewById(R.id.clear).performClick();
		assertEquals(before, shown.getPixel(50, 30));

		a.findViewById(R.id.help).performClick();
		assertEquals(a.getString(R.string.help_refiner_title), CutToolActivityTest.helpTitle());
		a.findViewById(R.id.next).performClick();
		Waits.until("editor", () -> shadowOf(a).peekNextStartedActivity() != null, 10000);
		// After clear the band no longer counts, so (50,30) is outside the cutout.
		assertEquals(Color.BLACK, mask(doc.getCutoutHandle()).getPixel(50, 30));
	}

	@Test
	public void pictureIsFittedAndCentred() {
		BorderRefinerActivity a = Robolectric.buildActivity(BorderRefinerActivity.class, refiner).setup().get();
		ScrollImageView v = a.findViewById(R.id.img);
		RectF r = new RectF(0, 0, 100, 100);
		v.getImageMatrix().mapRect(r);
		// The picture is 100 by 100, so the fit scale is the shorter view side over 100; a 400 by
		// 600 view gives 4.
		assertEquals(Math.min(v.getWidth(), v.getHeight()) / 100f, v.getScale(), 1e-4);
		// The mapped picture's centre must match the view's centre within half a pixel.
		assertEquals(v.getWidth() / 2f, r.centerX(), 0.5);
		assertEquals(v.getHeight() / 2f, r.centerY(), 0.5);
	}
}
