/* Stand-in for the UMP consent service (not served by any registry): consent is not required here. */
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
