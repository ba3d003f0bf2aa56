package jp.co.valvilio.reward.rewardsdk.g.e;

import jp.co.valvilio.reward.rewardsdk.exception.ApiException;

/**
 * Callback for API calls that return an error.
 */
public interface ErrorCallback2 {
    /**
     * Receives an id together with the ApiException for the failed call.
     */
    void onError(String id, ApiException e);
}
