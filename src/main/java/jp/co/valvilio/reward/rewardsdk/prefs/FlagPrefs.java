/*
 * Reads and writes two persisted boolean flags, one for the UI and one for the feature, through
 * StorageHelper, and checks current network connectivity. Each flag is stored under a storage key
 * looked up by name from the RewardConfig singleton. A setter and its getter look up the same
 * config name, so they always address one entry.
 */
package jp.co.valvilio.reward.rewardsdk.prefs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import jp.co.valvilio.reward.rewardsdk.config.base.RewardConfig;
import jp.co.valvilio.reward.rewardsdk.util.StorageHelper;

public class FlagPrefs {

    public static void setUiEnabled(Context context, boolean isUiEnabled) {
        // The storage key is resolved from config on every call rather than cached here.
        RewardConfig config = RewardConfig.getInstance();
        StorageHelper.setBoolean(context, config.getValue("rewardui"), isUiEnabled);
    }

    public static boolean isUiEnabled(Context context) {
        RewardConfig config = RewardConfig.getInstance();
        return StorageHelper.getBoolean(context, config.getValue("rewardui"));
    }

    public static void setFeatureEnabled(Context context, boolean isFeatureEnabled) {
        RewardConfig config = RewardConfig.getInstance();
        StorageHelper.setBoolean(context, config.getValue("rewardfeature"), isFeatureEnabled);
    }

    public static boolean isFeatureEnabled(Context context) {
        RewardConfig config = RewardConfig.getInstance();
        return StorageHelper.getBoolean(context, config.getValue("rewardfeature"));
    }

    /**
     * Whether the device has a network connection now.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both yield false below.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
