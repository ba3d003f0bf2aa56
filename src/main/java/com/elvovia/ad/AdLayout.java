/*
 * Loads and plays one slot's ad inside a view. load() sends the ad request on a new thread and
 * posts the answer or failure back through mainHandler, so answered and fail run on the main
 * thread. answered parses the JSON, checks the slot type against the enabled types and keeps the
 * AdData. It then starts the downloads, marks the view LOADED and starts a player if the view is
 * attached; otherwise onAttachedToWindow starts it later. Detaching releases the player, and a
 * later attach creates a fresh one from the same AdData.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.elvovia.ad.internal.AdData;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.ResourceKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What every ad view shares: loading the slot's ad, its state, its sound switch, its listener, and
 * the movie player that plays the loaded ad while the view is attached to a window. A tap on the
 * view is the ad's click. The size is the logical width given and the loaded ad's aspect ratio.
 */
abstract class AdLayout extends FrameLayout implements AdView {
    final Activity activity;
    private final String spotId;
    private final int logicalWidth;
    /**
     * Main-looper handler that brings the loader thread's results back to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    final TextureView textureView;
    AdListener listener;
    /**
     * Volatile because other threads can write or read it, such as setState callers and the
     * player.
     */
    private volatile AdState state = AdState.NOT_LOADED;
    private volatile boolean soundEnabled;
    // held while the view lives, so that the ad's downloads go on
    private AdData adData;
    private int adWidth;
    private int adHeight;
    /**
     * Null while the view is detached or before an ad is loaded.
     */
    private volatile MoviePlayer player;

    AdLayout(Activity activity, String spotId, int logicalWidth) {
        super(activity);
        this.activity = activity;
        this.spotId = spotId;
        this.logicalWidth = logicalWidth;
        setBackgroundColor(Color.BLACK);
        textureView = new TextureView(activity);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFiveAdClick(AdLayout.this);
                }
            }
        });
        AdManager manager = AdManager.getInstance();
        // Sound is on when the SDK is not initialized; otherwise the manager's current switch is
        // used.
        soundEnabled = manager == null || manager.isSoundEnabled();
    }

    public int getLogicalWidth() {
        return logicalWidth;
    }

    /**
     * The logical width at the loaded ad's aspect ratio; 0 until an ad is loaded.
     */
    public int getLogicalHeight() {
        // Multiplies before dividing and truncates, so width 320 at 16 by 9 gives 320 * 9 / 16 =
        // 180.
        return adWidth == 0 ? 0 : logicalWidth * adHeight / adWidth;
    }

    @Override
    public void load() {
        final AdManager manager = AdManager.getInstance();
        // Without a manager, or with loading disabled, the error is reported at once on the
        // calling thread and no request is made.
        if (manager == null) {
            fail(AdListener.AdErrorType.NOT_INITIALIZED);
            return;
        }
        if (!manager.isLoadingEnabled()) {
            fail(AdListener.AdErrorType.LOADING_DISABLED);
            return;
        }
        state = AdState.LOADING;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // requestAd blocks on the network, which is why it runs on this thread rather
                    // than the main thread.
                    final String answer = manager.requestAd(spotId);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            answered(manager, answer);
                        }
                    });
                } catch (IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            fail(AdListener.AdErrorType.NETWORK_ERROR);
                        }
                    });
                }
            }
        }, "AdLoader " + spotId).start();
    }

    /**
     * The answer names the slot's type, the movie, the other resources and the ad's size.
     */
    private void answered(AdManager manager, String answer) {
        // A null answer is requestAd's HTTP 204 case.
        if (answer == null) {
            fail(AdListener.AdErrorType.NO_AD);
            return;
        }
        AdType slotType;
        Ad ad;
        try {
            JSONObject json = new JSONObject(answer);
            // A missing key throws JSONException, and an unknown type name makes valueOf throw
            // IllegalArgumentException; both are reported as NETWORK_ERROR.
            slotType = AdType.valueOf(json.getString("type"));
            ResourceKey movie = new ResourceKey(json.getString("movie"));
            List<ResourceKey> resources = new ArrayList<>();
            resources.add(movie);
            JSONArray others = json.getJSONArray("resources");
            for (int i = 0; i < others.length(); i++) {
                resources.add(new ResourceKey(others.getString(i)));
            }
            // The ad is always typed MOVIE; the slot type is used only for the enabled check
            // below.
            ad = new Ad(json.getString("id"), AdType.MOVIE, movie, resources, false, 0);
            // The size is stored before the type check, so a rejected ad still changes
            // getLogicalHeight.
            adWidth = json.getInt("width");
            adHeight = json.getInt("height");
        } catch (JSONException | IllegalArgumentException e) {
            fail(AdListener.AdErrorType.NETWORK_ERROR);
            return;
        }
        if (!manager.config.adTypes.contains(slotType)) {
            fail(AdListener.AdErrorType.AD_TYPE_NOT_ENABLED);
            return;
        }
        // Kept in a field so a later onAttachedToWindow can start the player.
        adData = new AdData(ad);
        manager.download(adData);
        state = AdState.LOADED;
        if (listener != null) {
            listener.onFiveAdLoad(this);
        }
        if (isAttachedToWindow()) {
            startPlayer();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Before an ad is loaded there is nothing to play; answered starts the player when it
        // arrives.
        if (adData != null) {
            startPlayer();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releasing and clearing the player lets a later attach build a new one.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void startPlayer() {
        // Guards against a second player when both answered and onAttachedToWindow reach here.
        if (player == null) {
            player = new MoviePlayer(this, AdManager.getInstance(), adData);
            player.start();
        }
    }

    private void fail(AdListener.AdErrorType reason) {
        state = AdState.ERROR;
        if (listener != null) {
            listener.onFiveAdError(this, reason);
        }
    }

    void setState(AdState state) {
        this.state = state;
    }

    @Override
    public AdState getState() {
        return state;
    }

    @Override
    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    @Override
    public void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        // Reads the volatile field once, so a detach that clears it between the check and the call
        // can't cause a NullPointerException.
        MoviePlayer player = this.player;
        if (player != null) {
            player.soundChanged();
        }
    }

    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }
}
