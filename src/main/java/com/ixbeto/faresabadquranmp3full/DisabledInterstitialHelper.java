/*
 * Interstitial helper that switches interstitials off: every check returns false and reset does
 * nothing, so no ad is ever shown or preloaded.
 */
package com.ixbeto.faresabadquranmp3full;

import android.app.Activity;

/**
 * Unlike the appbrain helper, it does not override getProviderName, so it reports whatever name
 * the base class gives.
 */
public final class DisabledInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected final boolean isSupported() {
        return false;
    }

    @Override
    protected final boolean isReady(Activity activity) {
        return false;
    }

    @Override
    protected final boolean shouldShow(Activity activity) {
        return false;
    }

    @Override
    protected final void reset() {
    }

    @Override
    protected final int getAdType() {
        return AdConstants.DEFAULT_AD_TYPE;
    }

    @Override
    protected final boolean isPreloadable() {
        return false;
    }
}
