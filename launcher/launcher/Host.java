/*
 * Drives the app inside a Robolectric JVM the way a device would. The constructor prepares
 * shadows: a paused choreographer, the Picasso provider, a created OpenVPNService whose binder
 * answers bindService, mobile, Wi-Fi and VPN network entries, and the exit trap. launch builds
 * MainActivity and, with a server, injects the server URLs; run and runUntil then advance the main
 * looper in 100 ms steps. Each step starts the services the app asked for, destroys those that
 * stopped themselves, copies the activity's VPN state into the VPN network and records started
 * activities. ExitTrap.status is static and shared, so close must run between Hosts, and launch
 * must come before run, screen or close.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.xd.vpn.MainActivity;
import com.xd.vpn.SettingsStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import de.blinkt.openvpn.core.OpenVPNService;
import server.AppServer;

/**
 * The Android side of a run under Robolectric, as the system would do it: providers set up, the
 * OpenVPN service bound, MainActivity launched, the main looper run, the services the app starts
 * created and started, and a process exit of the app caught instead of ending the JVM.
 */
public class Host {

    /**
     * The application Robolectric created; its shadow queues the services and activities the app
     * starts, which step drains.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    /**
     * Live service controllers by class, starting with OpenVPNService. step adds one when the app
     * starts a new service and drops one whose service stopped itself, and close destroys the
     * rest.
     */
    public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Intents of the activities the app started, in order; callers read the last entry, for
     * example the store link after a rating.
     */
    public final List<Intent> startedActivities = new ArrayList<>();
    // The device's networks: Wi-Fi, connected, mobile, not connected, and the VPN, connected while
    // one of the app's VPN paths is.
    public final NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, "WIFI");
    /**
     * Its state is rewritten on every step from MainActivity.isVpnConnected, so it trails the app
     * by at most one 100 ms step.
     */
    private final NetworkInfo vpnNetwork = network(ConnectivityManager.TYPE_VPN, "VPN");
    private final AppServer server;
    /**
     * URLs placed before the server's own in the list handed to the activity; launch encrypts them
     * one by one.
     */
    private final String[] urlsFirst;

    // With a server, its URL (after any given URLs) is handed to the init in place of the app's
    // encrypted server list.
    public Host(AppServer server, String... urlsFirst) {
        this.server = server;
        this.urlsFirst = urlsFirst;
        // Installed once per JVM; later Hosts find the trap already in place and reuse it.
        ExitTrap.install();
        // Frames come only as the host moves the clock, so that idling never runs time on.
        ShadowChoreographer.setPaused(true);
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Created before the activity exists so its binder is ready when MainActivity binds; step
        // then treats it like any other started service.
        ServiceController<OpenVPNService> vpnController = Robolectric.buildService(OpenVPNService.class).create();
        services.put(OpenVPNService.class, vpnController);
        // Without this registration the activity's bindService would get no binder, and
        // BaseActivity.vpnService would stay null.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class), vpnController.get().onBind(new Intent()));
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE"));
        // Wi-Fi is the only connected network at the start; callers can change it through the
        // public wifi field.
        shadowOf(wifi).setConnectionStatus(NetworkInfo.State.CONNECTED);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_VPN, vpnNetwork);
        SettingsStore settings = new SettingsStore(app);
        // An existing country_check_url is kept, so a value stored before the Host is built wins
        // over the server's.
        if (server != null && !settings.prefs.contains("country_check_url")) {
            // The country check goes to the server as well, through its setting.
            settings.editor.putString("country_check_url", "http://" + server.host() + "/country").apply();
        }
    }

    private static NetworkInfo network(int type, String name) {
        // Every network starts disconnected but available; the reflection sets mTypeName, the type
        // name the NetworkInfo reports, for example WIFI.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    // Launches MainActivity as the launcher icon does.
    public Host launch() {
        // Only create runs here, so the URL fields set below are in place before start, resume and
        // visible run.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        if (server != null) {
            // Example: urlsFirst {a, b} gives three entries, {enc(a), enc(b), enc(server.url())},
            // each passed through AppServer.encryptedUrl like the app's own list.
            String[] urls = new String[urlsFirst.length + 1];
            for (int i = 0; i < urlsFirst.length; i++) {
                urls[i] = AppServer.encryptedUrl(urlsFirst[i]);
            }
            urls[urlsFirst.length] = AppServer.encryptedUrl(server.url());
            // Both fields get the same array, so both lookups reach the same URLs.
            ReflectionHelpers.setField(activity, "serverUrls", urls);
            ReflectionHelpers.setField(activity, "vpnServerUrls", urls);
        }
        controller.start().resume().visible();
        return this;
    }

    // The user allows the app's VPN in the system dialog that VpnService.prepare asks for.
    public void allowVpn() {
        // A null prepare result means no consent screen is needed, so the next connect tap goes
        // straight on.
        ShadowVpnService.setPrepareResult(null);
    }

    // The exit status once the app ended its process, else null.
    public Integer exited() {
        return ExitTrap.status;
    }

    /**
     * Advances fake time in 100 ms steps, rounding up: 250 ms runs the steps at t = 0, 100 and
     * 200, three in all. It stops early once the app has exited.
     */
    public void run(long millis) {
        for (long t = 0; t < millis && exited() == null; t += 100) {
            step();
        }
    }

    // Runs until the condition holds (true) or the time is up (false).
    public boolean runUntil(BooleanSupplier condition, long millis) {
        // The condition is checked before each step and once more after the loop. A condition that
        // already holds costs no time, and after an exit the final check decides the result.
        for (long t = 0; t < millis && exited() == null; t += 100) {
            if (condition.getAsBoolean()) {
                return true;
            }
            step();
        }
        return condition.getAsBoolean();
    }

    private void step() {
        try {
            // Runs every main-looper task due within the next 100 ms of fake time. The 10 ms real
            // sleep gives threads that run in real time, such as network calls, room to progress
            // between steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        } catch (ExitTrap.Exit | InterruptedException e) {
            return;
        }
        Intent intent;
        // Each startService the app made during the looper run is delivered now, in the order it
        // was asked for.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startService(intent);
        }
        // A service that called stopSelf is destroyed and removed, so a later start builds a fresh
        // instance.
        services.entrySet().removeIf(entry -> {
            if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                entry.getValue().destroy();
                return true;
            }
            return false;
        });
        // Mirrors the app's own connection state into the VPN network, as the system would once
        // the tunnel comes up or goes down.
        shadowOf(vpnNetwork).setConnectionStatus(activity.isVpnConnected() ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            startedActivities.add(intent);
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            // The service class comes from the intent's explicit component; a class that cannot be
            // loaded becomes an IllegalStateException.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type, intent).create();
                services.put(type, service);
            }
            // An already live service gets onStartCommand again with the new intent, as a repeated
            // startService does; the start id passed is the count of live services.
            service.withIntent(intent).startCommand(0, services.size());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // The texts on screen: the activity's, then those of each dialog that shows.
    public List<String> screen() {
        List<String> texts = new ArrayList<>();
        // Only shown views count. Each showing dialog is marked by its class name in brackets, for
        // example [BottomSheetDialog], before its own texts.
        collect(activity.getWindow().getDecorView(), texts);
        // The isShowing check leaves out listed dialogs that are no longer on screen.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                texts.add("[" + dialog.getClass().getSimpleName() + "]");
                collect(dialog.getWindow().getDecorView(), texts);
            }
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view hides its whole subtree, so the walk stops there. Depth-first order gives
        // the texts in layout order, and empty texts are skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Tears down the activity first and then every service. Resetting the exit status lets the
     * next Host start clean.
     */
    public void close() {
        try {
            controller.pause().stop().destroy();
        } catch (RuntimeException ignored) {
            // the app may already have finished itself
        }
        services.values().forEach(ServiceController::destroy);
        services.clear();
        ExitTrap.status = null;
    }

    /** Turns an exit that MainActivity asks for into a thrown Exit, so the JVM lives on. */
    public static class ExitTrap extends SecurityManager {
        /**
         * Shared by every Host in the JVM; volatile because the exit may come from any thread
         * running MainActivity code.
         */
        static volatile Integer status;

        // An Error, so that no catch (Exception) in the app goes on after the exit, as on a device.
        public static class Exit extends Error {
            Exit(int status) {
                super("exit " + status);
            }
        }

        static void install() {
            // The instanceof check keeps a single trap per JVM, however many Hosts are built.
            if (!(System.getSecurityManager() instanceof ExitTrap)) {
                System.setSecurityManager(new ExitTrap());
            }
        }

        @Override
        public void checkExit(int exitStatus) {
            // Only an exit with a MainActivity frame on the stack is trapped, which includes its
            // inner classes and lambdas because their class names share the prefix. Any other
            // exit, such as Launcher's System.exit, goes through.
            for (StackTraceElement frame : new Throwable().getStackTrace()) {
                if (frame.getClassName().startsWith(MainActivity.class.getName())) {
                    status = exitStatus;
                    throw new Exit(exitStatus);
                }
            }
        }

        /**
         * Both permission checks allow everything, so installing the trap changes only how exits
         * behave.
         */
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkPermission(Permission permission, Object context) {
        }
    }
}
