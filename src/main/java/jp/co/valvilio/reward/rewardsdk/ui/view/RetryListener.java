/*
 * Single-method callback that LoadingView invokes when its back button is tapped.
 */
package jp.co.valvilio.reward.rewardsdk.ui.view;

public interface RetryListener {

    void onRetry();
}
