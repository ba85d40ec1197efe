/*
 * Compares the running package name with MainActivity.Q0 and finishes the activity on any
 * mismatch; a match leaves it running.
 */
package security;

import android.app.Activity;

import com.xd.vpn.MainActivity;

/** Closes the activity when it runs under another package than the app's own (MainActivity.Q0). */
public class AppChecker {

    public void check(Activity activity) {
        if (!activity.getPackageName().equals(MainActivity.Q0)) {
            activity.finish();
        }
    }
}
