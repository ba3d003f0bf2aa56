/*
 * Downloads an image over HTTP on a background thread and hands the decoded Bitmap, tagged with
 * the caller's key, to an ImageCallback on the UI thread. downloadImage returns the raw bytes or
 * null. On a failed request it also publishes an error message, which onProgressUpdate forwards to
 * onError, so deliverBitmap stays silent when it gets null. deliverBitmap decodes the bytes and
 * reports either success or a decode error.
 */
package jp.co.valvilio.reward.rewardsdk.g.f;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import jp.co.valvilio.reward.rewardsdk.g.c.ImageResult;
import jp.co.valvilio.reward.rewardsdk.g.d.HttpConnector;
import jp.co.valvilio.reward.rewardsdk.g.e.ImageCallback;

/**
 * Task for asynchronously downloading images
 */
public class ImageDownloadTask extends AsyncTask<String, String, byte[]> {
    /**
     * Left null when the URL given to the constructor was malformed.
     */
    private URL imageUrl;
    private ImageCallback callback;
    private String imageKey;

    /**
     * A malformed URL reports onError at once and cancels the task. If the task is still executed,
     * openConnection(null) returns null, so no request is made, and AsyncTask passes a cancelled
     * task's result to onCancelled rather than onPostExecute.
     */
    public ImageDownloadTask(String url, String key, ImageCallback callback) {
        super();
        this.callback = callback;
        try {
            this.imageUrl = new URL(url);
            this.imageKey = key;
        } catch (MalformedURLException e) {
            Log.d("RakutenRewardSDK", "Image URL is invalid");
            if (this.callback != null) {
                this.callback.onError("Image URL is invalid");
            }
            cancel(true);
        }
    }

    private String getContentType() {
        // Content type is chosen from the file extension of the URL
        // Content type format is image/{image_subtype}
        String ctype = null;
        String urlString = imageUrl.toString();
        String ext = urlString.substring(urlString.lastIndexOf("."));
        if (".jpeg".equals(ext) || ".jpg".equals(ext)) {
            ctype = "image/jpeg";
        } else if (".png".equals(ext)) {
            ctype = "image/png";
        } else if (".gif".equals(ext)) {
            ctype = "image/gif";
        } else if (".bmp".equals(ext)) {
            ctype = "image/bmp";
        }

        return ctype;
    }

    /**
     * Runs on the background thread; its arguments are not read.
     */
    protected byte[] downloadImage(String... strings) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        ByteArrayOutputStream baos = null;
        try {
            connection = HttpConnector.openConnection(imageUrl);
            if (connection == null) {
                return null;
            }
            connection.setRequestMethod("GET");
            // With both timeouts at 8000 ms, a stalled server ends in an IOException and the catch
            // below reports it.
            connection.setReadTimeout(8000);
            connection.setConnectTimeout(8000);
            // Add content type header if format is known
            String ctype = getContentType();
            if (ctype != null) {
                connection.setRequestProperty("Content-Type", ctype);
            }

            // Connect to download image
            connection.connect();
            // Check for http response
            int responseCode = connection.getResponseCode();
            Log.d("RakutenRewardSDK", "API response code: " + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
            } else {
                // The error stream is opened only so that the finally block closes it.
                inputStream = connection.getErrorStream();
                // Set result to null to indicate that connection failed; the error goes to the UI thread
                publishProgress("Image download Connection failed");
                // Because the error was already published, returning null here makes deliverBitmap
                // send no second callback.
                return null;
            }

            byte[] buffer = new byte[8096];
            baos = new ByteArrayOutputStream();
            int bytesRead;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                baos.write(buffer, 0, bytesRead);
            }
            // Return the downloaded bytes
            return baos.toByteArray();

        } catch (IOException e) {
            Log.d("RakutenRewardSDK", "Connection failed");
            // Timeouts and read errors take this path and are also reported through
            // onProgressUpdate.
            publishProgress("Image download Connection failed");
            return null;
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException bc) {
                    Log.d("RakutenRewardSDK", "Body close failed");
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ic) {
                    Log.d("RakutenRewardSDK", "Image download InputStream close failed");
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Runs on the UI thread with the bytes from downloadImage.
     */
    protected void deliverBitmap(byte[] bytes) {
        super.onPostExecute(bytes);
        Bitmap imageBitmap = null;
        // Convert bytes to image
        if (bytes != null && bytes.length > 0) {
            // decodeByteArray returns null when the bytes are not an image it can decode.
            imageBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        // Handle callbacks
        if (this.callback != null && imageBitmap != null) {
            // Create response object
            ImageResult result = new ImageResult();
            result.setImageKey(this.imageKey);
            result.setBitmap(imageBitmap);
            this.callback.onSuccess(result);
        } else if (this.callback != null && bytes != null) {
            this.callback.onError("Image can not be decoded");
        }
    }

    /**
     * Called on UI thread with a download error
     *
     * @param errors
     */
    @Override
    protected void onProgressUpdate(String... errors) {
        if (this.callback != null) {
            // Only the first message is used, and downloadImage publishes a single message for
            // each failure.
            this.callback.onError(errors[0]);
        }
    }

    @Override
    protected byte[] doInBackground(String... strings) {
        return downloadImage(strings);
    }

    @Override
    protected void onPostExecute(byte[] bytes) {

        deliverBitmap(bytes);
    }
}
