/*
 * onCreate builds the whole screen: a FrameLayout holding the WebView and the loading overlay,
 * then loads the extra's address. The anonymous WebViewClient forwards page start and finish to
 * this activity's ContentCallback methods, which toggle the overlay's visibility. As
 * RetryListener, the activity closes itself.
 */
package jp.co.valvilio.reward.rewardsdk.api.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import jp.co.valvilio.reward.rewardsdk.action.WebViewHelper;
import jp.co.valvilio.reward.rewardsdk.ui.view.ContentCallback;
import jp.co.valvilio.reward.rewardsdk.ui.view.LoadingView;
import jp.co.valvilio.reward.rewardsdk.ui.view.RetryListener;

/**
 * Shows the page at the "weburl" extra in a WebView, with the LoadingView over it while a page
 * loads; the LoadingView's back button closes the activity.
 */
public class RakutenRewardSDKActivity extends Activity implements ContentCallback, RetryListener {

    private LoadingView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        // createWebView turns on JavaScript and DOM storage and installs both clients, so each
        // page load calls back into this activity.
        WebView webView = WebViewHelper.createWebView(this, new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                onLoadStarted();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                onLoadFinished();
            }
        }, new WebChromeClient());
        // Assigned before loadUrl starts any page, so onLoadStarted finds it set.
        loadingView = new LoadingView(this, this);
        layout.addView(webView);
        // Added after the WebView, so the FrameLayout draws it above the page.
        layout.addView(loadingView);
        setContentView(layout);
        webView.loadUrl(getIntent().getStringExtra("weburl"));
    }

    @Override
    public void onLoadStarted() {
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadFinished() {
        // GONE takes the overlay out of layout entirely instead of leaving an invisible
        // placeholder.
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onRetry() {
        // A retry does not reload the page; it finishes the activity.
        finish();
    }
}
