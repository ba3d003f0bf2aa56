package jp.co.valvilio.reward.rewardsdk.ui.indicator;

/**
 * The overlay's buttons: onOpenPortal opens the portal, hide closes the overlay.
 */
public interface ActionListener {
    void onOpenPortal();

    /**
     * The overlay's Close button calls this. It opens nothing.
     */
    void hideOverlay();
}
