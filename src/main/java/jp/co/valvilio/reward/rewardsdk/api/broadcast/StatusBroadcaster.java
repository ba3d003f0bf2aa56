/*
 * A lazily created singleton turns each status, record or batch into an Intent with a fixed action
 * and extras, then sends it with LocalBroadcastManager, so only receivers registered in this
 * process get it. The context is fetched from RewardController at send time. When there is none,
 * the broadcast is dropped without notice.
 */
package jp.co.valvilio.reward.rewardsdk.api.broadcast;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import jp.co.valvilio.reward.rewardsdk.api.model.ActionBatch;
import jp.co.valvilio.reward.rewardsdk.api.model.ActionRecord;
import jp.co.valvilio.reward.rewardsdk.api.status.ApiStatus;
import jp.co.valvilio.reward.rewardsdk.core.RewardController;

/**
 * Sends the status, display-event records and batches out as local broadcasts, through the
 * attached activity's application context.
 */
public class StatusBroadcaster {
    public static final String ACTION_STATUS = "jp.co.valvilio.rewardsdk.STATUS";
    public static final String ACTION_RECORD = "jp.co.valvilio.rewardsdk.RECORD";
    public static final String ACTION_BATCH = "jp.co.valvilio.rewardsdk.BATCH";

    private static StatusBroadcaster instance;

    /**
     * Synchronized so two threads calling it first at the same moment still share one instance.
     */
    public static synchronized StatusBroadcaster getInstance() {
        if (instance == null) {
            instance = new StatusBroadcaster();
        }
        return instance;
    }

    public void broadcast(ApiStatus status) {
        // The status goes out by its enum name, for example "ONLINE", so a receiver can rebuild it
        // with ApiStatus.valueOf.
        send(new Intent(ACTION_STATUS).putExtra("status", status.name()));
    }

    public void broadcast(ActionRecord record) {
        // A null record still sends a broadcast, with a null actionCode extra.
        send(new Intent(ACTION_RECORD).putExtra("actionCode", record == null ? null : record.getActionCode()));
    }

    public void broadcast(ActionBatch batch) {
        // batch must not be null; it is dereferenced for both extras.
        send(new Intent(ACTION_BATCH).putExtra("pendingCount", batch.getPendingCount())
                .putExtra("flushed", batch.isFlushed()));
    }

    private void send(Intent intent) {
        Context context = RewardController.getInstance().getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
