/*
 * Performs one HTTP request on a background thread and reports the outcome to an ApiCallback on
 * the UI thread. sendRequest opens the connection, sets the headers, writes any POST body and
 * encodes the outcome in its return value: the body on success, an empty string for HTTP 400, and
 * null for any other failure. handleResult turns that value into onSuccess with an ApiResponse or
 * into onError. The cookies field carries the Set-Cookie values from the background step to
 * handleResult.
 */
package jp.co.valvilio.reward.rewardsdk.g.f;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.valvilio.reward.rewardsdk.network.request.HttpMethod;
import jp.co.valvilio.reward.rewardsdk.g.c.ApiResponse;
import jp.co.valvilio.reward.rewardsdk.g.d.HttpConnector;
import jp.co.valvilio.reward.rewardsdk.g.e.ApiCallback;

/**
 * Task used to handle the http call to the API
 */
public class ApiRequestTask extends AsyncTask<String, String, String> {
    /**
     * Written in sendRequest and read in handleResult; it stays null when the response had no
     * Set-Cookie header.
     */
    private List<String> cookies;
    private URL url;
    private HttpMethod method;
    /**
     * Defaults to an empty map so the header loop also works for the three-argument constructor;
     * the other constructors replace it with the caller's map, which must not be null.
     */
    private Map<String, String> headers = new HashMap<>();
    private String body;
    private ApiCallback callback;

    /**
     * Constructor with headers and request body
     * @param url
     * @param method
     * @param headers
     * @param body
     * @param handler
     */
    public ApiRequestTask(URL url, HttpMethod method, Map<String, String> headers, String body, ApiCallback handler) {
        // Delegates so that callback, method and url are set in one place, then stores the body,
        // which only a POST request sends.
        this(url, method, headers, handler);
        this.body = body;
    }

    /**
     * Constructor with headers
     * @param url
     * @param method
     * @param headers
     * @param handler
     */
    public ApiRequestTask(URL url, HttpMethod method, Map<String, String> headers, ApiCallback handler) {
        this(url, method, handler);
        this.headers = headers;
    }

    /**
     * Common constructor
     * @param url
     * @param method
     * @param handler
     */
    public ApiRequestTask(URL url, HttpMethod method, ApiCallback handler) {
        super();
        this.callback = handler;
        this.method = method;
        this.url = url;
    }

    /**
     * Runs on the background thread; its arguments are not read, because the whole request comes
     * from the fields.
     */
    protected String sendRequest(String... strings) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        ByteArrayOutputStream baos = null;
        OutputStream outputStream = null;
        try {
            connection = HttpConnector.openConnection(url);
            if (connection == null) {
                return null;
            }
            connection.setRequestMethod(this.method.getValue());
            // Both timeouts are 8000 ms, so a stalled server ends in an IOException and a null
            // result instead of a hang.
            connection.setReadTimeout(8000);
            connection.setConnectTimeout(8000);
            // Add the headers
            for (Map.Entry<String, String> entry : this.headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            // POST
            if (this.method == HttpMethod.POST) {
                connection.setDoOutput(true);
                // A POST without a body still sets doOutput but writes nothing, and
                // getResponseCode then connects and sends the request.
                if (this.body != null) {
                    outputStream = connection.getOutputStream();
                    // getBytes encodes with the platform default charset, and the response is
                    // decoded the same way further down.
                    outputStream.write(this.body.getBytes());
                    outputStream.flush();
                }
            } else {
                // GET and others
                connection.connect();
            }
            int responseCode = connection.getResponseCode();
            Log.d("RakutenRewardSDK", "API response code: " + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
            } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                // The error stream is opened only so that the finally block closes it; the empty
                // string tells handleResult that the request was a 400.
                inputStream = connection.getErrorStream();
                // Empty result signals a bad request
                return "";
            } else {
                // Any other status, for example 404 or 500, returns null and is reported the same
                // way as a network failure.
                inputStream = connection.getErrorStream();
                // Set result to null to indicate that connection failed
                return null;
            }
            try {
                byte[] buffer = new byte[8096];
                baos = new ByteArrayOutputStream();

                int bytesRead;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    baos.write(buffer, 0, bytesRead);
                }
                // Get cookies from the response; header names match in any case
                for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                    // If several header keys differ only in case, the last one iterated replaces
                    // the values taken from earlier ones.
                    if ("set-cookie".equalsIgnoreCase(field.getKey())) {
                        cookies = field.getValue();
                    }
                }
                // Convert body to string
                return new String(baos.toByteArray());

            } catch (IOException ioe) {
                // Reading the body failed
                Log.d("RakutenRewardSDK", "Connection failed");
                return null;
            }
        } catch (IOException e) {
            Log.d("RakutenRewardSDK", "Connection failed");
            return null;
        } finally {
            // The streams are closed before the disconnect, and close failures are only logged, so
            // they cannot change the value already being returned.
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException bc) {
                    Log.d("RakutenRewardSDK", "Body close failed");
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException oc) {
                    // Ignore
                    Log.d("RakutenRewardSDK", "OutputStream close failed");
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ic) {
                    Log.d("RakutenRewardSDK", "InputStream close failed");
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Runs on the UI thread with the value returned by sendRequest.
     */
    protected void handleResult(String result) {
        super.onPostExecute(result);
        if (result == null) {
            // Send response callback with corresponding error code
            if (this.callback != null) {
                // Null covers a failed connection, a timeout, a non-400 error status and a failed
                // read, and each of them is passed the code 200.
                this.callback.onError(200, "Connection failed");
            }
        } else if (result.isEmpty() && this.callback != null) {
            // An OK response whose body is empty also returns an empty string, so the caller sees
            // it as a bad request.
            this.callback.onError(HttpURLConnection.HTTP_BAD_REQUEST, "Bad Request");
        } else {
            // Success
            // Handle callbacks
            if (this.callback != null) {
                // Create response object
                ApiResponse response = new ApiResponse();
                // The cookie list may be null when the response had no Set-Cookie header.
                response.setCookies(cookies);
                response.setUrl(url);
                response.setBody(result);
                this.callback.onSuccess(response);
            }
        }

        // Clearing the callback means that a second call delivers nothing and the finished task no
        // longer holds on to the caller.
        this.callback = null;
    }

    /**
     * Calls to send async http request
     *
     * @param strings
     * @return the response body, or null on failure
     */
    @Override
    protected String doInBackground(String... strings) {
        return sendRequest(strings);
    }

    /**
     * Called on UI thread when async http request finishes
     *
     * @param result
     */
    @Override
    protected void onPostExecute(String result) {
        handleResult(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
