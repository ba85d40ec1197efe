/* Stand-in for the ics-openvpn engine (not served by any registry): see OpenVPNService. */
package de.blinkt.openvpn.core;

public class VpnProfile {
    // The profile options the app sets: c0 and L are engine switches; the name; blocking IPv4 and
    // IPv6 outside the tunnel.
    public boolean c0;
    public boolean L;
    public String mName;
    public boolean mBlockIPv4;
    public boolean mBlockIPv6;
    // The OpenVPN configuration text.
    public String config;
}
