/* Stand-in for the UMP consent service (not served by any registry): consent is not required here. */
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation {

    private boolean updated;

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    // Ads can be requested once the consent state is known; here it is known after one update.
    public boolean canRequestAds() {
        return updated;
    }

    // The update finds that no consent is required.
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener success,
                                         OnConsentInfoUpdateFailureListener failure) {
        // Success comes at once on the caller's thread and the failure listener is never called;
        // UMP answers after asking its server.
        updated = true;
        success.onConsentInfoUpdateSuccess();
    }
}
