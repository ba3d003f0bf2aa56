/*
 * Signs a user into the reward service by driving a WebView. The constructor fetches a
 * SigninConfig, and its answer calls start, which checks app-code status, credentials and the
 * enabled flag, fetches member information when the host lacks the cookie, and loads the sign-in
 * page. SigninWebViewClient tracks page loads through SigninState: the start URL gets the escaped
 * credentials injected by the configured script, and a URL accepted by WebViewHelper.checkUrl
 * triggers a member-info request with init=true whose success reaches the callback. Every failure
 * ends in notifyResult with a numeric code, which is passed to the callback unless sign-in has
 * already succeeded.
 */
package jp.co.valvilio.reward.rewardsdk.action;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import jp.co.valvilio.reward.rewardsdk.api.SdkState;
import jp.co.valvilio.reward.rewardsdk.api.callback.SigninCallback;
import jp.co.valvilio.reward.rewardsdk.api.status.ApiStatus;
import jp.co.valvilio.reward.rewardsdk.config.base.Environment;
import jp.co.valvilio.reward.rewardsdk.config.base.RewardConfig;
import jp.co.valvilio.reward.rewardsdk.config.signin.SigninConfig;
import jp.co.valvilio.reward.rewardsdk.exception.ApiException;
import jp.co.valvilio.reward.rewardsdk.exception.MalformedUrlException;
import jp.co.valvilio.reward.rewardsdk.network.request.ApiRequest;
import jp.co.valvilio.reward.rewardsdk.network.request.HttpMethod;
import jp.co.valvilio.reward.rewardsdk.network.request.SigninConfigRequest;
import jp.co.valvilio.reward.rewardsdk.g.b.CookieHelper;
import jp.co.valvilio.reward.rewardsdk.g.d.UrlBuilder;
import jp.co.valvilio.reward.rewardsdk.g.e.ErrorCallback2;
import jp.co.valvilio.reward.rewardsdk.network.listener.ApiResponseListener;
import jp.co.valvilio.reward.rewardsdk.g.e.ErrorCallback;
import jp.co.valvilio.reward.rewardsdk.g.e.SuccessCallback;
import jp.co.valvilio.reward.rewardsdk.core.RewardController;

public class SigninAction implements ApiResponseListener, ErrorCallback2 {
    /**
     * INIT is set when the sign-in page starts loading, LOADSUCCESS after the first credential
     * injection, SIGNINSUCCESS once checkUrl accepts a page, and SIGNINFAIL after any
     * notifyResult.
     */
    private enum SigninState {INIT, LOADSUCCESS, LOADFAIL, SIGNINSUCCESS, SIGNINFAIL}

    /**
     * Null until loadSigninPage sets INIT; while null, no branch in onPageFinished matches.
     */
    private SigninState state;
    /**
     * Holds the sign-in config request by its UUID until it answers.
     */
    private Map<String, ApiRequest> pendingRequests;
    /**
     * Null until onResponse parses the config; start dereferences it, so start works only after
     * that answer.
     */
    private SigninConfig config;

    private WebView webView;
    private SigninCallback callback;
    private Context context;
    private String loginId;
    private String password;

    /**
     * Signs the user in with the login id and password: asks the reward server for the sign-in
     * configuration, whose answer starts the sign-in; the callback gets the outcome.
     */
    public SigninAction(Context context, String loginId, String password, SigninCallback callback) {
        this.context = context;
        this.loginId = loginId;
        this.password = password;
        this.callback = callback;
        // Created before the request is registered, because the answer is looked up here.
        this.pendingRequests = new ConcurrentHashMap<>();
        try {
            String configUrl = new UrlBuilder().setBaseUrl(RewardConfig.getInstance().getValue("rewardhost"))
                    .setPort(RewardConfig.getInstance().getValue("rewardapiport"))
                    .addPath(RewardConfig.getInstance().getValue("rewardsigninconfig")).build();
            SigninConfigRequest request = new SigninConfigRequest(UUID.randomUUID().toString(), this, this);
            pendingRequests.put(request.getRequestId(), request);
            // Sent with empty headers, so unlike RewardActionManager's requests no cookie is
            // attached.
            request.execute(configUrl, HttpMethod.GET, new HashMap<String, String>());
        } catch (MalformedUrlException e) {
            Log.w("SigninAction", "Signin config URL is invalid");
            // 9999 is the code used here for invalid URLs, missing credentials and unknown request
            // ids.
            notifyResult(9999);
        }
    }

    /**
     * Each handler returns false, leaving JavaScript dialogs to the WebView's default handling.
     */
    protected class SigninChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            return false;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return false;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                                  JsPromptResult result) {
            return false;
        }
    }

    protected class SigninWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            /*
            Fill loginId and password into the sign-in page.
             */
            try {
                // The first finished load of the start URL injects the credentials once and
                // advances to LOADSUCCESS.
                if (state == SigninState.INIT && url.startsWith(config.getStartUrl())) {
                    state = SigninState.LOADSUCCESS;
                    evaluateScript(config.getScript(), view, loginId, password);
                } else if (state == SigninState.LOADSUCCESS && url.startsWith(config.getStartUrl()) &&
                        RewardConfig.getInstance().getEnvironment() == Environment.STG) {
                    // In the STG environment, a reload of the start URL after the first injection
                    // injects the credentials again.
                    evaluateScript(config.getScript(), view, loginId, password);
                } else if (state == SigninState.LOADSUCCESS && url.startsWith(config.getEndUrl())) {
                    // Reaching the end URL reports 2001; notifyResult sets SIGNINFAIL, so later
                    // page loads match no branch.
                    notifyResult(2001);
                } else if (state == SigninState.LOADSUCCESS && WebViewHelper.checkUrl(url)) {
                    // Set before startSignin, so a success reported from here is not undone by the
                    // error guard in notifyResult.
                    state = SigninState.SIGNINSUCCESS;
                    startSignin(context);
                }
            } catch (MalformedUrlException e) {
                // WebViewHelper.checkUrl can throw MalformedUrlException; it is reported as 9999.
                notifyResult(9999);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Uses the webView field rather than the view argument to read the current URL.
            handleError(webView);
        }

        /**
         * The API 23 overload routes to the same handleError as the older overload.
         */
        @TargetApi(23)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            handleError(webView);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            handleError(webView);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // A certificate error fails the sign-in in every environment.
            notifyResult(1004);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // In the STG environment, a navigation to the staging auth host is reloaded with that
            // host string replaced; returning true tells the WebView the load was handled here.
            if (RewardConfig.getInstance().getEnvironment() == Environment.STG &&
                    url.contains("stg.auth.example")) {
                view.stopLoading();
                view.loadUrl(url.replace("stg.auth.example", "auth.example"));
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        private void handleError(WebView webView) {
            try {
                // Load errors are ignored while the current page passes checkUrl or, in STG, is on
                // the auth host; any other page reports 1004, as does a URL that checkUrl cannot
                // parse.
                if (!WebViewHelper.checkUrl(webView.getUrl()) && !isStagingUrl(webView.getUrl())) {
                    notifyResult(1004);
                }
            } catch (MalformedUrlException e) {
                notifyResult(1004);
            }
        }

        private boolean isStagingUrl(String url) {
            return RewardConfig.getInstance().getEnvironment() == Environment.STG &&
                    url.contains("https://auth.example");
        }
    }

    /**
     * Success callback for the init=true member-info request; it moves an uninitialized SDK to
     * ONLINE and then tells the caller that sign-in succeeded.
     */
    public class SigninMemberCallback implements SuccessCallback {
        @Override
        public void onSuccess() {
            if (!SdkState.getInstance().isInitialized()) {
                RewardController.getInstance().updateStatus(ApiStatus.ONLINE);
            }
            if (callback != null) callback.onSuccess();
        }
    }

    /**
     * Escapes a value for use inside a JavaScript string literal. Example: a'b becomes a\'b. The %
     * character becomes \x25, so the WebView's URL decoding of the loaded script cannot turn a
     * percent sequence into another character. A null value throws NullPointerException, but start
     * rejects null credentials before any page loads.
     */
    private String escapeJs(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '%':
                    sb.append("\\x25");
                    break;
                // U+2028 and U+2029 end a JavaScript string literal in engines before ES2019, so
                // they are escaped like newlines.
                case '\u2028':
                    sb.append("\\u2028");
                    break;
                case '\u2029':
                    sb.append("\\u2029");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Suppresses the callback only after success; it always ends in SIGNINFAIL, so repeated
     * failures each reach the callback.
     */
    private void notifyResult(int resultCode) {
        if (state != SigninState.SIGNINSUCCESS && this.callback != null) {
            callback.onError(resultCode);
        }
        state = SigninState.SIGNINFAIL;
    }

    private void startSignin(Context context) {
        // With an invalid app code, 1001 is reported without contacting the server.
        if (SdkState.getInstance().getStatus() != ApiStatus.APPCODEINVALID) {
            // Requests member info with init=true; if a member-info request is already in flight,
            // SigninMemberCallback succeeds at once.
            RewardActionManager.getInstance().requestMemberInfo(true, new SigninMemberCallback(), new ErrorCallback() {
                @Override
                public void onError(int errorCode) {
                    if (!SdkState.getInstance().isInitialized()) {
                        RewardController.getInstance().updateStatus(ApiStatus.OFFLINE);
                    }
                    // State is SIGNINSUCCESS at this point; switching to SIGNINFAIL first lets the
                    // 1002 error pass the guard in notifyResult.
                    state = SigninState.SIGNINFAIL;
                    notifyResult(1002);
                }
            });
        } else {
            // Same reason: the state must leave SIGNINSUCCESS before notifyResult, or the 1001
            // error would be suppressed.
            state = SigninState.SIGNINFAIL;
            notifyResult(1001);
        }
    }

    private void evaluateScript(String script, WebView view, String loginId, String password) {
        // The configured script is a format string taking the escaped login id and password as its
        // first and second arguments, and the result is loaded as a URL into the page.
        view.loadUrl(String.format(script, escapeJs(loginId), escapeJs(password)));
    }

    /**
     * Creates a new WebView on each call; state becomes INIT only once the URL has been built.
     */
    private void loadSigninPage() {
        /*
    Load the sign-in page.
     */
        webView = WebViewHelper.createWebView(context, new SigninWebViewClient(), new SigninChromeClient());
        try {
            String signinUrl = new UrlBuilder().setBaseUrl(RewardConfig.getInstance().getValue("rewardhost"))
                    .setPort(RewardConfig.getInstance().getValue("rewardapiport"))
                    .addPath(RewardConfig.getInstance().getValue("rewardsignin")).build();
            // Set just before the load, so the sign-in page's finished event takes the INIT
            // branch.
            state = SigninState.INIT;
            webView.loadUrl(signinUrl);
        } catch (MalformedUrlException e) {
            Log.w("SigninAction", "Signin URL is invalid");
            notifyResult(9999);
        }
    }

    public void start() {
        int res;
        // Checks run in order: invalid app code gives 1003, missing credentials give 9999, and a
        // disabled config gives 1005.
        if (SdkState.getInstance().getStatus() == ApiStatus.APPCODEINVALID) {
            res = 1003;
        } else if (this.loginId == null || this.password == null) {
            res = 9999;
        } else if (this.config.isEnabled()) {
            // Without the cookie, member info is fetched first and the page loads from its success
            // callback; a failure reports 1002.
            if (!CookieHelper.hasRpgaCookie(RewardConfig.getInstance().getValue("rewardhost"))) {
                RewardActionManager.getInstance().requestMemberInfo(false, new SuccessCallback() {
                    @Override
                    public void onSuccess() {
                        loadSigninPage();
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(int errorCode) {
                        Log.w("SigninAction",
                                "Failed to get memberinformation when opening portal");
                        notifyResult(1002);
                    }
                });
            } else {
                loadSigninPage();
            }
            // The enabled path returns here; its outcome is reported later through the WebView or
            // member-info callbacks.
            return;
        } else {
            res = 1005;
        }
        notifyResult(res);
    }

    @Override
    public void onError(String id, ApiException e) {
        SigninState res;
        // A failure of the known config request reports 1004; an unknown id reports 9999.
        ApiRequest request = pendingRequests.get(id);

        if (request != null) {
            pendingRequests.remove(id);
            res = SigninState.INIT;
        } else {
            res = SigninState.SIGNINFAIL;
        }
        switch (res) {
            case INIT:
                notifyResult(1004);
                break;
            default:
                notifyResult(9999);
        }
    }

    @Override
    public void onResponse(String id, JSONObject result) {
        ApiRequest request = pendingRequests.get(id);
        if (request != null) {
            Object ret = request.parse(result);
            pendingRequests.remove(id);
            // The config request is the only request registered here, so its parsed result is
            // taken as the SigninConfig; start runs next.
            this.config = (SigninConfig) ret;
            start();
        } else {
            // An answer with an unknown id reports 9999.
            notifyResult(9999);
        }
    }
}
