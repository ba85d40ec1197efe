/* Stand-in for the FairBid ad service: it starts, but no ad ever fills. */
package com.fyber.fairbid.ads;

import com.fyber.fairbid.ads.mediation.MediatedNetwork;

public interface FairBidListener {
    void onNetworkStarted(MediatedNetwork network);

    void onNetworkFailedToStart(MediatedNetwork network, String message);

    void mediationStarted();

    void mediationFailedToStart(String message, int code);
}
