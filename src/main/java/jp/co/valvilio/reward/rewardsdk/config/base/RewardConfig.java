package jp.co.valvilio.reward.rewardsdk.config.base;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The SDK's settings, read from reward.properties beside this class. A system property of the same
 * name takes the place of a value: runs and tests point rewardhost and rewardapiport at a server on
 * this machine that way.
 */
public class RewardConfig {
    private static RewardConfig instance;
    private final Properties values = new Properties();

    private RewardConfig() {
        try (InputStream in = RewardConfig.class.getResourceAsStream("reward.properties")) {
            values.load(in);
        } catch (IOException e) {
            Log.w("RewardConfig", "reward.properties could not be read");
        }
    }

    /**
     * The properties file is read once, on first use. System properties are still looked up on
     * every getValue.
     */
    public static synchronized RewardConfig getInstance() {
        if (instance == null) {
            instance = new RewardConfig();
        }
        return instance;
    }

    public String getValue(String key) {
        // A system property wins over the file; with neither, the result is null.
        return System.getProperty(key, values.getProperty(key));
    }

    public Environment getEnvironment() {
        // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
        // when the value is unset.
        return Environment.valueOf(getValue("rewardenvironment"));
    }
}
