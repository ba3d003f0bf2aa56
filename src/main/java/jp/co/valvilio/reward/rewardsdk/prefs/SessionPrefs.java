/*
 * Persists the last session time as a string and a first-user flag through StorageHelper, with
 * keys resolved by name from the RewardConfig singleton. It also reads an ad id stored under its
 * own config key. No setter for the ad id is defined in this class.
 */
package jp.co.valvilio.reward.rewardsdk.prefs;

import android.content.Context;

import jp.co.valvilio.reward.rewardsdk.config.base.RewardConfig;
import jp.co.valvilio.reward.rewardsdk.util.StorageHelper;

public class SessionPrefs {

    public static void setLastSessionTime(Context context, String lastSessionTime) {
        RewardConfig config = RewardConfig.getInstance();
        StorageHelper.setString(context, config.getValue("rewardlastsessiontime"), lastSessionTime);
    }

    public static void setFirstUser(Context context, boolean isFirstUser) {
        RewardConfig config = RewardConfig.getInstance();
        StorageHelper.setBoolean(context, config.getValue("rewardfirstuser"), isFirstUser);
    }

    public static boolean isFirstUser(Context context) {
        RewardConfig config = RewardConfig.getInstance();
        return StorageHelper.getBoolean(context, config.getValue("rewardfirstuser"));
    }

    public static String getLastSessionTime(Context context) {
        RewardConfig config = RewardConfig.getInstance();
        // Reads the same config key that setLastSessionTime writes, so the two stay paired.
        return StorageHelper.getString(context, config.getValue("rewardlastsessiontime"));
    }

    public static String getAdId(Context context) {
        RewardConfig config = RewardConfig.getInstance();
        return StorageHelper.getString(context, config.getValue("rewardsdkadid"));
    }
}
