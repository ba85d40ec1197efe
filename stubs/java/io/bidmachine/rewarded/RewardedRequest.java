/* Stand-in for the BidMachine ad service: it initializes, but every request fails with no fill. */
package io.bidmachine.rewarded;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.bidmachine.utils.BMError;

public class RewardedRequest {

    private AdRequestListener listener;
    private String placementId;

    public interface AdRequestListener {
        void onRequestSuccess(RewardedRequest request, io.bidmachine.models.AuctionResult auctionResult);

        void onRequestFailed(RewardedRequest request, BMError error);

        void onRequestExpired(RewardedRequest request);
    }

    public static class Builder {
        private final RewardedRequest request = new RewardedRequest();

        public Builder setPlacementId(String placementId) {
            request.placementId = placementId;
            return this;
        }

        public Builder setListener(AdRequestListener listener) {
            request.listener = listener;
            return this;
        }

        public RewardedRequest build() {
            return request;
        }
    }

    // The auction ends with no fill.
    public void request(Context context) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onRequestFailed(this, new BMError("No fill for placement " + placementId)));
        }
    }

    /**
     * The body is empty here, while in BidMachine this reports to the auction that the request won
     * mediation.
     */
    public void notifyMediationWin() {
    }

    public void notifyMediationLoss() {
    }
}
