package security;

import android.app.Activity;

import com.xd.vpn.MainActivity;

/** Closes the activity when it runs under another package than the app's own (MainActivity.appPackage). */
public class AppChecker {

    public void check(Activity activity) {
        if (!activity.getPackageName().equals(MainActivity.appPackage)) {
            activity.finish();
        }
    }
}
