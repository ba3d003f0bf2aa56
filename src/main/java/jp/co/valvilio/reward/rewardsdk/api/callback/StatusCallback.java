package jp.co.valvilio.reward.rewardsdk.api.callback;

/**
 * Told when the SDK is ready.
 */
public interface StatusCallback {
    /**
     * Carries no status; only readiness is reported.
     */
    void onReady();
}
