/* Stand-in for the FairBid ad service: it starts, but no ad ever fills. */
package com.fyber.fairbid.ads;

public class ImpressionData {

    // Nothing fills, so nothing is paid.
    public double getNetPayout() {
        return 0;
    }
}
