// Stand-in for the ad service's listener (the ads SDK is not served here): the two callbacks
// that the app overrides, doing nothing by default.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
