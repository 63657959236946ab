// Stand-in for the maker's preferences module (not served by any registry): hands on to the
// context's SharedPreferences of the given file name.
package com.obrinex.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStorage {
    private static SharedPreferences preferences(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String file, String key, String value) {
        preferences(context, file).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String file, String key, String defaultValue) {
        return preferences(context, file).getString(key, defaultValue);
    }

    public static void putBoolean(Context context, String file, String key, boolean value) {
        preferences(context, file).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String file, String key, boolean defaultValue) {
        return preferences(context, file).getBoolean(key, defaultValue);
    }
}
