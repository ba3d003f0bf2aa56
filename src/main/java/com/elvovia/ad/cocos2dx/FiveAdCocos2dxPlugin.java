/*
 * Holds the static entry points the game uses to configure the shared ad manager, and declares the
 * native callbacks the listener invokes. initialize builds an InitConfig from individual flags and
 * hands it to AdManager.initialize. The other methods read or change the loading and sound
 * settings through AdManager.getInstance().
 */
package com.elvovia.ad.cocos2dx;

import com.elvovia.ad.AdManager;
import com.elvovia.ad.AdType;
import com.elvovia.ad.InitConfig;

import org.cocos2dx.lib.Cocos2dxHelper;

@SuppressWarnings({"WeakerAccess"})
public class FiveAdCocos2dxPlugin {
    // Each true flag appends one ad type, in the order checked; a false flag leaves that type out,
    // so with every flag false the config lists no types. For example, only inFeed and w320h180
    // true gives [IN_FEED, W320_H180]. soundEnabled becomes the config's default sound setting.
    public static void initialize(final String appId,
                                  final boolean interstitialLandscape,
                                  final boolean interstitialPortrait,
                                  final boolean inFeed,
                                  final boolean w320h180,
                                  final boolean customLayout,
                                  final boolean soundEnabled /* default sound enabled */) {
        final InitConfig initConfig = new InitConfig(appId);
        if (interstitialLandscape) {
            initConfig.adTypes.add(AdType.INTERSTITIAL_LANDSCAPE);
        }
        if (interstitialPortrait) {
            initConfig.adTypes.add(AdType.INTERSTITIAL_PORTRAIT);
        }
        if (inFeed) {
            initConfig.adTypes.add(AdType.IN_FEED);
        }
        if (w320h180) {
            initConfig.adTypes.add(AdType.W320_H180);
        }
        if (customLayout) {
            initConfig.adTypes.add(AdType.CUSTOM_LAYOUT);
        }
        initConfig.soundEnabled = soundEnabled;
        AdManager.initialize(Cocos2dxHelper.getActivity(), initConfig);
    }

    public static void enableLoading(final boolean enable) {
        AdManager.getInstance().setLoadingEnabled(enable);
    }

    public static boolean isLoadingEnabled() {
        return AdManager.getInstance().isLoadingEnabled();
    }

    public static void enableSound(final boolean enable) {
        AdManager.getInstance().setSoundEnabled(enable);
    }

    public static boolean isSoundEnabled() {
        return AdManager.getInstance().isSoundEnabled();
    }

    // Implemented in native code; each call receives the objId that was passed to the put method
    // for that ad.
    public static native void onFiveAdLoad(long objId);
    public static native void onFiveAdError(long objId, int reason);

    public static native void onFiveAdClick(long objId);
    public static native void onFiveAdClose(long objId);

    public static native void onFiveAdStart(long objId);
    public static native void onFiveAdPause(long objId);
    public static native void onFiveAdResume(long objId);
    public static native void onFiveAdViewThrough(long objId);
    public static native void onFiveAdReplay(long objId);
}
