/*
 * Prepares app state before each test and writes test photos. start grants storage, installs the
 * manifest's providers, and resets the document, the engine handles and billing. photo draws a
 * bitmap and writes it as a PNG file, which tests open by file or media uri.
 */
package com.quamera.stickit;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.quamera.billing.BillingStore;
import com.quamera.host.ManifestProviders;
import com.quamera.host.engine.Handles;
import com.quamera.stickit.core.StickerDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;

/** Test helper: what a phone gives the app before a test, with the statics a test relies on reset. */
final class TestHost {
	private TestHost() {
	}

	/** Storage permission, the manifest's providers and the media store; a fresh document, engine and store. */
	static Application start() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ManifestProviders.install(app);
		StickerDocument.getInstance().reset();
		Handles.reset();
		// Every test starts unpaid, and purchases answer not paid until a test changes that.
		BillingStore.setOwned(false);
		BillingStore.setPurchaseAnswer(BillingStore.RESULT_NOT_PAID);
		return app;
	}

	/** A w x h PNG photo under external storage's Pictures: white, with a red square in its middle half. */
	static File photo(String name, int w, int h) throws IOException {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.WHITE);
		// The red square covers x from w/4 up to but not including 3w/4, and y in the same way.
		// For 800×600 that is x 200–599 and y 150–449.
		for (int y = h / 4; y < h * 3 / 4; y++) {
			for (int x = w / 4; x < w * 3 / 4; x++) {
				bm.setPixel(x, y, Color.RED);
			}
		}
		File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// PNG is lossless, so the quality of 100 is ignored.
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}
}
