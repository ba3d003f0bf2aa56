/*
 * Callback that receives either an ActionRecord result or a cancellation.
 */
package jp.co.valvilio.reward.rewardsdk.badge;

import jp.co.valvilio.reward.rewardsdk.api.model.ActionRecord;

public interface ResultCallback {

    void onResult(ActionRecord actionRecord);
    void onCancel();
}
