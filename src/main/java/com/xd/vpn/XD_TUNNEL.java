/*
 * A started service that brings up stunnel ahead of the VPN. On the start action it decrypts the
 * stored data_tunnel value, writes the chosen block's stunnel text to stunnel.conf in the app's
 * files and starts a StunnelService on that file. It then asks MainActivity to start the VPN; any
 * failure calls onConnectionFailed instead. The static instance lets other code reach the running
 * service for stopTunnel. It requires MainActivity.getInstance to return the live activity.
 */
package com.xd.vpn;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

import link.infra.sslsockspro.service.StunnelService;
import security.Crypto;

/**
 * The tunnel in front of the VPN: on action "start" it takes the block named by "type" from the
 * server data that fetchConfig saved (data_tunnel), runs stunnel on that block's configuration and
 * then starts the VPN named by "which_vpn".
 */
public class XD_TUNNEL extends Service {

    /**
     * Set in onCreate and cleared in onDestroy.
     */
    private static XD_TUNNEL instance;
    private StunnelService stunnel;

    // The running tunnel service, or null.
    public static XD_TUNNEL service_() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "start".equals(intent.getStringExtra("action"))) {
            startTunnel(intent.getStringExtra("type"), intent.getStringExtra("which_vpn"));
        }
        // An intent without the start action does nothing. The system does not recreate this
        // service after killing it.
        return START_NOT_STICKY;
    }

    private void startTunnel(String type, String whichVpn) {
        MainActivity activity = MainActivity.getInstance();
        SettingsStore settings = activity.settings;
        // The key material for the decrypt below comes from the Secrets getters, each given
        // Crypto.derive of this value.
        String secret = MainActivity.secret;
        try {
            // The same two layers as fetchConfig: Crypto.decrypt, then the activity's decrypt.
            JSONObject data = new JSONObject(activity.decrypt(Crypto.decrypt(settings.cipher.get4c0a51c7cda8932593d21e274efd1dff(Crypto.derive(secret)) + "." + settings.cipher.get0cd0ec5955f325c7587f7bda4554bcd6(Crypto.derive(secret)) + "." + settings.cipher.get16498eb79686a2dc2c552b15c2c1f7a0(Crypto.derive(secret)), settings.prefs.getString("data_tunnel", ""), settings.cipher.get5c61c34891ec5879f6d658a16cf14e99(Crypto.derive(secret)) + "." + settings.cipher.get92a03cf1fe62000e7ec664610003135c(Crypto.derive(secret)) + "." + settings.cipher.getfe85113606297a309881305f512359e7(Crypto.derive(secret)))));
            // A failed decrypt yields "", so the JSON parse throws and the catch reports the
            // failure.
            File config = new File(getFilesDir(), "stunnel.conf");
            try (FileOutputStream out = new FileOutputStream(config)) {
                // The config is written in full and closed before stunnel reads it. A missing type
                // block or stunnel string throws and fails the connect.
                out.write(data.getJSONObject(type).getString("stunnel").getBytes("UTF-8"));
            }
            // Any earlier stunnel is closed first, so at most one runs per service.
            closeStunnel();
            stunnel = new StunnelService(config) {
            };
            stunnel.start();
        } catch (Exception e) {
            activity.onConnectionFailed();
            return;
        }
        // Reached only after stunnel has started; the VPN kind is passed on unchanged.
        activity.startVpnOnUi(whichVpn);
    }

    private void closeStunnel() {
        if (stunnel != null) {
            stunnel.close();
            stunnel = null;
        }
    }

    public void stopTunnel() {
        closeStunnel();
        // stopSelf leads to onDestroy, which clears the static instance.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        closeStunnel();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
