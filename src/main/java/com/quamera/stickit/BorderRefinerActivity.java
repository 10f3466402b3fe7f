/*
 * Lets the user touch up the border of the current cutout. On create it converts the canvas cutout
 * source into an image Mat, wraps the document's cutout handle as a mask, and shows the refiner's
 * work image as an overlay bitmap. Each touch is mapped from screen to image coordinates, fed to
 * the BorderRefiner, and the work image is copied into the overlay again. The next button refines
 * on a background task, smooths the result, stores it on the document and opens MainActivity.
 * onDestroy releases both Mats and disposes the refiner. On resume an ad banner is shown or
 * removed according to the billing check.
 */
package com.quamera.stickit;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.imaging.AdBanner;
import app.imaging.PressedStateHelper;
import com.quamera.cutout.cif.BorderRefiner;
import com.quamera.opencv.AndroidUtil;
import com.quamera.opencv.Mat;
import com.quamera.opencv.OpenCV;
import com.quamera.stickit.cif.SelectorIF;
import com.quamera.stickit.core.BillingHelper;
import com.quamera.stickit.core.StickerDocument;
import com.quamera.stickit.core.StickitInitializer;
import com.quamera.stickit.ui.HelpDialog;
import com.quamera.stickit.ui.Toolbar;
import com.quamera.ui.ScrollImageView;

public class BorderRefinerActivity extends androidx.appcompat.app.AppCompatActivity
		implements ScrollImageView.UserTouchListener {
	private StickerDocument appState;

	private Mat imageMat;
	private Mat maskMat;
	private Bitmap overlayBitmap;
	private BorderRefiner refiner;
	private ScrollImageView scrollImage;
	private com.google.android.gms.ads.AdView adView;
	private Matrix viewMatrix = new Matrix();
	private Matrix inverseMatrix = new Matrix();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		StickitInitializer.getInstance().init(this);

		setContentView(R.layout.activity_border_refiner);
		appState = StickerDocument.getInstance();

		scrollImage = (ScrollImageView) findViewById(R.id.img);
		scrollImage.setOnUserTouchListener(this);

		toolbar = (Toolbar) findViewById(R.id.top_toolbar);
		toolbar.setDefaultGroupListener(toolbarListener);

		View help = findViewById(R.id.help);
		PressedStateHelper.applyPressedStates(help);
		help.setOnClickListener(helpClickListener);

		Mat srcMat;

		srcMat = new Mat();
		com.quamera.stickit.cif.Canvas canvas = appState.getCanvas();
		AndroidUtil.copyBitmapToMat(canvas.getCutoutSource(), srcMat, true);
		imageMat = new Mat();
		// The converted copy in imageMat is what the refiner works on, so srcMat can be released
		// straight after.
		OpenCV.cvtColor(srcMat, imageMat, 1);
		srcMat.release();
		
		// This local Mat adopts the document's cutout handle and is only handed to the refiner;
		// the field of the same name is set to the work image below.
		Mat maskMat = new Mat(appState.getCutoutHandle());

		refiner = new BorderRefiner(imageMat, maskMat, Color.GREEN);
		// From here maskMat holds the refiner's work image, which the overlay shows and onDestroy
		// releases.
		this.maskMat = refiner.getWorkImage();
		// Width comes from the work image's columns and height from its rows.
		overlayBitmap = Bitmap.createBitmap(this.maskMat.getCols(),
				this.maskMat.getRows(), Bitmap.Config.ARGB_8888);
		AndroidUtil.copyMatToBitmap(this.maskMat, overlayBitmap, true);
		scrollImage.setImageBitmap(overlayBitmap);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (adView != null) {
			AdBanner.releaseBanner(adView);
			adView = null;
		}

		imageMat.release();
		maskMat.release();
		refiner.dispose();
	}

	@Override
	public void onResume() {
		super.onResume();
		final BillingHelper billingHelper = new BillingHelper(
				getApplicationContext());
		FrameLayout adContainer = (FrameLayout) findViewById(R.id.ad_container);
		if (adContainer == null) {
			return;
		}

		com.google.android.gms.ads.AdView ad = adView;
		// isAvailable() counts as ad-free: with no banner and not ad-free, a banner is created;
		// with a banner and ad-free, it is released and the container hidden; otherwise nothing
		// changes.
		boolean bIsAdFree = billingHelper.isAvailable();
		if (ad == null) {
			if (bIsAdFree)
				return;

			adView = AdBanner.createBanner(this, adContainer);
		} else {
			if (!bIsAdFree)
				return;

			AdBanner.releaseBanner(adView);
			adContainer.setVisibility(View.GONE);
			adView = null;
		}
	}

	private Toolbar toolbar;
	private View.OnClickListener helpClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			HelpDialog.showHelp(BorderRefinerActivity.this, 2, true, null);
		}
	};

	private Toolbar.OnGroupClickListener toolbarListener = new Toolbar.OnGroupClickListener() {

		@Override
		public void onGroupClick(Toolbar owner, View v, int index,
				Object identifier) {
			switch (v.getId()) {
			case R.id.back: {
				finish();
				break;
			}
			case R.id.clear: {
				// The cleared work image is copied into the overlay again so the view shows the
				// cleared state.
				refiner.clear();
				AndroidUtil.copyMatToBitmap(maskMat, overlayBitmap, true);
				scrollImage.invalidate();
				break;
			}
			case R.id.next: {
				final AsyncTask<Void, Void, Mat> task = new AsyncTask<Void, Void, Mat>() {
					ProgressDialog progressDialog;

					@Override
					protected void onPreExecute() {
						progressDialog = ProgressDialog.show(
								BorderRefinerActivity.this, null,
								getString(R.string.refining_in_progress));
					}

					@Override
					protected Mat doInBackground(Void... params) {
						// Runs off the main thread; the progress dialog stays up until
						// onPostExecute dismisses it.
						return refiner.getRefinedImage();
					}

					@Override
					protected void onPostExecute(Mat result) {
						progressDialog.dismiss();

						// The refined handle is smoothed in place before the document takes it as
						// its cutout.
						SelectorIF.Selector_smoothen(result.nativeHandle);
						appState.setCutoutHandle(result.nativeHandle);

						Intent target = new Intent(BorderRefinerActivity.this,
								MainActivity.class);
						target.putExtra("refresh_cutout_sticker", true);
						startActivity(target);
					}
				};
				task.execute();
				break;
			}
			}
		}
	};

	@Override
	public void onUserTouch(View v, MotionEvent event) {
		// The view matrix is inverted to map the touch from screen to image pixels; e.g. at scale
		// 2 with no offset, a touch at (100, 60) maps to (50, 30).
		scrollImage.copyMatrix(viewMatrix);
		viewMatrix.invert(inverseMatrix);

		// convert the touch point to image coordinates
		float[] points = new float[2];
		points[0] = event.getX();
		points[1] = event.getY();
		inverseMatrix.mapPoints(points);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			// keep the brush at a fixed on-screen size
			refiner.setBrushSize((int) (80 / scrollImage.getScale()));
			refiner.mouseDown((int) points[0], (int) points[1]);
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			refiner.mouseMove((int) points[0], (int) points[1]);
			break;
		}
		// Other actions, such as ACTION_UP, return before the overlay copy, so nothing is redrawn
		// for them.
		default:
			return;
		}

		AndroidUtil.copyMatToBitmap(maskMat, overlayBitmap, true);
		scrollImage.invalidate();
	}
}
