/* Stand-in for the ics-openvpn engine (not served by any registry): see OpenVPNService. */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

public final class VPNLaunchHelper {

    private VPNLaunchHelper() {
    }

    public static void startOpenVpn(VpnProfile profile, Context context) {
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.putExtra(OpenVPNService.EXTRA_CONFIG, profile.config);
        context.startService(intent);
    }
}
