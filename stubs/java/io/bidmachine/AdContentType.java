/* Stand-in for the BidMachine ad service: it initializes, but every request fails with no fill. */
package io.bidmachine;

public enum AdContentType {
    All, Static, Video
}
