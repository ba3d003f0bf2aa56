/*
 * Exercises the SDK's network layer against the reward server from RewardTestBase. ApiRequestTask
 * is tried with a good app code, a wrong one, no headers, an unknown path and a stopped server.
 * ImageDownloadTask is tried with a present image, a missing one and an unparseable URL, and
 * RewardAppInfo is checked for where it finds the app code. Each callback appends a line to
 * results, and settle() runs the answers posted to the main looper before the asserts.
 */
package jp.co.valvilio.reward.rewardsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.valvilio.reward.rewardsdk.action.RewardAppInfo;
import jp.co.valvilio.reward.rewardsdk.g.c.ApiResponse;
import jp.co.valvilio.reward.rewardsdk.g.c.ImageResult;
import jp.co.valvilio.reward.rewardsdk.g.e.ApiCallback;
import jp.co.valvilio.reward.rewardsdk.g.e.ImageCallback;
import jp.co.valvilio.reward.rewardsdk.g.f.ApiRequestTask;
import jp.co.valvilio.reward.rewardsdk.g.f.ImageDownloadTask;
import jp.co.valvilio.reward.rewardsdk.network.request.HttpMethod;
import jp.co.valvilio.reward.rewardsdk.util.StorageHelper;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class NetworkTest extends RewardTestBase {

    /**
     * One line per callback, shared across the calls of a test, in the order the answers arrive.
     */
    private final List<String> results = new ArrayList<>();

    /** Calls path with the app code, or with no headers when it is null. */
    private void call(String path, String appCode) throws Exception {
        Map<String, String> headers = new HashMap<>();
        // With a null app code this map is built but unused, because the constructor without
        // headers is chosen below.
        headers.put("appCode", appCode);
        URL url = new URL("http://127.0.0.1:" + server.getPort() + path);
        ApiCallback callback = new ApiCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        // A success line is two booleans: whether the body mentions firstSession
                        // and whether the first cookie starts with rpga=, for example "true true".
                        results.add(response.getBody().contains("firstSession") + " "
                                + response.getCookies().get(0).startsWith("rpga="));
                    }

                    @Override
                    public void onError(int code, String message) {
                        results.add(code + " " + message);
                    }
                };
        (appCode == null ? new ApiRequestTask(url, HttpMethod.GET, callback)
                : new ApiRequestTask(url, HttpMethod.GET, headers, callback)).execute();
        // The task runs inline through the base class executor, but its callback is posted; settle
        // delivers it before the next call.
        settle();
    }

    @Test
    public void aRequestAnswers200WithBodyAndCookies400AsBadOtherwiseConnectionFailed() throws Exception {
        call("/memberinfo", "app");
        call("/memberinfo", "wrong");
        call("/memberinfo", null);
        call("/nothing", "app");
        server.stop();
        call("/memberinfo", "app");
        // Only the right app code gets a 200 body. A wrong or missing code gets 400, while an
        // unknown path and a stopped server both come through onError as "200 Connection failed".
        assertEquals(List.of("true true", "400 Bad Request", "400 Bad Request", "200 Connection failed",
                "200 Connection failed"), results);
    }

    @Test
    public void anImageDownloadGivesTheBitmapUnderItsKeyOrAnError() {
        ImageCallback callback = new ImageCallback() {
            @Override
            public void onSuccess(ImageResult image) {
                results.add(image.getImageKey() + " " + image.getBitmap().getWidth());
            }

            @Override
            public void onError(String message) {
                results.add(message);
            }
        };
        new ImageDownloadTask("http://127.0.0.1:" + server.getPort() + "/image/star.png", "star", callback).execute();
        new ImageDownloadTask("http://127.0.0.1:" + server.getPort() + "/image/none.gif", "none", callback).execute();
        // Not executed: a URL that cannot be parsed is reported by the constructor itself, at
        // once.
        new ImageDownloadTask("no address", "bad", callback);
        assertEquals(List.of("Image URL is invalid"), results); // the others come on the main thread
        settle();
        // "star 8" is the image key followed by the decoded bitmap's width in pixels.
        assertEquals(List.of("Image URL is invalid", "star 8", "Image download Connection failed"), results);
    }

    @Test
    public void theAppCodeComesFromTheManifestElseFromStorage() {
        assertEquals("app", RewardAppInfo.getInstance(activity).getAppCode());

        // Clearing the cached instance and the manifest metadata makes getInstance fall back to
        // the value stored under the app code key.
        ReflectionHelpers.setStaticField(RewardAppInfo.class, "instance", null);
        activity.getApplicationInfo().metaData = null;
        StorageHelper.setString(activity, "jp.co.valvilio.rewardsdk.appcode", "stored");
        assertEquals("stored", RewardAppInfo.getInstance(activity).getAppCode());

        // The check takes a Base64 string and is expected to be true when the encoded text
        // includes the market package name shown, and false for other text.
        assertTrue(RewardAppInfo.isIchibaApp(Base64.encodeToString("app jp.co.valvilio.market".getBytes(), 0)));
        assertFalse(RewardAppInfo.isIchibaApp(Base64.encodeToString("another app".getBytes(), 0)));
    }
}
