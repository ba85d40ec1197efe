/* Stand-in for the BidMachine ad service: it initializes, but every request fails with no fill. */
package io.bidmachine.models;

public class AuctionResult {

    /**
     * Always 0 here; BidMachine gives the winning bid's price.
     */
    public double getPrice() {
        return 0;
    }
}
