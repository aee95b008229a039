/*
 * Base class that each interstitial provider extends; AdManager picks one by isSupported and calls
 * reset when a dashboard is created.
 */
package com.ixbeto.faresabadquranmp3full;

import android.app.Activity;

/**
 * What an interstitial ad provider tells {@link AdManager}.
 */
public abstract class InterstitialHelperBase {

    /**
     * The provider's name; empty for a helper that stands for no provider.
     */
    public String getProviderName() {
        return "";
    }

    protected abstract boolean isSupported();

    protected abstract boolean isReady(Activity activity);

    protected abstract boolean shouldShow(Activity activity);

    protected abstract void reset();

    protected abstract int getAdType();

    protected abstract boolean isPreloadable();
}
