package jp.co.valvilio.reward.rewardsdk.action;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.MalformedURLException;
import java.net.URL;

import jp.co.valvilio.reward.rewardsdk.config.base.RewardConfig;
import jp.co.valvilio.reward.rewardsdk.exception.MalformedUrlException;

/**
 * Builds the SDK's web views and tells the reward service's own pages from others.
 */
public class WebViewHelper {

    @SuppressLint("SetJavaScriptEnabled")
    public static WebView createWebView(Context context, WebViewClient client, WebChromeClient chromeClient) {
        WebView webView = new WebView(context);
        // Every view built here runs JavaScript and keeps DOM storage; the lint warning is
        // suppressed above.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(client);
        webView.setWebChromeClient(chromeClient);
        return webView;
    }

    /**
     * Whether the address is on the reward host.
     *
     * @throws MalformedUrlException for an address that cannot be read
     */
    public static boolean checkUrl(String url) throws MalformedUrlException {
        try {
            // The host is read from the config on each call, so a rewardhost system property
            // changes it.
            String host = new URL(RewardConfig.getInstance().getValue("rewardhost")).getHost();
            return new URL(url).getHost().equals(host);
        } catch (MalformedURLException e) {
            throw new MalformedUrlException("URL is invalid: " + url);
        }
    }
}
