/*
 * Wraps a StatusCallback for PortalCallback, a member-info success callback that moves an
 * uninitialized SDK to ONLINE and then reports readiness to the wrapped callback if one is set.
 */
package jp.co.valvilio.reward.rewardsdk.action;

import jp.co.valvilio.reward.rewardsdk.api.SdkState;
import jp.co.valvilio.reward.rewardsdk.api.callback.StatusCallback;
import jp.co.valvilio.reward.rewardsdk.api.status.ApiStatus;
import jp.co.valvilio.reward.rewardsdk.core.RewardController;
import jp.co.valvilio.reward.rewardsdk.g.e.SuccessCallback;

public class RewardCallbackHolder {

    private StatusCallback callback;

    /**
     * RewardActionManager.requestMemberInfo calls this type's onSuccess at once when a member-info
     * request is already in flight.
     */
    public class PortalCallback implements SuccessCallback {
        RewardCallbackHolder holder;

        @Override
        public void onSuccess() {
            if (!SdkState.getInstance().isInitialized()) {
                RewardController.getInstance().updateStatus(ApiStatus.ONLINE);
            }
            if (holder.callback != null) {
                holder.callback.onReady();
            }
        }
    }
}
