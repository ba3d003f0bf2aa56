package jp.co.valvilio.reward.rewardsdk.ui.base;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.valvilio.reward.rewardsdk.ui.DisplayUtil;
import jp.co.valvilio.reward.rewardsdk.util.ThemeColors;

/**
 * The LinearLayout the SDK's views build on: a message, buttons, and removal from the screen.
 */
public class BaseView extends LinearLayout {

    public BaseView(Context context) {
        super(context);
    }

    /**
     * Adds a line of text to the given layout.
     */
    protected TextView addMessage(LinearLayout layout, String text) {
        TextView message = new TextView(getContext());
        message.setText(text);
        message.setTextColor(ThemeColors.getTextColor());
        message.setGravity(Gravity.CENTER);
        // 12 dp on every side, scaled to the screen's density.
        int padding = DisplayUtil.dpToPx(getResources(), 12);
        message.setPadding(padding, padding, padding, padding);
        // Added after whatever the layout already holds, so messages and buttons appear in call
        // order.
        layout.addView(message);
        return message;
    }

    /**
     * Adds a button to the given layout: white on the accent colour when primary, else accent
     * on white.
     */
    protected Button addButton(LinearLayout layout, String text, boolean primary, OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        // The two styles swap the same pair of colours, so a primary button stands out from a
        // secondary one.
        button.setTextColor(primary ? Color.WHITE : ThemeColors.getAccentColor());
        button.setBackgroundColor(primary ? ThemeColors.getAccentColor() : Color.WHITE);
        button.setOnClickListener(listener);
        layout.addView(button);
        return button;
    }

    /**
     * Removes this view from the screen; nothing happens when it is not attached.
     */
    public void dismiss() {
        // With no parent there is nothing to remove from, so dismiss can be called any number of
        // times.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
