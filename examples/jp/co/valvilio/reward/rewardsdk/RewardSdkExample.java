/*
 * Walks the reward SDK through its main flows against a local RewardServer and prints each step.
 * AsyncTasks run at once on the calling thread, so only their answers posted to the main looper
 * wait for settle(). Every stage is a call, then settle(), then a look at the activity's views,
 * its started intents or the stored offline actions. find searches the view tree for the modal and
 * its Claim button. signin acts as the browser of the sign-in WebView over real HTTP to the same
 * server. The server's app code must match the meta-data given to the package, and its member
 * credentials decide which sign-in succeeds.
 */
package jp.co.valvilio.reward.rewardsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import jp.co.valvilio.reward.rewardsdk.action.RewardActionManager;
import jp.co.valvilio.reward.rewardsdk.action.SigninAction;
import jp.co.valvilio.reward.rewardsdk.api.callback.SigninCallback;
import jp.co.valvilio.reward.rewardsdk.api.SdkState;
import jp.co.valvilio.reward.rewardsdk.api.activity.RakutenRewardSDKActivity;
import jp.co.valvilio.reward.rewardsdk.api.listener.StatusListener;
import jp.co.valvilio.reward.rewardsdk.api.model.ActionBatch;
import jp.co.valvilio.reward.rewardsdk.api.model.ActionRecord;
import jp.co.valvilio.reward.rewardsdk.api.status.ApiStatus;
import jp.co.valvilio.reward.rewardsdk.badge.ModalView;
import jp.co.valvilio.reward.rewardsdk.core.RewardController;
import jp.co.valvilio.reward.rewardsdk.data.store.ActionStore;
import jp.co.valvilio.reward.rewardsdk.data.store.model.OfflineAction;
import jp.co.valvilio.reward.stub.RewardServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's part: an activity with a status listener, two tracked actions (the second fills the
 * batch and brings a modal), the modal confirmed, the portal opened, then an action tracked while
 * the reward server is down and sent again when the activity is attached after it is back; then
 * two sign-ins, with a wrong password and with the right one.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardSdkExample {

    /**
     * Prints every status change and result the SDK reports, so the output records the order in
     * which the SDK answered.
     */
    static final StatusListener PRINTING = new StatusListener() {
        @Override
        public void onStatusChanged(ApiStatus status) {
            System.out.println("  status: " + status);
        }

        @Override
        public void onResult(ActionRecord record) {
            System.out.println("  record: " + record.getActionCode() + " x" + record.getCount()
                    + " (" + record.getPageName() + ")");
        }

        @Override
        public void onResult(ActionBatch batch) {
            System.out.println("  batch: pending " + batch.getPendingCount() + ", flushed " + batch.isFlushed());
        }
    };

    /** Runs the answers the main looper has been handed (each request itself runs at once). */
    static void settle() {
        // Runs only work already queued and due on the main looper; delayed work stays queued.
        ShadowLooper.idleMainLooper();
    }

    static void printStartedActivity(Activity activity) {
        // getNextStartedActivity consumes the intent. If nothing was started it returns null and
        // the next line throws.
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The regex drops everything up to the last dot, so a.b.SomeActivity prints as
        // SomeActivity.
        System.out.println("  started " + started.getComponent().getClassName().replaceAll(".*\\.", "")
                + " at " + started.getStringExtra("weburl"));
    }

    /**
     * Depth-first search that returns the first match in pre-order. Text is compared only when
     * given, and then the view is cast to Button, so text may be passed only for Button types.
     */
    static View find(View view, Class<?> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((Button) view).getText().toString()))) {
            return view;
        }
        // The instanceof test in the condition ends the loop at once for leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Plays the browser of the sign-in WebView: the pages it reaches are fetched from the server and
     * handed to the client SigninAction installed, and the filled-in form is posted as the page
     * would post it.
     */
    static void signin(Activity activity, String loginId, String password) throws Exception {
        SigninAction action = new SigninAction(activity, loginId, password, new SigninCallback() {
            @Override
            public void onSuccess() {
                System.out.println("  sign-in: onSuccess");
            }

            @Override
            public void onError(int code) {
                System.out.println("  sign-in: onError " + code);
            }
        });
        // Runs the work SigninAction posted, so its WebView and client are set before they are
        // read.
        settle();
        // Reads a private field by name; renaming it in SigninAction breaks this reflection.
        WebView webView = ReflectionHelpers.getField(action, "webView");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        // HttpURLConnection follows same-protocol redirects by default, so after the response code
        // getURL() is the page the redirects end at, which is used as the form's address.
        page.getResponseCode();
        String form = page.getURL().toString();
        System.out.println("  the web view loads " + shadowOf(webView).getLastLoadedUrl() + ", which leads to " + form);
        // Tells the client the form page finished loading, as the WebView would; the next print
        // shows what the client then loaded.
        client.onPageFinished(webView, form);
        System.out.println("  the page runs " + shadowOf(webView).getLastLoadedUrl());

        HttpURLConnection post = (HttpURLConnection) new URL(form).openConnection();
        // Redirects are not followed, so the server's Location header can be read and handed on.
        post.setInstanceFollowRedirects(false);
        // setDoOutput makes the request a POST carrying the url-encoded id and password below.
        post.setDoOutput(true);
        post.getOutputStream().write(("id=" + URLEncoder.encode(loginId, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        post.getResponseCode();
        // Location is null if the server answers without a redirect, and that null is then passed
        // to onPageFinished.
        String next = post.getHeaderField("Location");
        System.out.println("  the form leads to " + next);
        client.onPageFinished(webView, next);
        // The sign-in callback's print comes from the work this settle runs.
        settle();
    }

    @Test
    public void run() throws Exception {
        // AsyncTasks now run on the thread that executes them, so each SDK request completes
        // inside the call that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The app code must equal the meta-data below; "member" and "secret" are the credentials
        // the second sign-in uses.
        RewardServer server = new RewardServer("app-code-1", 2, "member", "secret").start();
        // These properties point the SDK at the local server and must be set before the activity
        // is attached.
        System.setProperty("rewardhost", "http://127.0.0.1");
        System.setProperty("rewardapiport", String.valueOf(server.getPort()));
        System.setProperty("rewardenvironment", "LOCAL");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle metaData = new Bundle();
        metaData.putString("jp.co.valvilio.rewardsdk.appcode", "app-code-1");
        // Puts the app code into the package's application meta-data, where the SDK looks for it.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = metaData;
        SdkState.getInstance().setStatusListener(PRINTING);
        SdkState.getInstance().persistFlag(activity, true);

        System.out.println("attach the activity");
        RewardController.getInstance().attachActivity(activity);
        settle();

        System.out.println("track open_app twice");
        SdkState.getInstance().trackEvent("open_app");
        settle();
        // settle after each track, so the first answer is handled before the second event is sent.
        SdkState.getInstance().trackEvent("open_app");
        settle();

        View content = activity.findViewById(android.R.id.content);
        // Throws a NullPointerException if the second track brought no modal.
        System.out.println("  on screen: " + find(content, ModalView.class, null).getClass().getSimpleName());
        System.out.println("confirm the modal");
        find(content, Button.class, "Claim").performClick();
        settle();
        printStartedActivity(activity);

        System.out.println("open the portal");
        RewardActionManager.getInstance().openPortal();
        settle();
        // peek leaves the intent in place, so printStartedActivity can still consume it and the
        // same intent builds the portal activity.
        Intent portal = shadowOf(activity).peekNextStartedActivity();
        printStartedActivity(activity);
        RakutenRewardSDKActivity page = Robolectric.buildActivity(RakutenRewardSDKActivity.class, portal).setup().get();
        WebView webView = (WebView) find(page.findViewById(android.R.id.content), WebView.class, null);
        System.out.println("  its web view loads " + shadowOf(webView).getLastLoadedUrl());

        System.out.println("stop the server, track share");
        // With the server down, the share event cannot be sent and is kept in ActionStore, which
        // the loop below lists.
        server.stop();
        SdkState.getInstance().trackEvent("share");
        settle();
        for (OfflineAction action : ActionStore.getAll(activity)) {
            System.out.println("  stored offline: " + action.getLabel());
        }

        System.out.println("restart the server, attach again");
        server.start();
        // Attaching again with the server up sends the stored action; the count and the server's
        // list show the result.
        RewardController.getInstance().attachActivity(activity);
        settle();
        System.out.println("  stored offline now: " + ActionStore.count(activity));
        System.out.println("  actions the server received: " + server.getActions());

        // The wrong password comes first, so both the error path and the success path run against
        // the same server.
        for (String password : new String[]{"wrong", "secret"}) {
            System.out.println("sign in as member with the password " + password);
            signin(activity, "member", password);
        }
        server.stop();
    }
}
