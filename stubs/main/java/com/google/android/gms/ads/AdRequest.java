// Stand-in for the Google Mobile Ads SDK ad request: carries no targeting.
package com.google.android.gms.ads;

/**
 * One request for an ad, made by its Builder.
 */
public final class AdRequest {
    private AdRequest() {
    }

    /**
     * Builds an AdRequest.
     */
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
