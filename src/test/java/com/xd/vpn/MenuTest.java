/*
 * Checks the main screen's menu and custom ad card. Each click goes through AppTest.click, and the
 * outgoing links, shares and chooser intents are read from host.startedActivities, whose last
 * entry is the newest. Expected links are built from server.host(), so they must come from the
 * server's data.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

import free.xd.vpn.pro.R;

public class MenuTest extends AppTest {

    /**
     * Throws IndexOutOfBoundsException when nothing has been started yet.
     */
    private Intent lastStarted() {
        return host.startedActivities.get(host.startedActivities.size() - 1);
    }

    // The notification message and the support and privacy links.
    @Test
    public void menuMessageAndLinks() throws Exception {
        launchToMain();
        click(R.id.parent_notification);
        // The notification entry shows the server's message in a dialog.
        assertEquals("Welcome to XD VPN", dialogText(R.id.TXT_content));
        click(R.id.parent_support);
        assertEquals("http://" + server.host() + "/support", lastStarted().getDataString());
        click(R.id.parent_privacy);
        assertEquals("http://" + server.host() + "/privacy", lastStarted().getDataString());
    }

    // The language dialog lists the server's languages; a choice is stored and restarts.
    @Test
    public void languageChoiceStoresAndRestarts() throws Exception {
        launchToMain();
        click(R.id.linearLayoutLanguage);
        // The language entries start at child index 1, in the order the server lists them.
        LinearLayout list = dialog(R.id.parent).findViewById(R.id.parent);
        TextView persian = (TextView) list.getChildAt(2);
        assertEquals("English", ((TextView) list.getChildAt(1)).getText().toString());
        assertEquals("فارسی", persian.getText().toString());
        // Choosing a language stores it and restarts by exiting, which the host's ExitTrap turns
        // into an Exit exception with code 0.
        assertThrows(launcher.Host.ExitTrap.Exit.class, persian::performClick);
        assertEquals("fa", settings.prefs.getString("lang", ""));
        assertEquals(Integer.valueOf(0), host.exited());
    }

    // The share sheet shares the text with its link, the store link and the APK.
    @Test
    public void shareSheetOptions() throws Exception {
        launchToMain();
        click(R.id.parent_share);
        click(R.id.linear_DownloadLink);
        // The share is wrapped in a chooser, and the text intent is its EXTRA_INTENT extra.
        Intent text = lastStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text and the link are joined by "\n===\n".
        assertEquals("XD VPN: fast and safe\n===\nhttp://" + server.host() + "/download", text.getStringExtra(Intent.EXTRA_TEXT));
        click(R.id.parent_share);
        click(R.id.linear_PlayStoreLink);
        text = lastStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // The store link is built from the package id free.xd.vpn.pro.
        assertEquals("XD VPN: fast and safe\n===\nhttps://play.google.com/store/apps/details?id=free.xd.vpn.pro",
                text.getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.parent_share);
        click(R.id.linear_ApkFile);
        Uri stream = ((Intent) lastStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The APK goes out as a content URI under the app's provider authority.
        assertEquals("content://free.xd.vpn.pro.provider/ExtractedApk/xdvpn.apk", stream.toString());
    }

    // The custom native ad card shows its image, opens its URL and closes.
    @Test
    public void customNativeAdCard() throws Exception {
        launchToMain();
        View card = view(R.id.custom_native_ads);
        assertEquals(View.VISIBLE, card.getVisibility());
        // The ad image loads in the background, so the test waits for a drawable.
        assertTrue(host.runUntil(() -> ((ImageView) view(R.id.custom_native_ads_image)).getDrawable() != null, 10000));
        click(R.id.custom_native_ads);
        assertEquals("http://" + server.host() + "/offer", lastStarted().getDataString());
        click(R.id.linearLayout_close_ads_custom);
        // Closing hides the whole card, not just its image.
        assertEquals(View.GONE, card.getVisibility());
    }
}
