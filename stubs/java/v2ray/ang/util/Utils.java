/*
 * Stand-in for the v2rayNG engine (not served by any registry). It opens no tunnel device: the ray
 * service counts as running once a TCP connection to the first imported server's host and port
 * succeeds (held until it stops), tried a few times while the tunnel in front of it starts. Its running state is broadcast to the app (MainViewModel).
 */
package v2ray.ang.util;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

public final class Utils {

    public static final Utils INSTANCE = new Utils();
    public static final String ACTION_STATE = "v2ray.ang.action.STATE";
    private static final int CONNECT_TRIES = 5;
    private volatile Thread worker;
    private volatile Socket socket;

    private Utils() {
    }

    // Base64 text, "" when it is not Base64.
    public String decode(String text) {
        try {
            return new String(Base64.getMimeDecoder().decode(text.trim()), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * This always returns true, even with no server imported; v2rayNG instead returns false when
     * no server is selected.
     */
    public synchronized boolean startVServiceFromToggle(Context context) {
        stop();
        List<String> servers = AngConfigManager.INSTANCE.servers();
        Context app = context.getApplicationContext();
        Thread thread = new Thread(() -> {
            for (int i = 0; i < CONNECT_TRIES && worker == Thread.currentThread(); i++) {
                Socket s = new Socket();
                try {
                    URI server = URI.create(servers.get(0));
                    s.connect(new InetSocketAddress(server.getHost(), server.getPort()), 2000);
                    socket = s;
                    broadcast(app, true);
                    return;
                } catch (IOException | RuntimeException e) {
                    closeQuietly(s);
                }
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (worker == Thread.currentThread()) {
                worker = null;
                broadcast(app, false);
            }
        });
        worker = thread;
        thread.start();
        return true;
    }

    public synchronized void stopVService(Context context) {
        if (stop()) {
            broadcast(context.getApplicationContext(), false);
        }
    }

    private boolean stop() {
        Thread thread = worker;
        worker = null;
        closeQuietly(socket);
        socket = null;
        return thread != null;
    }

    private static void broadcast(Context context, boolean running) {
        context.sendBroadcast(new Intent(ACTION_STATE).setPackage(context.getPackageName()).putExtra("running", running));
    }

    private static void closeQuietly(Socket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException ignored) {
        }
    }
}
