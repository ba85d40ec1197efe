/*
 * Holds two static hooks that do nothing; the private constructor prevents instances, so callers
 * may invoke init and release in any order.
 */
package helper;

import android.app.Activity;

/**
 * Start and end hooks of the main activity. No caller needs anything done here beyond the calls
 * themselves, so both stay empty.
 */
public final class AppHelper {

    private AppHelper() {
    }

    public static void init(Activity activity) {
    }

    public static void release(Activity activity) {
    }
}
