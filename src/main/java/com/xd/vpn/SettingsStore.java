/*
 * Wraps the settings SharedPreferences and an in-memory translation table. loadLanguage fills the
 * table from a JSON object, and translate looks a key up, falling back to the key itself.
 * applyLanguage walks a view tree, translating TextViews and remembering their original texts in
 * tags. showLanguageDialog builds a sheet from the stored lang_list, stores the pick and restarts
 * the app through MainActivity; randomFlag picks a number that has a matching drawable.
 */
package com.xd.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import free.xd.vpn.pro.R;
import openvpn.security.traffic.Secrets;

/** The app's settings, its loaded translations and the language choice. */
public class SettingsStore {

    public final SharedPreferences prefs;
    /**
     * One editor shared by everyone who writes through this store; each write calls apply itself.
     */
    public final SharedPreferences.Editor editor;
    public final Secrets cipher = new Secrets();
    private final Context context;
    // Translations of the current language: original text -> translated text.
    private final Map<String, String> texts = new HashMap<>();

    public SettingsStore(Context context) {
        this.context = context;
        // Every SettingsStore on the same context uses the same settings file, so the Host and the
        // app see each other's values.
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    // The loaded text for the key, or the key itself.
    public String translate(String key) {
        String text = texts.get(key);
        return text == null ? key : text;
    }

    public void loadLanguage(JSONObject content) {
        // A newly loaded language replaces the previous one entirely; keys it lacks fall back to
        // their own text in translate.
        texts.clear();
        Iterator<String> keys = content.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            texts.put(key, content.optString(key, key));
        }
    }

    // Translates every text under the group. Each view keeps {original, shown} as its tag, so a
    // later language is applied to the original, and a text set since then becomes the original.
    public void applyLanguage(ViewGroup group) {
        if (group == null) {
            return;
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                applyLanguage((ViewGroup) child);
            } else if (child instanceof TextView) {
                TextView textView = (TextView) child;
                String current = textView.getText().toString();
                String key = current;
                // Example: a view showing Connect becomes Conectar and is tagged {Connect,
                // Conectar}. With the next language the shown text still equals the tag's second
                // entry, so Connect is translated again. If code had since set the text to Ready,
                // the tag no longer matches and Ready becomes the key.
                if (textView.getTag() instanceof String[] && ((String[]) textView.getTag())[1].equals(current)) {
                    key = ((String[]) textView.getTag())[0];
                }
                textView.setText(translate(key));
                // The tag stores the text read back from the view, so the comparison above checks
                // against exactly what was shown.
                textView.setTag(new String[]{key, textView.getText().toString()});
            }
        }
    }

    // Lists lang_list; the chosen language is stored and the app restarts so the init fetches it.
    public void showLanguageDialog() {
        BottomSheetDialog dialog = new BottomSheetDialog(context, R.style.SheetDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_language);
        LinearLayout list = dialog.findViewById(R.id.parent);
        try {
            // A missing list reads as [], so the sheet opens empty. A malformed entry ends the
            // loop at that entry, and the items added before it still show.
            JSONArray langList = new JSONArray(prefs.getString("lang_list", "[]"));
            for (int i = 0; i < langList.length(); i++) {
                JSONObject lang = langList.getJSONObject(i);
                String symbol = lang.getString("symbol");
                TextView item = new TextView(context);
                // An entry without a name shows its symbol instead.
                item.setText(lang.optString("name", symbol));
                item.setPadding(0, 24, 0, 24);
                item.setOnClickListener(v -> {
                    dialog.dismiss();
                    editor.putString("lang", symbol).apply();
                    // The pick is written before the restart; apply updates the in-memory prefs at
                    // once, even though the disk write is asynchronous.
                    MainActivity.getInstance().restartApp();
                });
                list.addView(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Translates the language names just added into the current language.
        applyLanguage(list);
        dialog.show();
    }

    // A number from min to max whose flag_N drawable exists.
    public int randomFlag(int min, int max) {
        Random random = new Random();
        while (true) {
            // Uniform from min to max inclusive: min 1 and max 3 draw 1, 2 or 3, retrying until
            // flag_N exists.
            int n = min + random.nextInt(max - min + 1);
            if (context.getResources().getIdentifier("flag_" + n, "drawable", context.getPackageName()) != 0) {
                return n;
            }
        }
    }
}
