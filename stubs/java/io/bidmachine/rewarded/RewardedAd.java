/* Stand-in for the BidMachine ad service: it initializes, but every request fails with no fill. */
package io.bidmachine.rewarded;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.bidmachine.utils.BMError;

public class RewardedAd {

    private RewardedListener listener;

    public RewardedAd(Context context) {
    }

    public void setListener(RewardedListener listener) {
        this.listener = listener;
    }

    // No request ever wins, so there is nothing to load.
    public void load(RewardedRequest request) {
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
