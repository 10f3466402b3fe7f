/*
 * Opens a photo canvas and then a solid-colour canvas, copying the palette from each with
 * ImagePreset.copyFrom. Slots 1 to 3 follow the photo's colours. On the solid canvas, slots 2 and
 * 3 take blue and a fixed colour, and slot 4 keeps the value it had after the photo.
 */
package com.quamera.stickit;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import com.quamera.stickit.core.ImagePreset;
import com.quamera.stickit.core.StickerDocument;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The outline palette taken from the picture (the outline toolbar's colour buttons). */
@RunWith(RobolectricTestRunner.class)
public class ImagePresetTest {

	@Test
	public void paletteTakesThePicturesColoursByFrequency() throws Exception {
		TestHost.start();
		StickerDocument doc = StickerDocument.getInstance();
		doc.openCanvas("file://" + TestHost.photo("bg.png", 400, 300));
		ImagePreset.copyFrom(doc.getCanvas());
		assertEquals(Color.BLACK, ImagePreset.palette[1]);
		assertEquals(Color.WHITE, ImagePreset.palette[2]);
		assertEquals(Color.RED, ImagePreset.palette[3]);
		int default4 = ImagePreset.palette[4];

		doc.openCanvas("color://ff");
		ImagePreset.copyFrom(doc.getCanvas());
		assertEquals(Color.BLUE, ImagePreset.palette[2]);
		assertEquals(0xfffb8c00, ImagePreset.palette[3]);
		assertEquals(default4, ImagePreset.palette[4]);
	}
}
