/*
 * Binds one swatch pair to a SwatchAdapter, so that a click on the view passes that stored pair
 * and the clicked view to onSwatchClick.
 */
package com.quamera.stickit;

import android.view.View;

import androidx.core.util.Pair;
import com.quamera.stickit.PatternPickerFragment.SwatchAdapter;

public final class ClickForwarder implements View.OnClickListener {
	private final SwatchAdapter callback;
	private final Pair<Integer, Integer> swatch;

	public ClickForwarder(SwatchAdapter callback, Pair<Integer, Integer> swatch) {
		this.callback = callback;
		this.swatch = swatch;
	}

	@Override
	public final void onClick(View view) {
		callback.onSwatchClick(swatch, view);
	}
}
