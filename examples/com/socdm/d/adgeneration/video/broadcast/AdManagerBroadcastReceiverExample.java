/*
 * Registers two receivers, identifiers 7 and 8, each with a listener that prints its own
 * identifier. It then sends three broadcasts addressed by identifier, two to 7 and one to 8, so
 * the output shows which receiver got which event. The sends are only queued; the listeners print
 * once idleMainLooper delivers them. Both receivers are unregistered at the end.
 */
package com.socdm.d.adgeneration.video.broadcast;

import android.content.Context;

import com.socdm.d.adgeneration.video.AdManagerListener;
import com.socdm.d.adgeneration.video.config.FullscreenConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The app's part: two receivers, three events, and what each listener got. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerBroadcastReceiverExample {

    /**
     * Builds a listener that tags each printed line with the receiver's identifier, so each
     * delivery shows which receiver it reached.
     */
    static AdManagerListener printing(final long identifier) {
        return new AdManagerListener() {
            @Override
            public void onClickThrough() {
                System.out.println("receiver " + identifier + ": onClickThrough");
            }

            @Override
            public void onClose(FullscreenConfiguration configuration) {
                // Prints only whether a configuration object arrived, not what it holds.
                System.out.println("receiver " + identifier + ": onClose(configuration "
                        + (configuration == null ? "null" : "given") + ")");
            }
        };
    }

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        AdManagerBroadcastReceiver seven = new AdManagerBroadcastReceiver(printing(7), 7);
        AdManagerBroadcastReceiver eight = new AdManagerBroadcastReceiver(printing(8), 8);
        seven.register(context);
        eight.register(context);

        System.out.println("send clickthrough to 7, close with a configuration to 7, close without one to 8");
        AdManagerBroadcastReceiver.sendBroadcast(context, 7, "com.socdm.d.adgeneration.video.action.clickthrough");
        AdManagerBroadcastReceiver.sendBroadcastWithConfiguration(context, 7,
                "com.socdm.d.adgeneration.video.action.close", new FullscreenConfiguration());
        AdManagerBroadcastReceiver.sendBroadcast(context, 8, "com.socdm.d.adgeneration.video.action.close");
        // Delivers the queued broadcasts; every listener print happens inside this call.
        ShadowLooper.idleMainLooper();

        seven.unregister();
        eight.unregister();
    }
}
