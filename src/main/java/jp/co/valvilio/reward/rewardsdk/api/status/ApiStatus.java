package jp.co.valvilio.reward.rewardsdk.api.status;

/**
 * The SDK's state as the reward server last answered it.
 */
public enum ApiStatus {
    /**
     * StatusBroadcaster sends these by name, so renaming a constant changes the broadcast extra.
     */
    ONLINE, OFFLINE, APPCODEINVALID
}
