/*
 * Checks that AdManagerBroadcastReceiver delivers each broadcast only to the receiver made with
 * the same identifier. Receivers for 7 and 8 record into separate lists. A start action for 7
 * leaves no entry, since the recording listener overrides only the click-through and close
 * callbacks. Delivery waits for the main looper, and a receiver stops hearing its identifier once
 * unregistered.
 */
package com.socdm.d.adgeneration.video.broadcast;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.socdm.d.adgeneration.video.AdManagerListener;
import com.socdm.d.adgeneration.video.config.FullscreenConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdManagerBroadcastReceiverTest {

    /**
     * Builds a listener that appends one string per callback. onClose records whether a
     * configuration came along, so the test can tell sendBroadcast from
     * sendBroadcastWithConfiguration.
     */
    static AdManagerListener recording(final List<String> events) {
        return new AdManagerListener() {
            @Override
            public void onClickThrough() {
                events.add("clickthrough");
            }

            @Override
            public void onClose(FullscreenConfiguration configuration) {
                events.add(configuration == null ? "close null" : "close config");
            }
        };
    }

    @Test
    public void eachReceiverGetsOnlyItsOwnIdentifiersClickThroughAndClose() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> seven = new ArrayList<>();
        List<String> eight = new ArrayList<>();
        AdManagerBroadcastReceiver receiverSeven = new AdManagerBroadcastReceiver(recording(seven), 7);
        AdManagerBroadcastReceiver receiverEight = new AdManagerBroadcastReceiver(recording(eight), 8);
        receiverSeven.register(context);
        receiverEight.register(context);

        // This start action adds nothing, so list seven ends up holding only the two later events.
        AdManagerBroadcastReceiver.sendBroadcast(context, 7, "com.socdm.d.adgeneration.video.action.start");
        AdManagerBroadcastReceiver.sendBroadcast(context, 7, "com.socdm.d.adgeneration.video.action.clickthrough");
        AdManagerBroadcastReceiver.sendBroadcastWithConfiguration(context, 7,
                "com.socdm.d.adgeneration.video.action.close", new FullscreenConfiguration());
        AdManagerBroadcastReceiver.sendBroadcast(context, 8, "com.socdm.d.adgeneration.video.action.close");
        // Broadcasts are delivered through the main looper; without idling it, both lists would
        // still be empty.
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("clickthrough", "close config"), seven);
        // A close sent with plain sendBroadcast reaches onClose with a null configuration.
        assertEquals(List.of("close null"), eight);

        receiverEight.unregister();
        // After unregister, this click-through must not reach eight's listener, so its list stays
        // at the single close.
        AdManagerBroadcastReceiver.sendBroadcast(context, 8, "com.socdm.d.adgeneration.video.action.clickthrough");
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("close null"), eight);
    }
}
