/*
 * Checks ColorSource.parseColors, which reads space-separated hex entries into the caller's array
 * and returns how many entries it met. The return value can exceed the array length, and a
 * malformed entry leaves its slot as it was.
 */
package com.quamera.stickit;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import com.quamera.stickit.core.ColorSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ColorSource.parseColors: the colour specs the colour picker answers with. */
@RunWith(RobolectricTestRunner.class)
public class ColorSourceTest {

	@Test
	public void parsesHexColoursOpaqueAndStopsAtMalformedEntry() {
		int[] c = {Color.BLACK, Color.BLACK};
		// "ff00" is read as 0x00ff00 with full alpha added, which is Color.GREEN.
		assertEquals(1, ColorSource.parseColors("ff00", c));
		assertEquals(Color.GREEN, c[0]);
		assertEquals(2, ColorSource.parseColors("ff0000 ff", c));
		assertEquals(Color.RED, c[0]);
		assertEquals(Color.BLUE, c[1]);
		// Three entries meet two slots: the count is still 3, but only c[0] and c[1] are written,
		// so the third entry is dropped.
		assertEquals(3, ColorSource.parseColors("ff00 ff0000 ff", c));
		assertEquals(Color.GREEN, c[0]);
		assertEquals(Color.RED, c[1]);

		int[] m = {Color.BLACK, Color.BLACK};
		assertEquals(1, ColorSource.parseColors("red", m));
		// "zz" is not hex, so m[1] keeps its BLACK while "ff" fills m[0] with blue and the count
		// is still 2.
		assertEquals(2, ColorSource.parseColors("ff zz", m));
		assertEquals(Color.BLUE, m[0]);
		assertEquals(Color.BLACK, m[1]);
	}
}
