package jp.co.valvilio.reward.rewardsdk.ui.indicator;

/**
 * The overlay's buttons: restart opens the portal, hide closes the overlay.
 */
public interface ActionListener {
    void onRestart();

    void hideOverlay();
}
