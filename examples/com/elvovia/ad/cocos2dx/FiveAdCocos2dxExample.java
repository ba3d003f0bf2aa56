package com.elvovia.ad.cocos2dx;

import android.app.Activity;
import android.os.Bundle;

import com.elvovia.ad.AdManager;
import com.elvovia.ad.AdState;

import adnetwork.AdNetworkServer;
import game.NativeCallbacks;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * A Cocos2d-x game's part: its activity sets the plugin up, then the game puts, loads, adds, shows
 * and removes ads by id and prints what its native callbacks received.
 */
@RunWith(RobolectricTestRunner.class)
public class FiveAdCocos2dxExample {

    /** The game's activity: it loads the game's native library and gives the engine the Activity. */
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            System.loadLibrary("fiveadgame");
            Cocos2dxHelper.init(this);
            // interstitial (landscape, portrait) and in-feed on, W320H180 and custom layout off, sound on
            FiveAdCocos2dxPlugin.initialize("example-app", true, true, true, false, false, true);
        }
    }

    static String state(long id) {
        for (AdState state : AdState.values()) {
            if (state.getValue() == FiveAdCocos2dxInterface.getState(id)) {
                return state.name();
            }
        }
        return "?";
    }

    @Test
    public void run() throws Exception {
        File creatives = Files.createTempDirectory("creatives").toFile();
        Files.write(new File(creatives, "movie.mp4").toPath(), new byte[50000]);
        Files.write(new File(creatives, "icon.png").toPath(), new byte[1000]);
        AdNetworkServer server = new AdNetworkServer(creatives);
        server.addSlot("in-feed-slot", "IN_FEED", "movie.mp4", List.of("icon.png"), 16, 9);
        server.addSlot("interstitial-slot", "INTERSTITIAL_PORTRAIT", "movie.mp4", List.of(), 9, 16);
        System.setProperty(AdManager.SERVER_SETTING, server.baseUrl());
        Robolectric.buildActivity(GameActivity.class).setup();

        System.out.println("put in-feed as 1, interstitial as 2, an unknown slot as 3; load all three");
        FiveAdCocos2dxInterface.putInFeed(1, "in-feed-slot", 320);
        FiveAdCocos2dxInterface.putInterstitial(2, "interstitial-slot");
        FiveAdCocos2dxInterface.putInFeed(3, "unknown-slot", 320);
        FiveAdCocos2dxInterface.loadAd(1);
        FiveAdCocos2dxInterface.loadAd(2);
        FiveAdCocos2dxInterface.loadAd(3);
        StringBuilder received = new StringBuilder();
        for (int i = 0; i < 1000 && received.toString().split("\n").length < 3; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            received.append(NativeCallbacks.take());
        }
        System.out.println("states: 1 " + state(1) + ", 2 " + state(2) + ", 3 " + state(3));
        System.out.println("size of 1: " + FiveAdCocos2dxInterface.getWidth(1) + " x " + FiveAdCocos2dxInterface.getHeight(1));

        System.out.println("add 1 at (10, 20), show 2, remove 1");
        FiveAdCocos2dxInterface.addInFeed(1, 10, 20);
        System.out.println("show 2: " + FiveAdCocos2dxInterface.showInterstitial(2));
        FiveAdCocos2dxInterface.removeInFeed(1);
        ShadowLooper.idleMainLooper();
        received.append(NativeCallbacks.take());
        System.out.println("states: 1 " + state(1) + ", 2 " + state(2) + ", 3 " + state(3));
        System.out.print("native callbacks received (id, reason):\n" + received);
        server.stop();
    }
}
