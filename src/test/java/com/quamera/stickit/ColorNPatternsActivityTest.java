/*
 * Drives the colour-and-pattern picker under Robolectric. start builds the activity with the
 * only_solid_color extra, and pick clicks one swatch thumbnail in the current tab's grid and reads
 * the uri from the finished activity's result. One test checks that a colour uri renders and that
 * a pattern uri names an asset that decodes. The other checks that solid-only mode shows a single
 * tab. TestHost.start runs before each test.
 */
package com.quamera.stickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.TabHost;

import androidx.recyclerview.widget.RecyclerView;

import com.quamera.host.Waits;
import com.quamera.stickit.core.StickerSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The colour and pattern picker returns the uri of the picked swatch. */
@RunWith(RobolectricTestRunner.class)
public class ColorNPatternsActivityTest {

	@Before
	public void setUp() {
		TestHost.start();
	}

	private static ColorNPatternsActivity start(boolean solidOnly) {
		// The extra decides whether the pattern tab is built, so it must be on the intent before
		// setup.
		Intent intent = new Intent().putExtra("only_solid_color", solidOnly);
		return Robolectric.buildActivity(ColorNPatternsActivity.class, intent).setup().get();
	}

	/** Clicks the swatch at the grid's adapter position (headers count) and returns the result uri. */
	private static String pick(ColorNPatternsActivity activity, int position) {
		// Advances Waits before looking up view holders, since a RecyclerView returns none for
		// positions it has not laid out and the click below would then throw.
		Waits.advance(100);
		// The grid is searched for under real_tabcontent, so it is the grid of whichever tab is
		// current.
		RecyclerView grid = SettingsActivityTest.find(activity.findViewById(R.id.real_tabcontent), RecyclerView.class);
		grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.thumbnail).performClick();
		ShadowActivity shadow = shadowOf(activity);
		// A swatch click must both finish the picker and set RESULT_OK; the uri is only read after
		// both hold.
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		return shadow.getResultIntent().getStringExtra("uri");
	}

	@Test
	public void picksColourAndPattern() throws Exception {
		ColorNPatternsActivity colours = start(false);
		TabHost tabs = colours.findViewById(android.R.id.tabhost);
		assertEquals(2, tabs.getTabWidget().getTabCount());
		String uri = pick(colours, 2);
		assertEquals("color://0", uri);
		assertEquals(Color.BLACK, StickerSource.fromUri(uri).renderBitmap(4, 4).getPixel(1, 1));

		// A fresh activity is needed because the first one finished on its pick.
		ColorNPatternsActivity patterns = start(false);
		((TabHost) patterns.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		// Position 1 on the pattern tab, switched to just above, must name an asset under
		// Patterns/Paper/.
		uri = pick(patterns, 1);
		assertTrue(uri, uri.startsWith("asset://Patterns/Paper/"));
		assertTrue(BitmapFactory.decodeStream(patterns.getAssets().open(uri.substring(8))).getWidth() > 0);
	}

	@Test
	public void solidOnlyShowsSolidColoursOnly() {
		ColorNPatternsActivity activity = start(true);
		TabHost tabs = activity.findViewById(android.R.id.tabhost);
		// Solid-only mode leaves out the pattern tab, so one tab remains of the two seen above.
		assertEquals(1, tabs.getTabWidget().getTabCount());
		RecyclerView grid = SettingsActivityTest.find(activity.findViewById(R.id.real_tabcontent), RecyclerView.class);
		// The count is the adapter's, so any header items are included in the 28.
		assertEquals(28, grid.getAdapter().getItemCount());
	}
}
