/*
 * Connects BillingHelper's connection callback back to a BillingHelper: each onSetupFinished
 * passes its ConnectResult unchanged to that helper's onConnectResult.
 */
package com.quamera.stickit.core;

/**
 * Helper class for forwarding events to other listeners.
 * 
 */
public final class DelegatingListener implements BillingHelper.ConnectionListener {

	private final BillingHelper listener;

	public DelegatingListener(final BillingHelper billingHelper) {
		listener = billingHelper;
	}

	@Override
	public final void onSetupFinished(final BillingHelper.ConnectResult that) {
		listener.onConnectResult(that);
	}
}
