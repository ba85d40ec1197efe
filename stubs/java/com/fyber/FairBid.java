/* Stand-in for the FairBid ad service: it starts, but no ad ever fills. */
package com.fyber;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.fyber.fairbid.ads.FairBidListener;

public class FairBid {

    private FairBidListener listener;

    public static FairBid configureForAppId(String appId) {
        return new FairBid();
    }

    // A start option; this stand-in has none to set.
    public FairBid d() {
        return this;
    }

    public FairBid withMediationListener(FairBidListener listener) {
        this.listener = listener;
        return this;
    }

    // Reports that mediation started, as the service does once it is configured.
    public void start(Activity activity) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::mediationStarted);
        }
    }
}
