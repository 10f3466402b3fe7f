/*
 * Builds a background photo and images in three folders, opens the editor on the photo, then walks
 * ImagePickerActivity. It covers the user-sticker tab, the all-images tab with its folder spinner,
 * multi-selection, and the result handed back to MainActivity. It checks where the picked stickers
 * land and that the upper one is drawn. A second test queries BucketLoader directly, before and
 * after images exist.
 */
package com.quamera.stickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;

import com.quamera.host.Waits;
import com.quamera.stickit.cif.ImageSticker;
import com.quamera.stickit.cif.Sticker;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Image stickers picked from the user-sticker and all-images tabs land on the canvas. */
@RunWith(RobolectricTestRunner.class)
public class ImagePickerActivityTest {

	@Before
	public void setUp() {
		TestHost.start();
	}

	@Test
	public void picksImagesFromAFolderOntoTheCanvas() throws Exception {
		File bg = TestHost.photo("bg.png", 1000, 600);
		// This is the only image in the user-sticker folder, hence one cell on the first tab.
		EditorHost.image("StickItSticker", "mine.png", 50, 50, Color.GREEN);
		EditorHost.image("Stickers", "big.png", 1200, 600, Color.BLUE);
		EditorHost.image("Stickers", "small.png", 200, 100, Color.YELLOW);
		MainActivity main = EditorHost.open("file://" + bg.getPath());

		EditorHost.insert(main, R.id.sticker_file);
		IntentForResult[] started = new IntentForResult[1];
		// Starts the picker for request 1010 and keeps the launching intent in started[0] for the
		// answer below.
		ImagePickerActivity picker = EditorHost.startSub(main, ImagePickerActivity.class, 1010, started);
		Waits.advance(100);
		assertEquals(1, ((GridView) picker.findViewById(R.id.image_grid)).getCount());

		TabHost tabs = picker.findViewById(android.R.id.tabhost);
		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		Waits.advance(100);
		Spinner folders = picker.findViewById(R.id.folder);
		assertEquals(4, folders.getCount());
		assertEquals("Stickers", folders.getItemAtPosition(3).toString());
		folders.setSelection(3);
		Waits.advance(100);
		GridView grid = picker.findViewById(R.id.image_grid);
		assertEquals(2, grid.getCount());
		ImageView thumb = grid.getChildAt(0).findViewById(R.id.image);
		// Thumbnails arrive later, so this polls for up to 10 s; the first cell is small.png,
		// known by its yellow.
		Waits.until("thumbnail of small.png", () -> thumb.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) thumb.getDrawable()).getBitmap().getPixel(10, 10) == Color.YELLOW, 10000);
		for (int i = 0; i < 2; i++) {
			grid.performItemClick(grid.getChildAt(i), i, i);
		}
		picker.findViewById(R.id.done).performClick();
		EditorHost.answer(main, started[0], picker);
		Waits.until("stickers loaded", () -> EditorHost.stickers(main.editor.canvas).size() == 2, 10000);

		List<Sticker> stickers = EditorHost.stickers(main.editor.canvas);
		assertTrue(stickers.get(0) instanceof ImageSticker);
		// Both stickers are centred on (400,240): the 200 x 100 image keeps its size, while the
		// 1200 x 600 one comes in halved to 600 x 300.
		assertEquals(new Rect(300, 190, 500, 290), EditorHost.bounds(stickers.get(0)));
		assertEquals(new Rect(100, 90, 700, 390), EditorHost.bounds(stickers.get(1)));
		assertEquals(10, stickers.get(1).getRotationAngle());
		// The pixel at the shared centre is blue, so the second sticker is drawn over the first.
		assertTrue(EditorHost.near(Color.BLUE, EditorHost.shown(main).getPixel(400, 240), 30));
	}

	@Test
	public void bucketsGroupImagesByFolder() throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		List<BucketLoader.Bucket> buckets = BucketLoader.queryBuckets(resolver);
		assertEquals(1, buckets.size());
		// With no images stored, the query yields a single bucket whose id is null.
		assertNull(buckets.get(0).bucketId);

		EditorHost.image("Zoo", "a.png", 10, 10, Color.RED);
		EditorHost.image("Zoo", "b.png", 10, 10, Color.RED);
		EditorHost.image("Apes", "c.png", 10, 10, Color.RED);
		buckets = BucketLoader.queryBuckets(resolver);
		// There are only two buckets: Zoo's two images share one, and Apes comes first although it
		// was added later.
		assertEquals("[Apes, Zoo]", buckets.toString());
		assertNotEquals(buckets.get(0).bucketId, buckets.get(1).bucketId);
	}
}
