/*
 * Drives MainActivity's connect and disconnect flows end to end against the AppServer. Each test
 * launches to the main screen and taps the connection button, then checks the tunnel, OpenVPN, the
 * ray service, dialogs, banners, toasts and notifications. Failure paths are staged in two ways:
 * server configs are pointed at a socket that never accepts, or MainActivity.connectingSince is
 * moved back instead of waiting. Pause and resume go through host.controller to test work that
 * ends in the background. The splash tests preset preferences and a blocked country before launch.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;

import de.blinkt.openvpn.core.VpnStatus;
import free.xd.vpn.pro.R;

public class ConnectTest extends AppTest {

    private static boolean listening(int port) {
        // A plain TCP connect to loopback is the probe, so any failure to connect, a refused one
        // included, counts as not listening.
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Connect runs the tunnel, then OpenVPN, the checking sheet and the CONNECTED banner.
    @Test
    public void connectGoesThroughTunnelToConnected() throws Exception {
        launchToMain();
        connect();
        assertTrue(VpnStatus.isConnected());
        // A non-null service_ shows the tunnel service is still alive while connected, and the
        // next line shows it listens on server.tunnelPort.
        assertNotNull(XD_TUNNEL.service_());
        assertTrue(listening(server.tunnelPort));
        assertTrue(dialogText(R.id.ip_show).matches("127\\.0\\.0\\.[12]"));
        assertTrue(host.runUntil(() -> view(R.id.xd_toast).getVisibility() == View.VISIBLE, 10000));
        assertEquals("CONNECTED", text(R.id.TXT_title));
        assertEquals("Connected", text(R.id.wait_ping_find));
        // server.requests records request lines, so this shows the check request went through the
        // AppServer.
        assertTrue(server.requests.contains("GET /check"));

        // The old stunnel has ended once stopTunnel returns, so a new one can take its port.
        XD_TUNNEL.service_().stopTunnel();
        assertFalse(listening(server.tunnelPort));
        // The service reference clears only after the host runs the queued stop work, so it is
        // checked after one more second.
        host.run(1000);
        assertNull(XD_TUNNEL.service_());
    }

    // The ray protocol connects through the tunnel and the ray service.
    @Test
    public void rayProtocolConnects() throws Exception {
        launchToMain();
        click(R.id.XD_RAY_RadioBtn);
        // Picking the ray radio writes VpnType "xd_ray" at once, before any connect.
        assertEquals("xd_ray", settings.prefs.getString("VpnType", ""));
        connect();
        // OpenVPN's status stays disconnected, so the connection is carried by the ray service,
        // whose running flag the view model exposes.
        assertFalse(VpnStatus.isConnected());
        assertTrue(Boolean.TRUE.equals(app.mainViewModel.isRunning().getValue()));
    }

    // On Android 13 and later a connect tap without the notification permission asks for it.
    @Test
    public void connectAsksForNotificationPermission() throws Exception {
        launchToMain();
        // No notification permission has been granted, so this tap shows the sheet with
        // bt_continue instead of connecting.
        click(R.id.XDVPN_ConnectionManager);
        assertNotNull(dialog(R.id.bt_continue));
        click(R.id.bt_continue);
        // 112 is the request code the activity uses for the notification permission, and the
        // results fed back below use the same code.
        assertEquals(0, shadowOf(app).getLastRequestedPermission().requestCode - 112);
        // Two denials in a row: after them, the next continue opens the app's notification
        // settings instead of asking again, as the last assertion shows.
        app.onRequestPermissionsResult(112, new String[]{"android.permission.POST_NOTIFICATIONS"}, new int[]{-1});
        app.onRequestPermissionsResult(112, new String[]{"android.permission.POST_NOTIFICATIONS"}, new int[]{-1});
        click(R.id.XDVPN_ConnectionManager);
        click(R.id.bt_continue);
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS,
                host.startedActivities.get(host.startedActivities.size() - 1).getAction());
    }

    // The radio stores the type, shows only enabled types and refuses a change while connected.
    @Test
    public void protocolChoiceRules() throws Exception {
        // The server is built before launch so its data can be changed first; launch reuses it.
        server = new server.AppServer();
        server.data.put("global_enable_xd_ray", false);
        launchToMain();
        // With global_enable_xd_ray set to false, the ray radio is hidden.
        assertEquals(View.GONE, view(R.id.XD_RAY_RadioBtn).getVisibility());
        click(R.id.XD_SH_RadioBtn);
        assertEquals("xd_sh", settings.prefs.getString("VpnType", ""));
        connect();
        // While connected, the change is refused: the stored type stays xd_sh, a toast explains
        // why, and the old radio stays checked.
        click(R.id.XD_TUNNEL_RadioBtn);
        assertEquals("xd_sh", settings.prefs.getString("VpnType", ""));
        assertEquals("Disconnect VPN and Try Again", ShadowToast.getTextOfLatestToast());
        assertTrue(((android.widget.RadioButton) view(R.id.XD_SH_RadioBtn)).isChecked());
    }

    // Every server's VPN goes to a listening socket whose full backlog drops every connection attempt.
    private void serversNeverAnswer() throws Exception {
        server = new server.AppServer();
        // Port 0 picks a free port and sets a backlog of 1; the three connects below fill the
        // queue, each bounded by 200 ms so filling it never stalls the test.
        java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        for (int i = 0; i < 3; i++) {
            try {
                new Socket().connect(silent.getLocalSocketAddress(), 200);
            } catch (java.io.IOException ignored) {
                // the backlog is full
            }
        }
        for (int i = 0; i < 2; i++) {
            // Only the first two server_list entries are changed, and each gets a config of one
            // remote line aimed at the silent port.
            server.data.getJSONArray("server_list").getJSONObject(i).put("config", "remote 127.0.0.1 " + silent.getLocalPort() + "\n");
        }
    }

    // A server that never answers times out after 20 s and is reported with err_ip.
    @Test
    public void connectingTimesOutAndReports() throws Exception {
        serversNeverAnswer();
        launchToMain();
        tapConnect();
        assertTrue(host.runUntil(() -> app.connectionState.equals("connecting"), 10000));
        // The watcher measures wall-clock time from its first tick: move that start 20 s back.
        assertTrue(host.runUntil(() -> MainActivity.connectingSince != null, 10000));
        // Moving the start back 20000 ms makes secondsBetween return at least 20 on the watcher's
        // next tick, which meets the 20 s timeout without waiting.
        MainActivity.connectingSince = new java.util.Date(MainActivity.connectingSince.getTime() - 20000);
        assertTrue(host.runUntil(() -> view(R.id.xd_toast).getVisibility() == View.VISIBLE, 3000));
        assertEquals("ERROR", text(R.id.TXT_title));
        assertEquals("disconnected", app.connectionState);
        // The failed server is reported to the AppServer in the background, so this needs a
        // separate wait.
        assertTrue(host.runUntil(() -> !server.errIpReports.isEmpty(), 5000));
    }

    // A tap while connecting cancels.
    @Test
    public void tapWhileConnectingCancels() throws Exception {
        serversNeverAnswer();
        launchToMain();
        tapConnect();
        // The state switches to connecting on the tap itself, before the clock runs.
        assertEquals("connecting", app.connectionState);
        // The button unlocks 2 s after the server's configuration is applied.
        assertTrue(host.runUntil(() -> view(R.id.XDVPN_ConnectionManager).getAlpha() == 1f, 10000));
        assertTrue(VpnStatus.isConnecting());
        // The cancel is synchronous: the state and VpnStatus change before any further run.
        click(R.id.XDVPN_ConnectionManager);
        assertEquals("disconnected", app.connectionState);
        assertFalse(VpnStatus.isVPNActive());
        // Five more seconds show that no late callback from the cancelled attempt sets the state
        // back.
        host.run(5000);
        assertEquals("disconnected", app.connectionState);
    }

    // Disconnect asks, shows progress and then disconnects; cancel keeps the connection.
    @Test
    public void disconnectConfirmsThenStops() throws Exception {
        launchToMain();
        connect();
        // Running 8 s first lets the work that follows a connect end before the disconnect prompt
        // is tested.
        host.run(8000);
        click(R.id.XDVPN_ConnectionManager);
        // bt_no closes disconnect_alert and leaves the VPN up.
        click(R.id.bt_no);
        assertNull(dialog(R.id.disconnect_alert));
        host.run(3000);
        click(R.id.XDVPN_ConnectionManager);
        click(R.id.bt_ok);
        assertEquals("Disconnecting", dialogText(R.id.del_title_txt));
        assertEquals(View.VISIBLE, dialog(R.id.del_title_txt).findViewById(R.id.custom_progressbar).getVisibility());
        // Still connected right after OK: the disconnect waits behind the progress dialog and is
        // done 3.5 s later.
        assertTrue(app.isVpnConnected());
        host.run(3500);
        assertFalse(app.isVpnConnected());
        assertEquals("disconnected", app.connectionState);
        assertNull(dialog(R.id.disconnect_alert));
    }

    // A disconnect that ends while paused finishes on the next resume.
    @Test
    public void disconnectWhilePausedFinishesOnResume() throws Exception {
        launchToMain();
        connect();
        host.run(8000);
        click(R.id.XDVPN_ConnectionManager);
        click(R.id.bt_ok);
        // Pausing right after OK: the 4 s run passes the time the disconnect takes, yet the VPN
        // stays up until the activity resumes, and then it drops within 2.5 s.
        host.controller.pause();
        host.run(4000);
        assertTrue(app.isVpnConnected());
        host.controller.resume();
        host.run(2500);
        assertFalse(app.isVpnConnected());
    }

    // Connected screen: flags, real_ip, long press shows the IP, the banner hides on tap.
    @Test
    public void connectedScreenShowsServer() throws Exception {
        launchToMain();
        connect();
        // The connect stores a flag image name from flag_1 to flag_21 for the first server.
        assertTrue(settings.prefs.getString("server1_img", "").matches("flag_([1-9]|1[0-9]|2[01])"));
        assertEquals(settings.prefs.getString("real_ip", ""), text(R.id.real_ip));
        // A long press on IMG_server2 shows real_ip in a toast.
        view(R.id.IMG_server2).performLongClick();
        assertEquals(settings.prefs.getString("real_ip", ""), ShadowToast.getTextOfLatestToast());
        assertTrue(host.runUntil(() -> view(R.id.xd_toast).getVisibility() == View.VISIBLE, 10000));
        click(R.id.xd_toast);
        // The banner hides with a delay after the tap, so 1.5 s runs before the GONE check.
        host.run(1500);
        assertEquals(View.GONE, view(R.id.xd_toast).getVisibility());
    }

    // Leaving during the checking sheet drops the connection and notifies "disconnected".
    @Test
    public void leavingDuringCheckDropsConnection() throws Exception {
        launchToMain();
        connect();
        // Right after connect, the checking sheet with ip_show is still showing.
        assertNotNull(dialog(R.id.ip_show));
        // Leaving while the sheet shows: 2.5 s later the VPN is down, the sheet is gone and a
        // disconnected notification is posted.
        host.controller.pause();
        host.run(2500);
        assertFalse(app.isVpnConnected());
        assertNull(dialog(R.id.ip_show));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("title notification disconnected",
                shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));
    }

    // With splash_vpn on and a blocked country, launch until the splash VPN is connected.
    private void launchWithSplashVpn() throws Exception {
        server = new server.AppServer();
        // Country "IR" with condition "code" fails the country check. server_list is copied into
        // preferences beforehand, so the splash VPN has servers before the init answers.
        server.country = "IR";
        settings.editor.putBoolean("splash_vpn", true).putString("country_check_condition", "code")
                .putInt("time_wait_progress_new_bc", 20000)
                .putString("server_list", server.data.getJSONArray("server_list").toString()).apply();
        // The notification permission is granted and the VPN allowed before the rules are
        // accepted, so the splash VPN starts without prompts.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        launch();
        host.allowVpn();
        click(R.id.BTN_submit);
        assertTrue(host.runUntil(() -> app.isVpnConnected(), 10000));
        // splashVpn true marks the running connection as the splash one.
        assertTrue((Boolean) field("splashVpn"));
    }

    // With a failed country check the splash VPN connects, and leaving ends the process.
    @Test
    public void splashVpnRunsDuringSplashAndExitsOnLeave() throws Exception {
        launchWithSplashVpn();
        host.controller.pause();
        host.run(2500);
        // exited returns the code caught by the host's exit trap; 0 shows that leaving ended the
        // process.
        assertEquals(Integer.valueOf(0), host.exited());
    }

    // The splash VPN is stopped when the main screen opens with no ad showing.
    @Test
    public void splashVpnStopsAtMainScreen() throws Exception {
        launchWithSplashVpn();
        assertTrue(host.runUntil(() -> view(R.id.linear_main).getVisibility() == View.VISIBLE, 30000));
        // Half a second after the main screen opens, the splash VPN is down and its flag cleared.
        host.run(500);
        assertFalse(app.isVpnConnected());
        assertFalse((Boolean) field("splashVpn"));
    }

    // VPN permission results 70 and 71 start OpenVPN and the ray service.
    @Test
    public void vpnPermissionResultsStartTheVpn() throws Exception {
        launchToMain();
        // server.host() is "host:port", and replacing the colon gives the "remote host port" form
        // of an OpenVPN remote line.
        app.getProfile().config = "remote " + server.host().replace(":", " ") + "\n";
        // Result code 70 starts OpenVPN; after stopVpn and the import of one vless entry, code 71
        // starts the ray service.
        app.onActivityResult(70, android.app.Activity.RESULT_OK, null);
        assertTrue(host.runUntil(VpnStatus::isConnected, 10000));
        app.stopVpn();
        v2ray.ang.util.AngConfigManager.INSTANCE.importBatchConfig("vless://id@" + server.host() + "#s", "", false);
        app.onActivityResult(71, android.app.Activity.RESULT_OK, null);
        assertTrue(host.runUntil(() -> Boolean.TRUE.equals(app.mainViewModel.isRunning().getValue()), 10000));
    }

    // An update flow that is cancelled asks to update.
    @Test
    public void cancelledUpdateAsksAgain() throws Exception {
        launchToMain();
        // Request code 124 with RESULT_CANCELED is the cancelled update flow; the toast asks again
        // and the version label still reads v7.
        app.onActivityResult(124, android.app.Activity.RESULT_CANCELED, null);
        assertEquals("Please Update to latest version", ShadowToast.getTextOfLatestToast());
        assertEquals("v7", ((TextView) app.findViewById(R.id.TXT_VersionApp)).getText().toString());
    }
}
