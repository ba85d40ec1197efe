/*
 * Robolectric tests of the app's ad, reward and rating sheets, using the host, server and helpers
 * inherited from AppTest. Most tests launch to the main screen and connect, then wait for a log
 * line, dialog or toast, or fire the ad SDK listeners directly through their static fields. Tests
 * that change server data assign a new AppServer and edit its data before launching.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.Button;

import com.fyber.fairbid.ads.Interstitial;
import com.fyber.fairbid.ads.Rewarded;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;
import com.fyber.fairbid.ads.rewarded.RewardedListener;
import com.willy.ratingbar.ScaleRatingBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import free.xd.vpn.pro.R;

public class AdsTest extends AppTest {

    /**
     * True when any log line under the tag has exactly this message; a partial match does not
     * count.
     */
    private static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
    }

    // After connect both networks are asked for the Ac slot, which fails with no fill.
    @Test
    public void connectRequestsBothNetworksForAcSlot() throws Exception {
        launchToMain();
        connect();
        // Waits up to 10 s of app time for the no-fill line; the FairBid request must be logged by
        // then as well.
        assertTrue(host.runUntil(() -> logged("------>", "BidMachine Interstitial onRequestFailed: No fill for placement Ac"), 10000));
        assertTrue(logged("------>", "FairBid REQUEST Interstitial"));
    }

    // A slot whose ShowIn flag is off is not requested.
    @Test
    public void disabledSlotIsNotRequested() throws Exception {
        server = new server.AppServer();
        // Turns the flag off for the first admob_list entry only.
        server.data.getJSONArray("admob_list").getJSONObject(0).put("ShowIn_Connecting_AdmobInterstitial", false);
        launchToMain();
        connect();
        assertTrue(host.runUntil(() -> logged("------>", "don't allow"), 10000));
        // Three more seconds give a request time to appear, so its absence below is meaningful.
        host.run(3000);
        assertFalse(logged("------>", "BidMachine Interstitial onRequestFailed: No fill for placement Ac"));
    }

    // The higher price wins; a tie goes to FairBid.
    @Test
    public void winnerByPrice() throws Exception {
        launchToMain();
        // Example: 3.0 against 2.5 logs a BidMachine win; then 2.5 against 2.5 is a tie, logged as
        // a DT win with the < sign.
        setField("bidMachineInterstitialPrice", 3.0);
        setField("fairBidInterstitialPrice", 2.5);
        app.scheduleAdAt(0);
        host.run(100);
        assertTrue(logged("------>  WIN:", "WIN: BidMachine: bid:3.0 > dt:2.5"));
        setField("bidMachineInterstitialPrice", 2.5);
        app.scheduleAdAt(0);
        host.run(100);
        assertTrue(logged("------>  WIN:", "WIN: DT: bid:2.5 < dt:2.5"));
    }

    // An interstitial that shows during the splash ends the splash early.
    @Test
    public void shownAdRunsPendingSplashEndEarly() throws Exception {
        launch();
        assertTrue(host.runUntil(() -> !settings.prefs.getString("server_list", "").isEmpty(), 10000));
        // The listener the app registered with Interstitial is read from its static field, so
        // onShow and onHide can be fired as the SDK would fire them.
        InterstitialListener listener = ReflectionHelpers.getStaticField(Interstitial.class, "listener");
        listener.onShow("fb-bc", null);
        assertTrue((Boolean) field("interstitialShowing"));
        // 3.5 s after the show, the main layout must already be visible.
        host.run(3500);
        assertEquals(View.VISIBLE, view(R.id.linear_main).getVisibility());
        listener.onHide("fb-bc");
        assertFalse((Boolean) field("interstitialShowing"));
    }

    // The speed sheet requests a reward, shows "not found", then the failure and success texts.
    @Test
    public void rewardSheetTexts() throws Exception {
        launchToMain();
        connect();
        assertTrue(host.runUntil(() -> dialog(R.id.status_alert) != null, 10000));
        click(R.id.bt_ok);
        host.run(500);
        // With no reward loaded, the sheet offers a retry with its button still enabled.
        assertEquals("Ads Not Found - Try Again", dialogText(R.id.del_title_txt));
        Button retry = dialog(R.id.status_alert).findViewById(R.id.bt_ok);
        assertTrue(retry.isEnabled());
        assertEquals("Try Again", retry.getText().toString());

        RewardedListener listener = ReflectionHelpers.getStaticField(Rewarded.class, "listener");
        // false means the ad was not watched to the end; true then switches the sheet to success
        // and hides the button.
        listener.onCompletion("fb-reward", false);
        assertEquals("Error - You must wait until end ADS", dialogText(R.id.del_title_txt));
        listener.onCompletion("fb-reward", true);
        assertEquals("SUCCESS - Your Speed Increased", dialogText(R.id.del_title_txt));
        assertEquals(View.GONE, retry.getVisibility());
    }

    // With no answer the sheet closes at the timeout.
    @Test
    public void rewardTimeoutClosesSheet() throws Exception {
        server = new server.AppServer();
        // With FairBid rewards off nothing answers the request, so only the timeout ends the
        // loading state.
        server.data.put("enable_FairBid_reward", false);
        launchToMain();
        connect();
        assertTrue(host.runUntil(() -> dialog(R.id.status_alert) != null, 10000));
        click(R.id.bt_ok);
        assertEquals("Loading", dialogText(R.id.del_title_txt));
        // 3.5 s is past the timeout: the sheet is gone and the toast says to try later.
        host.run(3500);
        assertNull(dialog(R.id.status_alert));
        assertEquals("Ads Not Found - Try Again Later", ShadowToast.getTextOfLatestToast());
    }

    // Every second connect asks for a rating: 0 asks to choose, 5 opens the store, 3 thanks.
    @Test
    public void rateSheetBranches() throws Exception {
        // Stored before launch so that this connect is one that shows the rating sheet.
        settings.editor.putInt("open_app", 1).apply();
        launchToMain();
        connect();
        assertTrue(host.runUntil(() -> dialog(R.id.ratingBar) != null, 10000));
        ScaleRatingBar stars = dialog(R.id.ratingBar).findViewById(R.id.ratingBar);
        // With no stars chosen yet, the sheet stays open and asks for a choice.
        click(R.id.bt_send_review);
        assertEquals("Choose Rate On Stars Between 1 to 5", ShadowToast.getTextOfLatestToast());
        stars.setRating(5);
        click(R.id.bt_send_review);
        // Five stars records rate and opens the store page, the last activity started.
        assertTrue(settings.prefs.getBoolean("rate", false));
        assertEquals("https://play.google.com/store/apps/details?id=free.xd.vpn.pro",
                host.startedActivities.get(host.startedActivities.size() - 1).getDataString());
        stars.setRating(3);
        click(R.id.bt_send_review);
        // Three stars only thanks the user and closes the sheet.
        assertEquals("Thanks :(", ShadowToast.getTextOfLatestToast());
        assertNull(dialog(R.id.ratingBar));
    }
}
