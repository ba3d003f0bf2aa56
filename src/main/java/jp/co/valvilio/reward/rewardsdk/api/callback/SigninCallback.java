package jp.co.valvilio.reward.rewardsdk.api.callback;

/**
 * The outcome of a sign-in: success, or the code of what failed.
 */
public interface SigninCallback {
    void onSuccess();

    /**
     * Only an int code comes with a failure; there is no exception or message.
     */
    void onError(int code);
}
