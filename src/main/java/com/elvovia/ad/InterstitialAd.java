/*
 * Shows a loaded ad over the whole activity with a Close button at its top end. Pressing the
 * button removes the view from its parent, marks the ad CLOSED and notifies the listener.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * A full-screen ad: show() covers the activity until its close control is pressed.
 */
public final class InterstitialAd extends AdLayout {

    public InterstitialAd(Activity activity, String spotId) {
        super(activity, spotId, 0);
    }

    /**
     * False unless an ad is loaded and not shown yet.
     */
    public boolean show() {
        // Only a LOADED ad is shown; after a successful call the state is SHOWING, so a second
        // call returns false.
        if (getState() != AdState.LOADED) {
            return false;
        }
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) getParent()).removeView(InterstitialAd.this);
                setState(AdState.CLOSED);
                if (listener != null) {
                    listener.onFiveAdClose(InterstitialAd.this);
                }
            }
        });
        addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        // MATCH_PARENT on both sides makes the view cover the activity's existing content.
        activity.addContentView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setState(AdState.SHOWING);
        return true;
    }
}
