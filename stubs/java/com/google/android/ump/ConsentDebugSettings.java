/* Stand-in for the UMP consent service (not served by any registry): consent is not required here. */
package com.google.android.ump;

import android.content.Context;

public class ConsentDebugSettings {

    public static class DebugGeography {
        public static final int DEBUG_GEOGRAPHY_EEA = 1;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        /**
         * Test devices and debug geography are ignored here, so the EEA setting cannot bring up a
         * form as UMP would.
         */
        public Builder addTestDeviceHashedId(String hashedId) {
            return this;
        }

        public Builder setDebugGeography(int geography) {
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings();
        }
    }
}
