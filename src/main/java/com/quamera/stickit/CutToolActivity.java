/*
 * Hosts the cutting screen with one CutSession at a time, in Smart or Manual mode. switchMode
 * builds a new session and adds its view to the frame. When a session already exists, it flips
 * from the old view to the new one and swaps sessions only when the animation ends; the
 * transitioning flag refuses further switches until then. Activity results and state saving go to
 * the current session, and back press asks for confirmation first. The starting mode comes from
 * the document's smartCutout flag.
 */
package com.quamera.stickit;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import app.imaging.AdBanner;
import app.imaging.FlipTransition;
import com.quamera.stickit.core.BillingHelper;
import com.quamera.stickit.core.StickerDocument;
import com.quamera.stickit.cif.SelectorIF;
import com.quamera.ui.AlertDialogHelper;

public class CutToolActivity extends androidx.appcompat.app.AppCompatActivity {
	public enum CutMode {
		Smart,
		Manual
	}

	private boolean transitioning;
	private CutMode currentMode;
	private CutSession currentSession;
	private FrameLayout container;
	private com.google.android.gms.ads.AdView adView;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private CutSession switchMode(CutMode mode) {
		if (mode == currentMode) {
			return null;
		}

		if (transitioning) {
			return null;
		}

		final CutSession session = new CutSession(this, mode);
		session.prepare();
		container.addView(session.getView(), new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if (currentSession != null) {
			transitioning = true;

			final View oldView = currentSession.getView();
			final View newView = session.getView();
			newView.setVisibility(View.GONE);

			// Both views use software layers during the flip and go back to hardware afterwards,
			// but only when the old view was hardware accelerated.
			final boolean hardware = oldView.isHardwareAccelerated();
			if (hardware) {
				oldView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				newView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			FlipTransition.startFlip(container, oldView, newView,
					new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							if (hardware) {
                                oldView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                                newView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
							}
							// The old view leaves the frame and its session is released before the
							// new session becomes current, visible and active.
							container.removeView(oldView);
							currentSession.release();
							currentSession = session;
							currentSession.getView().setVisibility(View.VISIBLE);
							currentMode = mode;
							transitioning = false;
							currentSession.activate();
						}
					});
		} else {
			currentSession = session;
			currentMode = mode;
			currentSession.getView().setVisibility(View.VISIBLE);
			currentSession.activate();
		}

		return session;
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		currentSession.handleResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		AlertDialogHelper.show(this, -1, R.string.content_will_be_lost,
				AlertDialogHelper.ButtonSet.YesNo, new AlertDialogHelper.ResultCallback() {
					@Override
					public void onResult(int btn) {
						// Only button index 0 carries out the normal back action; any other result
						// keeps the screen.
						if (btn == 0) CutToolActivity.super.onBackPressed();
					}
				});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final StickerDocument doc = StickerDocument.getInstance();
		Intent intent = getIntent();
		// On recreation the goto_main extra is dropped; if the document has no canvas any more,
		// TitleActivity starts with CLEAR_TOP and onCreate returns before any layout or session is
		// set up.
		if (savedInstanceState != null ) {
			intent.removeExtra("goto_main");
			if (doc.getCanvas() == null) {
				Intent entry = new Intent(this, TitleActivity.class);
                entry.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(entry);
				return;
			}
		}
		
		setContentView(R.layout.cut_tool);

		container = (FrameLayout) findViewById(R.id.frame);

		CutMode mode;
		if (doc.smartCutout) {
			mode = CutMode.Smart;
		} else {
			mode = CutMode.Manual;
		}

		switchMode(mode);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (this.adView != null) {
			AdBanner.releaseBanner(adView);
			this.adView = null;
		}
		
		if (currentSession != null) {
			currentSession.release();
		}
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

		com.google.android.gms.ads.AdView ad = this.adView;
		boolean bIsAdFree = billingHelper.isAvailable();
		if (ad == null) {
			if (bIsAdFree)
				return;

			this.adView = AdBanner.createBanner(this, adContainer);
		} else {
			if (!bIsAdFree)
				return;

			AdBanner.releaseBanner(this.adView);
			adContainer.setVisibility(View.GONE);
			this.adView = null;
		}
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        currentSession.saveState();
    }

    public void deleteCutout() {
		// The handle is read before switching, while currentSession is still the old session.
		long cutoutHandle = 0;
		if (currentSession != null) {
			cutoutHandle = this.currentSession.getCutoutHandle();
		}
		CutSession session = switchMode(CutMode.Manual);
		// If Manual is already current or a flip is running, switchMode returns null and nothing
		// more happens; otherwise the new session is reset, given the old handle, and that handle
		// goes to Cutout_delete.
		if (cutoutHandle != 0 && session != null) {
			session.reset();
			session.setCutoutHandle(cutoutHandle);
			SelectorIF.Cutout_delete(cutoutHandle);
		}
	}

	public void resetToSmart() {
		CutSession session = switchMode(CutMode.Smart);
		// No new session while a flip is still running.
		if (session != null)
			session.reset();
	}
}
