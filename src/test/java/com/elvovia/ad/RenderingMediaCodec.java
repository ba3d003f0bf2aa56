package com.elvovia.ad;

import android.media.MediaCodec;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The device's part of a codec that renders onto a surface: it counts the output buffers released
 * to be rendered.
 */
@Implements(MediaCodec.class)
public class RenderingMediaCodec extends ShadowMediaCodec {
    /**
     * Static, so tests reset it themselves before they count.
     */
    public static final AtomicInteger rendered = new AtomicInteger();

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, boolean render) {
        // Buffers released without render are dropped, not counted.
        if (render) {
            rendered.incrementAndGet();
        }
        // The buffer is still released, so the codec gets it back.
        super.releaseOutputBuffer(index, render);
    }
}
