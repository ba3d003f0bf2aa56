/*
 * Forwards ad events to native code, tagging each with the id the ad was registered under so the
 * native side can tell which ad fired. The interface class creates one instance for each put.
 * Error reasons are passed on as their int value, while image impression, recover and stall events
 * are dropped.
 */
package com.elvovia.ad.cocos2dx;

import com.elvovia.ad.AdListener;
import com.elvovia.ad.AdView;

public class FiveAdCocos2dxListener implements AdListener {
    /**
     * Fixed at construction; every forwarded call passes it unchanged.
     */
    private final long objId;

    public FiveAdCocos2dxListener(long objId) {
        this.objId = objId;
    }

    @Override
    public void onFiveAdLoad(AdView view) {
        FiveAdCocos2dxPlugin.onFiveAdLoad(objId);
    }

    @Override
    public void onFiveAdError(AdView view, AdErrorType reason) {
        // Passed as an int because the native method takes a plain int reason.
        FiveAdCocos2dxPlugin.onFiveAdError(objId, reason.getValue());
    }

    /**
     * Deliberately empty: no native callback is declared for this event.
     */
    @Override
    public void onFiveAdImpressionImage(AdView view) {

    }

    @Override
    public void onFiveAdClick(AdView view) {
        FiveAdCocos2dxPlugin.onFiveAdClick(objId);
    }

    @Override
    public void onFiveAdClose(AdView view) {
        FiveAdCocos2dxPlugin.onFiveAdClose(objId);
    }

    @Override
    public void onFiveAdStart(AdView view) {
        FiveAdCocos2dxPlugin.onFiveAdStart(objId);
    }

    @Override
    public void onFiveAdPause(AdView view) {
        FiveAdCocos2dxPlugin.onFiveAdPause(objId);
    }

    @Override
    public void onFiveAdResume(AdView view) {
        FiveAdCocos2dxPlugin.onFiveAdResume(objId);
    }

    @Override
    public void onFiveAdViewThrough(AdView view) {
        FiveAdCocos2dxPlugin.onFiveAdViewThrough(objId);
    }

    @Override
    public void onFiveAdReplay(AdView view) {
        FiveAdCocos2dxPlugin.onFiveAdReplay(objId);
    }

    @Override
    public void onFiveAdRecover(AdView view) {

    }

    @Override
    public void onFiveAdStall(AdView view) {

    }
}
