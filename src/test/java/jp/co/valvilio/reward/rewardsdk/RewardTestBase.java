/*
 * Before each test it clears cached singletons, runs AsyncTask work on the calling thread, and
 * points the SDK at the started server through system properties. It also installs a
 * StatusListener that writes readable lines to events. Tests call attach() before tracking,
 * settle() after anything that posts to the main looper, and find() to reach views the SDK added,
 * while stopServer ends each test.
 */
package jp.co.valvilio.reward.rewardsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.valvilio.reward.rewardsdk.action.RewardActionManager;
import jp.co.valvilio.reward.rewardsdk.action.RewardAppInfo;
import jp.co.valvilio.reward.rewardsdk.api.SdkState;
import jp.co.valvilio.reward.rewardsdk.api.listener.StatusListener;
import jp.co.valvilio.reward.rewardsdk.api.model.ActionBatch;
import jp.co.valvilio.reward.rewardsdk.api.model.ActionRecord;
import jp.co.valvilio.reward.rewardsdk.api.status.ApiStatus;
import jp.co.valvilio.reward.rewardsdk.core.RewardController;
import jp.co.valvilio.reward.stub.RewardServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * A reward server on loopback (app code "app", batches of 2), the SDK pointed at it with fresh
 * singletons, an app activity whose manifest holds the app code, and a listener that records.
 * Requests run at once; settle() runs the answers they posted to the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RewardTestBase {
    /**
     * Some tests replace this with a server of other settings; stopServer stops whichever one is
     * current.
     */
    protected RewardServer server;
    protected Activity activity;
    /**
     * Listener lines such as "status ONLINE", "record reward" or "batch 1 flushed", which tests
     * compare as whole lists.
     */
    protected final List<String> events = new ArrayList<>();

    @Before
    public void setUpReward() throws Exception {
        // Without resetting these static instances, status, batch or app code from one test would
        // carry into the next.
        for (Class<?> type : new Class<?>[]{RewardController.class, SdkState.class,
                RewardActionManager.class, RewardAppInfo.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        // AsyncTask work runs inline on the caller, so only the answers it posts wait for
        // settle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new RewardServer("app", 2).start();
        // The SDK reads host, port and environment from these properties, so they are set before
        // any request.
        System.setProperty("rewardhost", "http://127.0.0.1");
        System.setProperty("rewardapiport", String.valueOf(server.getPort()));
        System.setProperty("rewardenvironment", "LOCAL");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle metaData = new Bundle();
        metaData.putString("jp.co.valvilio.rewardsdk.appcode", "app");
        // The app code goes into the package's metadata; NetworkTest clears the metadata to reach
        // the stored fallback.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = metaData;
        SdkState.getInstance().setStatusListener(new StatusListener() {
            @Override
            public void onStatusChanged(ApiStatus status) {
                events.add("status " + status);
            }

            @Override
            public void onResult(ActionRecord record) {
                events.add("record " + record.getPageName());
            }

            @Override
            public void onResult(ActionBatch batch) {
                // Pending count, plus " flushed" when the batch is flushed, for example "batch 0
                // flushed".
                events.add("batch " + batch.getPendingCount() + (batch.isFlushed() ? " flushed" : ""));
            }
        });
    }

    @After
    public void stopServer() {
        server.stop();
        // Clears the offline limit that one test sets, so it cannot reach later tests.
        System.clearProperty("rewardactionofflinecount");
    }

    protected static void settle() {
        // Runs every task already queued on the main looper, including callbacks posted by the
        // inline network work.
        ShadowLooper.idleMainLooper();
    }

    /** Attaches the activity and lets the status request answer. */
    protected void attach() {
        // Attaching starts the status request, and settle delivers its answer; tests depend on
        // both having run.
        RewardController.getInstance().attachActivity(activity);
        settle();
    }

    /** The first view of the type under the activity's content, with the text when one is given. */
    protected <T extends View> T find(Class<T> type, String text) {
        return find(activity.findViewById(android.R.id.content), type, text);
    }

    protected static <T extends View> T find(View view, Class<T> type, String text) {
        // A match needs the type and, when text is given, equal text. The cast means text may only
        // be given for TextView types such as Button.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        // Depth-first over children in index order, so the first match found wins; for a view that
        // is not a group, the loop ends at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        // null when nothing at or under view matches.
        return null;
    }
}
