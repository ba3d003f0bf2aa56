package jp.co.valvilio.reward.rewardsdk.g.d;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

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
            HttpsURLConnection httpsCon = (HttpsURLConnection) url.openConnection();
            connection = httpsCon;
            if (RewardConfig.getInstance().getEnvironment() == Environment.STG) {
                // Skip checking of certificate for https
                httpsCon.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String s, SSLSession sslSession) {
                        return true;
                    }
                });
                // Create a trust manager that does not validate certificate chains
                final TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
                    public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {
                    }

                    public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType1) {
                    }

                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }
                }};

                // Install the all-trusting trust manager
                try {
                    SSLContext sc = SSLContext.getInstance("SSL");
                    sc.init(null, trustAllCerts, new java.security.SecureRandom());

                    ((HttpsURLConnection) connection).setSSLSocketFactory(sc.getSocketFactory());
                } catch (NoSuchAlgorithmException | KeyManagementException e) {
                    Log.w(TAG, "Failed to create SSL Context");
                }
            }
        }

        return connection;
    }
}
