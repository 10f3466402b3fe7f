/*
 * Dismiss listener that ends TitleActivity through finishOnDismiss; it is set on the alert shown
 * when storage permission is denied.
 */
package com.quamera.stickit;

import android.content.DialogInterface;

public final class FinishOnDismissListener implements DialogInterface.OnDismissListener {
	private final TitleActivity activity;

	public FinishOnDismissListener(TitleActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		activity.finishOnDismiss(dialog);
	}
}
