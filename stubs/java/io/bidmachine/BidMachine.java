/* Stand-in for the BidMachine ad service: it initializes, but every request fails with no fill. */
package io.bidmachine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class BidMachine {

    private BidMachine() {
    }

    public interface InitializationCallback {
        void onInitialized();
    }

    /**
     * The seller id is ignored and the callback always comes on the main looper.
     */
    public static void initialize(Context context, String sellerId, InitializationCallback callback) {
        new Handler(Looper.getMainLooper()).post(callback::onInitialized);
    }

    public static void setTestMode(boolean testMode) {
    }
}
