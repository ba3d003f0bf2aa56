/*
 * Callback notified when content loading starts and when it finishes.
 */
package jp.co.valvilio.reward.rewardsdk.ui.view;

public interface ContentCallback {

    void onLoadStarted();

    void onLoadFinished();
}
