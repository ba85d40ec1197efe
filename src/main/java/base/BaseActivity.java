/*
 * Base for the main screen's VPN handling. onCreate binds OpenVPNService, and vpnService is filled
 * in when the binder arrives. setVpnListener hooks one listener to both the OpenVPN state
 * callbacks and the ray view model's running flag; unbindVpn, or a later setVpnListener, removes
 * those hooks. Subclasses supply a restart intent and the decrypt used on server data.
 */
package base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnProfile;
import de.blinkt.openvpn.core.VpnStatus;
import v2ray.ang.viewmodel.MainViewModel;

/**
 * The VPN side of the main screen: binds the OpenVPN service, holds the OpenVPN profile and turns
 * the state of both VPN paths (OpenVPN through VpnStatus, ray through its service's running
 * state) into VpnListener calls on the main thread.
 */
public abstract class BaseActivity extends AppCompatActivity {

    // Set while bound to the OpenVPN service.
    protected OpenVPNService vpnService;
    /**
     * One profile per activity; setConfig replaces only its config text.
     */
    private final VpnProfile profile = new VpnProfile();
    /**
     * Records whether bindService succeeded, so unbindVpn unbinds at most once and never after a
     * failed bind.
     */
    private boolean bound;
    private VpnStatus.StateListener stateListener;
    private MainViewModel rayState;
    private Observer<Boolean> rayObserver;

    /**
     * A binder of any other type leaves vpnService as it was.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof OpenVPNService.LocalBinder) {
                vpnService = ((OpenVPNService.LocalBinder) binder).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            vpnService = null;
        }
    };

    public interface VpnListener {
        void onConnecting();

        void onConnected();

        void onConnectClose();

        void onAuthFailed();

        void onUnknown();

        void onPaused();

        void onIdle();
    }

    public abstract Intent getRestartIntent();

    public abstract String decrypt(String data);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bound = bindService(new Intent(this, OpenVPNService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public void setVpnListener(VpnListener listener) {
        // Drops any earlier hooks first, so at most one listener is registered with each source.
        removeVpnListener();
        // VpnStatus may report from any thread, so every callback is posted to the UI thread. The
        // levels map to connected, connecting, not connected, auth failed, paused and, for waiting
        // for user input, idle; any other level gives onUnknown.
        stateListener = (state, message, resId, level) -> runOnUiThread(() -> {
            switch (level) {
                case LEVEL_CONNECTED:
                    listener.onConnected();
                    break;
                case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
                    listener.onConnecting();
                    break;
                case LEVEL_NOTCONNECTED:
                    listener.onConnectClose();
                    break;
                case LEVEL_AUTH_FAILED:
                    listener.onAuthFailed();
                    break;
                case LEVEL_VPNPAUSED:
                    listener.onPaused();
                    break;
                case LEVEL_WAITING_FOR_USER_INPUT:
                    listener.onIdle();
                    break;
                default:
                    listener.onUnknown();
            }
        });
        VpnStatus.addStateListener(stateListener);
        // A fresh view model on each call. The ray flag yields only connected or closed, and
        // observeForever ignores lifecycles, so the observer must be removed explicitly in
        // removeVpnListener.
        rayState = new MainViewModel(getApplication());
        rayState.startListenBroadcast();
        rayObserver = running -> {
            if (running) {
                listener.onConnected();
            } else {
                listener.onConnectClose();
            }
        };
        rayState.isRunning().observeForever(rayObserver);
    }

    public VpnProfile getProfile() {
        return profile;
    }

    // The OpenVPN configuration text of the server to connect to.
    public void setConfig(String config) {
        profile.config = config;
    }

    public void unbindVpn() {
        removeVpnListener();
        if (bound) {
            bound = false;
            unbindService(connection);
        }
        // Cleared even when the connection never reported a disconnect.
        vpnService = null;
    }

    private void removeVpnListener() {
        if (stateListener != null) {
            VpnStatus.removeStateListener(stateListener);
            stateListener = null;
        }
        if (rayState != null) {
            // The observer is removed from the same model it was added to, and the model stops
            // listening, so a later setVpnListener starts from nothing.
            rayState.isRunning().removeObserver(rayObserver);
            rayState.stopListenBroadcast();
            rayState = null;
        }
    }
}
