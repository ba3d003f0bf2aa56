package jp.co.valvilio.reward.rewardsdk.api.listener;

import jp.co.valvilio.reward.rewardsdk.api.model.ActionBatch;
import jp.co.valvilio.reward.rewardsdk.api.model.ActionRecord;
import jp.co.valvilio.reward.rewardsdk.api.status.ApiStatus;

/**
 * The app's listener for the SDK status, the records of display events and the action batch.
 */
public interface StatusListener {
    void onStatusChanged(ApiStatus status);

    /**
     * The two onResult overloads mean a null argument needs a cast to pick one.
     */
    void onResult(ActionRecord record);

    void onResult(ActionBatch batch);
}
