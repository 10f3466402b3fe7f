/*
 * Tests ImageUtils with generated images: computeFitSize, reading size and EXIF orientation,
 * decoding upright at a reduced size, and copying content and file URIs to a file. The
 * turned-photo helper writes a JPEG and only then sets its orientation tag. The pixels therefore
 * stay unrotated while the metadata says 90 degrees.
 */
package com.quamera.stickit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import app.imaging.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The image rules the title screen's loading rests on: fit sizes, EXIF rotation, sampling, copying. */
@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {
	@Before
	public void setUp() {
		TestHost.start();
	}

	@Test
	public void fitsTheLongerSide() {
		Point p = new Point();
		ImageUtils.computeFitSize(800, 1000, 500, p);
		// The longer side becomes 800 and the other scales with it: 1000 x 500 times 0.8 is 800 x
		// 400.
		assertEquals(new Point(800, 400), p);
		ImageUtils.computeFitSize(800, 300, 600, p);
		assertEquals(new Point(400, 800), p);
		ImageUtils.computeFitSize(800, 50, 50, p);
		// Smaller images are scaled up as well: 50 x 50 becomes 800 x 800.
		assertEquals(new Point(800, 800), p);
	}

	/** A 1600 x 1200 JPEG, left half red and right half blue, taken with the camera turned by 90 degrees. */
	private static String rotatedPhoto() throws Exception {
		Bitmap bm = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.BLUE);
		for (int y = 0; y < 1200; y++) {
			for (int x = 0; x < 800; x++) {
				bm.setPixel(x, y, Color.RED);
			}
		}
		File f = new File(Environment.getExternalStorageDirectory(), "turned.jpg");
		try (FileOutputStream out = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		ExifInterface exif = new ExifInterface(f.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		return f.getPath();
	}

	@Test
	public void turnedPhotoIsReadUprightAndSampled() throws Exception {
		String path = rotatedPhoto();
		Point p = new Point();
		ImageUtils.ImageInfo info = ImageUtils.readImageInfo(path, 800, p);
		assertEquals(90, info.orientation);
		assertEquals(1600, info.width);
		// The width stays at the stored 1600 while the display size swaps to 1200 x 1600, and
		// fitting to 800 halves both to 600 x 800.
		assertEquals(1200, info.displayWidth);
		assertEquals(1600, info.displayHeight);
		assertEquals(new Point(600, 800), p);

		Bitmap bm = ImageUtils.decodeBitmap(path, null, 400, Bitmap.Config.ARGB_8888, false, false);
		assertEquals(300, bm.getWidth());
		assertEquals(400, bm.getHeight());
		// After the quarter turn the red left half ends up at the top and the blue half at the
		// bottom; nearest() absorbs JPEG colour drift.
		assertEquals(Color.RED, nearest(bm.getPixel(150, 50)));
		assertEquals(Color.BLUE, nearest(bm.getPixel(150, 350)));
	}

	private static int nearest(int c) {
		return Color.red(c) > Color.blue(c) ? Color.RED : Color.BLUE;
	}

	@Test
	public void copiesContentAndFileUris() throws Exception {
		File photo = TestHost.photo("copy.png", 64, 48);
		byte[] bytes = Files.readAllBytes(photo.toPath());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File dest = new File(activity.getFilesDir(), "copy");

		Uri media = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
		// Media id 1 resolves to the photo just written, as the byte comparison shows.
		assertTrue(ImageUtils.copyUriToFile(activity, media, dest));
		assertArrayEquals(bytes, Files.readAllBytes(dest.toPath()));
		// Deleting first makes the file-URI copy prove a fresh write.
		assertTrue(dest.delete());
		assertTrue(ImageUtils.copyUriToFile(activity, Uri.fromFile(photo), dest));
		assertArrayEquals(bytes, Files.readAllBytes(dest.toPath()));

		// An id with no row and an unknown scheme both yield false rather than throwing.
		assertFalse(ImageUtils.copyUriToFile(activity, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 9), dest));
		assertFalse(ImageUtils.copyUriToFile(activity, Uri.parse("nothing:here"), dest));
	}
}
