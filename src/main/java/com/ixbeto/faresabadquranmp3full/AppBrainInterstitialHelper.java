/*
 * Interstitial helper for the "appbrain" provider that reports itself unsupported, never ready,
 * never due to show and not preloadable, so it never displays or preloads an ad, and its reset
 * does nothing.
 */
package com.ixbeto.faresabadquranmp3full;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {
    @Override
    public final String getProviderName() {
        return "appbrain";
    }

    @Override
    protected final boolean isSupported() {
        return false;
    }

    @Override
    protected final boolean isReady(final Activity activity) {
        return false;
    }

    @Override
    protected final boolean shouldShow(final Activity activity) {
        return false;
    }

    @Override
    protected final void reset() {
    }

    @Override
    protected final int getAdType() {
        // Returns the shared default ad type, the same value DisabledInterstitialHelper returns.
        return AdConstants.DEFAULT_AD_TYPE;
    }

    @Override
    protected final boolean isPreloadable() {
        return false;
    }
}
