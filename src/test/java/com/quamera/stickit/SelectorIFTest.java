/*
 * Round-trips strokes and stroke sets through a Bundle. The stroke helper builds a stroke with a
 * fixed brush size and colour, saveToBundle writes it, and loadFromBundle into a fresh object must
 * give back the same points, brush and mode.
 */
package com.quamera.stickit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Point;
import android.os.Bundle;

import com.quamera.stickit.cif.SelectorIF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bundle format of smart strokes, which StickerDocument saves with a project. */
@RunWith(RobolectricTestRunner.class)
public class SelectorIFTest {

	static SelectorIF.Stroke stroke(int mode, Point... pts) {
		SelectorIF.Stroke s = new SelectorIF.Stroke();
		s.pts = pts;
		s.brush_size = 12;
		s.brush_color = 0xFF00FF00;
		s.mode = mode;
		return s;
	}

	@Test
	public void strokeRoundTripsThroughSpaceTerminatedPoints() {
		Bundle b = new Bundle();
		stroke(1, new Point(3, 4), new Point(-10, 200)).saveToBundle(b);
		// Each point is written as x then y, and every number is followed by one space, so two
		// points give four space-ended numbers; negative values keep their sign.
		assertEquals("3 4 -10 200 ", b.getString("pts"));

		SelectorIF.Stroke back = new SelectorIF.Stroke();
		back.loadFromBundle(b);
		assertArrayEquals(new Point[] {new Point(3, 4), new Point(-10, 200)}, back.pts);
		assertEquals(12, back.brush_size);
		assertEquals(0xFF00FF00, back.brush_color);
		assertEquals(1, back.mode);
	}

	@Test
	public void strokeSetRoundTripsAndKeepsEmptyOrAbsentSets() {
		SelectorIF.StrokeSet set = new SelectorIF.StrokeSet();
		set.strokes = new SelectorIF.Stroke[] {stroke(0, new Point(1, 2)), stroke(2, new Point(5, 6), new Point(7, 8))};
		Bundle b = new Bundle();
		set.saveToBundle(b);
		SelectorIF.StrokeSet back = new SelectorIF.StrokeSet();
		back.loadFromBundle(b);
		assertEquals(2, back.strokes.length);
		assertEquals(2, back.strokes[1].mode);
		assertArrayEquals(set.strokes[1].pts, back.strokes[1].pts);

		// An empty set saved into the same bundle must load as a zero-length array, not leave the
		// two earlier strokes in place.
		set.strokes = new SelectorIF.Stroke[0];
		set.saveToBundle(b);
		back.loadFromBundle(b);
		assertEquals(0, back.strokes.length);

		// A bundle with none of the set's keys leaves the current array untouched, as the very
		// same instance.
		SelectorIF.Stroke[] kept = back.strokes;
		back.loadFromBundle(new Bundle());
		assertSame(kept, back.strokes);
	}
}
