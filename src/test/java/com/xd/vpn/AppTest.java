/*
 * Base class for the app's Robolectric tests. launch builds an AppServer once, unless a subclass
 * has already built and configured its own. It wraps that server in a launcher Host, with optional
 * URLs to try first, calls the prepare hook and keeps the launched MainActivity in app. The
 * helpers find views on that activity or on the newest showing dialog, click them and advance the
 * host's clock, and reach private activity fields by reflection. tearDown closes the host, calls
 * stopVService and stops the server after each test, so no state carries into the next test.
 */
package com.xd.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import free.xd.vpn.pro.R;
import launcher.Host;
import server.AppServer;
import v2ray.ang.util.Utils;

/** Launches the app as the launcher does, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected AppServer server;
    protected Host host;
    protected MainActivity app;
    /**
     * Built on the Robolectric application, so it reads and writes the same preferences as the
     * app; tests use it to preset values before launch and to check stored ones afterwards.
     */
    protected final SettingsStore settings = new SettingsStore(RuntimeEnvironment.getApplication());

    protected void launch(String... urlsFirst) throws Exception {
        // A test that builds and fills a server before calling launch keeps that server, so data
        // put on it reaches the app.
        if (server == null) {
            server = new AppServer();
        }
        host = new Host(server, urlsFirst);
        // prepare runs after the Host exists and before the activity is created, so an override
        // can change device state, such as the Wi-Fi status, that the app reads at startup.
        prepare();
        app = host.launch().activity;
    }

    // What a test sets on the device before the launch.
    protected void prepare() {
    }

    // Launch, accept the rules and wait for the main screen.
    protected void launchToMain() throws Exception {
        launch();
        // BTN_submit accepts the rules on the splash; the wait of up to 30 s covers the init
        // request and the splash progress.
        click(R.id.BTN_submit);
        assertTrue(host.runUntil(() -> view(R.id.linear_main).getVisibility() == View.VISIBLE, 30000));
        // The extra second lets work queued just after the main screen appears finish before the
        // test inspects it.
        host.run(1000);
    }

    // The user allows notifications and the VPN, then taps connect.
    protected void tapConnect() {
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        host.allowVpn();
        click(R.id.XDVPN_ConnectionManager);
    }

    // Taps connect and waits until connected.
    protected void connect() {
        tapConnect();
        // Waits on the activity's connectionState string rather than on VpnStatus, so it also
        // works for the ray protocol, which leaves OpenVPN's status disconnected.
        assertTrue(host.runUntil(() -> app.connectionState.equals("connected"), 30000));
    }

    /**
     * A one-argument wrapper, so subclasses can call assertTrue without importing JUnit's Assert.
     */
    protected static void assertTrue(boolean condition) {
        org.junit.Assert.assertTrue(condition);
    }

    protected View view(int id) {
        return app.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    // Clicks the view with the id on the activity or on the dialog that shows it.
    protected void click(int id) {
        // The activity's findViewById does not reach views in a dialog's window, so the dialog is
        // searched first; the 100 ms run then lets work posted by the click happen.
        Dialog dialog = dialog(id);
        (dialog != null ? dialog.findViewById(id) : view(id)).performClick();
        host.run(100);
    }

    // The newest dialog on screen that holds a view with the id, or null.
    protected Dialog dialog(int id) {
        Dialog found = null;
        // The loop keeps the last match, so when two showing dialogs hold the same id the
        // later-listed one wins; dismissed dialogs are skipped by isShowing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(id) != null) {
                found = dialog;
            }
        }
        return found;
    }

    protected String dialogText(int id) {
        // Fails with a NullPointerException when no showing dialog holds the id, which fails the
        // test.
        return ((TextView) dialog(id).findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    protected <T> T field(String name) {
        // The unchecked cast lets callers assign straight to the field's type; a wrong type only
        // fails where the value is used.
        return (T) ReflectionHelpers.getField(app, name);
    }

    protected void setField(String name, Object value) {
        ReflectionHelpers.setField(app, name, value);
    }

    @After
    public void tearDown() {
        // host and server stay null when a test fails before launch, so each cleanup step is
        // guarded.
        if (host != null) {
            host.close();
        }
        // Called even when nothing was launched, so a ray service started by a test does not
        // outlive it.
        Utils.INSTANCE.stopVService(RuntimeEnvironment.getApplication());
        if (server != null) {
            server.stop();
        }
    }
}
