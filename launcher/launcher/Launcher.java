/*
 * Runs one JUnit test under Robolectric from a main method and prints what the app's screen shows
 * at each stage, with a PNG of the activity where native graphics work. main chooses the test
 * class by CPU architecture, prints any failure traces and exits with 0 or 1. The test builds a
 * Host, runs it through the splash and the init and, with launch.server set, taps connect. If a
 * VPN prompt appeared it allows the VPN and taps again, then waits for the connected state before
 * closing the Host and the server.
 */
package launcher;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.xd.vpn.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import server.AppServer;

/**
 * Starts the app under Robolectric and prints what its screen shows: the splash, then what the
 * init gives. With -Dlaunch.server=true it first starts the stand-in server (stubs/server), hands
 * its URL to the init in place of the app's encrypted server list, and then taps connect.
 */
public class Launcher {

    public static void main(String[] args) {
        // Robolectric's native graphics (for the pictures) has no library for Arm machines.
        boolean pictures = System.getProperty("os.arch").matches("amd64|x86_64");
        // PicturedRun only adds native graphics mode; the test body is the same in both classes.
        Result result = JUnitCore.runClasses(pictures ? PicturedRun.class : Run.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // No MainActivity frame is on this stack, so ExitTrap lets this exit end the JVM.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class PicturedRun extends Run {
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        /**
         * Numbers the pictures per test instance: target/screen-1.png, screen-2.png and so on.
         */
        private int shots;

        @Test
        public void launch() throws Exception {
            boolean withServer = Boolean.getBoolean("launch.server");
            AppServer server = withServer ? new AppServer() : null;
            // The device has allowed the app's notifications.
            Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            Host host = new Host(server).launch();
            // 1.5 s of fake time stands for the splash; after that the main layout gets up to 30 s
            // to appear.
            host.run(1500);
            show(host, "splash");
            // The result is not checked, so a timeout still prints whatever is on screen.
            host.runUntil(() -> host.activity.findViewById(free.xd.vpn.pro.R.id.linear_main).getVisibility() == View.VISIBLE, 30000);
            host.run(1000);
            show(host, "after init");
            if (withServer) {
                View connect = host.activity.findViewById(free.xd.vpn.pro.R.id.XDVPN_ConnectionManager);
                connect.performClick();
                host.run(500);
                // Any activity started by the first tap is taken as the VPN consent screen. After
                // allowVpn, prepare needs no consent, so the second tap connects.
                if (!host.startedActivities.isEmpty()) {
                    System.out.println("==== the system asks for VPN permission: allowed, connect tapped again");
                    host.allowVpn();
                    connect.performClick();
                }
                // A timeout here is not an error; the printed screens show what happened instead.
                host.runUntil(() -> host.activity.connectionState.equals("connected"), 30000);
                show(host, "after connect tap");
                host.run(6000);
                show(host, "connected");
                host.close();
                server.stop();
            }
        }

        private void show(Host host, String title) {
            System.out.println("==== " + title + " (state " + host.activity.connectionState + ")");
            host.screen().forEach(text -> System.out.println("  " + text));
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (host.exited() != null) {
                System.out.println("  the app ended its process (restart)");
            }
            try {
                View decor = host.activity.getWindow().getDecorView();
                // A decor that was never laid out has zero size, and createBitmap then throws.
                // That error, or a missing graphics library, is printed instead of failing the
                // run.
                Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(bitmap));
                String file = "target/screen-" + (++shots) + ".png";
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("  picture: " + file);
            } catch (Throwable e) {
                System.out.println("  (no picture on this machine: " + e + ")");
            }
        }
    }
}
