package jp.co.valvilio.reward.rewardsdk.prefs;

import android.content.Context;

import jp.co.valvilio.reward.rewardsdk.config.strings.RewardConfig;
import jp.co.valvilio.reward.rewardsdk.util.StorageHelper;

/**
 * Static on/off flags kept in storage, with key names resolved through RewardConfig each time.
 */
public class FlagPrefs {

    public static void setUiEnabled(Context context, boolean isUiEnabled) {
        RewardConfig config = RewardConfig.getInstance();
        StorageHelper.setBoolean(context, config.getString("rewardui"), isUiEnabled);
    }

    /**
     * Reads the same configured key that setUiEnabled writes, so both must keep using "rewardui".
     */
    public static boolean isUiEnabled(Context context) {
        RewardConfig config = RewardConfig.getInstance();
        return StorageHelper.getBoolean(context, config.getString("rewardui"));
    }

    public static void setFeatureEnabled(Context context, boolean isFeatureEnabled) {
        RewardConfig config = RewardConfig.getInstance();
        StorageHelper.setBoolean(context, config.getString("rewardfeature"), isFeatureEnabled);
    }

    /**
     * Reads the same configured key that setFeatureEnabled writes, so both must keep using
     * "rewardfeature".
     */
    public static boolean isFeatureEnabled(Context context) {
        RewardConfig config = RewardConfig.getInstance();
        return StorageHelper.getBoolean(context, config.getString("rewardfeature"));
    }
}
