/*
 * Wraps the mobile ads SDK for one banner at a time: initAds starts the SDK, createBanner adds a
 * new AdView to a FrameLayout the caller supplies and requests an ad, and releaseBanner destroys
 * that view and detaches it. The caller keeps the returned AdView and passes it back to
 * releaseBanner. The container is made visible here but is never hidden here.
 */
package app.imaging;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

/**
 * Creates and releases the ad banner shown while the app is not pro.
 */
public class AdBanner {

    /**
     * Starts the ad SDK. Called once from the title screen when there is no pro licence.
     */
    public static void initAds(Activity activity) {
        MobileAds.initialize(activity);
    }

    /**
     * Puts a new banner into the container, shows the container and loads an ad into the banner.
     */
    public static AdView createBanner(Activity activity, FrameLayout container) {
        AdView adView = new AdView(activity);
        container.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        container.setVisibility(View.VISIBLE);
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

    /**
     * Destroys the banner and takes it out of its container. Hiding the container is left to the
     * caller.
     */
    public static void releaseBanner(AdView adView) {
        adView.destroy();
        // The parent is null when the banner was never added or was already taken out, so the
        // removal is skipped rather than failing.
        ViewGroup parent = (ViewGroup) adView.getParent();
        if (parent != null) {
            parent.removeView(adView);
        }
    }
}
