package com.fenrevel.rotatevideomaker;

import android.content.Context;
import android.content.SharedPreferences;

// The app's settings in its shared preferences.
public class SharedPrefsClass {

    private static final String PREFS_NAME = "settings";
    private static final String KEY_PURCHASE = "purchase";

    private final SharedPreferences prefs;

    private SharedPrefsClass(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPrefsClass getSettings(Context context) {
        return new SharedPrefsClass(context.getApplicationContext());
    }

    // True once the app has been bought; unset reads as unpaid.
    public boolean getPurchaseFlag() {
        return prefs.getBoolean(KEY_PURCHASE, false);
    }
}
