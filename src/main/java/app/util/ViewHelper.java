/*
 * Thin wrappers that start StringBuilders, join two strings and store a single preference value.
 */
package app.util;

import android.content.SharedPreferences;

/**
 * Small string and preference helpers shared by the models, requests and screens.
 */
public final class ViewHelper {

    public static StringBuilder builder(String start) {
        return new StringBuilder(start);
    }

    public static StringBuilder startBuilder(String first, String second) {
        return new StringBuilder(first).append(second);
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static void saveString(SharedPreferences preferences, String key, String value) {
        // commit writes synchronously and returns only after the write, unlike apply, so the value
        // is stored by the time this call ends.
        preferences.edit().putString(key, value).commit();
    }
}
