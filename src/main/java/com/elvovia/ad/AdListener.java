package com.elvovia.ad;

/**
 * Receives an ad's events on the main thread.
 */
public interface AdListener {

    /**
     * Why an ad failed to load; getValue() is the number the native side reads.
     */
    enum AdErrorType {
        /**
         * The native side reads these numbers, so they must not be changed or reused.
         */
        NETWORK_ERROR(1),
        NO_AD(2),
        LOADING_DISABLED(3),
        AD_TYPE_NOT_ENABLED(4),
        NOT_INITIALIZED(5);

        private final int value;

        AdErrorType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Load and Error report the result of load; the other events come while the ad plays.
     */
    void onFiveAdLoad(AdView view);
    void onFiveAdError(AdView view, AdErrorType reason);
    void onFiveAdImpressionImage(AdView view);
    void onFiveAdClick(AdView view);
    void onFiveAdClose(AdView view);
    void onFiveAdStart(AdView view);
    void onFiveAdPause(AdView view);
    void onFiveAdResume(AdView view);
    void onFiveAdViewThrough(AdView view);
    void onFiveAdReplay(AdView view);
    void onFiveAdRecover(AdView view);
    void onFiveAdStall(AdView view);
}
