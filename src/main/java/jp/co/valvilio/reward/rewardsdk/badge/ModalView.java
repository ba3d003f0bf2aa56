/*
 * A BaseView centres a white card on a black background at half opacity. The card is four fifths
 * of the screen wide and as tall as its content. It holds the earning message and two buttons.
 */
package jp.co.valvilio.reward.rewardsdk.badge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;

import jp.co.valvilio.reward.rewardsdk.api.model.ActionRecord;
import jp.co.valvilio.reward.rewardsdk.ui.DisplayUtil;
import jp.co.valvilio.reward.rewardsdk.ui.base.BaseView;

/**
 * A dimmed screen with a card for a record: its confirm button gives the callback onResult, its
 * close button onCancel.
 */
@SuppressLint("ViewConstructor")
public class ModalView extends BaseView {

    /**
     * Protected so a subclass such as BannerView can change its layout params after this
     * constructor has run.
     */
    protected final LinearLayout card;

    public ModalView(Activity activity, final ActionRecord record, final ResultCallback callback) {
        super(activity);
        setGravity(Gravity.CENTER);
        // Alpha 128 of 255 gives black at about half opacity.
        setBackgroundColor(Color.argb(128, 0, 0, 0));

        card = new LinearLayout(activity);
        card.setOrientation(VERTICAL);
        card.setBackgroundColor(Color.WHITE);
        // A screen width of 1080 gives 1080 * 4 / 5 = 864, and the integer division drops any
        // fraction.
        addView(card, new LayoutParams(DisplayUtil.getScreenWidth(activity) * 4 / 5, LayoutParams.WRAP_CONTENT));

        // record must not be null; its count and action code are read to build the text.
        addMessage(card, "You earned " + record.getCount() + " points for " + record.getActionCode());
        // The lambdas capture record and callback, so Claim reports the same record the card
        // shows.
        addButton(card, "Claim", true, v -> callback.onResult(record));
        addButton(card, "Close", false, v -> callback.onCancel());
    }
}
