package jp.co.valvilio.reward.rewardsdk.g.d;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Utility class to handle common http tasks
 */
public class HttpConnector {
    /**
     * Opens connection using URL instance
     * @param url
     * @return the connection, or null if the URL is null
     * @throws IOException
     */
    public static HttpURLConnection openConnection(URL url) throws IOException {
        // Validate parameters
        if (url == null) {
            // Both request tasks check for this null and return null from their background work.
            return null;
        }
        // http or https connection; for https the platform checks the certificate and the host in
        // every environment
        return (HttpURLConnection) url.openConnection();
    }
}
