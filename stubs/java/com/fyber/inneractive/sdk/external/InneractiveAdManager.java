/* Stand-in for the FairBid ad service's settings: there is nothing here for them to change. */
package com.fyber.inneractive.sdk.external;

/**
 * Every setting is dropped here, while the real SDK applies the log level, the consent and the
 * child flag to its requests.
 */
public final class InneractiveAdManager {

    private InneractiveAdManager() {
    }

    public static void setLogLevel(int level) {
    }

    public static void setGdprConsent(boolean consent) {
    }

    public static void currentAudienceIsAChild() {
    }
}
