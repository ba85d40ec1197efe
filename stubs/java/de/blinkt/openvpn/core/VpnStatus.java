/* Stand-in for the ics-openvpn engine (not served by any registry): see OpenVPNService. */
package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// The VPN's state, shared by the whole process, and its listeners.
public final class VpnStatus {

    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_VPNPAUSED,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_NOTCONNECTED,
        LEVEL_AUTH_FAILED,
        LEVEL_WAITING_FOR_USER_INPUT,
        UNKNOWN_LEVEL
    }

    public interface StateListener {
        void updateState(String state, String message, int resId, ConnectionStatus level);
    }

    private static final List<StateListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static volatile ConnectionStatus level = ConnectionStatus.LEVEL_NOTCONNECTED;

    private VpnStatus() {
    }

    /**
     * A new listener is not told the current state here and the same listener can be added twice;
     * ics-openvpn sends the last state at once and skips duplicates.
     */
    public static void addStateListener(StateListener listener) {
        LISTENERS.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        LISTENERS.remove(listener);
    }

    public static void updateStateString(String state, String message, int resId, ConnectionStatus newLevel) {
        level = newLevel;
        for (StateListener listener : LISTENERS) {
            listener.updateState(state, message, resId, newLevel);
        }
    }

    public static void logError(int resId) {
        Log.e("VpnStatus", "error " + resId);
    }

    // connected
    public static boolean isConnected() {
        return level == ConnectionStatus.LEVEL_CONNECTED;
    }

    // connecting
    public static boolean isConnecting() {
        return level == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
    }

    // paused
    public static boolean isPaused() {
        return level == ConnectionStatus.LEVEL_VPNPAUSED;
    }

    // waiting for user input
    public static boolean isWaitingForUserInput() {
        return level == ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT;
    }

    // in any state but not connected at all
    public static boolean isVPNActive() {
        return level != ConnectionStatus.LEVEL_NOTCONNECTED;
    }
}
