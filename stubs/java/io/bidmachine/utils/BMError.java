/* Stand-in for the BidMachine ad service: it initializes, but every request fails with no fill. */
package io.bidmachine.utils;

public class BMError {

    private final String message;

    public BMError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
