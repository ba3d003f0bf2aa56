// Stand-in for org.cocos2dx.lib.Cocos2dxHelper, the Cocos2d-x engine's Java helper, which no
// registry here serves: the game's activity gives it the Activity, and the plugin reads it back.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {
    private static Activity activity;

    /**
     * Only keeps the activity, unlike Cocos2d-x, whose init also sets up the engine's assets and
     * sound.
     */
    public static void init(Activity activity) {
        Cocos2dxHelper.activity = activity;
    }

    public static Activity getActivity() {
        return activity;
    }
}
