/*
 * Saves the document singleton to a .sip file and loads it back. setUp opens a 100×100 photo as
 * the canvas. The first test makes a smart cutout with two strokes through CutToolActivity and its
 * Next button; the second saves a plain canvas and then tries a file that cannot be read. Cutout
 * masks are compared as bitmaps through CutToolActivityTest.mask.
 */
package com.quamera.stickit;

import static com.quamera.stickit.CutToolActivityTest.mask;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.quamera.stickit.cif.Canvas;
import com.quamera.stickit.cif.SelectorIF;
import com.quamera.stickit.core.StickerDocument;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Saving and loading a project (.sip) with and without a cutout, as the cut tool leaves it. */
@RunWith(RobolectricTestRunner.class)
public class StickerDocumentTest {

	private Application app;
	private StickerDocument doc;
	private String sip;

	@Before
	public void setUp() throws Exception {
		app = TestHost.start();
		doc = StickerDocument.getInstance();
		doc.openCanvas("file://" + TestHost.photo("doc.png", 100, 100));
		sip = new File(app.getFilesDir(), "doc.sip").getPath();
	}

	@Test
	public void smartCutoutAndStrokesSurviveSaveAndLoad() {
		CutToolActivity a = Robolectric.buildActivity(CutToolActivity.class).setup().get();
		CutToolActivityTest.stroke(a.findViewById(R.id.img), 48, 48, 52, 50);
		CutToolActivityTest.stroke(a.findViewById(R.id.img), 5, 5, 9, 9, 5, 9);
		a.findViewById(R.id.next).performClick();
		// The mask and strokes are taken before saving, so they can be compared after reset and
		// load.
		Bitmap cut = mask(doc.getCutoutHandle());
		SelectorIF.Stroke[] strokes = SelectorIF.StrokeStorage_get(doc.getStrokeStorageHandle());

		doc.saveToFile(app, sip);
		// reset empties the document, so everything checked afterwards has to come from the file.
		doc.reset();
		doc.loadFromFile(app, sip);

		// loadFromFile records the loaded file as the document's path.
		assertEquals(sip, doc.path);
		assertTrue(doc.smartCutout);
		assertEquals(100, doc.getCanvas().getWidth());
		assertTrue(cut.sameAs(mask(doc.getCutoutHandle())));
		SelectorIF.Stroke[] back = SelectorIF.StrokeStorage_get(doc.getStrokeStorageHandle());
		assertEquals(2, back.length);
		for (int i = 0; i < 2; i++) {
			assertArrayEquals(strokes[i].pts, back[i].pts);
			assertEquals(strokes[i].brush_size, back[i].brush_size);
			assertEquals(strokes[i].brush_color, back[i].brush_color);
			assertEquals(strokes[i].mode, back[i].mode);
		}

		// With smartCutout off, the saved project keeps the cutout mask but loads with no strokes.
		doc.smartCutout = false;
		doc.saveToFile(app, sip);
		doc.loadFromFile(app, sip);
		assertFalse(doc.smartCutout);
		assertTrue(cut.sameAs(mask(doc.getCutoutHandle())));
		assertEquals(0, SelectorIF.StrokeStorage_get(doc.getStrokeStorageHandle()).length);
	}

	@Test
	public void projectWithoutCutoutLoadsWithoutOneAndBadFileChangesNothing() throws Exception {
		doc.saveToFile(app, sip);
		doc.reset();
		doc.loadFromFile(app, sip);
		assertNotNull(doc.getCanvas());
		assertEquals(100, doc.getCanvas().getHeight());
		// A cutout handle of 0 stands for a project without a cutout.
		assertEquals(0, doc.getCutoutHandle());

		File bad = new File(app.getFilesDir(), "bad.sip");
		try (FileOutputStream out = new FileOutputStream(bad)) {
			// Content that loadFromFile cannot read. After trying it, the canvas instance and the
			// path from the last good load must both remain.
			out.write("999999\n{}".getBytes());
		}
		Canvas canvas = doc.getCanvas();
		doc.loadFromFile(app, bad.getPath());
		assertSame(canvas, doc.getCanvas());
		assertEquals(sip, doc.path);
	}
}
