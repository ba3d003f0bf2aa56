/*
 * Runs the ad plugin end to end under Robolectric, printing results rather than asserting them. A
 * local ad network serves two slots from a temporary directory of creatives, and the game activity
 * initializes the plugin. The test then drives ids 1, 2 and 3 through the plugin's static
 * interface. Every step advances only when the main looper is pumped and NativeCallbacks is
 * drained into `received`, which all the wait loops inspect. The order matters: put, load, wait
 * for the load callbacks, add, then hand over a texture. Frame and PCM counters are shared by both
 * ads and are reset before the interstitial is shown.
 */
package com.elvovia.ad.cocos2dx;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.Button;

import com.elvovia.ad.AdManager;
import com.elvovia.ad.AdState;
import com.elvovia.ad.RenderingMediaCodec;

import adnetwork.AdNetworkServer;
import game.NativeCallbacks;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * A Cocos2d-x game's part: its activity sets the plugin up, then the game puts, loads, adds, shows
 * and removes ads by id and prints what its native callbacks received. The device's part is played
 * by an H.264 and an AAC decoder registered with Robolectric's codecs (each sample decodes to its
 * own bytes), the renderer's by handing each ad's TextureView a SurfaceTexture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RenderingMediaCodec.class)
public class FiveAdCocos2dxExample {
    /**
     * Accumulates everything taken from NativeCallbacks. The waits match and count its lines by
     * "\n", so each callback is read as one line.
     */
    final StringBuilder received = new StringBuilder();
    /**
     * Sums the length of every PCM buffer written to any AudioTrack, through the listener added in
     * run. It is reset before ad 2 is shown, so the later count covers ad 2 alone, with its sound
     * off.
     */
    final AtomicInteger pcmBytes = new AtomicInteger();

    /** The game's activity: it loads the game's native library and gives the engine the Activity. */
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            System.loadLibrary("fiveadgame");
            // Later, Cocos2dxHelper.getActivity() returns this activity, and run uses it to find
            // the content view the plugin adds ads to.
            Cocos2dxHelper.init(this);
            // interstitial (landscape, portrait) and in-feed on, W320H180 and custom layout off, sound on
            FiveAdCocos2dxPlugin.initialize("example-app", true, true, true, false, false, true);
        }
    }

    /**
     * Maps the plugin's numeric state for an id back to an AdState name by comparing it with every
     * value's number. It calls getState once per value compared, and returns "?" when no value
     * matches.
     */
    static String state(long id) {
        for (AdState state : AdState.values()) {
            if (state.getValue() == FiveAdCocos2dxInterface.getState(id)) {
                return state.name();
            }
        }
        return "?";
    }

    /** Runs the main thread for up to 10 s, till the game's native side has received the callback. */
    void waitFor(String callback) throws InterruptedException {
        waitFor(() -> received.toString().contains(callback + "\n"));
    }

    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each pass waits at most 1000 times 10 ms of sleep plus 10 ms of looper time, so about 10
        // s. The condition is checked before each pass, so one that is already true returns
        // without pumping. A timeout ends silently, and the next print just shows whatever was
        // reached.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Advances the main looper's clock by 10 ms, running any main-thread work that falls
            // due in that window.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            // Draining on every pass is what lets a callback-based condition ever turn true.
            received.append(NativeCallbacks.take());
        }
    }

    /** The renderer's part: the ad's TextureView gets its SurfaceTexture. */
    static void render(ViewGroup ad) {
        ((TextureView) ad.getChildAt(0)).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), ad.getWidth(), ad.getHeight());
    }

    String played() {
        // The frame counter is static in RenderingMediaCodec, so it counts every ad's frames until
        // it is reset.
        return RenderingMediaCodec.rendered.get() + " frames rendered, " + pcmBytes.get() + " PCM bytes written";
    }

    @Test
    public void run() throws Exception {
        for (String type : List.of(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC)) {
            // Registers pass-through AVC and AAC decoders with 2048-byte buffers, so the movie's
            // samples flow through Robolectric's codec.
            ShadowMediaCodec.addDecoder(type, new ShadowMediaCodec.CodecConfig(2048, 2048, (in, out) -> out.put(in)));
        }
        // Counts what reaches the audio track, which shows whether a sound switch took effect.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcmBytes.addAndGet(data.length));
        File creatives = Files.createTempDirectory("creatives").toFile();
        // The project's small H.264/AAC movie: 2 s, 20 frames.
        try (InputStream movie = getClass().getResourceAsStream("/com/elvovia/ad/media/extractor/small.mp4")) {
            // If the resource is missing, getResourceAsStream yields null and readAllBytes throws
            // a NullPointerException.
            Files.write(new File(creatives, "movie.mp4").toPath(), movie.readAllBytes());
        }
        // icon.png only has to exist as a file, because the in-feed slot lists it as an extra
        // resource.
        Files.write(new File(creatives, "icon.png").toPath(), new byte[1000]);
        AdNetworkServer server = new AdNetworkServer(creatives);
        // With AdLayout.getLogicalHeight, width 320 at a 16 by 9 ratio gives 320 * 9 / 16 = 180.
        server.addSlot("in-feed-slot", "IN_FEED", "movie.mp4", List.of("icon.png"), 16, 9);
        // The portrait interstitial type is enabled by the activity's initialize flags. Slot 3's
        // name matches neither slot added here.
        server.addSlot("interstitial-slot", "INTERSTITIAL_PORTRAIT", "movie.mp4", List.of(), 9, 16);
        // AdManager.requestAd reads this property on every request, so it must be set before any
        // load.
        System.setProperty(AdManager.SERVER_SETTING, server.baseUrl());
        // setup() runs onCreate, so the plugin is initialized before the puts below.
        Robolectric.buildActivity(GameActivity.class).setup();

        System.out.println("put in-feed as 1, interstitial as 2, an unknown slot as 3; load all three");
        FiveAdCocos2dxInterface.putInFeed(1, "in-feed-slot", 320);
        FiveAdCocos2dxInterface.putInterstitial(2, "interstitial-slot");
        FiveAdCocos2dxInterface.putInFeed(3, "unknown-slot", 320);
        FiveAdCocos2dxInterface.loadAd(1);
        FiveAdCocos2dxInterface.loadAd(2);
        FiveAdCocos2dxInterface.loadAd(3);
        // Waits for three lines, one per load outcome. "".split("\n") has length 1 and "a\nb\n"
        // has length 2, so the loop ends only after the third newline-terminated callback.
        for (int i = 0; i < 1000 && received.toString().split("\n").length < 3; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            received.append(NativeCallbacks.take());
        }
        System.out.println("states: 1 " + state(1) + ", 2 " + state(2) + ", 3 " + state(3));
        System.out.println("size of 1: " + FiveAdCocos2dxInterface.getWidth(1) + " x " + FiveAdCocos2dxInterface.getHeight(1));

        System.out.println("add 1 at (10, 20)");
        ViewGroup content = Cocos2dxHelper.getActivity().findViewById(android.R.id.content);
        FiveAdCocos2dxInterface.addInFeed(1, 10, 20);
        // Reaches the in-feed view through the two groups that wrap it inside the last child of
        // the content view. Its child 0 is the TextureView that render feeds. If that nesting
        // changes, these casts fail.
        ViewGroup inFeed = (ViewGroup) ((ViewGroup) ((ViewGroup) content.getChildAt(content.getChildCount() - 1))
                .getChildAt(0)).getChildAt(0);
        render(inFeed);
        // Five frames show that the decoder, the texture and the player are all running before the
        // visibility test.
        waitFor(() -> RenderingMediaCodec.rendered.get() >= 5);
        System.out.println("1 playing: " + played());
        System.out.println("move 1 off the screen and back");
        // Moving the view far off screen is expected to pause playback; moving it back lets it
        // resume and play through.
        inFeed.setTranslationY(-1000);
        waitFor("onFiveAdPause 1");
        inFeed.setTranslationY(0);
        waitFor("onFiveAdViewThrough 1");
        System.out.println("1 played to its end: " + played());
        System.out.println("press 1's " + ((Button) inFeed.getChildAt(inFeed.getChildCount() - 1)).getText()
                + ", tap 1, remove 1");
        // The view's last child is taken as the replay Button whose text was printed above.
        inFeed.getChildAt(inFeed.getChildCount() - 1).performClick();
        waitFor("onFiveAdReplay 1");
        // A click on the AdLayout itself reaches its click listener, which reports onFiveAdClick.
        inFeed.performClick();
        waitFor("onFiveAdClick 1");
        FiveAdCocos2dxInterface.removeInFeed(1);

        System.out.println("switch 2's sound off, show 2");
        // Ad 2's sound is switched off before it is shown, so the PCM count printed for it
        // reflects the switch.
        FiveAdCocos2dxInterface.enableSound(2, false);
        FiveAdCocos2dxInterface.showInterstitial(2);
        RenderingMediaCodec.rendered.set(0);
        pcmBytes.set(0);
        // The shown interstitial is taken as the content view's newest child.
        ViewGroup interstitial = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        render(interstitial);
        waitFor("onFiveAdViewThrough 2");
        System.out.println("2 played to its end: " + played());
        System.out.println("close 2");
        // Child 1 of the interstitial is pressed as its close control.
        interstitial.getChildAt(1).performClick();
        // A single idle and drain, with no wait, picks up the close callback, which is posted
        // without delay.
        ShadowLooper.idleMainLooper();
        received.append(NativeCallbacks.take());
        System.out.println("states: 1 " + state(1) + ", 2 " + state(2) + ", 3 " + state(3));
        // print rather than println, because received already ends with a newline.
        System.out.print("native callbacks received (id, reason):\n" + received);
        server.stop();
    }
}
