/*
 * Checks GeometryUtils' linear percent-to-range mapping both ways, centred aspect fitting that
 * covers a box, point rotation about a centre, and CropSelector's bottom-right resize with and
 * without a kept aspect ratio.
 */
package com.quamera.stickit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.graphics.RectF;

import app.imaging.CropSelector;
import app.imaging.GeometryUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GeometryUtils: the seek-bar scales of the editor, aspect fitting of backgrounds, and the un-rotation used by resizing. */
@RunWith(RobolectricTestRunner.class)
public class GeometryUtilsTest {

	@Test
	public void scalesFitsAndRotates() {
		assertEquals(-1f, GeometryUtils.percentToValue(0, -1, 1), 1e-6);
		// 50% of -1..1 is -1 + 0.5 * 2 = 0.
		assertEquals(0f, GeometryUtils.percentToValue(50, -1, 1), 1e-6);
		assertEquals(35f, GeometryUtils.percentToValue(100, 5, 35), 1e-6);
		assertEquals(0, GeometryUtils.valueToPercent(3, 3, 15));
		assertEquals(50, GeometryUtils.valueToPercent(9, 3, 15));
		assertEquals(100, GeometryUtils.valueToPercent(255, 0, 255));

		RectF r = new RectF();
		GeometryUtils.fitRectInto(0, 0, 100, 100, 2, 1, r);
		assertEquals(new RectF(-50, 0, 150, 100), r);
		// The 2:1 shape covers the box: 200 wide forces 100 high, centred on y 35, so the top is
		// -15.
		GeometryUtils.fitRectInto(10, 10, 200, 50, 2, 1, r);
		assertEquals(new RectF(10, -15, 210, 85), r);

		float[] p = {110, 100, 100, 90};
		// Offset (10,0) from the centre becomes (0,-10): a turn by minus the angle.
		GeometryUtils.rotatePoints(p, 90, 100, 100);
		assertArrayEquals(new float[] {100, 90, 90, 100}, p, 1e-4f);
	}

	@Test
	public void bottomRightResizeKeepsMinimumAndAspect() {
		CropSelector handles = new CropSelector();
		handles.setMinSize(100, 50);
		CropSelector.Selection box = new CropSelector.Selection();
		box.bounds.set(100, 100, 300, 200);
		handles.beginDrag(300, 200, CropSelector.DragMode.ResizeBR, box, false);
		// The minimum stops the right edge at 250, not at the pointer's 150.
		assertEquals(new Rect(100, 100, 250, 200), handles.updateSelection(150, 200).bounds);
		handles.beginDrag(300, 200, CropSelector.DragMode.ResizeBR, box, true);
		// With the aspect kept, x 320 gives width 220 and the height follows at 110, so y 260 is
		// ignored.
		assertEquals(new Rect(100, 100, 320, 210), handles.updateSelection(320, 260).bounds);
	}
}
