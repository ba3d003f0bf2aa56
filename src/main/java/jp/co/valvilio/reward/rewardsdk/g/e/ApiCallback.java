package jp.co.valvilio.reward.rewardsdk.g.e;

import jp.co.valvilio.reward.rewardsdk.g.c.ApiResponse;

/**
 * Callback for the http call of an ApiRequestTask.
 */
public interface ApiCallback {
    void onSuccess(ApiResponse response);

    /**
     * ApiRequest also calls this itself with code 200, for a bad URL or a body that is not JSON.
     */
    void onError(int code, String message);
}
