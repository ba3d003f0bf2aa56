/*
 * Runs the cocos2dx bridge end to end: a local ad server serves the test movie, the AdManager
 * singleton is cleared so each test starts the SDK afresh, and the game drives ads by numeric id
 * through FiveAdCocos2dxInterface. Callbacks reach the game as newline-ended lines that
 * NativeCallbacks.take returns; await gathers them into received while advancing the main looper.
 * RenderingMediaCodec counts the frames rendered and an AudioTrack listener counts the PCM bytes,
 * so playback, replay, pausing, sound, clicks, closing, load errors and wrong ids can all be
 * checked from those counts and the callback text.
 */
package com.elvovia.ad.cocos2dx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.elvovia.ad.AdListener;
import com.elvovia.ad.AdManager;
import com.elvovia.ad.AdState;
import com.elvovia.ad.RenderingMediaCodec;

import adnetwork.AdNetworkServer;
import game.NativeCallbacks;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Every test runs with the counting codec shadow, so RenderingMediaCodec.rendered reflects the
 * frames the decoders release for rendering.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RenderingMediaCodec.class)
public class FiveAdCocos2dxTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    AdNetworkServer server;
    Activity activity;
    ViewGroup content;
    /**
     * Grows by each await round's callbacks; the exact-string assertions compare against all of
     * it, so anything missed by take would be lost.
     */
    String received = "";
    /**
     * Counts every byte written to any AudioTrack during the test.
     */
    final AtomicInteger pcmBytes = new AtomicInteger();

    @Before
    public void startGame() throws Exception {
        System.loadLibrary("fiveadgame");
        File creatives = folder.newFolder();
        // The movie is copied from the test resources into the folder the server serves, next to a
        // 500-byte icon.
        try (InputStream movie = getClass().getResourceAsStream("/com/elvovia/ad/media/extractor/small.mp4")) {
            Files.write(new File(creatives, "movie.mp4").toPath(), movie.readAllBytes());
        }
        Files.write(new File(creatives, "icon.png").toPath(), new byte[500]);
        server = new AdNetworkServer(creatives);
        // The last two numbers are width and height proportions: for a given width, in-feed comes
        // out 16:9 (320 gives 180) and the banner 320:180 (640 gives 360).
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
        // initializeSetsTheDefaultSoundAndTheSwitchesApplyToNewAds shows that these arguments
        // leave sound and loading both enabled.
        FiveAdCocos2dxPlugin.initialize("app", false, true, true, false, false, true);
        // Throws away any callbacks still waiting, so received holds only this test's lines.
        NativeCallbacks.take();
        // The device's decoders: each sample decodes to its own bytes.
        for (String type : List.of(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC)) {
            // Both decoders copy each sample unchanged, so the audio bytes written equal the AAC
            // sample bytes (2180 for the whole movie).
            ShadowMediaCodec.addDecoder(type, new ShadowMediaCodec.CodecConfig(2048, 2048, (in, out) -> out.put(in)));
        }
        // The counter is static and would otherwise carry frames over from earlier tests.
        RenderingMediaCodec.rendered.set(0);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcmBytes.addAndGet(data.length));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Each of up to 2000 rounds advances the main looper by 5 ms, gathers new callbacks and gives
     * the player threads 5 ms of real time; on failure the message shows everything received so
     * far.
     */
    void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);
            received += NativeCallbacks.take();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(5);
        }
        fail("timed out; received " + received);
    }

    void awaitCallback(String line) throws InterruptedException {
        // Matching the trailing newline keeps "onFiveAdLoad 1" from matching a line such as
        // "onFiveAdLoad 10".
        await(() -> received.contains(line + "\n"));
    }

    /**
     * Puts an in-feed ad under id, loads it with its sound switch set, adds it at (10, 20) and plays
     * the renderer's part: the ad's TextureView gets its SurfaceTexture.
     */
    ViewGroup addInFeed(long id, boolean sound) throws InterruptedException {
        // Taken before the ad is added, so the ad's outer wrapper is the child at this index.
        int children = content.getChildCount();
        FiveAdCocos2dxInterface.putInFeed(id, "in-feed", 320);
        FiveAdCocos2dxInterface.enableSound(id, sound);
        FiveAdCocos2dxInterface.loadAd(id);
        awaitCallback("onFiveAdLoad " + id);
        FiveAdCocos2dxInterface.addInFeed(id, 10, 20);
        // Walks from the outer wrapper through the inner wrapper to the ad view, whose first child
        // is the TextureView.
        ViewGroup ad = (ViewGroup) ((ViewGroup) ((ViewGroup) content.getChildAt(children)).getChildAt(0)).getChildAt(0);
        renderer(ad);
        return ad;
    }

    static void renderer(ViewGroup ad) {
        TextureView texture = (TextureView) ad.getChildAt(0);
        // Robolectric never creates a surface, so the test calls the texture's listener itself to
        // let playback begin.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
    }

    @Test
    public void shownAdPlaysItsMovieToTheEnd() throws Exception {
        addInFeed(1, true);
        awaitCallback("onFiveAdViewThrough 1");

        // The exact text shows that no pause, click or error line came between start and
        // view-through.
        assertEquals("onFiveAdLoad 1\nonFiveAdStart 1\nonFiveAdViewThrough 1\n", received);
        // small.mp4 has 20 frames, and 17 AAC samples of 2180 bytes.
        assertEquals(20, RenderingMediaCodec.rendered.get());
        assertEquals(2180, pcmBytes.get());
    }

    @Test
    public void replayPlaysAgainFromTheStartAndAHiddenAdPausesTillItIsBack() throws Exception {
        ViewGroup ad = addInFeed(1, true);
        awaitCallback("onFiveAdViewThrough 1");
        // After view-through, the ad's last child is the replay button.
        Button replay = (Button) ad.getChildAt(ad.getChildCount() - 1);
        assertEquals("Replay", replay.getText().toString());
        replay.performClick();
        // Both codecs, released at the end, play again from the start.
        await(() -> pcmBytes.get() == 2 * 2180);
        // Moved off the screen: the clock stops, and once the frames due are out no frame is
        // rendered for half a second.
        ad.setTranslationY(-1000);
        awaitCallback("onFiveAdPause 1");
        // The first 20 rounds let frames already due come out; the count taken after them must
        // hold for the next 100 rounds, about half a second of main-looper time at 5 ms a round.
        int[] ticks = {0};
        await(() -> ++ticks[0] == 20);
        int rendered = RenderingMediaCodec.rendered.get();
        await(() -> ++ticks[0] == 120);
        assertEquals(rendered, RenderingMediaCodec.rendered.get());
        // Putting the ad back resumes it, and it plays on to a second view-through.
        ad.setTranslationY(0);
        await(() -> received.endsWith("onFiveAdResume 1\nonFiveAdViewThrough 1\n"));

        assertEquals("onFiveAdLoad 1\nonFiveAdStart 1\nonFiveAdViewThrough 1\nonFiveAdReplay 1\n"
                + "onFiveAdPause 1\nonFiveAdResume 1\nonFiveAdViewThrough 1\n", received);
        // 40 frames is two full plays of 20, so the pause dropped no frame.
        assertEquals(40, RenderingMediaCodec.rendered.get());
    }

    @Test
    public void soundSwitchGatesTheAudioAndATapIsAClick() throws Exception {
        ViewGroup ad = addInFeed(1, false);
        // By the tenth of 20 frames the movie is halfway through, and with sound off no audio has
        // been written.
        await(() -> RenderingMediaCodec.rendered.get() >= 10);
        assertEquals(0, pcmBytes.get());
        // Switched on past the middle, the audio starts there.
        FiveAdCocos2dxInterface.enableSound(1, true);
        awaitCallback("onFiveAdViewThrough 1");
        ad.performClick();
        awaitCallback("onFiveAdClick 1");

        // Some audio but less than the full 2180 bytes shows that playback began partway through
        // the movie, not from the start.
        assertTrue(pcmBytes.get() > 0 && pcmBytes.get() < 2180);
    }

    @Test
    public void initializeSetsTheDefaultSoundAndTheSwitchesApplyToNewAds() {
        assertTrue(FiveAdCocos2dxPlugin.isSoundEnabled());
        assertTrue(FiveAdCocos2dxPlugin.isLoadingEnabled());
        FiveAdCocos2dxPlugin.enableSound(false);
        FiveAdCocos2dxPlugin.enableLoading(false);
        // An ad created after the plugin switches are turned off starts with sound off; its own
        // switch can still turn it on.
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
        // The size is known once loaded: width 320 with the slot's 16:9 proportions gives 180.
        assertEquals(AdState.LOADED.getValue(), FiveAdCocos2dxInterface.getState(1));
        assertEquals(320, FiveAdCocos2dxInterface.getWidth(1));
        assertEquals(180, FiveAdCocos2dxInterface.getHeight(1));
        File cache = new File(activity.getCacheDir(), "com.elvovia.ad");
        // Two .done files, one for the movie and one for the icon, mark both downloads as finished
        // in the SDK's cache folder.
        await(() -> cache.list((dir, name) -> name.endsWith(".done")).length == 2);

        FiveAdCocos2dxInterface.addInFeed(1, 10, 20);
        ViewGroup inner = (ViewGroup) ((ViewGroup) content.getChildAt(children)).getChildAt(0);
        RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) inner.getLayoutParams();
        // The inner wrapper sits at the (10, 20) margins given to addInFeed, sized to the ad.
        assertEquals(List.of(10, 20, 320, 180), List.of(place.leftMargin, place.topMargin, place.width, place.height));
        FiveAdCocos2dxInterface.removeInFeed(1);

        // Removing the ad takes out the outer wrapper, detaches the inner one and empties it.
        assertEquals(children, content.getChildCount());
        assertNull(inner.getParent());
        assertEquals(0, inner.getChildCount());
    }

    @Test
    public void interstitialCoversTheActivityPlaysTakesATapAndClosesReleasingItsPlayer() throws Exception {
        FiveAdCocos2dxInterface.putInterstitial(2, "interstitial");
        // An interstitial cannot be shown before it has loaded.
        assertFalse(FiveAdCocos2dxInterface.showInterstitial(2));
        FiveAdCocos2dxInterface.loadAd(2);
        awaitCallback("onFiveAdLoad 2");
        // Player threads that already exist before showing, so that only the ones started by
        // showing are kept.
        Set<Thread> others = playerThreads();

        assertTrue(FiveAdCocos2dxInterface.showInterstitial(2));
        ViewGroup ad = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        assertEquals(AdState.SHOWING.getValue(), FiveAdCocos2dxInterface.getState(2));
        renderer(ad);
        await(() -> RenderingMediaCodec.rendered.get() > 0);
        Set<Thread> threads = playerThreads();
        threads.removeAll(others);
        // Showing starts one thread each for the extractor, the video decoder and the audio
        // player.
        assertEquals(3, threads.size());
        // A tap on the ad counts as a click; child 1 then closes it, giving the click and close
        // lines in that order.
        ad.performClick();
        ad.getChildAt(1).performClick();
        // Also waits for the three player threads to end, which shows closing released the player.
        await(() -> received.endsWith("onFiveAdStart 2\nonFiveAdClick 2\nonFiveAdClose 2\n")
                && threads.stream().noneMatch(Thread::isAlive));
        assertEquals(AdState.CLOSED.getValue(), FiveAdCocos2dxInterface.getState(2));
        assertNull(ad.getParent());
    }

    /** The threads of the extractors, the video decoders and the audio players. */
    static Set<Thread> playerThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().startsWith("com.elvovia.ad.MediaCodec")).collect(Collectors.toSet());
    }

    @Test
    public void loadErrorsReachTheGameWithTheirReasons() throws Exception {
        // A width of 640 on the banner slot gives height 360, yet the load ends with
        // AD_TYPE_NOT_ENABLED.
        FiveAdCocos2dxInterface.putW320H180(3, "banner", 640);
        // A slot the server does not have ends with NO_AD, and its height stays 0.
        FiveAdCocos2dxInterface.putCustomLayout(4, "unknown slot", 100);
        FiveAdCocos2dxInterface.putInFeed(5, "in-feed", 100);
        FiveAdCocos2dxInterface.loadAd(3);
        FiveAdCocos2dxInterface.loadAd(4);
        awaitCallback("onFiveAdError 3 " + AdListener.AdErrorType.AD_TYPE_NOT_ENABLED.getValue());
        awaitCallback("onFiveAdError 4 " + AdListener.AdErrorType.NO_AD.getValue());
        // With loading switched off, the next load fails at once with LOADING_DISABLED and leaves
        // the ad in ERROR.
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
        // Adding or removing an id as the wrong kind of ad changes nothing on the screen.
        FiveAdCocos2dxInterface.addW320H180(6, 0, 0);
        FiveAdCocos2dxInterface.addInFeed(7, 0, 0);
        FiveAdCocos2dxInterface.remove(6);

        assertEquals(children, content.getChildCount());
        assertEquals(AdState.ERROR.getValue(), FiveAdCocos2dxInterface.getState(6));
        assertFalse(FiveAdCocos2dxInterface.isSoundEnabled(6));
        assertFalse(FiveAdCocos2dxInterface.showInterstitial(6));
        // Both ids give -1 here, for the width of 6 and the height of 7.
        assertEquals(List.of(-1, -1), List.of(FiveAdCocos2dxInterface.getWidth(6), FiveAdCocos2dxInterface.getHeight(7)));
        assertEquals(AdState.NOT_LOADED.getValue(), FiveAdCocos2dxInterface.getState(7));
    }

    @Test
    public void listenerHandsEachEventToTheGameWithTheAdsId() {
        // A listener for id 8 called directly; null is passed as the ad each time.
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

        // Impression-image, recover and stall calls produce no line, and the error line carries
        // NETWORK_ERROR's value after the id.
        assertEquals("onFiveAdLoad 8\nonFiveAdError 8 1\nonFiveAdClick 8\nonFiveAdClose 8\nonFiveAdStart 8\n"
                + "onFiveAdPause 8\nonFiveAdResume 8\nonFiveAdViewThrough 8\nonFiveAdReplay 8\n", NativeCallbacks.take());
    }
}
