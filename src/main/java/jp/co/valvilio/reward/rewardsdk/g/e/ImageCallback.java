/*
 * Receives the outcome of an image download: a decoded result or an error message.
 */
package jp.co.valvilio.reward.rewardsdk.g.e;

import jp.co.valvilio.reward.rewardsdk.g.c.ImageResult;

/**
 * Callback for image rendering.
 */
public interface ImageCallback {
    void onSuccess(ImageResult image);
    void onError(String message);
}
