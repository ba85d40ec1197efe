/* Stand-in for the ics-openvpn engine (not served by any registry): see OpenVPNService. */
package de.blinkt.openvpn.core;

public interface OpenVPNManagement {
    // Stops the VPN.
    boolean stopVPN(boolean replaceConnection);
}
