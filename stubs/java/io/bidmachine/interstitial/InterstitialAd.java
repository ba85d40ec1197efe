/* Stand-in for the BidMachine ad service: it initializes, but every request fails with no fill. */
package io.bidmachine.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.bidmachine.utils.BMError;

public class InterstitialAd {

    private InterstitialListener listener;

    public InterstitialAd(Context context) {
    }

    public void setListener(InterstitialListener listener) {
        this.listener = listener;
    }

    // No request ever wins, so there is nothing to load.
    public void load(InterstitialRequest request) {
        post(() -> listener.onAdLoadFailed(this, new BMError("No fill")));
    }

    public boolean canShow() {
        return false;
    }

    public void show() {
        post(() -> listener.onAdShowFailed(this, new BMError("Nothing loaded")));
    }

    private void post(Runnable callback) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(callback);
        }
    }
}
