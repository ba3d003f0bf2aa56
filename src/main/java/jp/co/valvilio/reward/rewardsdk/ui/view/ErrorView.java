/*
 * Base view with a white background that provides parts for subclasses to assemble. The first part
 * is a header row holding a spacer, a centered title and a back button. The second is a one-pixel
 * gray divider. setup, createHeader and createDivider are hooks that a subclass calls in its own
 * order, as LoadingView does. createHeader must run before backButton is used, because it creates
 * the button and stores it in the shared protected field.
 */
package jp.co.valvilio.reward.rewardsdk.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.valvilio.reward.rewardsdk.config.base.RewardConfig;
import jp.co.valvilio.reward.rewardsdk.ui.Base64Drawable;
import jp.co.valvilio.reward.rewardsdk.ui.DisplayUtil;
import jp.co.valvilio.reward.rewardsdk.ui.base.BaseView;
import jp.co.valvilio.reward.rewardsdk.util.ThemeColors;

@SuppressLint("ViewConstructor")
public class ErrorView extends BaseView {

    /**
     * Created inside createHeader, so it stays null until that method runs; subclasses attach its
     * click listener.
     */
    protected ImageButton backButton;

    public ErrorView(final Context context) {
        super(context);
    }

    protected void setup(final Context context) {
        setBackgroundColor(Color.WHITE);
    }

    protected LinearLayout createHeader(final Context context) {
        final LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);

        header.setBackgroundColor(Color.WHITE);

        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        header.setLayoutParams(headerParams);

        backButton = new ImageButton(context);

        // 44 dp sets the side of the square spacer and of the button, and the height of the title.
        final int backwardImageDimensionPixel = DisplayUtil.dpToPx(context.getResources(), 44);

        // Invisible spacer the same size as the back button, so the title sits centered on screen.
        View view = new View(context);
        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(backwardImageDimensionPixel,
                backwardImageDimensionPixel);

        view.setLayoutParams(viewParams);

        header.addView(view);

        TextView title = new TextView(context);

        title.setTextColor(ThemeColors.getTextColor());
        title.setText(RewardConfig.getInstance().getValue("rewardloadingtitle"));
        title.setGravity(Gravity.CENTER);

        // Uses the full screen width, not the parent's width, so the header assumes this view
        // spans the screen. Example: a 1080 px screen at 3x density gives 132 px cells and an 816
        // px title.
        final int widthPixel = DisplayUtil.getScreenWidth(context);

        // The title fills the screen width left between the spacer and the back button.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(widthPixel - backwardImageDimensionPixel * 2,
                backwardImageDimensionPixel);

        title.setLayoutParams(titleParams);

        header.addView(title);

        LinearLayout.LayoutParams backButtonParams = new LinearLayout.LayoutParams(
                backwardImageDimensionPixel, backwardImageDimensionPixel);

        backButton.setLayoutParams(backButtonParams);
        // Scales the image to fit inside the 44 dp square while keeping its aspect ratio.
        backButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Button image decoded from an embedded base64 PNG.
        Base64Drawable base64Drawable = new Base64Drawable(
                "iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAABCklEQVRYR9WXMRLCIBBFXzovoJew1NbC1gNbamGrpafwApYOjplhkgB/mVViSrL8/wK7C+lo/HSN/ZkdwAVYAAfg4bw6S+AIPIFdrz1cgSuwAe7A3hEimJ+BNXADtimAFXD6BHpBxOYjzakc8ITImodVSCVhcaKQH5JGrgokgQSIPLdUhrJQBGKaUwIIuhZBS+ybWQFQIczmFoASRJW5FSAFEcb7JmPuHeoWxMk+/NrwLnQ4s3nNCvQgMUQYqzL/W4CmWzCV7T9Lwlypfb0MFQMlZnR0KGVoEbbESq3YLGg8O7JnQY35VJ/I9ohZXkiaXsk8zaXtmN21vPmPiXDZ9Q1RGpGv40CtOcALTZmKIQ7ivAkAAAAASUVORK5CYII=");

        backButton.setImageDrawable(base64Drawable.toDrawable(context));
        backButton.setBackgroundColor(Color.TRANSPARENT);

        header.addView(backButton);

        return header;
    }

    protected View createDivider(final Context context) {
        final View divider = new View(context);

        LinearLayout.LayoutParams dividerParams =
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // Replaces the WRAP_CONTENT height with exactly one pixel, not one dp, for a hairline.
        dividerParams.height = 1;
        divider.setLayoutParams(dividerParams);

        divider.setBackgroundColor(Color.GRAY);

        return divider;
    }
}
