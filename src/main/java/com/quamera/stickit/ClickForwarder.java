package com.quamera.stickit;

import android.view.View;

import common.color.model.Swatch;
import com.quamera.stickit.SwatchAdapter;

/**
 * Binds one swatch to a click listener so onSwatchClick receives that swatch with the clicked
 * view.
 */
public final class ClickForwarder implements View.OnClickListener {
	private final SwatchAdapter callback;
	private final Swatch boundArg;

	public ClickForwarder(SwatchAdapter callback, Swatch swatch) {
		this.callback = callback;
		boundArg = swatch;
	}

	@Override
	public final void onClick(View view) {
		callback.onSwatchClick(boundArg, view);
	}
}
