package jp.co.valvilio.reward.rewardsdk.util;

import android.graphics.Color;

/**
 * The SDK views' colours: dark text on their white backgrounds, and a green accent.
 */
public class ThemeColors {

    public static int getTextColor() {
        return Color.DKGRAY;
    }

    public static int getAccentColor() {
        // Opaque and the same on every call.
        return Color.rgb(0, 128, 64);
    }
}
