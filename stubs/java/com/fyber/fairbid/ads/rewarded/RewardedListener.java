/* Stand-in for the FairBid ad service: it starts, but no ad ever fills. */
package com.fyber.fairbid.ads.rewarded;

import com.fyber.fairbid.ads.ImpressionData;

public interface RewardedListener {
    void onAvailable(String placement);

    void onShow(String placement, ImpressionData impressionData);

    void onClick(String placement);

    void onRequestStart(String placement, String requestId);

    void onHide(String placement);

    void onUnavailable(String placement);

    void onShowFailure(String placement, ImpressionData impressionData);

    void onCompletion(String placement, boolean completed);
}
