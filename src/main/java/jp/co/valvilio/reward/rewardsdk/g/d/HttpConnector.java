package jp.co.valvilio.reward.rewardsdk.g.d;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import jp.co.valvilio.reward.rewardsdk.config.base.Environment;
import jp.co.valvilio.reward.rewardsdk.config.base.RewardConfig;

/**
 * Utility class to handle common http tasks
 */
public class HttpConnector {
    private static String TAG = "HttpClientHelper";

    /**
     * Opens connection using URL instance
     * @param url
     * @return the connection, or null if the URL is null
     * @throws IOException
     */
    public static HttpURLConnection openConnection(URL url) throws IOException {
        // Validate parameters
        if (url == null) {
            return null;
        }
        HttpURLConnection connection;
        if (RewardConfig.getInstance().getEnvironment() == Environment.LOCAL || url.getProtocol().equals("http")) {
            // http connection
            connection = (HttpURLConnection) url.openConnection();
        } else {
            // https connection; the platform checks the certificate and the host in every environment
            HttpsURLConnection httpsCon = (HttpsURLConnection) url.openConnection();
            connection = httpsCon;
        }

        return connection;
    }
}
