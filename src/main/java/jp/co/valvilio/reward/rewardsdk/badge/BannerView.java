package jp.co.valvilio.reward.rewardsdk.badge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;

import jp.co.valvilio.reward.rewardsdk.api.model.ActionRecord;

/**
 * The modal's card as a full-width banner at the bottom of the screen, with nothing dimmed.
 */
@SuppressLint("ViewConstructor")
public class BannerView extends ModalView {

    public BannerView(Activity activity, ActionRecord record, ResultCallback callback) {
        super(activity, record, callback);
        setGravity(Gravity.BOTTOM);
        // Transparent replaces the dim background that ModalView set.
        setBackgroundColor(Color.TRANSPARENT);
        // The super constructor added the card at four fifths of the screen width; widening its
        // params here makes it full width.
        card.getLayoutParams().width = LayoutParams.MATCH_PARENT;
    }
}
