package com.elvovia.ad.cocos2dx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elvovia.ad.AdListener;
import com.elvovia.ad.AdManager;
import com.elvovia.ad.AdState;

import adnetwork.AdNetworkServer;
import game.NativeCallbacks;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FiveAdCocos2dxTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    AdNetworkServer server;
    Activity activity;
    ViewGroup content;
    String received = "";

    @Before
    public void startGame() throws Exception {
        System.loadLibrary("fiveadgame");
        File creatives = folder.newFolder();
        Files.write(new File(creatives, "movie.mp4").toPath(), new byte[30000]);
        Files.write(new File(creatives, "icon.png").toPath(), new byte[500]);
        server = new AdNetworkServer(creatives);
        server.addSlot("in-feed", "IN_FEED", "movie.mp4", List.of("icon.png"), 16, 9);
        server.addSlot("interstitial", "INTERSTITIAL_PORTRAIT", "movie.mp4", List.of(), 9, 16);
        server.addSlot("banner", "W320_H180", "movie.mp4", List.of(), 320, 180);
        System.setProperty(AdManager.SERVER_SETTING, server.baseUrl());
        // Each test is a new start of the game: the SDK is set up again.
        Field instance = AdManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
        Cocos2dxHelper.init(activity);
        FiveAdCocos2dxPlugin.initialize("app", false, true, true, false, false, true);
        NativeCallbacks.take();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            ShadowLooper.idleMainLooper();
            received += NativeCallbacks.take();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(5);
        }
        fail("timed out; received " + received);
    }

    void awaitCallback(String line) throws InterruptedException {
        await(() -> received.contains(line + "\n"));
    }

    @Test
    public void initializeSetsTheDefaultSoundAndTheSwitchesApplyToNewAds() {
        assertTrue(FiveAdCocos2dxPlugin.isSoundEnabled());
        assertTrue(FiveAdCocos2dxPlugin.isLoadingEnabled());
        FiveAdCocos2dxPlugin.enableSound(false);
        FiveAdCocos2dxPlugin.enableLoading(false);
        FiveAdCocos2dxInterface.putInFeed(10, "in-feed", 320);

        assertFalse(FiveAdCocos2dxPlugin.isSoundEnabled());
        assertFalse(FiveAdCocos2dxPlugin.isLoadingEnabled());
        assertFalse(FiveAdCocos2dxInterface.isSoundEnabled(10));
        FiveAdCocos2dxInterface.enableSound(10, true);
        assertTrue(FiveAdCocos2dxInterface.isSoundEnabled(10));
    }

    @Test
    public void inFeedLoadsDownloadsIsAddedAtItsPlaceAndRemovedWithItsWrappers() throws Exception {
        int children = content.getChildCount();
        FiveAdCocos2dxInterface.putInFeed(1, "in-feed", 320);
        FiveAdCocos2dxInterface.loadAd(1);
        awaitCallback("onFiveAdLoad 1");
        assertEquals(AdState.LOADED.getValue(), FiveAdCocos2dxInterface.getState(1));
        assertEquals(320, FiveAdCocos2dxInterface.getWidth(1));
        assertEquals(180, FiveAdCocos2dxInterface.getHeight(1));
        File cache = new File(activity.getCacheDir(), "com.elvovia.ad");
        await(() -> cache.list((dir, name) -> name.endsWith(".done")).length == 2);

        FiveAdCocos2dxInterface.addInFeed(1, 10, 20);
        ViewGroup inner = (ViewGroup) ((ViewGroup) content.getChildAt(children)).getChildAt(0);
        RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) inner.getLayoutParams();
        assertEquals(List.of(10, 20, 320, 180), List.of(place.leftMargin, place.topMargin, place.width, place.height));
        FiveAdCocos2dxInterface.removeInFeed(1);

        assertEquals(children, content.getChildCount());
        assertNull(inner.getParent());
        assertEquals(0, inner.getChildCount());
    }

    @Test
    public void interstitialCoversTheActivityTakesATapAndCloses() throws Exception {
        FiveAdCocos2dxInterface.putInterstitial(2, "interstitial");
        assertFalse(FiveAdCocos2dxInterface.showInterstitial(2));
        FiveAdCocos2dxInterface.loadAd(2);
        awaitCallback("onFiveAdLoad 2");

        assertTrue(FiveAdCocos2dxInterface.showInterstitial(2));
        ViewGroup ad = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        assertEquals(AdState.SHOWING.getValue(), FiveAdCocos2dxInterface.getState(2));
        ad.performClick();
        ad.getChildAt(0).performClick();
        await(() -> received.endsWith("onFiveAdStart 2\nonFiveAdClick 2\nonFiveAdClose 2\n"));
        assertEquals(AdState.CLOSED.getValue(), FiveAdCocos2dxInterface.getState(2));
        assertNull(ad.getParent());
    }

    @Test
    public void loadErrorsReachTheGameWithTheirReasons() throws Exception {
        FiveAdCocos2dxInterface.putW320H180(3, "banner", 640);
        FiveAdCocos2dxInterface.putCustomLayout(4, "unknown slot", 100);
        FiveAdCocos2dxInterface.putInFeed(5, "in-feed", 100);
        FiveAdCocos2dxInterface.loadAd(3);
        FiveAdCocos2dxInterface.loadAd(4);
        awaitCallback("onFiveAdError 3 " + AdListener.AdErrorType.AD_TYPE_NOT_ENABLED.getValue());
        awaitCallback("onFiveAdError 4 " + AdListener.AdErrorType.NO_AD.getValue());
        FiveAdCocos2dxPlugin.enableLoading(false);
        FiveAdCocos2dxInterface.loadAd(5);
        awaitCallback("onFiveAdError 5 " + AdListener.AdErrorType.LOADING_DISABLED.getValue());

        assertEquals(AdState.ERROR.getValue(), FiveAdCocos2dxInterface.getState(5));
        assertEquals(List.of(640, 360, 100, 0), List.of(FiveAdCocos2dxInterface.getWidth(3),
                FiveAdCocos2dxInterface.getHeight(3), FiveAdCocos2dxInterface.getWidth(4),
                FiveAdCocos2dxInterface.getHeight(4)));
    }

    @Test
    public void unknownIdsAndAdsOfTheWrongKindAreAnsweredAsTheCodeSays() {
        FiveAdCocos2dxInterface.putInFeed(6, "in-feed", 320);
        FiveAdCocos2dxInterface.putInterstitial(7, "interstitial");
        int children = content.getChildCount();
        FiveAdCocos2dxInterface.addW320H180(6, 0, 0);
        FiveAdCocos2dxInterface.addInFeed(7, 0, 0);
        FiveAdCocos2dxInterface.remove(6);

        assertEquals(children, content.getChildCount());
        assertEquals(AdState.ERROR.getValue(), FiveAdCocos2dxInterface.getState(6));
        assertFalse(FiveAdCocos2dxInterface.isSoundEnabled(6));
        assertFalse(FiveAdCocos2dxInterface.showInterstitial(6));
        assertEquals(List.of(-1, -1), List.of(FiveAdCocos2dxInterface.getWidth(6), FiveAdCocos2dxInterface.getHeight(7)));
        assertEquals(AdState.NOT_LOADED.getValue(), FiveAdCocos2dxInterface.getState(7));
    }

    @Test
    public void listenerHandsEachEventToTheGameWithTheAdsId() {
        FiveAdCocos2dxListener listener = new FiveAdCocos2dxListener(8);
        listener.onFiveAdLoad(null);
        listener.onFiveAdError(null, AdListener.AdErrorType.NETWORK_ERROR);
        listener.onFiveAdImpressionImage(null);
        listener.onFiveAdClick(null);
        listener.onFiveAdClose(null);
        listener.onFiveAdStart(null);
        listener.onFiveAdPause(null);
        listener.onFiveAdResume(null);
        listener.onFiveAdViewThrough(null);
        listener.onFiveAdReplay(null);
        listener.onFiveAdRecover(null);
        listener.onFiveAdStall(null);

        assertEquals("onFiveAdLoad 8\nonFiveAdError 8 1\nonFiveAdClick 8\nonFiveAdClose 8\nonFiveAdStart 8\n"
                + "onFiveAdPause 8\nonFiveAdResume 8\nonFiveAdViewThrough 8\nonFiveAdReplay 8\n", NativeCallbacks.take());
    }
}
