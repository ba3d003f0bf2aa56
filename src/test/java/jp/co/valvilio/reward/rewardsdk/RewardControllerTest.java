/*
 * Tests RewardController and SdkState against the reward server: status changes and their local
 * broadcasts, app code rejection, session renewal after ten minutes, and which view a result
 * brings up. A batch of two events fills and shows a modal with Claim and Close buttons; a paused
 * SDK shows no modal; a banner event adds a banner. A single record opens a first-session overlay,
 * the portal or a claim page. Opened pages are observed through the intents the activity starts,
 * and the portal test drives the SDK's web activity through a shadow WebView.
 */
package jp.co.valvilio.reward.rewardsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.valvilio.reward.rewardsdk.action.RewardActionManager;
import jp.co.valvilio.reward.rewardsdk.api.SdkState;
import jp.co.valvilio.reward.rewardsdk.api.activity.RakutenRewardSDKActivity;
import jp.co.valvilio.reward.rewardsdk.api.broadcast.StatusBroadcaster;
import jp.co.valvilio.reward.rewardsdk.api.model.ActionBatch;
import jp.co.valvilio.reward.rewardsdk.api.model.ActionRecord;
import jp.co.valvilio.reward.rewardsdk.api.status.ApiStatus;
import jp.co.valvilio.reward.rewardsdk.badge.BannerView;
import jp.co.valvilio.reward.rewardsdk.badge.ModalView;
import jp.co.valvilio.reward.rewardsdk.core.RewardController;
import jp.co.valvilio.reward.rewardsdk.display.event.DisplayEvent;
import jp.co.valvilio.reward.rewardsdk.prefs.SessionPrefs;
import jp.co.valvilio.reward.rewardsdk.ui.indicator.OverlayView;
import jp.co.valvilio.reward.rewardsdk.ui.view.LoadingView;
import jp.co.valvilio.reward.rewardsdk.util.DateFormatter;
import jp.co.valvilio.reward.stub.RewardServer;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RewardControllerTest extends RewardTestBase {

    /**
     * Takes the next activity started from the test activity and returns its weburl extra, or null
     * when none was started; each call uses up one intent.
     */
    private String startedUrl() {
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getStringExtra("weburl");
    }

    @Test
    public void attachSetsOnlineAndBroadcastsItWithOrWithoutListener() {
        List<String> broadcasts = new ArrayList<>();
        // Status is also sent as a local broadcast, so this receiver still hears it after the
        // listener is removed below.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getStringExtra("status"));
            }
        }, new IntentFilter(StatusBroadcaster.ACTION_STATUS));
        attach();
        // attach reports an empty batch, then ONLINE, through the recording listener.
        assertEquals(List.of("batch 0", "status ONLINE"), events);

        // With the listener cleared, only the broadcast can report the next status.
        SdkState.getInstance().setStatusListener(null);
        server.stop();
        RewardController.getInstance().attachActivity(null); // keeps the attached activity
        // The status request fails against the stopped server, so OFFLINE is broadcast.
        settle();
        assertEquals(List.of("ONLINE", "OFFLINE"), broadcasts);
    }

    @Test
    public void badAppCodeIsAppCodeInvalidOtherFailuresOffline() throws Exception {
        // With no server the status request fails and the state becomes OFFLINE.
        server.stop();
        attach();
        assertEquals(ApiStatus.OFFLINE, SdkState.getInstance().getStatus());

        // A server expecting another app code rejects "app", which the SDK reports as
        // APPCODEINVALID rather than OFFLINE.
        server = new RewardServer("another app", 2).start();
        System.setProperty("rewardapiport", String.valueOf(server.getPort()));
        attach();
        assertEquals(List.of("status OFFLINE", "status APPCODEINVALID"), events);
    }

    @Test
    public void aSessionIsStaleOnlyPastTenMinutes() {
        long tenMinutes = 10 * 60 * 1000;
        // Five seconds inside the ten-minute window, so attach must leave this time unchanged.
        String withinTen = DateFormatter.formatSessionTime(new Date(System.currentTimeMillis() - tenMinutes + 5000));
        SessionPrefs.setLastSessionTime(activity, withinTen);
        attach();
        assertEquals(withinTen, SessionPrefs.getLastSessionTime(activity));

        // Two seconds past the window, so attach must replace it with a later time; the check
        // below relies on formatted times sorting as strings in time order.
        String pastTen = DateFormatter.formatSessionTime(new Date(System.currentTimeMillis() - tenMinutes - 2000));
        SessionPrefs.setLastSessionTime(activity, pastTen);
        attach();
        assertTrue(SessionPrefs.getLastSessionTime(activity).compareTo(withinTen) > 0);
    }

    @Test
    public void aFilledBatchShowsTheModalWhoseConfirmClaimsAndCloseCancels() {
        // true leaves the SDK unpaused so views may show; the paused test below passes false.
        SdkState.getInstance().persistFlag(activity, true);
        attach();
        SdkState.getInstance().trackEvent("open");
        SdkState.getInstance().trackEvent("open");
        settle();
        // Batches hold two (set in RewardTestBase), so the second open fills it: one pending, then
        // the reward record, then the batch reported flushed.
        assertEquals(List.of("batch 0", "status ONLINE", "batch 1", "record reward", "batch 0 flushed"), events);
        // Close dismisses the modal without opening any page.
        find(Button.class, "Close").performClick();
        assertNull(find(ModalView.class, null));
        assertNull(startedUrl());

        SdkState.getInstance().trackEvent("open");
        SdkState.getInstance().trackEvent("open");
        settle();
        find(Button.class, "Claim").performClick();
        assertNull(find(ModalView.class, null));
        // Claim dismisses the modal and opens a claim URL whose last part is an eight-digit date.
        assertTrue(startedUrl().matches("http://127.0.0.1:\\d+/claim/cart-2/\\d{8}"));
    }

    @Test
    public void whilePausedNoViewShowsAndTheListenerGetsThePausedRecord() {
        SdkState.getInstance().persistFlag(activity, false);
        // The pause takes effect at once, before any attach.
        assertTrue(SdkState.getInstance().isPaused());
        attach();
        SdkState.getInstance().trackEvent("open");
        SdkState.getInstance().trackEvent("open");
        settle();
        // The listener gets both the reward record and a record with page name paused, while no
        // modal appears.
        assertTrue(events.contains("record reward") && events.contains("record paused"));
        assertNull(find(ModalView.class, null));
    }

    @Test
    public void aBannerEventShowsTheBanner() {
        SdkState.getInstance().persistFlag(activity, true);
        attach();
        // Handled directly, with no settle before the check, so the banner is added synchronously.
        RewardController.getInstance().handleDisplayEvent(
                new DisplayEvent(DisplayEvent.Type.BANNER, new ActionRecord(), true, null));
        assertNotNull(find(BannerView.class, null));
    }

    @Test
    public void aRecordClaimsWhenFlushedElseOpensThePortalOrTheFirstSessionOverlay() {
        attach(); // a new member: a first-session user
        ActionRecord record = new ActionRecord();
        record.setLabel("cart-9");
        // The epoch timestamp is what the claim URL at the end encodes in its last part.
        record.setTimestamp(new Date(0));

        // A first-session member with an unflushed batch gets the overlay, and no page opens yet.
        RewardController.getInstance().onResult(record);
        OverlayView overlay = find(OverlayView.class, null);
        assertNotNull(overlay);
        assertNull(startedUrl());
        // The overlay's button removes it and opens the portal.
        find(Button.class, "Open portal").performClick();
        settle();
        assertNull(find(OverlayView.class, null));
        assertTrue(startedUrl().endsWith("/portal"));

        RewardController.getInstance().onResult(record); // the overlay shows once
        // With the overlay already shown once, the same record now opens the portal directly.
        assertTrue(startedUrl().endsWith("/portal"));

        ActionBatch flushed = new ActionBatch();
        flushed.setFlushed(true);
        // With a flushed batch, the record leads to its claim page, built from the label and the
        // timestamp's date.
        SdkState.getInstance().setBatch(flushed);
        RewardController.getInstance().onResult(record);
        assertTrue(startedUrl().endsWith("/claim/cart-9/19700101"));
    }

    @Test
    public void thePortalOpensWithTheSessionCookieInAWebViewUnderTheLoadingView() {
        attach();
        // Starts the SDK's web activity and sets the session cookie for the reward host.
        RewardActionManager.getInstance().openPortal();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RakutenRewardSDKActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(CookieManager.getInstance().getCookie("http://127.0.0.1").contains("rewardsession="));

        // Builds that activity from the captured intent so it gets the same weburl extra.
        RakutenRewardSDKActivity page = Robolectric.buildActivity(RakutenRewardSDKActivity.class, started).setup().get();
        View content = page.findViewById(android.R.id.content);
        WebView webView = find(content, WebView.class, null);
        LoadingView loading = find(content, LoadingView.class, null);
        assertEquals(started.getStringExtra("weburl"), shadowOf(webView).getLastLoadedUrl());
        // The loading view stays until the client reports the page finished.
        assertEquals(View.VISIBLE, loading.getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, loading.getVisibility());
        // The loading view's image button closes the page by finishing the activity.
        find(loading, ImageButton.class, null).performClick();
        assertTrue(page.isFinishing());
    }
}
