/*
 * Static wrappers over one private preferences file: getters fall back to an empty string, zero or
 * false for absent keys, and setters write with apply.
 */
package com.bradavan.tibeibao.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 偏好设置
 */
public class Sp {
    private static final String NAME = "tibeibao";

    /**
     * Needs Init.context to be set before any call, and fetches the preferences file on every
     * access.
     */
    private static SharedPreferences sp() {
        return Init.context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        // An absent key and a stored empty string both return an empty string here.
        return sp().getString(key, "");
    }

    public static void putString(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    public static float getFloat(String key) {
        return sp().getFloat(key, 0);
    }

    public static void putFloat(String key, float value) {
        sp().edit().putFloat(key, value).apply();
    }

    public static long getLong(String key) {
        return sp().getLong(key, 0);
    }

    public static void putLong(String key, long value) {
        sp().edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(String key) {
        return sp().getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        sp().edit().putBoolean(key, value).apply();
    }
}
