/*
 * Shows a loading screen that stacks the inherited header and divider above a centered large
 * progress spinner and a small message. The constructor stores the retry listener, then calls
 * setup, which builds the children and wires the back button. Tapping back calls onRetry on the
 * listener when one is set. When none is set, it calls dismiss, which removes the view from its
 * parent.
 */
package jp.co.valvilio.reward.rewardsdk.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.co.valvilio.reward.rewardsdk.config.base.RewardConfig;

@SuppressLint("ViewConstructor")
public class LoadingView extends ErrorView {

    private TextView messageView;
    private ProgressBar progressBar;
    /**
     * Cleared by dismiss, so a later back tap calls dismiss again, which does nothing once the
     * view is detached.
     */
    private RetryListener retryListener;

    public LoadingView(Context context, RetryListener retryListener) {
        super(context);

        this.retryListener = retryListener;

        // Builds the layout here; the click handler reads retryListener at tap time rather than
        // capturing it.
        setup(context);
    }

    private class CancelClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            handleCancel();
        }
    }

    // Delegates to the listener when one is set, otherwise removes this view itself.
    private void handleCancel() {
        if (retryListener != null) {
            retryListener.onRetry();
        } else {
            dismiss();
        }
    }

    @SuppressLint("RtlHardcoded")
    private LinearLayout createLoadingLayout(final Context context) {
        LinearLayout loadingLayout = new LinearLayout(context);
        loadingLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams loadingLayoutParams =
                new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

        loadingLayoutParams.gravity = Gravity.CENTER;
        // In this vertical container the weight acts on height, sharing space with the header and
        // divider.
        loadingLayoutParams.weight = 0.7f;
        loadingLayout.setLayoutParams(loadingLayoutParams);

        loadingLayout.setGravity(Gravity.CENTER);

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        progressBar.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        layoutParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(layoutParams);

        loadingLayout.addView(progressBar);

        messageView = new TextView(context);
        // Reuses the progress bar's params object, so both get WRAP_CONTENT and centered gravity,
        // and editing one edits both.
        messageView.setLayoutParams(layoutParams);
        messageView.setText(RewardConfig.getInstance().getValue("rewardloading"));
        // The value is in scaled pixels, the default unit of setTextSize.
        messageView.setTextSize(10);
        messageView.setTextColor(Color.BLACK);

        loadingLayout.addView(messageView);

        return loadingLayout;
    }

    public void dismiss() {
        // Dropping the listener first makes any later back tap fall through to dismiss.
        retryListener = null;
        // Removal is skipped when the view has no parent, so repeated calls do nothing.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    protected void setup(final Context context) {
        super.setup(context);

        setOrientation(LinearLayout.VERTICAL);

        LinearLayout header = createHeader(context);
        addView(header);

        View divider = createDivider(context);
        addView(divider);

        LinearLayout loadingLayout = createLoadingLayout(context);
        addView(loadingLayout);

        // Must follow createHeader, which assigns backButton; before that the field is null.
        backButton.setOnClickListener(new CancelClickListener());
    }
}
