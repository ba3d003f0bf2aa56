/*
 * Static helpers that turn dp into pixels, read the screen width, and check that an activity is
 * neither finishing nor destroyed before a view is shown on it.
 */
package jp.co.valvilio.reward.rewardsdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

/**
 * Screen measures, and whether an activity can still show a view.
 */
public class DisplayUtil {

    public static boolean isDisplayable(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    public static int dpToPx(Resources resources, int dp) {
        // For example, 12 dp at density 2.625 is 31.5, which rounds to 32 px.
        return Math.round(dp * resources.getDisplayMetrics().density);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
