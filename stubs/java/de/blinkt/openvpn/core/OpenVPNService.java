/*
 * Stand-in for the ics-openvpn engine (not served by any registry). It opens no tunnel device: it
 * reports connecting, then connected once a TCP connection to the configuration's "remote" host
 * and port succeeds (held until the VPN stops; tried a few times while the tunnel in front of it
 * starts), else not connected.
 */
package de.blinkt.openvpn.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class OpenVPNService extends Service implements OpenVPNManagement {

    public static final String EXTRA_CONFIG = "de.blinkt.openvpn.CONFIG";
    private static final int CONNECT_TRIES = 5;
    private final IBinder binder = new LocalBinder();
    private volatile Thread worker;
    private volatile Socket socket;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_CONFIG)) {
            connect(intent.getStringExtra(EXTRA_CONFIG));
        }
        return START_NOT_STICKY;
    }

    private synchronized void connect(String config) {
        stop();
        VpnStatus.updateStateString("CONNECTING", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        Thread thread = new Thread(() -> {
            String[] remote = remote(config);
            for (int i = 0; remote != null && i < CONNECT_TRIES && worker == Thread.currentThread(); i++) {
                Socket s = new Socket();
                try {
                    // Success here is only a TCP connect to the remote, not an OpenVPN handshake,
                    // so the protocol setting is ignored and no traffic goes through a tunnel.
                    s.connect(new InetSocketAddress(remote[0], Integer.parseInt(remote[1])), 2000);
                    socket = s;
                    VpnStatus.updateStateString("CONNECTED", remote[0], 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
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
                VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            }
        });
        worker = thread;
        thread.start();
    }

    // The "remote host port" line of the configuration, or null.
    private static String[] remote(String config) {
        if (config == null) {
            return null;
        }
        for (String line : config.split("\n")) {
            String[] parts = line.trim().split("\\s+");
            // Only the first remote line counts, and one without a port is skipped here, while
            // OpenVPN would use its default port 1194.
            if (parts.length >= 3 && parts[0].equals("remote")) {
                return new String[]{parts[1], parts[2]};
            }
        }
        return null;
    }

    // The management interface while a VPN runs, else null.
    public OpenVPNManagement getManagement() {
        return worker == null ? null : this;
    }

    @Override
    public synchronized boolean stopVPN(boolean replaceConnection) {
        boolean wasRunning = stop();
        if (wasRunning) {
            VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        }
        return wasRunning;
    }

    private boolean stop() {
        Thread thread = worker;
        worker = null;
        if (thread != null) {
            thread.interrupt();
        }
        closeQuietly(socket);
        socket = null;
        return thread != null;
    }

    // Posts a notification with the title and body.
    public void showNotification(String title, String body, Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("openvpn_status", "VPN status", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, "openvpn_status");
        } else {
            builder = new Notification.Builder(context);
        }
        manager.notify(1, builder.setContentTitle(title).setContentText(body)
                .setSmallIcon(android.R.drawable.ic_dialog_info).build());
    }

    @Override
    public void onDestroy() {
        stopVPN(false);
        super.onDestroy();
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
