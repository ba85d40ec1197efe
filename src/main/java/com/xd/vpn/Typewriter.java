/*
 * Shows text one character at a time on the main thread. typeText resets the view and posts a
 * runnable that adds one character per delay until the whole text is shown.
 */
package com.xd.vpn;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

/** A TextView that types its text one character at a time. */
public class Typewriter extends TextView {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private CharSequence text = "";
    private int index;
    /**
     * Read at each post, so a change takes effect from the next character onward.
     */
    private long delay = 150;

    private final Runnable adder = new Runnable() {
        @Override
        public void run() {
            // Each run shows one more character. For abc with delay 150 the view shows a at 150
            // ms, ab at 300 and abc at 450, then stops.
            setText(text.subSequence(0, ++index));
            if (index < text.length()) {
                handler.postDelayed(this, delay);
            }
        }
    };

    public Typewriter(Context context) {
        super(context);
    }

    public Typewriter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCharacterDelay(long millis) {
        delay = millis;
    }

    // Starts over with the new text, replacing one still being typed.
    public void typeText(CharSequence text) {
        this.text = text;
        index = 0;
        setText("");
        // Removing the pending runnable keeps two typing runs from interleaving on the same index.
        handler.removeCallbacks(adder);
        if (text.length() > 0) {
            handler.postDelayed(adder, delay);
        }
    }
}
