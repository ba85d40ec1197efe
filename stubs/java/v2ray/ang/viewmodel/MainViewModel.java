/* Stand-in for the v2rayNG engine (not served by any registry): the app's view of the ray service. */
package v2ray.ang.viewmodel;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.lifecycle.MutableLiveData;

import v2ray.ang.util.AngConfigManager;
import v2ray.ang.util.Utils;

public class MainViewModel {

    private final Application application;
    private final MutableLiveData<Boolean> running = new MutableLiveData<>();
    private boolean listening;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            running.setValue(intent.getBooleanExtra("running", false));
        }
    };

    public MainViewModel(Application application) {
        this.application = application;
    }

    /**
     * This only registers the receiver, so isRunning stays unset until the next broadcast;
     * v2rayNG's view model also asks the service for its current state here.
     */
    public void startListenBroadcast() {
        IntentFilter filter = new IntentFilter(Utils.ACTION_STATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            application.registerReceiver(receiver, filter);
        }
        listening = true;
    }

    public void stopListenBroadcast() {
        if (listening) {
            listening = false;
            application.unregisterReceiver(receiver);
        }
    }

    public MutableLiveData<Boolean> isRunning() {
        return running;
    }

    public void remove_all_server() {
        AngConfigManager.INSTANCE.removeAll();
    }

    // The default subscription.
    public String getSubscriptionId() {
        return "";
    }

    // The server list is shown nowhere in this app, so there is no view to refresh.
    public void reloadServerList() {
    }
}
