/*
 * A stateless singleton ProStatusListener. Every LicenseState it receives is saved through
 * BillingHelper.saveLicenseState, so one shared INSTANCE is enough.
 */
package com.quamera.stickit.core;

/**
 * Forwards events to other listeners.
 * 
 */
public final class EventForwarder implements BillingHelper.ProStatusListener {

        private EventForwarder() {
        }

        public static final EventForwarder INSTANCE = new EventForwarder();

        @Override
        public final void onEvent(final BillingHelper.LicenseState state) {
                BillingHelper.saveLicenseState(state);
        }
}
