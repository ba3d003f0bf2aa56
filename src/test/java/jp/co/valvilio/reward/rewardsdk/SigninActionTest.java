/*
 * Tests SigninAction, which signs a member in through a WebView form and then asks the server for
 * member info. Error answers come straight from construction and settle. The success path is
 * driven by calling the WebView client's onPageFinished by hand, first with the start URL, which
 * fills the form, then with the completion URL, which leads to the member-info request. signinWith
 * restarts the server with a login so that sign-in is enabled.
 */
package jp.co.valvilio.reward.rewardsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import jp.co.valvilio.reward.rewardsdk.action.SigninAction;
import jp.co.valvilio.reward.rewardsdk.api.SdkState;
import jp.co.valvilio.reward.rewardsdk.api.callback.SigninCallback;
import jp.co.valvilio.reward.rewardsdk.api.status.ApiStatus;
import jp.co.valvilio.reward.rewardsdk.config.signin.SigninConfig;
import jp.co.valvilio.reward.stub.RewardServer;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class SigninActionTest extends RewardTestBase {

    /**
     * Constructing the action starts it; settle delivers any answer, and each callback adds one
     * line to events.
     */
    private SigninAction signin(String loginId, String password) {
        SigninAction action = new SigninAction(activity, loginId, password, new SigninCallback() {
            @Override
            public void onSuccess() {
                events.add("signed in");
            }

            @Override
            public void onError(int code) {
                events.add("sign-in " + code);
            }
        });
        settle();
        return action;
    }

    @Test
    public void startAnswersInvalidAppCodeMissingLoginAndDisabledSignin() {
        attach(); // the server was started without a login: sign-in is disabled
        // Drops the attach lines so only the sign-in answers are compared.
        events.clear();
        signin("member", null);
        signin("member", "secret");
        SdkState.getInstance().setStatus(ApiStatus.APPCODEINVALID);
        signin("member", "secret");
        // A missing password gives 9999, disabled sign-in gives 1005, and an APPCODEINVALID status
        // gives 1003, in the order of the calls above.
        assertEquals(List.of("sign-in 9999", "sign-in 1005", "sign-in 1003"), events);
    }

    private SigninAction signinWith(String password) throws Exception {
        server.stop();
        // This server accepts the given login, which enables sign-in; the port property must
        // follow the new server.
        server = new RewardServer("app", 2, "member", password).start();
        System.setProperty("rewardapiport", String.valueOf(server.getPort()));
        attach();
        events.clear();
        return signin("member", password);
    }

    @Test
    public void theFormGetsTheEscapedLoginAndTheRewardPageAfterItSignsIn() throws Exception {
        // The password holds a single quote, double quotes, a percent sign, a backslash and a
        // newline, to test the escaping.
        SigninAction action = signinWith("it's \"100%\"\\\n");
        // The WebView and config are private fields of the action, read by reflection.
        WebView webView = ReflectionHelpers.getField(action, "webView");
        SigninConfig config = ReflectionHelpers.getField(action, "config");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("/signin"));

        // Finishing the start page makes the client load a script that fills the id and password
        // fields.
        client.onPageFinished(webView, config.getStartUrl());
        // Inside single-quoted script strings, a single quote becomes backslash-quote, a double
        // quote backslash-double-quote, percent becomes \x25, a backslash is doubled and a newline
        // becomes backslash-n.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains(
                "f.id.value='member';f.password.value='it\\'s \\\"100\\x25\\\"\\\\\\n';"));
        // Reaching the completion path leads to the member-info request, whose answer arrives on
        // settle.
        client.onPageFinished(webView, "http://127.0.0.1:" + server.getPort() + "/signin/complete");
        settle();
        assertEquals(List.of("batch 0", "status ONLINE", "signed in"), events);
    }

    @Test
    public void aFailingMemberInfoAfterTheRewardPageIsAnError() throws Exception {
        SigninAction action = signinWith("secret");
        WebView webView = ReflectionHelpers.getField(action, "webView");
        SigninConfig config = ReflectionHelpers.getField(action, "config");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, config.getStartUrl());
        // Stopping the server here makes the member-info request after the completion page fail.
        server.stop();
        shadowOf(webView).getWebViewClient().onPageFinished(webView,
                "http://127.0.0.1:" + server.getPort() + "/signin/complete");
        settle();
        assertEquals(List.of("status OFFLINE", "sign-in 1002"), events);
    }
}
