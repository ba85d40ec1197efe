/* Stand-in for the FairBid ad service: it starts, but no ad ever fills. */
package com.fyber.fairbid.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.fyber.fairbid.ads.interstitial.InterstitialListener;

public final class Interstitial {

    private static InterstitialListener listener;

    private Interstitial() {
    }

    public static void setInterstitialListener(InterstitialListener interstitialListener) {
        listener = interstitialListener;
    }

    public static ImpressionData getImpressionData(String placement) {
        return new ImpressionData();
    }

    /**
     * Does nothing here, as this class never requests on its own; FairBid re-requests after each
     * show unless this is called.
     */
    public static void disableAutoRequesting(String placement) {
    }

    // Every request ends unfilled.
    public static void request(String placement) {
        InterstitialListener l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                l.onRequestStart(placement, "request-" + placement);
                l.onUnavailable(placement);
            });
        }
    }

    public static boolean isAvailable(String placement) {
        return false;
    }

    // Nothing is loaded, so a show fails.
    public static void show(String placement, Activity activity) {
        InterstitialListener l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(() -> l.onShowFailure(placement, null));
        }
    }
}
