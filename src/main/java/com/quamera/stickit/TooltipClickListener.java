/*
 * One shared, stateless click listener that shows a view's tooltip by passing the view to
 * CutMethodAdapter.triggerTooltip.
 */
package com.quamera.stickit;

import android.view.View;

public final class TooltipClickListener implements View.OnClickListener {
	public static final TooltipClickListener instance = new TooltipClickListener();

	private TooltipClickListener() {
	}

	@Override
	public final void onClick(View view) {
		CutMethodAdapter.triggerTooltip(view);
	}
}
