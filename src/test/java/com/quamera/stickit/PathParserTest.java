/*
 * Parses path strings with PathParser and checks their bounds. It then saves a DrawingSticker to a
 * Bundle, restores it, and draws it on a white canvas to confirm that position, size and stroke
 * colour came back.
 */
package com.quamera.stickit;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;

import app.imaging.PathParser;

import com.quamera.stickit.cif.Canvas;
import com.quamera.stickit.cif.DrawingSticker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PathParser reads DrawingActivity's path text; DrawingSticker saves and restores its path through it. */
@RunWith(RobolectricTestRunner.class)
public class PathParserTest {

	@Test
	public void parsesMovesLinesAndSigns() {
		RectF bounds = new RectF();
		// Signed decimals, a Z, a second subpath and a trailing space are all accepted, and the
		// bounds span both subpaths.
		new PathParser("M12.50,30.00 L-4.25,31.00 L20.00,60.50 Z M100,-7 L101,-8 ").parse().computeBounds(bounds, true);
		assertEquals(new RectF(-4.25f, -8f, 101f, 60.5f), bounds);
		new PathParser("M0,0 L10,20").parse().computeBounds(bounds, true);
		assertEquals(new RectF(0, 0, 10, 20), bounds);
	}

	@Test
	public void drawingStickerComesBackFromItsBundle() throws Exception {
		TestHost.start();
		DrawingSticker saved = new DrawingSticker("M0,0 L100,0 M0,40 L100,40 ", "color://0000ff");
		saved.resize(240, 120);
		saved.setPosition(30, 50);
		Bundle bundle = new Bundle();
		saved.toBundle(bundle);

		DrawingSticker restored = new DrawingSticker(bundle);
		// The position and the 240 x 120 size survive the round trip.
		assertEquals(new Rect(30, 50, 270, 170), EditorHost.bounds(restored));
		Canvas canvas = new Canvas("color://ffffff", false);
		canvas.addSticker(restored);
		Bitmap out = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
		canvas.drawStickers(out);
		// The two lines land at y 70 and y 150, and the background is still white between them at
		// 110.
		assertEquals(Color.BLUE, out.getPixel(150, 50 + 20));
		assertEquals(Color.BLUE, out.getPixel(150, 50 + 100));
		assertEquals(Color.WHITE, out.getPixel(150, 50 + 60));
	}
}
