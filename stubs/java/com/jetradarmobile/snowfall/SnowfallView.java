/* Stand-in for android-snowfall (not served by any registry): a plain view where the snow falls. */
package com.jetradarmobile.snowfall;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws no snow and ignores the snowfall attributes the library reads from the layout.
 */
public class SnowfallView extends View {

    public SnowfallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
