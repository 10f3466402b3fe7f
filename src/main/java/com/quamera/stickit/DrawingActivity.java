/*
 * Lets the user draw a freehand stroke sticker on a blank bitmap the size of the document canvas.
 * Each touch is drawn straight onto the bitmap and also recorded as a path string, M on touch down
 * and L for each later point. redraw clears to white and replays that string through PathParser
 * with the chosen interior. The colour picker's result updates interiorUri and redraws, and Done
 * returns is_new, path_str and interior_uri to the caller.
 */
package com.quamera.stickit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;

import app.imaging.PathParser;
import app.imaging.ToolbarBinder;
import com.quamera.stickit.core.StickerDocument;
import com.quamera.stickit.core.StickerSource;
import com.quamera.ui.ZoomImageView;

public class DrawingActivity extends androidx.appcompat.app.AppCompatActivity implements ZoomImageView.OverlayListener,
		View.OnClickListener {
	private Paint paint;
	private Canvas canvas;
	private Bitmap bitmap;
	private ZoomImageView zoomImage;
	/**
	 * Holds the whole path as text, e.g. "M10.00,20.00 L15.50,22.00 " after one down and one move.
	 */
	private StringBuffer pathBuilder = new StringBuffer();
	private boolean isNew;
	private String interiorUri;
	private float lastX;
	private float lastY;
	private StickerDocument appState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.create_drawing_sticker);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.draw);
		appState = StickerDocument.getInstance();
		com.quamera.stickit.cif.Canvas docCanvas = appState.getCanvas();
		bitmap = Bitmap.createBitmap(docCanvas.getWidth(), docCanvas.getHeight(),
				Bitmap.Config.ARGB_8888);
		this.canvas = new Canvas(bitmap);
		zoomImage = (ZoomImageView) findViewById(R.id.img);
		zoomImage.setImageBitmap(bitmap);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setStrokeWidth(10);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		zoomImage.setListeners(this, null);
		ToolbarBinder.bindClickListener((ViewGroup) findViewById(R.id.bottom_toolbar), this);
		Intent intent = getIntent();
		// Missing extras mean a new drawing with an empty path; a given path_str is replayed by
		// redraw below.
		isNew = intent.getBooleanExtra("is_new", true);
		String pathString = intent.getStringExtra("path_str");
		if (pathString != null) {
			pathBuilder.append(pathString);
		}
		interiorUri = intent.getStringExtra("interior_uri");
		redraw();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void drawOverlay(Canvas canvas) {
	}

	@Override
	public boolean onTouchPoint(MotionEvent event, float xInZoomedImage,
			float yInZoomedImage) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			// Locale.US keeps the decimal separator a dot on every device locale; each coordinate
			// gets two decimals.
			pathBuilder.append(String.format(Locale.US, "M%.2f,%.2f ", xInZoomedImage,
					yInZoomedImage));
			lastX = xInZoomedImage;
			lastY = yInZoomedImage;
			return true;
		}

		case MotionEvent.ACTION_MOVE: {
			pathBuilder.append(String.format(Locale.US, "L%.2f,%.2f ", xInZoomedImage,
					yInZoomedImage));
			// Each move draws one segment from the last point, then makes the current point the
			// last.
			canvas.drawLine(lastX, lastY, xInZoomedImage, yInZoomedImage, paint);
			lastX = xInZoomedImage;
			lastY = yInZoomedImage;
			zoomImage.invalidate();
			return true;
		}

		// UP adds the final segment the same way as MOVE; every other action returns false.
		case MotionEvent.ACTION_UP: {
			pathBuilder.append(String.format(Locale.US, "L%.2f,%.2f ", xInZoomedImage,
					yInZoomedImage));
			canvas.drawLine(lastX, lastY, xInZoomedImage, yInZoomedImage, paint);
			lastX = xInZoomedImage;
			lastY = yInZoomedImage;
			zoomImage.invalidate();
			return true;
		}
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.color: {
			Intent intent = new Intent(this, ColorNPatternsActivity.class);
			startActivityForResult(intent, 1002);
			break;
		}
		case R.id.done: {
			Intent intent = new Intent();
			// is_new is returned unchanged from the starting Intent.
			intent.putExtra("is_new", isNew);
			intent.putExtra("path_str", pathBuilder.toString());
			intent.putExtra("interior_uri", interiorUri);
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result from the picker started with 1002 and carrying RESULT_OK is used; its uri
		// extra replaces the interior before the full repaint.
		if (requestCode == 1002) {
			if (resultCode == RESULT_OK) {
				interiorUri = data.getStringExtra("uri");
				redraw();
			}
		}
	}

	/**
	 * Clears to white and, when any path exists, parses and strokes all of it with the interior
	 * applied; strokes drawn live are kept because every touch also appended to pathBuilder.
	 */
	private void redraw() {
		canvas.drawColor(Color.WHITE);
		if (pathBuilder.length() > 0) {
			Path path = new PathParser(pathBuilder.toString()).parse();
			StickerSource.applyInterior(paint, canvas.getWidth(),
					canvas.getHeight(), interiorUri);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(path, paint);
		}
		zoomImage.invalidate();
	}
}
