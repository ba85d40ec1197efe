/*
 * Unit-level checks of rules inside the app: Crypto round trips, the connecting-timeout
 * arithmetic, the server URL rotation and request token, fetchConfig's restart after failed pings
 * or unusable server data, AppChecker's package check, and how the settings' language map is
 * applied to views. Private members such as getAppServerUrl, urlTries and urlIndex are reached by
 * reflection after a launch, so the activity exists.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import free.xd.vpn.pro.R;
import security.AppChecker;
import security.Crypto;
import server.AppServer;

public class RulesTest extends AppTest {

    // Crypto: data encrypted with the key strings decrypts; other keys or broken data give "".
    @Test
    public void cryptoDecryptsOnlyWithItsKeys() {
        String data = AppServer.encryptedUrl("http://127.0.0.1:8080/api");
        assertEquals("http://127.0.0.1:8080/api", Crypto.decrypt("", data, ""));
        // Data decrypted with a different first argument, or input that is not Base64, gives an
        // empty result rather than an exception.
        assertEquals("", Crypto.decrypt("other", data, ""));
        assertEquals("", Crypto.decrypt("", "not base64 !", ""));
        // derive is deterministic and gives different results for different inputs.
        assertEquals(Crypto.derive("text"), Crypto.derive("text"));
        assertFalse(Crypto.derive("text").equals(Crypto.derive("other")));
    }

    // The timeout measure: a missing start counts as 900 s, and seconds are truncated.
    @Test
    public void secondsBetweenTruncates() {
        Date start = new Date(1_000_000);
        assertEquals(900, MainActivity.secondsBetween(null, start));
        // Milliseconds are divided down with truncation: 19999 ms apart gives 19, and a full 20000
        // ms gives 20, the first value at the 20 s timeout.
        assertEquals(19, MainActivity.secondsBetween(start, new Date(1_019_999)));
        assertEquals(20, MainActivity.secondsBetween(start, new Date(1_020_000)));
    }

    // Server URLs go round robin, and after six in all there are none; the token is hourly SHA-256.
    @Test
    public void serverUrlsRoundRobinUpToSix() throws Exception {
        launch("http://127.0.0.1:1/a", "http://127.0.0.1:1/b", "http://127.0.0.1:1/c");
        host.run(500);
        // The launch has already used some tries, so both counters are reset to start the rotation
        // from the first URL.
        setField("urlTries", 0);
        setField("urlIndex", 0);
        List<String> urls = new ArrayList<>();
        // Seven calls: the three given URLs, then server.url() fourth, then the rotation starts
        // over with a and b, and the seventh returns null because six tries is the limit.
        for (int i = 0; i < 7; i++) {
            urls.add(ReflectionHelpers.callInstanceMethod(app, "getAppServerUrl"));
        }
        assertEquals("http://127.0.0.1:1/a", urls.get(0));
        assertEquals(server.url(), urls.get(3));
        assertEquals(urls.subList(0, 2), urls.subList(4, 6));
        assertNull(urls.get(6));
        // 64 lowercase hex characters is the length of a hex SHA-256 digest.
        assertTrue(app.createRequestToken().matches("[0-9a-f]{64}"));
    }

    // fetchConfig: after ten failed pings the attempt ends with a restart.
    @Test
    public void tenFailedPingsRestart() throws Exception {
        server = new AppServer();
        // One server is left and its ping pattern points at port 1, so every ping fails.
        server.data.getJSONArray("server_list").remove(1);
        server.data.put("ping_pattern", "http://127.0.0.1:1/HOST_PING");
        launchToMain();
        tapConnect();
        assertTrue(host.runUntil(() -> host.exited() != null, 60000));
        // Exactly ten failed-ping log lines are written before the restart.
        assertEquals(10, org.robolectric.shadows.ShadowLog.getLogsForTag("===========>").stream()
                .filter(item -> item.msg.equals("Error Ping - Getting new Config")).count());
    }

    // fetchConfig: servers whose data lacks the chosen protocol's block, or its CheckPing, count as
    // failed tries: a restart.
    private void connectRestartsWithTunnelData(String json) throws Exception {
        server = new AppServer();
        for (int i = 0; i < 2; i++) {
            // Each server's data_tunnel is replaced by the given JSON, encrypted as the app
            // expects.
            server.data.getJSONArray("server_list").getJSONObject(i).put("data_tunnel", AppServer.encryptTunnel(json));
        }
        launchToMain();
        tapConnect();
        assertTrue(host.runUntil(() -> host.exited() != null, 10000));
    }

    @Test
    public void serversWithoutTheProtocolRestart() throws Exception {
        // The data has only an xd_sh block, while the chosen protocol is the default xd_tunnel.
        connectRestartsWithTunnelData("{\"xd_sh\": {}}");
    }

    @Test
    public void serversWithoutCheckPingRestart() throws Exception {
        // The xd_tunnel block is present but empty, so it has no CheckPing.
        connectRestartsWithTunnelData("{\"xd_tunnel\": {}}");
    }

    // AppChecker closes the activity when it runs under another package.
    @Test
    public void appCheckerClosesForeignPackage() throws Exception {
        launchToMain();
        // The first check passes, because MainActivity.Q0 still holds the value the app set.
        new AppChecker().check(app);
        assertFalse(app.isFinishing());
        // After Q0 is set to a different package string, the same check finishes the activity.
        MainActivity.Q0 = "other.package";
        new AppChecker().check(app);
        assertTrue(app.isFinishing());
    }

    // applyLanguage translates from the original text again, and takes a text set since as original.
    @Test
    public void applyLanguageKeepsOriginals() throws Exception {
        launchToMain();
        LinearLayout group = new LinearLayout(app);
        TextView label = new TextView(app);
        label.setText("connected");
        group.addView(label);
        app.settings.loadLanguage(new JSONObject().put("connected", "Connected").put("disconnected", "Off"));
        // The first pass maps "connected" to "Connected".
        app.settings.applyLanguage(group);
        assertEquals("Connected", label.getText().toString());
        app.settings.loadLanguage(new JSONObject().put("connected", "متصل"));
        app.settings.applyLanguage(group);
        // The second map is applied to the original "connected", not to "Connected", so the label
        // takes the new text.
        assertEquals("متصل", label.getText().toString());
        label.setText("disconnected");
        app.settings.applyLanguage(group);
        // "disconnected" is now taken as the original text, and the current map has no entry for
        // it, so it stays unchanged.
        assertEquals("disconnected", label.getText().toString());
    }
}
