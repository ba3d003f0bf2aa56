/*
 * Relays video ad events over the app-local broadcast bus, from static senders to receiver
 * instances. A sender puts an action and a long identifier, plus an optional fullscreen
 * configuration, into an Intent. Each receiver is bound to one identifier, drops intents carrying
 * any other identifier, and passes clickthrough and close on to its listener. All instances share
 * one lazily built static action filter. register stores the context that unregister needs, and
 * unregister clears it again.
 */
package com.socdm.d.adgeneration.video.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.socdm.d.adgeneration.log.AdgenerationLogger;
import com.socdm.d.adgeneration.video.AdManagerListener;
import com.socdm.d.adgeneration.video.VideoErrorType;
import com.socdm.d.adgeneration.video.config.FullscreenConfiguration;

public class AdManagerBroadcastReceiver extends BroadcastReceiver {
    /**
     * Shared by every receiver instance and built only once, by getIntentFilter.
     */
    private static IntentFilter actionFilter;
    private final AdManagerListener listener;
    private final long identifier;
    /**
     * Set by register and cleared by unregister, so it is non-null only while a registration may
     * be active.
     */
    private Context context;

    /**
     * ブロードキャスト通知を受信する
     * @param listener リスナ
     * @param identifier  識別子
     */
    public AdManagerBroadcastReceiver(final AdManagerListener listener, final long identifier) {
        this.listener = listener;
        this.identifier = identifier;
        // Builds the filter here because register passes this field directly rather than calling
        // getIntentFilter.
        actionFilter = getIntentFilter();
    }

    /**
     * 受信するアクションのフィルタ
     *
     * @return フィルタ
     */
    public static IntentFilter getIntentFilter() {

        // Only the first call builds the filter, with fifteen actions. Later calls return the same
        // instance, so any action added here reaches every receiver.
        if (actionFilter == null) {
            actionFilter = new IntentFilter();

            actionFilter.addAction("com.socdm.d.adgeneration.video.action.readytoplay");
            actionFilter.addAction("com.socdm.d.adgeneration.video.action.playing");

            actionFilter.addAction("com.socdm.d.adgeneration.video.action.start");
            actionFilter.addAction("com.socdm.d.adgeneration.video.action.firstquartile");
            actionFilter.addAction("com.socdm.d.adgeneration.video.action.midpoint");
            actionFilter.addAction("com.socdm.d.adgeneration.video.action.thirdquartile");
            actionFilter.addAction("com.socdm.d.adgeneration.video.action.completion");

            actionFilter.addAction("com.socdm.d.adgeneration.video.action.click");
            actionFilter.addAction("com.socdm.d.adgeneration.video.action.clickthrough");

            actionFilter.addAction("com.socdm.d.adgeneration.video.action.unmute");
            actionFilter.addAction("com.socdm.d.adgeneration.video.action.mute");

            actionFilter.addAction("com.socdm.d.adgeneration.video.action.close");
            actionFilter.addAction("com.socdm.d.adgeneration.video.action.replay");
            actionFilter.addAction("com.socdm.d.adgeneration.video.action.failedtoplay");
            actionFilter.addAction("com.socdm.d.adgeneration.video.action.finish");
        }
        return actionFilter;
    }

    /**
     * ブロードキャストIntentを送信する
     * @param context context
     * @param identifier 識別子
     * @param action action
     */
    public static void sendBroadcast(Context context, long identifier, String action) {
        Intent intent = new Intent(action);
        intent.putExtra("com.socdm.d.adgeneration.video.ads.AdManagerBroadcastIdentifier", identifier);
        // Uses the application context so this reaches the same LocalBroadcastManager instance
        // that register uses.
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    public static void sendBroadcastWithConfiguration(Context context, long identifier, String action, FullscreenConfiguration configuration) {
        Intent intent = new Intent(action);
        intent.putExtra("com.socdm.d.adgeneration.video.ads.AdManagerBroadcastIdentifier", identifier);
        // onReceive reads this extra back, and only for the close action.
        intent.putExtra("FULLSCREEN_CONFIGURATION", configuration);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * 登録
     * @param context 登録に使うcontext
     */
    public void register(Context context) {
        this.context = context;
        try {
            // Any failure is only logged, and the context stays set, so unregister will still try
            // to remove the receiver.
            LocalBroadcastManager.getInstance(this.context.getApplicationContext()).registerReceiver(this, actionFilter);
        } catch (final Exception e) {
            AdgenerationLogger.error(VideoErrorType.UNSPECIFIED.toString(), e);
        }
    }

    /**
     * 解除
     */
    public void unregister() {
        // Guards against unregistering when register was never called, and makes a second
        // unregister call a no-op.
        if (context != null) {
            try {
                LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(this);
            } catch (final Exception e) {
                // nop
            }
            context = null;
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        AdgenerationLogger.debug("[AdManagerBroadcastReceiver] onReceive");
        if (listener == null) {
            return;
        }

        // An intent without the extra reads as -1. It is then dropped unless this receiver's
        // identifier is also -1. For example, a receiver built with 42 ignores an intent sent with
        // 7.
        final long sentIdentifier = intent.getLongExtra(
                "com.socdm.d.adgeneration.video.ads.AdManagerBroadcastIdentifier", -1);
        if (identifier != sentIdentifier) {
            return;
        }

        String action = intent.getAction();

        // Only two of the fifteen filtered actions reach the listener. Every other action is
        // logged above and then ignored.
        switch (action) {

            case "com.socdm.d.adgeneration.video.action.clickthrough": {
                AdgenerationLogger.debug("ACTION_CLICK_THROUGH");
                listener.onClickThrough();
                break;
            }
            case "com.socdm.d.adgeneration.video.action.close": {
                AdgenerationLogger.debug("ACTION_CLOSE");
                // A close sent through sendBroadcast rather than sendBroadcastWithConfiguration
                // carries no configuration, so onClose receives null.
                listener.onClose((FullscreenConfiguration) intent.getSerializableExtra("FULLSCREEN_CONFIGURATION"));
                break;
            }
        }

    }
}
