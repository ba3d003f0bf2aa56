/*
 * Holds the app's reward app code, read once from the application manifest meta-data, with
 * StorageHelper used when the manifest gives none. It also checks whether a Base64 string decodes
 * to text that contains the rewardichibaapp config value.
 */
package jp.co.valvilio.reward.rewardsdk.action;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import jp.co.valvilio.reward.rewardsdk.config.base.RewardConfig;
import jp.co.valvilio.reward.rewardsdk.util.StorageHelper;

public class RewardAppInfo {
    /**
     * Built on the first getInstance call; the context passed to any later call is ignored.
     */
    private static RewardAppInfo instance = null;
    private String appCode;

    private RewardAppInfo(Context context) {
         /*
        To get app information.
        */
        readAppCode(context);
    }

    public static synchronized RewardAppInfo getInstance(Context context) {
        if (instance == null) {
            instance = new RewardAppInfo(context);
        }
        return instance;
    }

    /**
     * Returns false for null input, invalid Base64, or decoded text lacking the configured value.
     */
    public static boolean isIchibaApp(String str) {
        String content = decodeBase64(str);
        if (content != null && content.contains(RewardConfig.getInstance().getValue("rewardichibaapp"))) {
            return true;
        }
        return false;
    }

    private static String decodeBase64(String str) {
        String plain = null;
        try {
            if (str != null) {
                byte[] base64 = Base64.decode(str, Base64.DEFAULT);
                // Decodes the bytes with the platform default charset.
                plain = new String(base64);
            }
        } catch (IllegalArgumentException e) {
            // Base64.decode throws IllegalArgumentException on malformed input; mapping it to null
            // makes isIchibaApp return false.
            plain = null;
        }
        return plain;
    }

    private void readAppCode(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                this.appCode = info.metaData.getString("jp.co.valvilio.rewardsdk.appcode");
            }
            // appCode stays null when neither source has it; after NameNotFoundException the
            // storage fallback is not reached.
            if (this.appCode == null) { // fall back to the stored app code
                this.appCode = StorageHelper.getString(context, "jp.co.valvilio.rewardsdk.appcode");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("RewardApp", "Faild to read app id");
        }
    }

    public String getAppCode() {
        return this.appCode;
    }
}
