/*
 * Reads and writes strings and booleans in one private preferences file, which is looked up again
 * on each call; missing keys read as null or false.
 */
package jp.co.valvilio.reward.rewardsdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored values, kept in one preferences file.
 */
public class StorageHelper {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("jp.co.valvilio.rewardsdk", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        return preferences(context).getString(key, null);
    }

    public static void setString(Context context, String key, String value) {
        // apply() returns before the disk write finishes, but a later read in this process already
        // sees the new value.
        preferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return preferences(context).getBoolean(key, false);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }
}
