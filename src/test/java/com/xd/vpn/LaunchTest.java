/*
 * Covers startup: the splash typing and version, the language choice, the network and country
 * checks, and the init request with its URL retries and failure screen. It also covers the
 * messages and update dialog that come from the init, and back and resume handling. Most tests set
 * server data or preferences before launch, then wait for the splash or the main screen. The
 * noNetwork flag is read in the prepare hook, which AppTest.launch calls after the Host is built
 * and before the activity starts.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.annotation.Config;

import free.xd.vpn.pro.R;

public class LaunchTest extends AppTest {

    /**
     * Set by a test before launch; prepare then reports Wi-Fi as disconnected.
     */
    private boolean noNetwork;

    @Override
    protected void prepare() {
        if (noNetwork) {
            shadowOf(host.wifi).setConnectionStatus(android.net.NetworkInfo.State.DISCONNECTED);
        }
    }

    // The splash types its text, shows v7, picks the first-open language, asks for the rules
    // and checks for an update.
    @Test
    public void splashTypesTextAndAsksForRules() throws Exception {
        launch();
        host.run(1000);
        String typed = text(R.id.TXT_body_splash);
        // After one second the typing is part way, so the text is a non-empty proper prefix of the
        // slogan; three more seconds complete it.
        assertTrue(!typed.isEmpty() && typed.length() < "PowerFull, Safe, Fast".length());
        assertTrue("PowerFull, Safe, Fast".startsWith(typed));
        assertEquals("v7", text(R.id.TXT_VersionApp));
        // With the default locale, the first open stores "en".
        assertEquals("en", settings.prefs.getString("lang", ""));
        click(R.id.BTN_submit);
        assertTrue(settings.prefs.getBoolean("accept_rules", false));
        host.run(3000);
        assertEquals("PowerFull, Safe, Fast", text(R.id.TXT_body_splash));
        // The update check gets the store's answer: no Play Store here.
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("===========>").stream()
                .anyMatch(item -> item.msg.contains("Install Error(-9)")));
    }

    // A Persian system language gives "fa", and the init then brings Persian texts.
    @Test
    @Config(qualifiers = "fa")
    public void persianSystemGetsPersian() throws Exception {
        launchToMain();
        assertEquals("fa", settings.prefs.getString("lang", ""));
        // The label shows the Persian text served by the init for "fa" instead of the English
        // default.
        assertEquals("قطع", text(R.id.wait_ping_find));
    }

    // Without a network the internet-error sheet shows, and Retry relaunches the activity.
    @Test
    public void noNetworkShowsRetrySheet() throws Exception {
        noNetwork = true;
        launch();
        // With Wi-Fi down, the sheet shows at launch before the clock runs.
        assertNotNull(dialog(R.id.BTN_RetryVpn));
        click(R.id.BTN_RetryVpn);
        // Retry finishes this activity and starts a new MainActivity, which is the last started
        // intent.
        assertTrue(app.isFinishing());
        Intent relaunch = host.startedActivities.get(host.startedActivities.size() - 1);
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
    }

    // A blocked country ("IR" in code mode) reaches the init as not ok: no ad start.
    @Test
    public void blockedCountryKeepsAdsOff() throws Exception {
        server = new server.AppServer();
        server.country = "IR";
        // In code mode the returned country code is compared, so "IR" fails the check and
        // adsStarted stays false.
        settings.editor.putString("country_check_condition", "code").apply();
        launchToMain();
        assertFalse((Boolean) field("adsStarted"));
    }

    // In web mode any answer opens ("IR" too), and a failed request does not.
    @Test
    public void webModeOpensOnAnyAnswer() throws Exception {
        server = new server.AppServer();
        server.country = "IR";
        launch();
        // No condition is stored, so the app's default mode applies, and adsStarted turns true
        // once the country answer arrives.
        assertTrue(host.runUntil(() -> (Boolean) field("adsStarted"), 10000));
    }

    @Test
    public void webModeFailedRequestDoesNotOpen() throws Exception {
        server = new server.AppServer();
        // Nothing listens on loopback port 1, so the country request fails at once.
        settings.editor.putString("country_check_url", "http://127.0.0.1:1/country").apply();
        launchToMain();
        assertFalse((Boolean) field("adsStarted"));
    }

    // The init stores the server's settings and list and opens the main screen.
    @Test
    public void initOpensMainScreen() throws Exception {
        launchToMain();
        // The stored list holds the server's two entries, the default VpnType is xd_tunnel, and
        // initialize is requested exactly once.
        assertEquals(2, new JSONArray(settings.prefs.getString("server_list", "")).length());
        assertEquals("xd_tunnel", settings.prefs.getString("VpnType", ""));
        assertEquals(View.VISIBLE, view(R.id.SnowView_).getVisibility());
        assertEquals(View.GONE, view(R.id.linear_splash).getVisibility());
        assertEquals("Disconnected", text(R.id.wait_ping_find));
        assertEquals(1, server.requests.stream().filter(r -> r.endsWith("initialize")).count());
    }

    // A failing URL is followed by the next one; the splash texts and progress run meanwhile.
    @Test
    public void initRetriesNextUrl() throws Exception {
        // The given URL comes first and fails on port 1; the next URL is the server's, so
        // initialize still reaches it exactly once.
        launch("http://127.0.0.1:1/api");
        host.run(1500);
        assertTrue(text(R.id.TXT_circleView).length() > 0);
        assertTrue(host.runUntil(() -> view(R.id.linear_main).getVisibility() == View.VISIBLE, 30000));
        // The progress label reads "%100" once the main screen shows.
        assertEquals("%100", ((com.skydoves.progressview.ProgressView) view(R.id.custom_progressbar)).getLabelText().toString());
        assertEquals(1, server.requests.stream().filter(r -> r.endsWith("initialize")).count());
    }

    // When every URL fails, "Error" and a Try Again button that restarts the app.
    @Test
    public void initFailureShowsTryAgain() throws Exception {
        settings.editor.putString("country_check_url", "http://127.0.0.1:1/country").apply();
        // A Host built with a null server has no URL that answers, and the country URL fails too,
        // so every attempt fails; the 60 s wait covers all retries.
        host = new launcher.Host(null);
        app = host.launch().activity;
        assertTrue(host.runUntil(() -> view(R.id.BTN_TryAgain).getVisibility() == View.VISIBLE, 60000));
        assertEquals("Error", text(R.id.TXT_circleView));
        // Try Again restarts by exiting, which the host's ExitTrap turns into an Exit exception
        // carrying code 0.
        assertThrows(launcher.Host.ExitTrap.Exit.class, () -> view(R.id.BTN_TryAgain).performClick());
        assertEquals(Integer.valueOf(0), host.exited());
    }

    // The open message (every third launch) and the update dialog come from the init.
    @Test
    public void initShowsOpenMessageAndUpdate() throws Exception {
        server = new server.AppServer();
        server.data.put("open_message", "Hello users").put("last_version", 8).put("update_force", true);
        // open_main_app preset to 2 makes this launch the third, when the open message shows.
        settings.editor.putInt("open_main_app", 2).apply();
        launchToMain();
        assertEquals("Hello users", dialogText(R.id.TXT_content));
        // last_version 8 is above the app's v7 and update_force is true, so the update dialog
        // cannot be cancelled.
        assertFalse(isCancelable(dialog(R.id.BTN_update)));
        click(R.id.BTN_update);
        assertEquals("http://" + server.host() + "/update", host.startedActivities.get(0).getDataString());
    }

    private static boolean isCancelable(android.app.Dialog dialog) {
        // The flag is read from Dialog's private mCancelable field by reflection.
        return org.robolectric.util.ReflectionHelpers.getField(dialog, "mCancelable");
    }

    // Back twice exits; ads on resume; the tenth resume restarts.
    @Test
    public void backTwiceExitsAndTenthResumeRestarts() throws Exception {
        server = new server.AppServer();
        server.data.put("Show_Ads_OnResume", true);
        launchToMain();
        host.controller.pause().resume();
        host.run(100);
        // This log line shows that the resume went through the on-resume ad path.
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("------>").stream().anyMatch(item -> item.msg.equals("0.0 :: 0.0")));
        // The first back only warns; after 2.5 s that window has passed, so the next back warns
        // again, and only the back right after it finishes.
        app.onBackPressed();
        assertFalse(app.isFinishing());
        host.run(2500);
        app.onBackPressed();
        assertFalse(app.isFinishing());
        app.onBackPressed();
        assertTrue(app.isFinishing());
        // The resumes count up: the launch gives 1, the pause and resume above 2, and these seven
        // 9, so the next is the tenth and throws Exit with code 0.
        for (int i = 0; i < 7; i++) {
            host.controller.pause().resume();
        }
        assertNull(host.exited());
        assertThrows(launcher.Host.ExitTrap.Exit.class, () -> host.controller.pause().resume());
        assertEquals(Integer.valueOf(0), host.exited());
    }
}
