// Stand-in for the Google Mobile Ads SDK entry point: there is no ad service to start.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Starts the ad SDK.
 */
public final class MobileAds {
    private MobileAds() {
    }

    /**
     * Nothing to start: the stand-in banners need no service.
     */
    public static void initialize(Context context) {
    }
}
