/*
 * Drives one cut screen over a native selector handle, from prepare and activate through touch
 * editing and saveState to release. Touches on the ZoomImageView become mouse-down, move and up
 * calls that paint the selection into the display bitmap. The radio group switches the selector
 * between adding and removing. The changed flag tracks edits made since the selection last went to
 * StickerDocument, which both saveState and the Next button hand it to.
 */
package com.quamera.stickit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.quamera.stickit.cif.SelectorIF;
import com.quamera.stickit.core.StickerDocument;
import com.quamera.stickit.ui.HelpDialog;
import com.quamera.ui.ActivityLayout;
import com.quamera.ui.ZoomImageView;

/**
 * One cut session of the cut tool. A selector over the document's picture turns brush strokes into
 * a selection, which shows on a copy of the picture in a zoomable image. Smart sessions keep their
 * strokes in the document's stroke storage; manual sessions brush and erase the selection by hand.
 */
public class CutSession extends ActivityLayout implements ZoomImageView.OverlayListener,
		View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	/** Selector brush modes: smart keep and drop, manual brush and erase. */
	private static final int MODE_KEEP = 0;
	private static final int MODE_DROP = 1;
	private static final int MODE_BRUSH = 2;
	private static final int MODE_ERASE = 3;
	private static final int COLOR_ADD = Color.GREEN;
	private static final int COLOR_REMOVE = Color.RED;
	/** Brush size in screen pixels; the selector gets it in picture pixels. */
	private static final int BRUSH_SIZE = 40;

	private final CutToolActivity owner;
	private final CutToolActivity.CutMode mode;
	/**
	 * Native selector handle: 0 before prepare and after release, which getCutoutHandle checks.
	 */
	private long selector;
	/**
	 * Mutable ARGB_8888 copy of the picture that the selector paints the selection into and the
	 * image view shows.
	 */
	private Bitmap display;
	private ZoomImageView imageView;
	/** Whether the selection changed since it was last the document's cutout. */
	private boolean changed;

	public CutSession(CutToolActivity activity, CutToolActivity.CutMode mode) {
		super(activity);
		this.owner = activity;
		this.mode = mode;
	}

	private boolean isSmart() {
		return mode == CutToolActivity.CutMode.Smart;
	}

	/** The selector mode that adds to (add) or removes from the selection in this session's mode. */
	private int brushMode(boolean add) {
		if (isSmart()) {
			return add ? MODE_KEEP : MODE_DROP;
		}
		return add ? MODE_BRUSH : MODE_ERASE;
	}

	/**
	 * Inflates the layout and creates the selector. A smart session replays the document's strokes;
	 * in a manual one a cutout already in the document becomes the initial selection.
	 */
	public void prepare() {
		setContentLayout(R.layout.cut_session);
		StickerDocument doc = StickerDocument.getInstance();
		Bitmap picture = doc.getCanvas().getCutoutSource();
		// The copy is mutable so the selector can draw into it, while the source picture stays
		// unmarked for the selector to read.
		display = picture.copy(Bitmap.Config.ARGB_8888, true);

		// Only smart strokes are recorded (and replayed) through the document's storage.
		long storage = isSmart() ? doc.getStrokeStorageHandle() : 0;
		// BRUSH_SIZE is only a starting value here; each touch-down rescales it to the current
		// zoom.
		selector = SelectorIF.Selector_create(picture, BRUSH_SIZE, COLOR_ADD, false, storage, true);
		SelectorIF.Selector_init(selector, display);
		// Undo replays the strokes over the initial selection, so a smart session (whose cutout
		// its strokes make) takes none.
		if (!isSmart() && doc.getCutoutHandle() != 0) {
			SelectorIF.Selector_setInitialSelection(selector, doc.getCutoutHandle(), display);
		}
		// Starts in the add mode (keep or brush), using COLOR_ADD as given to create.
		SelectorIF.Selector_setMode(selector, brushMode(true));

		imageView = (ZoomImageView) findViewById(R.id.img);
		imageView.setImageBitmap(display);
		// This session is the overlay and touch listener; the second listener is left null.
		imageView.setListeners(this, null);

		int[] buttons = { R.id.back, R.id.help, R.id.undo, R.id.clear, R.id.switch_mode, R.id.next };
		for (int id : buttons) {
			findViewById(id).setOnClickListener(this);
		}
		((Button) findViewById(R.id.switch_mode)).setText(isSmart() ? R.string.cut_to_manual : R.string.cut_to_smart);
		((Button) findViewById(R.id.mode_add)).setText(isSmart() ? R.string.cut_keep : R.string.cut_brush);
		((Button) findViewById(R.id.mode_remove)).setText(isSmart() ? R.string.cut_drop : R.string.cut_erase);
		((RadioGroup) findViewById(R.id.brush_mode)).setOnCheckedChangeListener(this);
	}

	public View getView() {
		return getContentView();
	}

	/**
	 * Called once the session is in front. With goto_main (a loaded project with a cutout) it goes
	 * straight on to the editor; otherwise the mode's help shows unless turned off.
	 */
	public void activate() {
		StickerDocument.getInstance().smartCutout = isSmart();
		Intent intent = owner.getIntent();
		// goto_main is read from the activity's intent, so every session of the same activity sees
		// it until it is removed.
		if (intent.getBooleanExtra("goto_main", false)) {
			// Removed so later activations (a flip, a return from the editor) stay here.
			intent.removeExtra("goto_main");
			owner.startActivity(new Intent(owner, MainActivity.class));
			return;
		}
		// Index 0 is the smart help and 1 the manual help. Passing false lets the user's setting
		// turn it off, while the Help button passes true.
		HelpDialog.showHelp(owner, isSmart() ? 0 : 1, false, null);
	}

	public void release() {
		// Zeroing the handle makes a second call do nothing and makes getCutoutHandle return 0.
		if (selector != 0) {
			SelectorIF.Selector_delete(selector);
			selector = 0;
		}
	}

	/** The session starts no activity for a result, so there is nothing to take. */
	public void handleResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Keeps a changed selection in the document; smart strokes are already in its stroke storage.
	 * An unchanged one is left alone, so a cutout the refiner or the editor now uses stays valid.
	 */
	public void saveState() {
		if (changed) {
			StickerDocument.getInstance().setCutoutHandle(getCutoutHandle());
			changed = false;
		}
	}

	/** Returns a new cutout of the current selection, owned by the caller; 0 when none. */
	public long getCutoutHandle() {
		if (selector == 0) {
			return 0;
		}
		SelectorIF.Selector_finalizeSelection(selector);
		return SelectorIF.Selector_getSelection(selector);
	}

	/** Clears the selection and the recorded strokes. */
	public void reset() {
		SelectorIF.Selector_clear(selector, display);
		// Smart strokes live in the document's storage, so it is emptied as well; otherwise undo
		// and the next session would replay them.
		if (isSmart()) {
			SelectorIF.StrokeStorage_set(StickerDocument.getInstance().getStrokeStorageHandle(),
					new SelectorIF.Stroke[0]);
		}
		changed = true;
		imageView.invalidate();
	}

	/** Copies the cutout in as the selection; the caller keeps ownership of the handle. */
	public void setCutoutHandle(long handle) {
		SelectorIF.Selector_setInitialSelection(selector, handle, display);
		changed = true;
		imageView.invalidate();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			owner.onBackPressed();
			break;
		case R.id.help:
			HelpDialog.showHelp(owner, isSmart() ? 0 : 1, true, null);
			break;
		case R.id.undo:
			SelectorIF.Selector_undo(selector, display);
			// Undo counts as a change, so saveState stores the selection again even when undo
			// returns to the saved state.
			changed = true;
			imageView.invalidate();
			break;
		case R.id.clear:
			reset();
			break;
		case R.id.switch_mode:
			if (isSmart()) {
				// Leaving smart mode drops the document's cutout, and leaving manual mode goes
				// back to smart; the owner carries out both.
				owner.deleteCutout();
			} else {
				owner.resetToSmart();
			}
			break;
		case R.id.next: {
			// The refiner needs a cutout: with nothing selected the session stays.
			long cutout = getCutoutHandle();
			if (cutout == 0) {
				Toast.makeText(owner, R.string.cut_nothing_selected, Toast.LENGTH_SHORT).show();
				break;
			}
			// The document owns the selection from here; the refiner works on it.
			StickerDocument.getInstance().setCutoutHandle(cutout);
			// The handle now belongs to the document, so the flag is cleared and saveState does
			// not store a second cutout over it.
			changed = false;
			owner.startActivity(new Intent(owner, BorderRefinerActivity.class));
			break;
		}
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		boolean add = checkedId == R.id.mode_add;
		SelectorIF.Selector_setMode(selector, brushMode(add));
		// The brush colour follows the mode: green while adding, red while removing.
		SelectorIF.Selector_setBrushColor(selector, add ? COLOR_ADD : COLOR_REMOVE);
	}

	@Override
	public void drawOverlay(android.graphics.Canvas canvas) {
		// The selection is drawn into the display bitmap itself.
	}

	/** One finger brushes; a second finger is left to the view's pinch zoom. */
	@Override
	public boolean onTouchPoint(MotionEvent event, float x, float y) {
		if (event.getPointerCount() > 1) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// keep the brush at a fixed on-screen size
			SelectorIF.Selector_setBrushSize(selector, Math.max(1, (int) (BRUSH_SIZE / imageView.getScaleFactor())));
			SelectorIF.Selector_mouseDown(selector, (int) x, (int) y);
			break;
		case MotionEvent.ACTION_MOVE:
			SelectorIF.Selector_mouseMove(selector, display, (int) x, (int) y);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture closes the stroke the same way a lift does.
			SelectorIF.Selector_mouseUp(selector, display, (int) x, (int) y);
			break;
		default:
			return false;
		}
		// Any handled touch marks the selection changed and redraws the display bitmap.
		changed = true;
		imageView.invalidate();
		return true;
	}
}
