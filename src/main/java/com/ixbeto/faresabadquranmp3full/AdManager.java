/*
 * Chooses the interstitial helper once and keeps it for the process, and gives the dashboard its
 * two ad calls. The helper is built on first use: the first helper class tried, if it reports
 * itself supported, otherwise the disabled one. Creating a dashboard resets whichever helper was
 * chosen, and loading a content ad leaves the layout untouched.
 */
package com.ixbeto.faresabadquranmp3full;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad networks, which are not part of this app: no content ad is loaded and no
 * interstitial is shown. It keeps the calls that the dashboard makes.
 */
final class AdManager {

    /**
     * Chosen on the first getInterstitialHelper call and reused by every later call.
     */
    private static InterstitialHelperBase interstitialHelper;

    private AdManager() {
    }

    /**
     * Leaves the layout as it is: there is no ad network to fill it.
     */
    static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
    }

    /**
     * A new dashboard starts a new count toward the next interstitial.
     */
    static void onDashboardCreated() {
        getInterstitialHelper().reset();
    }

    /**
     * The AppBrain helper, or the disabled one where that provider isn't supported.
     */
    static InterstitialHelperBase getInterstitialHelper() {
        if (interstitialHelper == null) {
            InterstitialHelperBase appBrain = new AppBrainInterstitialHelper();
            interstitialHelper = appBrain.isSupported() ? appBrain : new DisabledInterstitialHelper();
        }
        return interstitialHelper;
    }
}
