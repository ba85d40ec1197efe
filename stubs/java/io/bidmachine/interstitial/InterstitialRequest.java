/* Stand-in for the BidMachine ad service: it initializes, but every request fails with no fill. */
package io.bidmachine.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.bidmachine.AdContentType;
import io.bidmachine.utils.BMError;

public class InterstitialRequest {

    private AdRequestListener listener;
    private String placementId;

    public interface AdRequestListener {
        void onRequestSuccess(InterstitialRequest request, io.bidmachine.models.AuctionResult auctionResult);

        void onRequestFailed(InterstitialRequest request, BMError error);

        void onRequestExpired(InterstitialRequest request);
    }

    public static class Builder {
        private final InterstitialRequest request = new InterstitialRequest();

        /**
         * The content type is ignored here.
         */
        public Builder setAdContentType(AdContentType type) {
            return this;
        }

        public Builder setPlacementId(String placementId) {
            request.placementId = placementId;
            return this;
        }

        public Builder setListener(AdRequestListener listener) {
            request.listener = listener;
            return this;
        }

        public InterstitialRequest build() {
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
     * Win and loss reports do nothing here; BidMachine sends them to its server.
     */
    public void notifyMediationWin() {
    }

    public void notifyMediationLoss() {
    }

    public void destroy() {
        listener = null;
    }
}
