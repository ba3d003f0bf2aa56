package jp.co.valvilio.reward.rewardsdk.g.e;

/**
 * Callback for API calls that succeed.
 */
public interface SuccessCallback {
    /**
     * ApiRequest calls this only after the response listener has taken the answer.
     */
    void onSuccess();
}
