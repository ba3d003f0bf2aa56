/*
 * Tests how actions tracked with SdkState.trackEvent reach the reward server through member-info
 * and post requests, using the listener lines and server log of RewardTestBase. It covers an
 * action tracked while the first member info is still pending, and retries followed by local
 * storage in ActionStore when posts fail. It also covers the offline storage limit read from a
 * system property, and presentUi narrowing the batch to one action code.
 */
package jp.co.valvilio.reward.rewardsdk;

import static org.junit.Assert.assertEquals;

import android.webkit.CookieManager;

import java.util.List;

import jp.co.valvilio.reward.rewardsdk.action.RewardActionManager;
import jp.co.valvilio.reward.rewardsdk.api.SdkState;
import jp.co.valvilio.reward.rewardsdk.api.model.ActionBatch;
import jp.co.valvilio.reward.rewardsdk.core.RewardController;
import jp.co.valvilio.reward.rewardsdk.data.store.ActionStore;

import org.junit.Test;

public class RewardActionManagerTest extends RewardTestBase {

    @Test
    public void aTrackedActionFetchesMemberInfoFirstWithoutTheCookieThenPosts() {
        attach();
        CookieManager.getInstance().removeAllCookies(null);
        SdkState.getInstance().trackEvent("open");
        SdkState.getInstance().trackEvent("share"); // while the first member info is asked for
        settle();
        // The server log shows each action posted exactly once, in tracking order.
        assertEquals(List.of("open", "share"), server.getActions());
        // The second asks again with the cookie that the first got, so both fill one member's batch.
        assertEquals(List.of("batch 0", "status ONLINE", "batch 0", "batch 0", "batch 1", "record reward",
                "batch 0 flushed"), events);
    }

    @Test
    public void aFailingActionIsRetriedTheConfiguredTimesThenKeptAndSentAtTheNextOnline() {
        attach();
        CookieManager.getInstance().setCookie("http://127.0.0.1", "rpga=unknown"); // answered 401
        SdkState.getInstance().trackEvent("open");
        settle();
        // The first attempt plus three retries gives four posts of the same action before it is
        // kept in storage.
        assertEquals(List.of("open", "open", "open", "open"), server.getActions());
        assertEquals("open", ActionStore.getAll(activity).get(0).getLabel());

        CookieManager.getInstance().removeAllCookies(null);
        // Attaching again with no bad cookie goes online, which sends the stored action as the
        // fifth post and empties the store.
        attach();
        assertEquals(5, server.getActions().size());
        assertEquals(0, ActionStore.count(activity));
    }

    @Test
    public void noMoreActionsAreKeptThanTheOfflineLimit() {
        // Lowers the offline limit to 2 for this test; RewardTestBase clears the property
        // afterwards.
        System.setProperty("rewardactionofflinecount", "2");
        attach();
        for (String label : new String[]{"a", "b", "c"}) {
            RewardController.getInstance().trackAction(label);
        }
        // Three actions are tracked, but the stored count stops at the limit of 2.
        assertEquals(2, ActionStore.count(activity));
    }

    @Test
    public void presentUiPassesTheRecordsItIsAnsweredToTheListener() {
        attach();
        SdkState.getInstance().trackEvent("open");
        SdkState.getInstance().trackEvent("open");
        SdkState.getInstance().trackEvent("share");
        settle();
        // After two open events and one share, presentUi answers with a batch holding only the
        // open record.
        RewardActionManager.getInstance().presentUi("open");
        settle();
        ActionBatch batch = SdkState.getInstance().getBatch();
        assertEquals("open", batch.getRecords().get(0).getActionCode());
        assertEquals(1, batch.getRecords().size());
        // The last listener call reports that batch with one pending record.
        assertEquals("batch 1", events.get(events.size() - 1));
    }
}
