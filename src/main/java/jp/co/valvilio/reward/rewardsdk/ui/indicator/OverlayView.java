package jp.co.valvilio.reward.rewardsdk.ui.indicator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;

import jp.co.valvilio.reward.rewardsdk.ui.base.BaseView;

/**
 * Shown once to a first-session user: its restart button opens the portal, its close button hides
 * it.
 */
@SuppressLint("ViewConstructor")
public class OverlayView extends BaseView {

    /**
     * The listener is reached only through the button lambdas. Every tap calls it again, with no
     * guard against repeated taps.
     */
    public OverlayView(Activity activity, final ActionListener listener) {
        super(activity);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.WHITE);

        // The message and then the two buttons are stacked vertically in the order they are added.
        addMessage(this, "Your rewards are waiting in the portal");
        addButton(this, "Open portal", true, v -> listener.onOpenPortal());
        addButton(this, "Close", false, v -> listener.hideOverlay());
    }
}
