/* Stand-in for the ics-openvpn engine (not served by any registry): see OpenVPNService. */
package de.blinkt.openvpn.core;

public class VpnProfile {
    // The profile options the app sets: c0 and L are engine switches, c the profile name, z and y
    // block IPv4 and IPv6 outside the tunnel.
    public boolean c0;
    public boolean L;
    public String c;
    public boolean z;
    public boolean y;
    // The OpenVPN configuration text.
    public String config;
}
