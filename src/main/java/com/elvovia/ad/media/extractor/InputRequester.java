package com.elvovia.ad.media.extractor;

// Asks for more input when the video decoder has nothing left to render; the decoder's caller hands
// it in.
public interface InputRequester {
    /**
     * Called each time the video decoder has nothing left to render.
     */
    void request();
}
