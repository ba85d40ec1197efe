/* Stand-in for the FairBid ad service: it starts, but no ad ever fills. */
package com.fyber.fairbid.ads.mediation;

public class MediatedNetwork {
}
