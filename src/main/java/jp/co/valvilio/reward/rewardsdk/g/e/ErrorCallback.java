package jp.co.valvilio.reward.rewardsdk.g.e;

/**
 * Callback for API calls that fail, with the status code.
 */
public interface ErrorCallback {
    /**
     * Only the code comes here; ApiRequest gives the message to its error listener.
     */
    void onError(int code);
}
